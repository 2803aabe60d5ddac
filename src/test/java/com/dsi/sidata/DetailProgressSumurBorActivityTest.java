/*
 * Tests the progress detail screen, opened for well 1 with a progress id. Each test logs in, opens
 * the screen and waits until the persentase text is filled, then checks the status badge's text
 * and background colour, the fields and the photo area. Entries 1 and 2 are read from the server
 * as accepted and rejected; the third test first posts a new entry with a photo as a multipart
 * form and opens that one.
 */
package com.dsi.sidata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dsi.sidata.network.ServiceGenerator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DetailProgressSumurBorActivityTest extends ScreenTest {

    @Before
    public void setUp() throws Exception {
        logIn();
    }

    private DetailProgressSumurBorActivity open(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailProgressSumurBorActivity.class)
                .putExtra("sumur_bor", sumurBor(1))
                .putExtra("id", id);
        final DetailProgressSumurBorActivity activity = Robolectric.buildActivity(DetailProgressSumurBorActivity.class, intent).setup().get();
        // A non-empty persentase is the sign that the entry has loaded.
        waitFor(() -> text(activity, R.id.persentase).length() > 0);
        return activity;
    }

    private static String text(DetailProgressSumurBorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The colour is read from the badge's GradientDrawable background, so the screen must set a
     * solid colour on that drawable for the comparison to work.
     */
    private static void assertStatus(DetailProgressSumurBorActivity activity, String text, int color) {
        TextView status = activity.findViewById(R.id.status);
        assertEquals(text, status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, color), ((GradientDrawable) status.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void anAcceptedEntryShowsItsBadgeAndNote() throws Exception {
        DetailProgressSumurBorActivity activity = open(1);

        assertStatus(activity, "Diterima", R.color.colorGreen);
        assertEquals("SB-01", text(activity, R.id.titik));
        assertEquals("Pondok Perasi", text(activity, R.id.lingkungan));
        assertEquals("20%", text(activity, R.id.persentase));
        assertEquals("2026-11-02 09:15:00", text(activity, R.id.date));
        assertEquals("Pengeboran awal selesai", text(activity, R.id.description));
        // Entry 1 has no photo, so the photo area is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.photo_lyt).getVisibility());
    }

    @Test
    public void aRejectedEntryShowsRed() throws Exception {
        assertStatus(open(2), "Ditolak", R.color.colorRed);
    }

    @Test
    public void aNewEntryIsPendingAndShowsItsPhoto() throws Exception {
        File photo = png(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
        // A multipart form with the entry's fields and the photo as a PNG file part, sent straight
        // to the add endpoint.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("api_key", user.api_key)
                .addFormDataPart("sumur_bor_id", "1")
                .addFormDataPart("persentase", "75")
                .addFormDataPart("keterangan", "Uji pompa")
                .addFormDataPart("koordinat", "-8.5,116.1")
                .addFormDataPart("photo", photo.getName(), RequestBody.create(photo, MediaType.parse("image/png")))
                .build();
        String url = System.getProperty(ServiceGenerator.BASE_URL_SETTING) + "sumur_bor/progress/add/";
        String answer = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().body().string();
        // The reply's progress_sumur_bor object carries the new id the screen is opened with.
        int id = new Gson().fromJson(answer, JsonObject.class).getAsJsonObject("progress_sumur_bor").get("id").getAsInt();

        DetailProgressSumurBorActivity activity = open(id);
        // An entry just added is expected as Pending with the orange colour.
        assertStatus(activity, "Pending", R.color.colorOrange);
        assertEquals("75%", text(activity, R.id.persentase));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_lyt).getVisibility());
        final ImageView image = activity.findViewById(R.id.photo);
        // The photo arrives after the text, so the test waits for a drawable before reading it.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
