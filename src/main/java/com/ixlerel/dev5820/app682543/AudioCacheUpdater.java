/*
 * Runs queued requests on a worker thread that mark one key in an audio cache map file as
 * downloaded. It loads the map from the named file, sets the key's path, flag and DOWNLOADED
 * state, and saves the map back to the same file. Results go out as SAVED, ERROR or CANCELLED
 * local broadcasts that carry the request's extras. onStartCommand runs on the main thread before
 * each request is queued: from Android O it puts the service in the foreground, and a CANCEL
 * action trips the shared cancelSignal of whatever load or save is running. Every exit path of a
 * request clears the foreground state, so the notification is removed when that request ends.
 */
package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    /**
     * Used both for the channel created in onCreate and for the notification built in
     * onStartCommand, so the two always refer to the same channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Written by the worker thread in onHandleIntent and read by the main thread in onStartCommand
     * and onDestroy; volatile makes each thread see the latest signal. It is null before the first
     * request.
     */
    private volatile CancelSignal cancelSignal;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while startForeground is in effect; each exit path checks it so stopForeground is
     * called only after the service went to the foreground.
     */
    private boolean isForeground;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions skip this and
        // onStartCommand never goes foreground there either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Trips any load or save still running on the worker so it can stop early when the service
        // is destroyed.
        if (cancelSignal != null)
        {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing except drop the foreground state at the end.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app682543.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.AUDIO_CACHE_FILENAME");
                // All three extras (cache filename, key, path) are required; a missing or empty
                // one ends the request with an ERROR broadcast before any file is read.
                if (filename == null || filename.length() == 0)
                {
                    sendErrorBroadcast(intent);
                    if (isForeground)
                    {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                String key = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.KEY");
                if (key == null || key.length() == 0)
                {
                    sendErrorBroadcast(intent);
                    if (isForeground)
                    {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                String path = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.PATH");
                if (path == null || path.length() == 0)
                {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                AudioCacheMap audioCacheMap = new AudioCacheMap();

                // Held in a field so onStartCommand, on the main thread, can cancel the load while
                // it runs here. onDestroy nulls the field, so this thread reads its own reference.
                CancelSignal signal = cancelSignal = new CancelSignal();
                // A missing cache file is not an error: the FileNotFoundException branch keeps the
                // empty map and goes on to add this key.
                try {
                    audioCacheMap.load(this, filename, signal);

                    // load can return normally after a cancel, so the signal is checked here; a
                    // cancelled load sends CANCELLED and saves nothing.
                    if (signal.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        cancelSignal = null;
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                    cancelSignal = null;
                } catch (FileNotFoundException e) {
                    // continue with an empty cache map
                } catch (IOException e)
                {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    cancelSignal = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // Updates this key in the map just loaded, before it is written back to the same
                // filename.
                audioCacheMap.setPath(key, path);
                audioCacheMap.setFlag(key, true);

                audioCacheMap.setState(key, CacheItem.State.DOWNLOADED);

                if (filename != null && filename.length() > 0)
                {
                    // A fresh signal for the save, because the load's signal was cleared; a CANCEL
                    // that arrives now stops the save instead.
                    signal = cancelSignal = new CancelSignal();
                    try {
                        audioCacheMap.save(this, filename, signal);
                        if (signal.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            if (isForeground) {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        }
                        cancelSignal = null;
                        // SAVED copies the request's extras so receivers can match it to the
                        // filename, key and path they sent.
                        Intent savedIntent = new Intent();

                        savedIntent.setAction("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            savedIntent.putExtras(intent.getExtras());

                        broadcastManager.sendBroadcast(savedIntent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    } catch (IOException e) {
                        // A failed save falls through to the ERROR broadcast below.
                        e.printStackTrace();
                    }
                }

                // Reached only when the save threw, since the filename was already checked to be
                // non-empty above.
                sendErrorBroadcast(intent);
            }
            else if ("com.ixlerel.dev5820.app682543.AudioCacheUpdater.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }

        // Final cleanup for the CANCEL action, unknown actions and a null intent.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Sends ERROR to receivers in this app, copying the original extras when there are any.
     */
    private void sendErrorBroadcast(Intent intent)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null)
            errorIntent.putExtras(intent.getExtras());

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelledBroadcast(Intent intent)
    {
        // Broadcasts the Intent to receivers in this app.
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.ixlerel.dev5820.app682543.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Goes foreground for every non-null intent, including CANCEL, before the request is
            // queued for the worker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                        channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Handled here because the worker thread is busy with the current request; cancelling
            // its signal lets that load or save stop, and stopSelf ends the service.
            if (action != null && action.equals("com.ixlerel.dev5820.app682543.AudioCacheUpdater.action.CANCEL"))
            {
                if (cancelSignal != null)
                    cancelSignal.cancel();

                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }

        // The base call queues the intent for onHandleIntent, so a CANCEL still reaches the
        // worker, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
