/*
 * Runs queued file downloads in an IntentService and reports each stage as a local broadcast that
 * carries the requesting intent's extras. onHandleIntent reads the source URL, target path, accept
 * header, rejected MIME types and overwrite flag on the worker thread. downloadFile then holds a
 * Wi-Fi lock, announces DOWNLOADING and hands the work to FileFetcher with a DownloadProgress
 * listener that sends PROGRESS. A CANCEL is handled in onStartCommand on the main thread while a
 * download may be running. The volatile fields let it match the running download and flag both the
 * service and the listener. After the fetch, onHandleIntent broadcasts CANCELLED if flagged,
 * otherwise DOWNLOADED when a file came back.
 */
package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Set by a matching CANCEL or by onDestroy, and read on the worker thread once downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * TIMESTAMP extra of the current download, 0 when absent; onStartCommand uses it to ignore
     * cancels older than this download.
     */
    private volatile long timestamp;
    /**
     * Source of the current or last download; onStartCommand reads it from the main thread to
     * match a CANCEL's FROM_URI.
     */
    private volatile String fromUri;
    /**
     * The running download's listener, kept so a cancel or onDestroy can flag it while fetch is in
     * progress.
     */
    volatile DownloadProgress progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file when it already exists and overwrite is false, or after
     * FileFetcher.fetch returns. Returns null when either argument is null, or after an
     * IOException, which is broadcast as ERROR. Throws IllegalArgumentException when a directory
     * target gives no file name.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if (fromUri != null && toPath != null)
        {
            File destinationFile = new File(toPath);
            // A directory target gets a file name guessed from the source URL appended, so the
            // download lands inside it.
            if (destinationFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destinationFile = new File(destinationFile, filename);
            }

            // This early return takes no Wi-Fi lock and sends no DOWNLOADING broadcast, yet
            // onHandleIntent still broadcasts DOWNLOADED for the existing file.
            if (!overwrite && destinationFile.exists())
            {
                return destinationFile;
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try
            {
                //Acquire a lock on wifi
                if (wifiLock != null)
                {
                    // Without reference counting, the single release in finally fully drops the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                }

                String toPathAbs = destinationFile.getAbsolutePath();
                Intent i = new Intent();
                i.setAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.DOWNLOADING");
                i.addCategory("android.intent.category.DEFAULT");
                if (intent != null)
                {
                    i.putExtras(intent.getExtras());
                }
                i.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", fromUri);
                i.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", toPathAbs);
                broadcastManager.sendBroadcast(i);

                // The listener is stored before fetch starts so onStartCommand can reach it
                // mid-download. It also gets its own copy of the request intent to build its
                // PROGRESS extras.
                progressListener = new DownloadProgress(fromUri, new Intent(intent));
                FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return destinationFile;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            }
            finally
            {
                // isHeld covers the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * putExtras(Intent) copies the request's extras first, so the FROM_URI and ERROR_MESSAGE put
     * afterwards replace any same-named entries.
     */
    private void broadcastError(String fromUri, String message, Intent intent)
    {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
        {
            i.putExtras(intent);
        }
        i.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", fromUri);
        i.putExtra("com.ixlerel.dev5820.app682543.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent i = new Intent();
        i.setAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
        {
            i.putExtras(intent);
        }
        i.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and any running listener, so progress broadcasts stop and the
        // worker reports CANCELLED.
        this.cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL was handled in onStartCommand; queued behind it, it is no download.
        if ("com.ixlerel.dev5820.app682543.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }
        // These go in fields rather than locals so that onStartCommand can compare an incoming
        // CANCEL with this download.
        fromUri = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev5820.app682543.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5820.app682543.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app682543.extra.OVERWRITE", true);

        // A missing source or target is reported as ERROR with a generic message, and nothing is
        // fetched.
        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // This check comes before the result, so a cancel that arrived during the fetch wins even
        // when a file was returned.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null)
        {
            String toPathAbs = file.getAbsolutePath();

            Intent i = new Intent();
            i.setAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory("android.intent.category.DEFAULT");
            if (intent != null)
            {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", fromUri);
            i.putExtra("com.ixlerel.dev5820.app682543.extra.TO_PATH", toPathAbs);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.ixlerel.dev5820.app682543.FileDownloader.action.CANCEL"))
                {
                    String uri = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev5820.app682543.extra.TIMESTAMP", 0);
                    // A cancel counts as stale only when both timestamps are nonzero and the
                    // cancel's is older. For example, a cancel at 100 against a download at 200
                    // gives false, while a zero on either side matches.
                    boolean matchesTimestamp = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                    // && binds tighter than ||. A null FROM_URI cancels whatever is running, and
                    // an empty one cancels nothing. Otherwise the URI must equal fromUri and pass
                    // the timestamp test.
                    if (uri == null || uri.length() > 0 && uri.equals(fromUri) && matchesTimestamp)
                    {
                        this.cancelled = true;
                        if (progressListener != null)
                        {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, CANCEL included, still enters the IntentService queue, where
        // onHandleIntent discards CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The progress listener passed to FileFetcher; its cancelled flag is written from the
     * service's main-thread callbacks.
     */
    final class DownloadProgress implements FileFetcher.DownloadListener
    {
        private Intent intent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgress(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // The buffer is 5% of totalBytes with a 2 MiB floor. For example, 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 gives 2,097,152. Before setTotalBytes runs,
            // totalBytes is 0, so the floor applies.
            return Math.max((int) ((double) totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no PROGRESS is sent, but the flag is returned either way.
            if (!this.cancelled)
            {
                Intent i = new Intent();
                i.setAction("com.ixlerel.dev5820.app682543.FileDownloader.broadcast.PROGRESS");
                i.addCategory("android.intent.category.DEFAULT");
                if (intent != null)
                {
                    i.putExtras(intent.getExtras());
                }
                i.putExtra("com.ixlerel.dev5820.app682543.extra.FROM_URI", fromUri);
                i.putExtra("com.ixlerel.dev5820.app682543.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.ixlerel.dev5820.app682543.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            // Zero or a negative total leaves getBufferSize at its 2 MiB floor.
            this.totalBytes = totalBytes;
        }
    }
}
