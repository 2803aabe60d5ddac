/*
 * A generic paged list: pages of T are appended by insertData, and a null entry at the end of the
 * list stands for a footer loader row. A scroll listener, added when the adapter attaches to a
 * RecyclerView and removed when it detaches, calls the load-more listener once the last position
 * shows. The loading flag blocks repeat calls until setLoaded or insertData clears it. Subclasses
 * give the row layout and bind each non-null item, and taps reach the click listener with the item
 * and its current position.
 */
package com.dsi.sidata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.R;

import java.util.List;

/**
 * The part that SumurBorAdapter and ProgressSumurBorAdapter share: a list that grows a page at a
 * time, a footer loader row while a page loads, and a load-more call once the last row shows.
 */
public abstract class PagedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** Each adapter names its own OnItemClickListener after this one, for its type of item. */
    public interface ItemClickListener<T> {
        void onItemClick(View view, T obj, int pos);
    }

    /**
     * A null entry maps to VIEW_LOADER and any other entry to VIEW_ITEM.
     */
    private static final int VIEW_LOADER = 0;
    private static final int VIEW_ITEM = 1;

    private final Context context;
    /**
     * Shared with the caller; setLoading and setLoaded only add or remove a null at the end.
     */
    private final List<T> items;
    private final int itemLayout;
    private boolean loading = false;
    private OnLoadMoreListener onLoadMoreListener;
    private ItemClickListener<T> onItemClickListener;

    /**
     * Package-private, so only adapters in this package can call it.
     */
    PagedAdapter(Context context, RecyclerView recyclerView, List<T> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Skips while a page is in flight, so repeated scroll events at the bottom don't
            // request the same page twice.
            if (loading || onLoadMoreListener == null) {
                return;
            }
            // The cast needs a LinearLayoutManager or a subclass of it; any other layout manager
            // throws ClassCastException here.
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            // Example: with 5 entries the count is 5, so the call fires when position 4 is the
            // last one visible.
            if (layoutManager.findLastVisibleItemPosition() == getItemCount() - 1) {
                // The flag is set before the listener runs; the listener's side must later call
                // setLoaded or insertData, or no further page is requested.
                loading = true;
                onLoadMoreListener.onLoadMore();
            }
        }
    };

    /**
     * A screen sets a new adapter on every resume. The list calls these as it swaps adapters, so
     * only the current adapter listens for scrolling, and old ones don't pile up.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * Called only for non-null items, with a row inflated from the subclass's layout.
     */
    protected abstract void bind(View view, T item);

    public void setOnItemClickListener(ItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Removes the loader row first, so positionStart is the index just past the last real item: 5
     * items plus a loader is 6 entries, setLoaded trims it to 5, and a page of 2 is announced as
     * inserted at 5 and 6.
     */
    public void insertData(List<T> data) {
        setLoaded();
        int positionStart = items.size();
        items.addAll(data);
        notifyItemRangeInserted(positionStart, data.size());
    }

    /**
     * The loading flag is left as it is.
     */
    public void resetListData() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setLoading() {
        loading = true;
        // Adds the footer only when the list is empty or doesn't already end in null, so a second
        // call leaves one footer.
        if (items.isEmpty() || items.get(items.size() - 1) != null) {
            items.add(null);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void setLoaded() {
        loading = false;
        int last = items.size() - 1;
        // On an empty list last is -1 and nothing is removed.
        if (last >= 0 && items.get(last) == null) {
            items.remove(last);
            notifyItemRemoved(last);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? VIEW_LOADER : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_LOADER ? R.layout.item_loading : itemLayout;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final T item = items.get(position);
        // The loader row has nothing to bind and gets no click listener.
        if (item == null) {
            return;
        }
        bind(holder.itemView, item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so a listener set after binding still receives taps.
                if (onItemClickListener != null) {
                    // getAdapterPosition gives the row's position at click time, which can differ
                    // from the bound position after inserts or removals, and is NO_POSITION while
                    // the layout is being recomputed.
                    onItemClickListener.onItemClick(view, item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
