package com.ixlerel.dev5820.app682543;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android, launches the launcher activity and prints what it shows.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch()
    {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            System.out.println("  - " + list.getAdapter().getItem(i));
        }
    }
}
