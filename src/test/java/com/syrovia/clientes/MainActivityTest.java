/*
 * Robolectric checks of the start screen. The first test expects the activity, started with no
 * sign-in, to show MascotGreeting and then finish with the server's session message as a toast.
 * The second test draws the greeting into a bitmap twice its layout size.
 */
package com.syrovia.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The child at index 0 of android.R.id.content is the view the activity passed to
     * setContentView.
     */
    private static View content(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startsWithTheMascotAndFinishesWithTheServersMessageWhenTheSessionIsRevoked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(content(activity) instanceof MascotGreeting);
        // Idles the main looper for up to 30 seconds until the guard's callback has called finish.
        // The toast text checked below is the message Sitio sends with its 401 SESSION_INVALID
        // answer.
        Site.idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("Tu sesión ya no es válida.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mascotDrawsScaledIntoItsWindow() {
        View greeting = content(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Laying out at 640x380 makes the view scale its 320x190 drawing by two. Pixel (10, 10) is
        // expected to stay fully transparent, so the view paints no background there.
        greeting.layout(0, 0, 640, 380);
        Bitmap bitmap = Bitmap.createBitmap(640, 380, Bitmap.Config.ARGB_8888);
        greeting.draw(new Canvas(bitmap));
        // The face screen at (160, 120) of the 320x190 layout, scaled twice.
        assertEquals(0xFF28161F, bitmap.getPixel(320, 240));
        assertEquals(0, bitmap.getPixel(10, 10));
    }
}
