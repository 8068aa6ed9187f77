package com.ixlerel.dev5820.app682543;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service: events are written to the log only, and nothing is sent
 * over the network.
 */
public final class Analytics
{
    private static final String TAG = "Analytics";

    private Analytics()
    {
    }

    public static void logEvent(String name, String value, Map<String, String> parameters)
    {
        Log.d(TAG, name + ": " + value);
    }

    public static void trackEvent(String category, String action, String label)
    {
        Log.d(TAG, category + "/" + action + ": " + label);
    }
}
