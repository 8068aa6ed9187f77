/*
 * Lets the support-library checkbox preference show its title over several lines by clearing the
 * single-line setting on every bind; the four constructors only pass through so it can be made
 * from code or inflated from XML, with or without style attributes.
 */
package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The null check covers layouts that have no view with this id.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            // Done on every bind because holders can be rebound and reused.
            title.setSingleLine(false);
        }
    }

}
