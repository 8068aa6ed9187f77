/*
 * Copies an HTTP response into a file and reports progress to a DownloadListener, whose onProgress
 * can stop the copy. The status code and MIME type are checked before the file is opened. The
 * listener then gets setTotalBytes once, onProgress roughly every getBufferSize() bytes, and a
 * final onProgress after the last read. A stopped or failed copy deletes the partial file, and the
 * connection is disconnected on every exit once it is open.
 */
package com.ixlerel.dev5820.app682543;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a listener that can cancel it.
 */
public final class FileFetcher
{
    public interface DownloadListener
    {
        /** Bytes read between two progress reports. */
        int getBufferSize();

        /** Reports the bytes written so far; returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher()
    {
    }

    /**
     * Fetches fromUri into destination. A response whose MIME type is one of unacceptableMimeTypes,
     * or an HTTP status other than 2xx, throws IOException and leaves no file behind.
     */
    public static void fetch(String fromUri, File destination, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" is compared
                // as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (unacceptable.equalsIgnoreCase(mimeType))
                    {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength() gives -1 when the server sends no length, and the listener
            // receives that -1 unchanged.
            listener.setTotalBytes(connection.getContentLength());

            File parent = destination.getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            // Stays false unless the loop runs to the end and the final onProgress doesn't ask to
            // stop; while false, the finally block deletes the file.
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try
            {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    written += read;
                    // Reports once at least getBufferSize() bytes have arrived since the last
                    // report. For example, with 65536 and full 8192-byte reads, every eighth read
                    // reports.
                    if (written - reported >= listener.getBufferSize())
                    {
                        reported = written;
                        if (listener.onProgress(written))
                        {
                            // Returning leaves complete false, so the finally block closes both
                            // streams and deletes the file.
                            return;
                        }
                    }
                }
                // This last report carries the full count even when the final chunk fell below the
                // threshold; if it returns true, the file is still discarded.
                complete = !listener.onProgress(written);
            }
            finally
            {
                out.close();
                in.close();
                if (!complete)
                {
                    destination.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
