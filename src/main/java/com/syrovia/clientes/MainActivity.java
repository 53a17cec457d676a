/*
 * The app's start: shows the waving mascot and keeps a SessionGuard running while the activity
 * lives. A revoked session shows the server's message, made safe by SiteRules, and closes it.
 */
package com.syrovia.clientes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private SessionGuard guard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MascotGreeting(this));
        guard = new SessionGuard(this, message -> {
            Toast.makeText(this, SiteRules.safeMessage(message), Toast.LENGTH_LONG).show();
            finish();
        });
        guard.start();
    }

    @Override
    protected void onDestroy() {
        guard.close();
        super.onDestroy();
    }
}
