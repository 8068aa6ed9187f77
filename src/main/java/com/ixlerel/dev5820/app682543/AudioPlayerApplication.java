package com.ixlerel.dev5820.app682543;

import android.app.Application;

import java.io.File;

/**
 * Hands the application's context and cache folder to the static helpers that need them.
 */
public class AudioPlayerApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityChecker.setContext(this);
        MarketLauncher.setContext(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
    }
}
