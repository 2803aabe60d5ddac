/*
 * Binds ProgressSumurBor entries into item_progress_sumur_bor rows; PagedAdapter handles paging,
 * the loader row and clicks, and OnItemClickListener only fixes the listener's item type.
 */
package com.dsi.sidata.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.R;
import com.dsi.sidata.models.ProgressSumurBor;

import java.util.List;

/**
 * Rows of a well's progress entries: persentase, date and status.
 */
public class ProgressSumurBorAdapter extends PagedAdapter<ProgressSumurBor> {

    public interface OnItemClickListener extends ItemClickListener<ProgressSumurBor> {
    }

    public ProgressSumurBorAdapter(Context context, RecyclerView recyclerView, List<ProgressSumurBor> items) {
        super(context, recyclerView, items, R.layout.item_progress_sumur_bor);
    }

    @Override
    protected void bind(View view, ProgressSumurBor item) {
        // The same status words as the detail screen: 1 accepted, 2 rejected, else pending.
        String status = item.status == 1 ? "Diterima" : item.status == 2 ? "Ditolak" : "Pending";

        ((TextView) view.findViewById(R.id.persentase)).setText(item.persentase + "%");
        ((TextView) view.findViewById(R.id.date)).setText(item.created_at + "");
        ((TextView) view.findViewById(R.id.status)).setText(status);
    }
}
