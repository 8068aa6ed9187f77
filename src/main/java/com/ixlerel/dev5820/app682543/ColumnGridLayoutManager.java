package com.ixlerel.dev5820.app682543;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In grid mode the span count follows the view width. columnCount is the count given to the
 * constructor, and must be above 0.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * Held weakly so the manager does not keep the view alive. It is cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context,
                                   int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Computes the span count to use for the given column count.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // The width is not known before the view has been laid out,
        // so the span count is updated again once the layout is done.
        if (recyclerView.getWidth() == 0) {
            // Recycler View has not been laid out yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.isGridMode(context)) {
            // Choose the column count whose column width comes closest to the preferred item width
            final int width = recyclerView.getWidth();
            // For example, a preferred width of 600 with 2 columns gives 300. At a width of 1080,
            // 2 to 5 columns give errors 240, 60, 30 and 84, so the scan stops at 5 and returns 4.
            final int imageViewWidth = ThemeUtils.getPreferredGridWidth(context) / columnCount;
            final int maxColumnCount = columnCount + 9;
            int mostSuitableColumnCount = columnCount;
            int error = Integer.MAX_VALUE;
            int previousError = Integer.MAX_VALUE;
            // Tries at most columnCount through columnCount + 8.
            for (int i = 0; i < (maxColumnCount - columnCount); i++) {
                int tmpColumnCount = columnCount + i;
                int tmpError = Math.abs((width / tmpColumnCount) - imageViewWidth);
                if (tmpError < error) {
                    error = tmpError;
                    mostSuitableColumnCount = tmpColumnCount;
                }
                else if (tmpError > previousError) {
                    // Stop scanning as soon as the error grows again
                    break;
                }
                previousError = tmpError;
            }
            return mostSuitableColumnCount;
        }
        else {
            return columnCount;
        }
    }


    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so that each registration updates the span count only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(columnCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

}
