package com.ixlerel.dev5820.app682543;

import android.content.Context;

/**
 * Reads the app's label and theme from its manifest.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The app's label, read in the given theme's context. */
    public static String getLabel(Context context, int themeId)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getThemeId(Context context)
    {
        return context.getApplicationInfo().theme;
    }
}
