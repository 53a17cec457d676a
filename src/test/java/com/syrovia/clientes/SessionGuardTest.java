/*
 * Runs SessionGuard under Robolectric against the Sitio server. Without a sign-in, the guard is
 * expected to delete the musica-offline folder and report the server's message once, on the main
 * looper. After a sign-in it is expected to keep the files, report nothing and schedule another
 * check.
 */
package com.syrovia.clientes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionGuardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> denied = new ArrayList<>();

    /**
     * Creates an empty file in the folder that OfflineMusic deletes, so that forgetting can be
     * seen from outside.
     */
    private File offlineSong() throws Exception {
        File song = new File(context.getFilesDir(), "musica-offline/cancion.enc");
        song.getParentFile().mkdirs();
        assertTrue(song.createNewFile());
        return song;
    }

    @Test
    public void revokedSessionForgetsOfflineMusicAndIsDeniedOnceOnTheMainThread() throws Exception {
        File song = offlineSong();
        SessionGuard guard = new SessionGuard(context, message -> {
            assertEquals(getMainLooper(), Looper.myLooper());
            denied.add(message);
        });
        guard.start();
        Site.idleUntil(() -> !denied.isEmpty());
        // Running ten more seconds of scheduled main-looper work gives any repeated check a chance
        // to report again. The list must still hold one message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("Tu sesión ya no es válida."), denied);
        assertFalse(song.getParentFile().exists());
    }

    @Test
    public void openSessionKeepsOfflineMusicAndPollsAgain() throws Exception {
        File song = offlineSong();
        Site.signIn();
        SessionGuard guard = new SessionGuard(context, denied::add);
        guard.start();
        // The next check is scheduled once the profile call has answered.
        Site.idleUntil(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // Closing after the next check has been scheduled is expected to stop further polling
        // before it runs.
        guard.close();
        assertTrue(denied.isEmpty());
        assertTrue(song.exists());
    }
}
