/*
 * Each request runs on the IntentService worker thread, one at a time. The saved map is read into
 * a fresh map with the service's capacity and no eviction listener. The map is registered only
 * when the load ran to the end, so a cancelled, partial map is dropped. onDestroy, on the main
 * thread, raises the signal of the load in progress.
 */
package com.ixlerel.dev5820.app682543;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads an audio cache file into a new map, registers it with
 * AudioCacheService under the file's name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile CancelSignal signal;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app682543.extra.FILENAME");
        String result;
        // A missing or empty file name reports ERROR without opening any file.
        if (filename == null || filename.length() == 0)
        {
            result = "ERROR";
        }
        else
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            CancelSignal signal = new CancelSignal();
            // Published before the load starts so onDestroy can cancel it midway.
            this.signal = signal;
            try
            {
                map.load(this, filename, signal);
                // A cancelled load returns normally with only part of the items, so the flag is
                // checked here.
                if (signal.isCancelled())
                {
                    result = "CANCELLED";
                }
                else
                {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                // No saved file yet, for example on first use. This catch must come before
                // IOException, of which it is a subclass.
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
            this.signal = null;
        }
        // The action ends in the result, such as "...AudioCacheLoader.broadcast.LOADED".
        Intent resultIntent = new Intent("com.ixlerel.dev5820.app682543.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, the file name included, so receivers can tell which
        // load finished.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        // Lets a load still running on the worker thread stop early.
        CancelSignal running = signal;
        if (running != null)
        {
            running.cancel();
        }
        super.onDestroy();
    }
}
