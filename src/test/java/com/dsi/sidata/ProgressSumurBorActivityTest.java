/*
 * Checks that the progress screen of a well lists its entries newest first and starts the add and
 * detail screens. The well is first fetched from the backend and handed to the screen whole, as a
 * Serializable extra. The test then polls until the list has three laid-out rows, and reads the
 * header and the end rows. Last, it clicks the add button and the bottom row and checks the
 * intents the screen started.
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

public class ProgressSumurBorActivityTest extends ScreenTest {

    @Before
    public void setUp() throws Exception {
        // The test body calls sumurBor, which needs user.api_key, so this login must come first.
        // JUnit runs the superclass's startBackend before this method, so the backend is already
        // up here.
        logIn();
    }

    @Test
    public void aWellsProgressListsAndOpens() throws Exception {
        // The key "sumur_bor" is the same one the test later reads back from both started intents.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgressSumurBorActivity.class)
                .putExtra("sumur_bor", sumurBor(1));
        ProgressSumurBorActivity activity = Robolectric.buildActivity(ProgressSumurBorActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Rows exist only after a layout pass, so each poll lays the list out again before
        // counting its children.
        waitFor(() -> layOut(list) && list.getChildCount() == 3);

        assertEquals("Titik: SB-01", ((TextView) activity.findViewById(R.id.titik)).getText().toString());
        assertEquals("Ampenan / Ampenan Selatan / Pondok Perasi", ((TextView) activity.findViewById(R.id.lokasi)).getText().toString());
        // Newest first.
        assertEquals("55%", ((TextView) list.getChildAt(0).findViewById(R.id.persentase)).getText().toString());
        // Rows 0 and 2 are the two ends of the three-row list, so these checks pin the order as
        // well as the status texts.
        assertEquals("Pending", ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());
        assertEquals("Diterima", ((TextView) list.getChildAt(2).findViewById(R.id.status)).getText().toString());

        // Robolectric records a started activity instead of launching it, and
        // getNextStartedActivity hands back the recorded intents in order.
        activity.findViewById(R.id.fab_add_progress).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddProgressSumurBorActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, ((SumurBor) add.getSerializableExtra("sumur_bor")).id);

        // Clicking the last row should start the detail screen with that entry's id, 1, and with
        // the same well passed along.
        list.getChildAt(2).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailProgressSumurBorActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals(1, ((SumurBor) detail.getSerializableExtra("sumur_bor")).id);
    }
}
