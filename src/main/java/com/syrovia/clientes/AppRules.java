/*
 * Text rules shared by the app's searches. normal turns a title, artist or query into a form that
 * compares without regard to case, accents or spacing.
 */
package com.syrovia.clientes;

import java.text.Normalizer;
import java.util.Locale;

public final class AppRules {
    private AppRules() {}

    // Null gives ""; "  Canción   Única " gives "cancion unica".
    public static String normal(String raw) {
        if (raw == null) return "";
        String plain = Normalizer.normalize(raw, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
