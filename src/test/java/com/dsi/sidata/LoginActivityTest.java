package com.dsi.sidata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.helpers.CacheManager;
import com.dsi.sidata.models.User;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ScreenTest {

    private CacheManager cacheManager;

    @Before
    public void setUp() throws Exception {
        cacheManager = new CacheManager(RuntimeEnvironment.getApplication());
    }

    private LoginActivity submit(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username_et)).setText(username);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void logInKeepsTheSessionAndOpensTheWells() {
        final LoginActivity activity = submit(" budi ", "budi123");
        waitFor(activity::isFinishing);

        assertTrue(cacheManager.isLogin());
        User session = new Gson().fromJson(cacheManager.getUser(), User.class);
        assertEquals("Budi Santoso", session.nama);
        assertEquals("a1f0c3d9e7b24c58", session.api_key);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPassword() {
        submit("  ", "budi123");
        assertEquals("Silahkan isi username", ShadowToast.getTextOfLatestToast());

        submit("budi", "");
        assertEquals("Silahkan isi password", ShadowToast.getTextOfLatestToast());

        final LoginActivity activity = submit("budi", "salah");
        waitFor(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertFalse(cacheManager.isLogin());
    }

    @Test
    public void aFailedCallToastsAServerError() {
        backend.stop(0);
        submit("budi", "budi123");
        waitFor(() -> "Terjadi kesalahan server".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cacheManager.isLogin());
    }

    @Test
    public void theWellsScreenSendsALoggedOutUserToLoginAndLoadsOnceLoggedIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Back from the MainActivity that a login opens returns to this one.
        logIn();
        controller.pause().stop().restart().start().resume();
        final RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }
}
