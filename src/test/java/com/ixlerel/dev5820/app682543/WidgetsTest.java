/*
 * Robolectric tests that check Glide's configuration and the behaviour of several custom views.
 * Each test builds its own activity or views and asserts on state after a lifecycle step. The two
 * span-count tests share spanCountsAtWidth and differ only in their screen qualifier.
 */
package com.ixlerel.dev5820.app682543;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    @Test
    public void glideAppliesTheManifestModule() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredMethod plus setAccessible lets the test call this method even if it is not
        // public, so the decode format Glide actually ended up with can be compared.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        // The adapter has one item and builds plain views, so the test has no behaviour of its own
        // to depend on beyond being non-null.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // The list must sit in the activity's real view tree before removal. Otherwise removeView
        // would not detach it from a window, and the null check below would prove nothing.
        activity.setContentView(root);
        root.addView(view);
        assertNotNull(view.getAdapter());
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps()
    {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        // The title starts limited to one line, so reading Integer.MAX_VALUE after binding shows
        // the binding itself lifted the limit.
        title.setSingleLine(true);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    /** The span counts after attaching the list, and after attaching it again at the same width. */
    private int[] spanCountsAtWidth(int width)
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Gives the list its width before the attach call, which is where the span count is read.
        view.layout(0, 0, width, 800);
        manager.onAttachedToWindow(view);
        int first = manager.getSpanCount();
        // Detaching and attaching again at the same width checks that the count is recomputed to
        // the same value rather than drifting.
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        return new int[]{first, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w600dp-mdpi")
    public void gridSpanCountFollowsWidthInGridMode()
    {
        // preferred width 300 over 2 columns: 150 per item; 600 / 4 = 150
        assertArrayEquals(new int[]{4, 4}, spanCountsAtWidth(600));
    }

    @Test
    @Config(qualifiers = "w320dp-mdpi")
    public void spanCountStaysColumnCountOutsideGridMode()
    {
        // The layout width is the same 600 as in the grid test, so the different result here comes
        // only from the narrower screen qualifier.
        assertArrayEquals(new int[]{2, 2}, spanCountsAtWidth(600));
    }
}
