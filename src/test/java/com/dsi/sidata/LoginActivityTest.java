/*
 * Tests the login screen and the redirect to it. submit builds LoginActivity, fills both fields
 * and taps login, returning the controller so a test can drive the lifecycle. Cases cover the
 * stored session and next screen after a good login, the required-field and wrong-password toasts,
 * the server-error toast with the backend stopped, a progress dialog closed by leaving while the
 * login still completes, and every main screen sending a logged-out user to login and loading once
 * a session exists.
 */
package com.dsi.sidata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.models.User;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivityTest extends ScreenTest {

    private CacheManager cacheManager;

    @Before
    public void setUp() throws Exception {
        cacheManager = new CacheManager(RuntimeEnvironment.getApplication());
    }

    private ActivityController<LoginActivity> submit(String username, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.username_et)).setText(username);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return controller;
    }

    @Test
    public void logInKeepsTheSessionAndOpensTheWells() {
        // The username is padded with spaces and still logs in, so the screen trims it before
        // sending.
        final LoginActivity activity = submit(" budi ", "budi123").get();
        // Success finishes the screen, so waiting on isFinishing waits for the server's reply.
        waitFor(activity::isFinishing);

        assertTrue(cacheManager.isLogin());
        // The user is kept as JSON and parsed back with Gson to check it.
        User session = new Gson().fromJson(cacheManager.getUser(), User.class);
        assertEquals("Budi Santoso", session.nama);
        assertEquals("a1108eef23139abd", session.api_key);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPassword() {
        // Whitespace alone counts as an empty username.
        submit("  ", "budi123");
        assertEquals("Silahkan isi username", ShadowToast.getTextOfLatestToast());

        submit("budi", "");
        assertEquals("Silahkan isi password", ShadowToast.getTextOfLatestToast());

        // A wrong password toasts after the reply, leaves the screen open and stores no session.
        final LoginActivity activity = submit("budi", "salah").get();
        waitFor(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(cacheManager.isLogin());
    }

    @Test
    public void aFailedCallToastsAServerError() {
        // With the backend stopped the call fails and the generic server-error toast shows.
        backend.stop(0);
        submit("budi", "budi123");
        waitFor(() -> "Terjadi kesalahan server".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cacheManager.isLogin());
    }

    @Test
    public void leavingDuringALoginClosesItsDialog() {
        ActivityController<LoginActivity> controller = submit("budi", "budi123");
        // The latest dialog is the one the login tap opened while the call runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Destroying the screen must dismiss the dialog; the request still completes afterwards
        // and stores the session.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        waitFor(cacheManager::isLogin);
    }

    @Test
    public void everyScreenSendsALoggedOutUserToLoginAndLoadsOnceLoggedIn() throws Exception {
        logIn();
        // Each screen gets its own copy of one intent holding a well id and the well.
        Intent well = new Intent().putExtra("id", 1).putExtra("sumur_bor", sumurBor(1));
        // Clearing both after logIn leaves the app logged out.
        cacheManager.setLogin(false);
        cacheManager.setUser(null);
        List<ActivityController<?>> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, SumurBorActivity.class,
                ProgressSumurBorActivity.class, DetailProgressSumurBorActivity.class)) {
            ActivityController<?> controller = Robolectric.buildActivity(screen, new Intent(well)).setup();
            // Setting up each screen must start LoginActivity.
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            screens.add(controller);
        }

        // Back from the screen that a login opens returns to each of these.
        logIn();
        for (ActivityController<?> controller : screens) {
            // Taking each screen through stop, restart and resume lets it load now that a session
            // exists.
            controller.pause().stop().restart().start().resume();
        }
        for (ActivityController<?> controller : screens) {
            final View loader = controller.get().findViewById(R.id.loader_lyt);
            // Each screen hides its loader when loading ends, and error_lyt must stay hidden.
            waitFor(() -> loader.getVisibility() == View.GONE);
            assertEquals(View.GONE, controller.get().findViewById(R.id.error_lyt).getVisibility());
        }

        // With a session stored, LoginActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }
}
