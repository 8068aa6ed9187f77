/*
 * Requests run one at a time on the IntentService worker thread. On Android O and later,
 * onStartCommand first enters the foreground with a low-importance notification, since the service
 * is started as a foreground service. The map to save is looked up in AudioCacheService by the
 * request's file name and written with a CancelSignal. onDestroy raises that signal and removes
 * the notification.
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

import java.io.IOException;

/**
 * IntentService, started in the foreground, that saves the audio cache map registered with
 * AudioCacheService under a file name to that file, and broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Used both to create the notification channel and to build the notification, so the two must
     * match.
     */
    private static final String channelId = "audio_cache";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile CancelSignal signal;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so on O and later it must enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not make a second one, so this can run
            // on every request.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // A resource id serves as the notification id. This must run soon after
            // startForegroundService, or the system stops the app.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
        // A null or unknown file name finds no map and leads to ERROR.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // Stays ERROR when no map is found and when the save throws.
        String result = "ERROR";
        if (map != null)
        {
            CancelSignal signal = new CancelSignal();
            this.signal = signal;
            try
            {
                map.save(this, filename, signal);
                // A cancelled save returns early without opening the output file, so the old file
                // is kept.
                result = signal.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            this.signal = null;
        }
        // The action ends in the result, such as "...AudioCacheSaver.broadcast.SAVED".
        Intent resultIntent = new Intent("com.ixlerel.dev5820.app682543.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        // Lets a save still running on the worker thread stop early.
        CancelSignal running = signal;
        if (running != null)
        {
            running.cancel();
        }
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
