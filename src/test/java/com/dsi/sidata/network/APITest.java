/*
 * Checks that API.global parses a canned MockWebServer answer into the nested lists of kecamatan,
 * desa and linkungan, and that the call is sent as a POST. It runs without ScreenTest's backend
 * and points ServiceGenerator's URL property at the mock server.
 */
package com.dsi.sidata.network;

import static org.junit.Assert.assertEquals;

import com.dsi.sidata.models.Kecamatan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    @Test
    public void globalGivesTheRegionsWithTheirVillages() throws Exception {
        MockWebServer server = new MockWebServer();
        // The key "linkungan" matches the model field read back at the deepest level of the
        // assertions.
        server.enqueue(new MockResponse().setBody("{\"kecamatan\":[{\"id\":1,\"nama\":\"Ampenan\","
                + "\"desa\":[{\"id\":2,\"nama\":\"Kebon Sari\",\"linkungan\":[{\"id\":3,\"nama\":\"Kebon Sari Timur\"}]}]}]}"));
        // Must be set before create so that the service targets the mock server.
        System.setProperty(ServiceGenerator.BASE_URL_SETTING, server.url("/").toString());

        Kecamatan kecamatan = ServiceGenerator.create(API.class).global().execute().body().kecamatan.get(0);
        assertEquals("Ampenan", kecamatan.nama);
        assertEquals("Kebon Sari Timur", kecamatan.desa.get(0).linkungan.get(0).nama);
        // takeRequest returns the single request the server recorded for global.
        assertEquals("POST", server.takeRequest().getMethod());
        server.shutdown();
    }
}
