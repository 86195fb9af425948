package com.lanvalin.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import backend.StubBackend;

/** Starts the backend stand-in for a test class and waits on the app's asynchronous work. */
final class Backend {

    private Backend() {}

    /** Must run before the Application is created, so that its start-up report reaches the stand-in. */
    static StubBackend start(JsonObject data) throws Exception {
        StubBackend backend = StubBackend.start(0, data);
        ApiService.setBaseUrl(backend.baseUrl());
        return backend;
    }

    static StubBackend start() throws Exception {
        return start(StubBackend.defaultData());
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
