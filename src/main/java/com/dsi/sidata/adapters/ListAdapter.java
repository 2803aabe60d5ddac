/*
 * Binds a list of Item objects to rows inflated from item_list, showing each item's nama.
 * KondisiAdapter extends it, reuses the row and reads the protected items list to add a value.
 */
package com.dsi.sidata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.R;
import com.dsi.sidata.models.Item;

import java.util.List;

/**
 * A row with the name of each item, such as a well's surveyors.
 */
public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    protected final List<Item> items;

    public ListAdapter(Context context, RecyclerView recyclerView, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the row the parent's layout
        // params while leaving it to the RecyclerView to attach the view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
        // An empty anonymous subclass is enough because ViewHolder is abstract and the row's views
        // are looked up through itemView on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.nama)).setText(items.get(position).nama + "");
    }

    @Override
    public int getItemCount() {
        // The row count is the list's size, so the list must not change without a matching notify
        // call.
        return items.size();
    }
}
