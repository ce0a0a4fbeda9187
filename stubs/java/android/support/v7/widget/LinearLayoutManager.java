package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Android support library's LinearLayoutManager, which is not served here: it
 * scrolls a (vertical) RecyclerView to a position and tells which row is the first one shown
 * whole. The rows are laid out by the RecyclerView itself, one under the other.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /** A position to scroll to once the list has been laid out, or NO_POSITION. */
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    /**
     * The context is ignored and only vertical lists are handled, while LinearLayoutManager also
     * offers horizontal orientation and reverse layout.
     */
    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls the least that shows the row at the position whole (its top when it is taller than
     * the list). Before the list has its size, the scroll waits for the next layout; a position
     * with no row then is dropped.
     */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            if (recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
                onLayoutCompleted();
            } else {
                recyclerView.requestLayout();
            }
        }
    }

    /**
     * @return The first position whose row lies wholly in the visible part of the list, or
     * NO_POSITION when there is none (no rows, or the list has not been laid out).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || !recyclerView.isLaidOut()) {
            return RecyclerView.NO_POSITION;
        }
        int visibleTop = recyclerView.getScrollY();
        int visibleBottom = visibleTop + getVisibleHeight();
        for (int position = 0; position < recyclerView.rows.getChildCount(); position++) {
            View row = recyclerView.rows.getChildAt(position);
            if (row.getTop() >= visibleTop && row.getBottom() <= visibleBottom) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onLayoutCompleted() {
        if (pendingScrollPosition == RecyclerView.NO_POSITION) {
            return;
        }
        // getChildAt gives null for a position with no row.
        View row = recyclerView.rows.getChildAt(pendingScrollPosition);
        pendingScrollPosition = RecyclerView.NO_POSITION;
        if (row == null) {
            return;
        }
        // The rows' layout starts at the top of the scrolled content, so a row's top is the
        // scroll offset that puts it at the top of the list. ScrollView.scrollTo keeps the offset
        // within the content.
        int visibleTop = recyclerView.getScrollY();
        int visibleHeight = getVisibleHeight();
        if (row.getTop() < visibleTop || row.getHeight() > visibleHeight) {
            recyclerView.scrollTo(0, row.getTop());
        } else if (row.getBottom() > visibleTop + visibleHeight) {
            recyclerView.scrollTo(0, row.getBottom() - visibleHeight);
        }
    }

    /** The height of the list between its paddings, where the rows show. */
    private int getVisibleHeight() {
        return recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
    }
}
