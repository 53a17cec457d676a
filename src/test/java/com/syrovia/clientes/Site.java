/*
 * Test helper: runs the app's calls on a worker thread while the main looper idles, as the app
 * does, so that NativeApi can save cookies through the main thread; and signs in to the stub site.
 */
package com.syrovia.clientes;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class Site {
    private Site() {}

    static <T> T call(Callable<T> job) throws Exception {
        Future<T> future = Executors.newSingleThreadExecutor().submit(job);
        idleUntil(future::isDone);
        try {
            return future.get(1, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            throw (Exception) failure.getCause();
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void signIn() throws Exception {
        call(() -> NativeApi.customer("entrar", new JSONObject().put("usuario", "ana").put("clave", "clave-de-ana")));
    }
}
