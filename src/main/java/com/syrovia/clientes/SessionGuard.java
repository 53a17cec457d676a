/*
 * Checks the open session every five seconds by calling the profile endpoint on a single worker
 * thread, and uses a main-thread handler to wait between checks and to deliver the result. Only a
 * 401 failure clears the offline music, closes the guard and passes the message to denied on the
 * main thread; other failures are ignored and polling goes on. After close, no further check is
 * scheduled or run.
 */
package com.syrovia.clientes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Valida periódicamente una sesión ya abierta y avisa cuando queda revocada. */
public final class SessionGuard {
    private final Context context;
    private final Consumer<String> denied;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    private boolean started;
    public SessionGuard(Context context, Consumer<String> denied) {
        this.context = context.getApplicationContext();
        this.denied = denied;
    }
    public void start() {
        if (started || closed) return;
        started = true;
        check();
    }
    private void check() {
        if (closed) return;
        worker.execute(() -> {
            try {
                NativeApi.customer("perfil", null);
            } catch (NativeApi.Failure failure) {
                // Solo un 401 del servidor olvida la música offline.
                if (failure.status == 401) {
                    OfflineMusic.get(context).forget();
                    // closed is checked again on the main thread because close may already have
                    // run; close comes before the callback, so denied is called at most once.
                    main.post(() -> {
                        if (!closed) {
                            close();
                            denied.accept(failure.getMessage());
                        }
                    });
                }
            } catch (Exception ignored) {
                // La conectividad irregular no debe expulsar al usuario.
            } finally {
                // This runs after every attempt, including a 401, unless the guard is closed, so
                // the next check happens 5000 ms later.
                if (!closed) main.postDelayed(this::check, 5000L);
            }
        });
    }
    public void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        // Interrupts a profile call that is in progress; the closed flag stops check from handing
        // further work to the stopped executor.
        worker.shutdownNow();
    }
}
