/*
 * Builds the launcher screen as a ListView filled from the R.array.main_entries strings and routes
 * taps on its rows. The first row starts Audioplayer_1587390563_83839e2a79, and every other row
 * calls runIntent on a new Googleplay_1587573068_c4ca741bbd. The remaining overrides give the base
 * class fixed answers: an analytics title and type, a toolbar, no parent classes, no custom window
 * colour and no detail screen.
 */
package com.ixlerel.dev5820.app682543;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.view.View;

/**
 * The launcher: a list that opens the audio player and the Google Play link.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_entries)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position is the row's index in R.array.main_entries, so the order of that array decides
        // which row opens the player.
        if (position == 0)
        {
            startActivity(new Intent(this, Audioplayer_1587390563_83839e2a79.class));
        }
        else
        {
            new Googleplay_1587573068_c4ca741bbd().runIntent(this);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Main";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
