package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. The application hands over its context at start.
 */
public final class ConnectivityChecker
{
    private static Context context;

    private ConnectivityChecker()
    {
    }

    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether a stream can be played, or a cached file checked against the network now. */
    public static boolean canStream()
    {
        return isConnected();
    }

    /** Whether a download can be started now. */
    public static boolean canDownload()
    {
        return isConnected();
    }
}
