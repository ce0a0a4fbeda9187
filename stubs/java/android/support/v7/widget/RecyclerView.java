package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android support library's RecyclerView, which is not served here: a vertical
 * scrolling list that shows one row per adapter item. It is a framework ScrollView around a
 * vertical LinearLayout that holds every row (the app's playlists are short, so rows are not
 * recycled). The adapter creates each row's ViewHolder in onCreateViewHolder and fills it in
 * onBindViewHolder; notifyDataSetChanged binds all rows again, keeping their holders, and adds
 * or drops rows to match getItemCount. Rows are ordinary views, so their
 * click, long-click and context-menu listeners work as usual.
 */
public class RecyclerView extends ScrollView {

    /** The position of a holder that is not bound to an item. */
    public static final int NO_POSITION = -1;

    /** The rows, child i showing adapter position i. */
    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the adapter's items. */
    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, while RecyclerView accepts null to clear the list.
        adapter.recyclerView = this;
        bindRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        requestLayout();
    }

    /**
     * Tells that changes of the adapter's content never change the list's own size. The size of
     * this list always comes from its layout parameters, never from its rows, so there is nothing
     * to change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLayoutCompleted();
        }
    }

    /**
     * Makes the rows match the adapter: one bound holder per position, in order.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        Adapter<ViewHolder> adapter = (Adapter<ViewHolder>) this.adapter;
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // The view type is always 0 here, while RecyclerView passes the adapter's
                // getItemViewType for the position.
                holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
        while (holders.size() > count) {
            int last = holders.size() - 1;
            holders.remove(last).position = NO_POSITION;
            rows.removeViewAt(last);
        }
    }

    /**
     * Supplies the rows: creates a holder and binds a holder to a position.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        /** The list showing this adapter, or null. */
        RecyclerView recyclerView;

        /**
         * @param parent   The layout the new row will be added to (for its layout parameters).
         * @param viewType The kind of row; always 0, every row shares one layout.
         */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** The items changed: the list binds its rows again at once. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebinds at once, unlike RecyclerView, which waits for its next layout pass to
                // rebind.
                recyclerView.bindRows();
            }
        }
    }

    /**
     * One row's view and the adapter position it shows.
     */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this row is bound to, or NO_POSITION when it is not in the list. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Positions and measures the rows of a list (see LinearLayoutManager).
     */
    public abstract static class LayoutManager {
        /** The list this manager is set on, or null. */
        RecyclerView recyclerView;

        /** Called after each layout of the list, when the rows have their places. */
        void onLayoutCompleted() {
        }
    }
}
