/*
 * Entry points for offering news notifications and opening their settings. Both methods do
 * nothing.
 */
package com.syrovia.clientes;

import android.app.Activity;

public final class NewsNotifications {
    public static void offer(Activity activity) {}

    public static void settings(Activity activity) {}
}
