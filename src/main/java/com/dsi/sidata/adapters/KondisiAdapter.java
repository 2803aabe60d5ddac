/*
 * Reuses ListAdapter's row and adds the item's value beside its name: the parent binds the name
 * first, then this class shows the value view and fills it.
 */
package com.dsi.sidata.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.R;
import com.dsi.sidata.models.Item;

import java.util.List;

/**
 * A row with the name and the value of each condition item of a well.
 */
public class KondisiAdapter extends ListAdapter {

    public KondisiAdapter(Context context, RecyclerView recyclerView, List<Item> items) {
        super(context, recyclerView, items);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TextView value = holder.itemView.findViewById(R.id.value);
        value.setVisibility(View.VISIBLE);
        // Concatenating with an empty string turns the value into text whatever its type, so a
        // number never reaches the setText overload that takes a resource id.
        value.setText(items.get(position).value + "");
    }
}
