/*
 * Tests the wells list on MainActivity: paging from the backend and opening a well on a tap,
 * errors on the first and second page and their retry by tapping error_lyt, the empty-list
 * message, a single divider after resuming, logout, and storing location updates in CacheManager.
 * Two tests point the base URL at a MockWebServer whose queued answers are served in order, one
 * per request, so each request body can be checked for its page number.
 */
package com.dsi.sidata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.network.ServiceGenerator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class MainActivityTest extends ScreenTest {

    private CacheManager cacheManager;

    @Before
    public void setUp() throws Exception {
        logIn();
        cacheManager = new CacheManager(RuntimeEnvironment.getApplication());
    }

    /**
     * The row must be laid out, or findViewHolderForAdapterPosition returns null and this throws.
     */
    private static String titik(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.titik)).getText().toString();
    }

    @Test
    public void wellsLoadAPageAtATimeAndOpenOnATap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Loading is asynchronous, so the test waits for the first page before reading a row.
        waitFor(() -> list.getAdapter().getItemCount() >= 5);
        assertEquals("SB-01", titik(list, 0));

        // The second page comes once the end of the list shows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> layOut(list) && list.getAdapter().getItemCount() == 7
                && list.findViewHolderForAdapterPosition(6) != null);
        assertEquals("SB-07", titik(list, 6));

        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SumurBorActivity.class.getName(), next.getComponent().getClassName());
        // The tapped well's id goes to the next screen as the id extra.
        assertEquals(7, next.getIntExtra("id", 0));
    }

    @Test
    public void aFailedPageShowsWhyAndATapRetriesThatPage() throws Exception {
        MockWebServer server = new MockWebServer();
        StringBuilder wells = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            wells.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"titik\":\"T-").append(i).append("\"}");
        }
        // Served in order: a 500 for the first page 1 request, page 1 of two pages, an error
        // status for page 2, then page 2 with a sixth well.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"pages\":2,\"result\":[" + wells + "]}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"error\"}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"pages\":2,\"result\":[{\"id\":6,\"titik\":\"T-6\"}]}"));
        System.setProperty(ServiceGenerator.BASE_URL_SETTING, server.url("/").toString());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved to be restored, then removed so the screen sees no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View errorLyt = activity.findViewById(R.id.error_lyt);
        final TextView errorText = activity.findViewById(R.id.error_text);
        final RecyclerView list = activity.findViewById(R.id.recycler_view);

        waitFor(() -> errorLyt.getVisibility() == View.VISIBLE);
        assertEquals("Tidak ada koneksi internet", errorText.getText().toString());
        // The page 1 request still reached the server; only the message reflects the missing
        // network.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("page=1"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The tap retries: page 1 now succeeds and reports 2 pages, so reaching the end requests
        // page 2, which gets the error status.
        errorLyt.performClick();
        waitFor(() -> layOut(list) && errorLyt.getVisibility() == View.VISIBLE);
        assertEquals("Gagal memuat data", errorText.getText().toString());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("page=1"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("page=2"));

        // The second tap retries page 2 rather than starting over, so the sixth well joins the
        // five.
        errorLyt.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(server.takeRequest().getBody().readUtf8().contains("page=2"));
        assertEquals(View.GONE, errorLyt.getVisibility());
        server.shutdown();
    }

    @Test
    public void anEmptyPageShowsNoData() throws Exception {
        MockWebServer server = new MockWebServer();
        // An ok reply with an empty result shows the no-data view.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"pages\":1,\"result\":[]}"));
        System.setProperty(ServiceGenerator.BASE_URL_SETTING, server.url("/").toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View noDataLyt = activity.findViewById(R.id.no_data_lyt);
        waitFor(() -> noDataLyt.getVisibility() == View.VISIBLE);
        assertEquals("Tidak ada data", ((TextView) activity.findViewById(R.id.no_data_text)).getText().toString());
        server.shutdown();
    }

    @Test
    public void returningToTheWellsKeepsOneDivider() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second resume must not add a second divider.
        controller.pause().resume();

        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.recycler_view)).getItemDecorationCount());
    }

    @Test
    public void logoutEndsTheSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.logout);

        assertFalse(cacheManager.isLogin());
        assertEquals(null, cacheManager.getUser());
        assertEquals("Anda telah berhasil log out", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationFixesAreKeptForNewProgress() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The shadow LocationManager hands simulated locations to the listeners registered with
        // it.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(-8.5833);
        location.setLongitude(116.0667);
        shadowOf(locationManager).simulateLocation(location);
        waitFor(() -> cacheManager.getLatitude() != null);

        // The cache returns the coordinates as strings in the form they were set.
        assertEquals("-8.5833", cacheManager.getLatitude());
        assertEquals("116.0667", cacheManager.getLongitude());

        // A closed screen takes no more fixes.
        controller.pause().stop().destroy();
        location.setLatitude(-8.6);
        // The elapsed time moves forward so this location reads as newer than the first.
        location.setElapsedRealtimeNanos(Duration.ofSeconds(6).toNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs pending main-looper tasks, so any queued delivery would happen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-8.5833", cacheManager.getLatitude());
    }
}
