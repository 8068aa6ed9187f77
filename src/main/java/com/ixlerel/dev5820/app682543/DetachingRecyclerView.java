/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null and passes true
 * so the current item views are removed and recycled.
 */
package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // This runs after the superclass has finished detaching.
        swapAdapter(null, true);
    }
}
