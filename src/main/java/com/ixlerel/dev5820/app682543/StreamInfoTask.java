/*
 * The background step derives the status address, fetches and parses it, and leaves the url and
 * any error code in fields. The completion step reads those fields to call the callback, so both
 * steps must run on the same instance in that order. A parse of the body fills a PlaybackResult
 * field by field, while each failure path records its code and returns the empty result.
 */
package com.ixlerel.dev5820.app682543;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line a Shoutcast server serves at /7.html for a live stream:
 * current listeners, status, peak, maximum, unique listeners, bitrate and song title. On failure
 * it reports the URL with a code (-1 unreachable, -2 HTTP error, -3 unreadable) and still
 * delivers an empty result.
 */
public class StreamInfoTask extends MetadataTask<String, PlaybackResult>
{
    /**
     * When a failure happened, onError is called before onResult; onResult is called every time.
     */
    public interface Callback
    {
        void onResult(PlaybackResult result);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    /**
     * Zero means success. Only failure paths set it, to -1, -2 or -3.
     */
    private int errorCode;

    public StreamInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected PlaybackResult doInBackground(String... urls)
    {
        // Only the first url is used.
        url = urls[0];
        try
        {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast answers browsers' agents with a full page instead of the status line.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try
            {
                // Any status outside 200–299 counts as -2; for example 404 / 100 is 4. A host that
                // cannot be reached throws IOException here instead, which gives -1.
                if (connection.getResponseCode() / 100 != 2)
                {
                    errorCode = -2;
                    return PlaybackResult.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                // Tags are stripped, so "<html><body>12,1,40,100,9,128,Song</body></html>" becomes
                // "12,1,40,100,9,128,Song".
                String body = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
                // A limit of 7 keeps commas in the title: "3,1,5,50,3,64,A, B" yields the title
                // "A, B".
                String[] fields = body.split(",", 7);
                if (fields.length < 6)
                {
                    errorCode = -3;
                    return PlaybackResult.empty();
                }
                // The station name comes from the icy-name header, which is null when the server
                // omits it.
                PlaybackResult result = new PlaybackResult(connection.getHeaderField("icy-name"));
                // A field that is not a number throws NumberFormatException, which gives -3 after
                // the finally disconnects.
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.online = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                // The title is kept untrimmed and is empty when only six fields arrived.
                result.songTitle = fields.length > 6 ? fields[6] : "";
                return result;
            }
            finally
            {
                // Runs on every path out of the try, including both early returns.
                connection.disconnect();
            }
        }
        catch (NumberFormatException e)
        {
            errorCode = -3;
        }
        catch (IOException e)
        {
            errorCode = -1;
        }
        return PlaybackResult.empty();
    }

    @Override
    protected void onPostExecute(PlaybackResult result)
    {
        // The error is reported before the result.
        if (errorCode != 0)
        {
            callback.onError(url, errorCode);
        }
        callback.onResult(result);
    }
}
