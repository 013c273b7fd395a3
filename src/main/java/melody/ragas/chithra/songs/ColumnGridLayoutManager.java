package melody.ragas.chithra.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its span count to the width of its RecyclerView
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the column count, from initialSpanCount up to 8 more, whose column width is closest to
     * the reference width divided by initialSpanCount. Example: width 1080, reference 720, initial
     * 2 gives a target of 360. Then 2 columns are 540 wide (diff 180), 3 are 360 (diff 0), and 4
     * are 270 (diff 90), so the loop stops and 3 is returned.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if(recyclerView == null) {
            // fall back
            return initialSpanCount;
        }

        if(recyclerView.getWidth() == 0) {
            // not drawn yet so width is 0
            // we've put a OnGlobalLayoutListener to re-trigger the span count when it's drawn
            // here we can only use the initial span count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if(ScreenUtils.canAdaptColumns(context)) {
            int totalWidth = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / initialSpanCount;

            int previousDiff = Integer.MAX_VALUE;
            int bestColumnCount = initialSpanCount;
            int bestDiff = previousDiff;
            int delta = 0;
            // try a column count 0 to 8 higher than initial
            // and return the one whose column width is closest to the reference width
            for(; delta < 9; delta++) {
                int columnCount = initialSpanCount + delta;
                int newColumnWidth = totalWidth / columnCount;
                int diff = Math.abs(newColumnWidth - targetColumnWidth);
                if(diff < bestDiff) {
                    bestColumnCount = columnCount;
                    bestDiff = diff;
                } else if(diff > previousDiff) {
                    // the difference starts growing, we won't find better
                    break;
                }
                previousDiff = diff;
            }

            return bestColumnCount;
        }
        else {
            return initialSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Weak, so the layout manager does not keep a detached RecyclerView alive.
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered so the next recompute starts from the last count set from outside. An adapted
        // count is applied through super.setSpanCount and is not remembered.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // the listener is only needed once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // trigger the determination of the span count
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
