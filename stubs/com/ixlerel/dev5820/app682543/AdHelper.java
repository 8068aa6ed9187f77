package com.ixlerel.dev5820.app682543;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads and does no network work. attach() leaves the
 * screen's ad container empty and hidden; refresh() has no ad to reload.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void attach(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.removeAllViews();
            container.setVisibility(android.view.View.GONE);
        }
    }

    public static void refresh()
    {
    }
}
