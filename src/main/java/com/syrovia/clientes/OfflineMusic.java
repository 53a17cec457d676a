/*
 * The app's offline music storage, one folder under the app's files. forget deletes the folder and
 * everything in it, as when the session is revoked.
 */
package com.syrovia.clientes;

import android.content.Context;

import java.io.File;

public final class OfflineMusic {
    private static OfflineMusic instance;
    private final Context app;
    private final File folder;

    private OfflineMusic(Context context) {
        app = context;
        folder = new File(context.getFilesDir(), "musica-offline");
    }

    public static synchronized OfflineMusic get(Context context) {
        // One instance per application.
        if (instance == null || instance.app != context.getApplicationContext()) instance = new OfflineMusic(context.getApplicationContext());
        return instance;
    }

    public synchronized void forget() {
        delete(folder);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
