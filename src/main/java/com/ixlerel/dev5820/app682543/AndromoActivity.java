/*
 * Each screen runs the same startup chain. onCreate lays out the screen through the subclass hook,
 * installs the toolbar and logs an "Open" analytics event. onPostCreate passes the toolbar's
 * colours to onToolbarSwatchReady. Every onStart posts onDelayedAdLoad on a one-second delay, and
 * onStop cancels it. The abstract hooks decide the window background, whether an Up arrow shows,
 * and which parent screen Up returns to.
 */
package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the subclass's layout, its toolbar as action bar with the
 * toolbar's colours handed on, Up to the parent screen, and ads loaded after the start.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Milliseconds between onStart and the onDelayedAdLoad call.
     */
    private static final long AD_DELAY_MILLIS = 1000;
    /**
     * A Handler built with no looper binds to the looper of the thread that creates the activity,
     * so the ad load runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so that removeCallbacks in onStop cancels exactly the post made by
     * onStart.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the app's theme is of a kind, such as "material". */
    public static class ThemeChecker
    {
        /**
         * True only when the app has a theme (id not 0) and the theme's entry name contains kind
         * in any case. For example, an entry name of "AppTheme_Material" with kind "Material"
         * gives true.
         */
        public boolean matchesTheme(Context context, String kind)
        {
            int themeId = AppInfo.getThemeId(context);
            return themeId != 0 && context.getResources().getResourceEntryName(themeId).toLowerCase().contains(kind.toLowerCase());
        }
    }

    /**
     * Must set the layout. It runs before findViewById in onCreate, so the toolbar lookup there
     * can see the subclass's views.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Only the first name is used for Up navigation, and only when isParentReachable is true.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Shows the Up arrow like isParentReachable, but a home press is handled here only when a
     * parent is reachable.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor())
        {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getAttributeColor(this, android.R.attr.colorBackground)));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar, or a subclass that disables it, keeps whatever action bar
        // the theme gives.
        if (toolbar != null && isToolbarEnabled())
        {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null right after setSupportActionBar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
        // Runs on every onCreate, so a screen recreated by the system is logged as opened again.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    /** The toolbar's colours are handed on once the subclass has built its views in onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled())
        {
            Drawable background = toolbar.getBackground();
            // Backgrounds that are not plain colours, such as gradients or images, are reported as
            // -1.
            int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // The toolbar_theme attribute is resolved to a style resource, and that style's
            // attributes are read for the text colour.
            TypedArray attributes = ThemeUtils.getThemeAttributes(this, ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme));
            int textColor = ThemeUtils.getTextColor(attributes);
            // The TypedArray is recycled as soon as the colour is read, before the callback runs.
            attributes.recycle();
            onToolbarSwatchReady(toolbarColor, textColor);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Posted again on every start, so onDelayedAdLoad runs each time the screen returns to the
        // foreground and stays up for a second.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onStop()
    {
        // A screen stopped within the delay never gets its ad load.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Called with the toolbar's background colour (-1 when it has none) and its text colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }

    /** Runs once a while after the screen has started, so ads don't slow its start. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Sets the activity title and, when an action bar exists, that bar's title too. The bar is
     * null when the toolbar is absent or disabled.
     */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * An overload, not the framework callback: it returns the given result unchanged unless a
     * subclass overrides it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result)
    {
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A home press on a detail screen with no reachable parent falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0)
            {
                Intent up = new Intent();
                up.setClassName(this, parents[0]);
                // When the parent is already in the task, the screens above it are cleared and it
                // gets the intent through onNewIntent instead of being recreated.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                // Finishing also removes this screen when the parent was not below it in the task.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
