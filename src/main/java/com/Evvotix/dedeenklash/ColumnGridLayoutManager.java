package com.Evvotix.dedeenklash;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView LayoutManager which calculates column span count for a
 * GridLayoutManager based on available width and desired column width. If
 * available width is not yet determined, this will be done within a global
 * layout listener and the span count set accordingly after that
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached RecyclerView in memory.
     */
    protected WeakReference<RecyclerView> recyclerRef;

    /**
     * Desired span count
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // Empty until attached, so computeSpanCount() returns the base count until then.
        recyclerRef = new WeakReference<>(null);

    }

    /**
     * Calculate number of columns according to screen width
     *
     * @param baseSpanCount initially desired span count
     * @return the span count to be set based on available width
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return baseSpanCount;
        } else if (recyclerView.getWidth() == 0) {


            final LayoutListener layoutListener = new LayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            return baseSpanCount;
        } else {

            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                int rvWidth = recyclerView.getWidth();
                // Example: screen 1200 px, base 3 → desired column width 400 px.
                int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / baseSpanCount;





                int optimalColumnCount = baseSpanCount;
                int minWidthDiff = Integer.MAX_VALUE;
                int previousWidthDiff = Integer.MAX_VALUE;







                // Tries base to base + 8 columns, never fewer than base. Column width shrinks as
                // the count grows, so the loop stops at the first rise in difference. Example:
                // rvWidth 1200, desired 400: 3 columns gives diff 0, 4 columns gives 300 px (diff
                // 100), so 3.
                for (int i = 0; i < 9; i++) {
                    int columnCount = baseSpanCount + i;
                    int width = rvWidth / columnCount;
                    int widthDiff = Math.abs(width - desiredColumnWidth);

                    if (widthDiff < minWidthDiff) {
                        minWidthDiff = widthDiff;
                        optimalColumnCount = columnCount;
                        previousWidthDiff = widthDiff;
                    } else if (widthDiff > previousWidthDiff) {

                        break;
                    }

                }

                return optimalColumnCount;

            } else {
                return baseSpanCount;
            }
        }
    }

    /**
     * Used to set span count after layout draw
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {


            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Removing the listener makes
            // this run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));

        }

    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Tracks the last count set, including computed ones. That count becomes the base for the
        // next computation.
        this.spanCount = spanCount;
    }
}
