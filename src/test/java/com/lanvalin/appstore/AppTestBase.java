package com.lanvalin.appstore;

import android.app.Application;

import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

/**
 * Each test class gets its own backend stand-in, started before Robolectric creates the
 * Application so that the start-up report reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubBackend backend;
    protected Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StubBackend.start(0, StubBackend.defaultData());
        ApiService.setBaseUrl(backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void pointAtBackend() {
        ApiService.setBaseUrl(backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers at start; Robolectric's test host doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Lists this device (its effective SN) among the stand-in's managed devices. */
    protected static void manageThisDevice(boolean channelEnabled) {
        JsonObject managed = new JsonObject();
        managed.addProperty("provider_name", "示例渠道");
        managed.addProperty("channel_enabled", channelEnabled);
        backend.data().getAsJsonObject("managed_devices").add(ApiService.effectiveSn(), managed);
    }

    @After
    public void unmanageThisDevice() {
        backend.data().getAsJsonObject("managed_devices").remove(ApiService.effectiveSn());
    }
}
