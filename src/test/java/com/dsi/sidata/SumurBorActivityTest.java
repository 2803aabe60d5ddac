/*
 * Checks the well detail screen, which is opened with only an id. open builds the screen and waits
 * until the titik text is filled, which signals that the detail answer has been shown. rows lays
 * one list out and joins each row's name, plus its value if the value view is shown, into one
 * string. That string lets a whole list be compared with a single assertion. One test checks a
 * full well and its progress button, and the other checks the N/A shown for a missing region.
 */
package com.dsi.sidata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.models.SumurBor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SumurBorActivityTest extends ScreenTest {

    @Before
    public void setUp() throws Exception {
        // Stores the logged-in session in CacheManager before any screen is built.
        logIn();
    }

    private static SumurBorActivity open(int id) {
        // Only the id is passed here, whereas the progress screen receives the whole well.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SumurBorActivity.class).putExtra("id", id);
        final SumurBorActivity activity = Robolectric.buildActivity(SumurBorActivity.class, intent).setup().get();
        // The remaining fields are read right after this returns, without any further waiting.
        waitFor(() -> text(activity, R.id.titik).length() > 0);
        return activity;
    }

    private static String text(SumurBorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows: each row's name, and its value where it shows one. */
    private static String rows(SumurBorActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The return value is ignored; the call only makes the rows exist before they are counted.
        layOut(list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // For example, a row named Kedalaman whose value "60 m" is shown gives "Kedalaman=60
            // m;", while a row whose value view is hidden gives only its name and ";".
            TextView value = list.getChildAt(i).findViewById(R.id.value);
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.nama)).getText())
                    .append(value.isShown() ? "=" + value.getText() : "").append(";");
        }
        return rows.toString();
    }

    @Test
    public void aWellShowsItsDetailsAndOpensItsProgress() {
        SumurBorActivity activity = open(1);

        assertEquals("SB-01", text(activity, R.id.titik));
        assertEquals("Ampenan", text(activity, R.id.kecamatan));
        assertEquals("Ampenan Selatan", text(activity, R.id.desa));
        assertEquals("Pondok Perasi", text(activity, R.id.lingkungan));
        // The surveyor rows hide their value view, so only the names appear.
        assertEquals("Budi Santoso;Siti Aminah;", rows(activity, R.id.surveyor_rv));
        assertEquals("Kedalaman=60 m;Debit air=2 l/detik;", rows(activity, R.id.konsisi_sumur_rv));
        assertEquals("Atap=Baik;", rows(activity, R.id.konsisi_rumah_pompa_rv));
        assertEquals("Pipa distribusi=Perlu perbaikan;", rows(activity, R.id.konsisi_sistem_saluran_rv));

        activity.findViewById(R.id.progress_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressSumurBorActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the loaded well itself, so its titik matches the text shown
        // on the screen.
        assertEquals("SB-01", ((SumurBor) next.getSerializableExtra("sumur_bor")).titik);
    }

    @Test
    public void aMissingRegionShowsNA() {
        SumurBorActivity activity = open(2);

        assertEquals("Kebon Sari", text(activity, R.id.desa));
        // Well 2 has a village but no lingkungan, and the screen shows N/A in that field.
        assertEquals("N/A", text(activity, R.id.lingkungan));
    }
}
