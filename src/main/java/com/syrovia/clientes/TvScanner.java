/*
 * Holds a plain View as preview; the constructor only creates it, and start, pause, resume and
 * close have empty bodies.
 */
package com.syrovia.clientes;

import android.app.Activity;
import android.view.View;

public final class TvScanner {
    public interface Listener { void found(String code); void error(String message); }
    public final View preview;
    public TvScanner(Activity activity, Listener listener) { preview = new View(activity); }
    public void start() {}
    public void pause() {}
    public void resume() {}
    public void close() {}
}
