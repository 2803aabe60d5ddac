/*
 * Shared base for the Robolectric screen tests. Before each test it starts a local HTTP server on
 * a free loopback port from the JSON data file and points ServiceGenerator's URL property at that
 * port. It also grants the runtime permissions, and the server is stopped after each test.
 * Subclasses call logIn from their own @Before, which JUnit runs after startBackend; sumurBor can
 * only be used after logIn. waitFor and layOut let a test step the main looper until asynchronous
 * answers have reached the views.
 */
package com.dsi.sidata;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.models.SumurBor;
import com.dsi.sidata.models.User;
import com.dsi.sidata.network.API;
import com.dsi.sidata.network.ServiceGenerator;
import com.dsi.sidata.stub.Backend;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What the screen tests share: a fresh backend stand-in for each test with ServiceGenerator's
 * setting pointed at it, a logged-in session, and waiting for the screens' answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * A new server per test keeps progress entries added in one test out of the next, because the
     * backend keeps them in memory.
     */
    protected HttpServer backend;
    /**
     * Stays null until logIn runs, so calling sumurBor before logIn throws a NullPointerException.
     */
    protected User user;

    @Before
    public void startBackend() throws IOException {
        // Each test gets its own new temporary folder for uploaded photos.
        File uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system pick a free port, and the data path is resolved against the
        // working directory.
        backend = Backend.start(0, new File("stubs/backend/data.json"), uploads);
        // The actual port is read back from the started server, because only 0 was asked for.
        System.setProperty(ServiceGenerator.BASE_URL_SETTING, "http://localhost:" + backend.getAddress().getPort() + "/");
        // With these granted, permission checks in the app report granted without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    @After
    public void stopBackend() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        backend.stop(0);
    }

    /** Logs in through the backend and keeps the session as LoginActivity does. */
    protected void logIn() throws IOException {
        // The call runs synchronously on the test thread against the backend started in
        // startBackend.
        user = ServiceGenerator.create(API.class).login("budi", "budi123").execute().body().user;
        CacheManager cacheManager = new CacheManager(RuntimeEnvironment.getApplication());
        cacheManager.setLogin(true);
        cacheManager.setUser(new Gson().toJson(user));
    }

    protected SumurBor sumurBor(int id) throws IOException {
        // The user's api_key identifies the caller to the backend, and the well comes from the
        // detail endpoint by id.
        return ServiceGenerator.create(API.class).sumurBorDetail(user.api_key, id).execute().body().sumur_bor;
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Allows about ten seconds of wall-clock time. fail throws an AssertionError, which ends
        // the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the looper's clock by 100 ms and runs whatever falls due, so posted and
            // delayed tasks fire. The 10 ms sleep gives network threads time to post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lays a list out as a frame would, so that its rows exist and its scroll listeners run. */
    static boolean layOut(View view) {
        // A list that isn't visible counts as laid out, so a waitFor condition chained with &&
        // goes on to its next check.
        if (view.getVisibility() != View.VISIBLE) {
            return true;
        }
        // Fixes the frame at exactly 480×800 px, so only the rows that fit within that height get
        // views.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // Always returns true, so the call can lead an && inside waitFor.
        return true;
    }

    static File png(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // Writes an 8×6 RGB image, which is black because a new BufferedImage starts zeroed.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
