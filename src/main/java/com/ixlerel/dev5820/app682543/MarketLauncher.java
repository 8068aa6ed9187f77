package com.ixlerel.dev5820.app682543;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens app store links: Google Play, Amazon's store, or the store the app was installed from.
 */
public final class MarketLauncher
{
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String PLAY_INSTALLER = "com.android.vending";
    private static Context appContext;

    private MarketLauncher()
    {
    }

    static void setContext(Context context)
    {
        appContext = context;
    }

    private static String installer()
    {
        return appContext == null ? null : appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
    }

    /** True on an Amazon device, or when Amazon's store installed the app. */
    public static boolean isAmazon()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) || AMAZON_INSTALLER.equals(installer());
    }

    /** True when a store other than Google Play or Amazon's installed the app. */
    public static boolean hasAlternateMarket()
    {
        String installer = installer();
        return installer != null && !installer.equals(PLAY_INSTALLER) && !installer.equals(AMAZON_INSTALLER);
    }

    /** The app id of a link such as "details?id=com.example.app", or "" when it has none. */
    public static String extractId(String link)
    {
        int at = link.indexOf("id=");
        if (at < 0) return "";
        String id = link.substring(at + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /** The store link of the app the link names, or null when it has no id. */
    public static String resolveMarketId(Context context, String link)
    {
        String id = extractId(link);
        return id.length() == 0 ? null : "market://details?id=" + id;
    }

    /**
     * Opens url, in the store that installed the app when that is another store and it takes the
     * link; when no app takes url, opens fallbackUrl.
     */
    public static void openMarket(Context context, String url, String fallbackUrl)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (hasAlternateMarket())
        {
            intent.setPackage(installer());
        }
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            intent.setPackage(null);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
