package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and layout settings from the app's theme and resources.
 */
public final class ThemeUtils
{
    private static final int[] THEME_COLOR_ATTRS = {android.R.attr.textColorPrimary, R.attr.colorAccent};

    private ThemeUtils()
    {
    }

    /** True when lists are shown as a grid, as the resources say for this configuration. */
    public static boolean isGridMode(Context context)
    {
        return context.getResources().getBoolean(R.bool.grid_mode);
    }

    /** The preferred width of a grid item, in pixels. */
    public static int getPreferredGridWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }

    public static int getAttributeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource id an attribute of the current theme points at, 0 when none. */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /** The text and accent colours of a theme or style, read by getTextColor and getIndicatorColor. */
    public static TypedArray getThemeAttributes(Context context, int themeId)
    {
        return context.obtainStyledAttributes(themeId, THEME_COLOR_ATTRS);
    }

    public static int getTextColor(TypedArray attributes)
    {
        return attributes.getColor(0, 0xFF000000);
    }

    public static int getIndicatorColor(TypedArray attributes, int defaultColor)
    {
        return attributes.getColor(1, defaultColor);
    }
}
