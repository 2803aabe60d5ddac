/*
 * Robolectric tests of the add-progress form for well 3. Each test logs in, clears FileProvider's
 * cached roots, stores a latitude and longitude in CacheManager and opens the screen with the well
 * in its intent. The helpers fill the two text fields, drive the photo dialog and answer the
 * camera or picker it starts, and post forms straight to the configured base URL to check what the
 * screen saved. Cases cover a full send with a photo, required fields, a server refusal, a camera
 * photo and picked files with and without a readable source.
 */
package com.dsi.sidata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AddProgressSumurBorActivityTest extends ScreenTest {

    private Application app;
    private AddProgressSumurBorActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the screen opens with a session.
        logIn();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots across tests, while each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and a null instance in get.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // Where MainActivity keeps the last location fix.
        CacheManager cacheManager = new CacheManager(app);
        // The sent entry's koordinat is later checked against these two values.
        cacheManager.setLatitude(-8.5833);
        cacheManager.setLongitude(116.0667);

        Intent intent = new Intent(app, AddProgressSumurBorActivity.class).putExtra("sumur_bor", sumurBor(3));
        activity = Robolectric.buildActivity(AddProgressSumurBorActivity.class, intent).setup().get();
    }

    private void fill(String persentase, String keterangan) {
        ((EditText) activity.findViewById(R.id.persentase_et)).setText(persentase);
        ((EditText) activity.findViewById(R.id.description_et)).setText(keterangan);
    }

    /** Picks an entry of the photo dialog and answers the screen it opens with the given result. */
    private Intent choose(int item, Intent result) {
        activity.findViewById(R.id.add_image_link).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item doubles as position and id of the list click; the tests use 0 for the camera
        // entry and 1 for the storage entry.
        dialog.getListView().performItemClick(null, item, item);
        // The same intent is handed back with the result so the screen's request is matched.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // With a null result the caller answers the request itself, as the camera and
        // unreadable-file tests do.
        if (result != null) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
            waitFor(() -> activity.findViewById(R.id.image_lyt).getVisibility() == View.VISIBLE);
        }
        return started.intent;
    }

    private String fileName() {
        return ((TextView) activity.findViewById(R.id.file_name)).getText().toString();
    }

    /**
     * Fields come as name and value pairs after the api_key; an odd count makes fields[i + 1] run
     * past the array.
     */
    private JsonObject post(String path, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("api_key", user.api_key);
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // The same setting ServiceGenerator reads, so the check reaches the server the screen
        // talked to.
        String url = System.getProperty(ServiceGenerator.BASE_URL_SETTING) + path;
        String body = new OkHttpClient().newCall(new Request.Builder().url(url).post(form.build()).build()).execute().body().string();
        return new Gson().fromJson(body, JsonObject.class);
    }

    @Test
    public void anEntryWithAPhotoFromStorageIsSentWithThePlace() throws Exception {
        // The photo is offered as a file Uri, so the screen can take its path from the Uri itself.
        File photo = png(app.getCacheDir(), "sumur.png");
        fill("30", "Pipa terpasang");
        choose(1, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("sumur.png", fileName());
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());

        // Success finishes the activity, so waiting on isFinishing waits for the server's answer.
        activity.findViewById(R.id.send_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Progress berhasil ditambahkan", ShadowToast.getTextOfLatestToast());

        JsonObject entry = post("sumur_bor/progress/", "id", "3", "page", "1").getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals(30, entry.get("persentase").getAsInt());
        assertEquals("Pipa terpasang", entry.get("keterangan").getAsString());
        // koordinat is the stored latitude and longitude joined by a comma.
        assertEquals("-8.5833,116.0667", entry.get("koordinat").getAsString());
        assertEquals("Budi Santoso", entry.getAsJsonObject("surveyor").get("nama").getAsString());
        // Downloads the photo from the returned foto URL and compares its bytes with the local
        // file, so the upload kept the file whole.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(entry.get("foto").getAsString()).build())
                .execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served);
    }

    @Test
    public void persentaseAndKeteranganAreRequired() throws Exception {
        // A persentase of only a space counts as empty.
        fill(" ", "Pipa terpasang");
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals("Silahkan isi persentase progress", ShadowToast.getTextOfLatestToast());

        fill("30", "");
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals("Silahkan isi keterangan progress", ShadowToast.getTextOfLatestToast());

        assertFalse(activity.isFinishing());
        // No entries on page 1 for well 3 shows that neither invalid attempt was sent.
        assertEquals(0, ServiceGenerator.create(API.class).sumurBorProgress(user.api_key, 3, 1).execute().body().result.size());
    }

    @Test
    public void theServersRefusalKeepsTheFormOpen() throws Exception {
        // 130 gets past the form, the server refuses it, its message is toasted and the form stays
        // open.
        fill("130", "Pipa terpasang");
        activity.findViewById(R.id.send_btn).performClick();
        waitFor(() -> "Persentase harus antara 0 dan 100".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhotoFromTheCameraIsMadeInTheSidataFolder() throws Exception {
        // Reports a camera on the shadow package manager before the camera entry is chosen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent camera = choose(0, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The camera app writes the photo through the FileProvider Uri it was handed.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority must match the one the app's FileProvider is registered under.
        assertEquals("com.dsi.sidata.fileprovider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(png(app.getCacheDir(), "camera.png").toPath()));
        }
        // The camera's reply carries no data; the screen reads the file it handed out through
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> activity.findViewById(R.id.image_lyt).getVisibility() == View.VISIBLE);
        // The name the screen chose starts with SIDATA_ and ends in .jpg, even though PNG bytes
        // were written.
        assertTrue(fileName().startsWith("SIDATA_") && fileName().endsWith(".jpg"));
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void aPickedFileWithoutALocalPathIsCopiedIntoSidata() throws Exception {
        // The copy goes to external storage's SIDATA folder; the picked file comes through the
        // FileProvider from the one in the files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A FileProvider content Uri gives no local path, so the screen has to copy the file.
        File source = new File(app.getFilesDir(), "SIDATA");
        source.mkdirs();
        File photo = png(source, "pilihan.png");
        choose(1, new Intent().setData(FileProvider.getUriForFile(app, "com.dsi.sidata.fileprovider", photo)));

        // The copy keeps the picked file's name, and its bytes must match the source.
        File copy = new File(Environment.getExternalStorageDirectory(), "SIDATA/pilihan.png");
        assertEquals("pilihan.png", fileName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aPickedFileThatCannotBeReadIsNotAttached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File source = new File(app.getFilesDir(), "SIDATA");
        source.mkdirs();
        // Opens the picker unanswered, then answers with a Uri to a file that was never created.
        Intent picker = choose(1, null);
        Uri gone = FileProvider.getUriForFile(app, "com.dsi.sidata.fileprovider", new File(source, "hilang.png"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gone));

        // Copying fails, the screen toasts the failure and image_lyt stays hidden.
        waitFor(() -> "Gagal menyalin file!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.image_lyt).getVisibility());
    }
}
