/*
 * Binds SumurBor wells into item_sumur_bor rows through PagedAdapter, showing titik, one location
 * line built from the kecamatan, desa and lingkungan names, and the progress as a percentage.
 */
package com.dsi.sidata.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.R;
import com.dsi.sidata.models.SumurBor;

import java.util.List;

/**
 * Rows of wells: titik, the region names and the well's progress.
 */
public class SumurBorAdapter extends PagedAdapter<SumurBor> {

    public interface OnItemClickListener extends ItemClickListener<SumurBor> {
    }

    public SumurBorAdapter(Context context, RecyclerView recyclerView, List<SumurBor> items) {
        super(context, recyclerView, items, R.layout.item_sumur_bor);
    }

    @Override
    protected void bind(View view, SumurBor item) {
        // Joins whichever names are present with " / ", adding the separator only after a
        // non-empty part: kecamatan A, no desa and lingkungan C give "A / C", and no names give an
        // empty line.
        String lokasi = "";
        // Both the region object and its name are checked, so a well lacking either one just skips
        // that part.
        if (item.kecamatan != null && item.kecamatan.nama != null) {
            lokasi += item.kecamatan.nama;
        }
        if (item.desa != null && item.desa.nama != null) {
            lokasi += (lokasi.isEmpty() ? "" : " / ") + item.desa.nama;
        }
        if (item.lingkungan != null && item.lingkungan.nama != null) {
            lokasi += (lokasi.isEmpty() ? "" : " / ") + item.lingkungan.nama;
        }

        ((TextView) view.findViewById(R.id.titik)).setText(item.titik + "");
        ((TextView) view.findViewById(R.id.lokasi)).setText(lokasi);
        ((TextView) view.findViewById(R.id.progress)).setText(item.progress + "%");
    }
}
