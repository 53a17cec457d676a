/*
 * Checks update manifest values before they are used. valid needs the exact package, a positive
 * code, a three-part numeric version name, a 64-character hex SHA-256, a size limit and a download
 * URL fixed to that version; newer compares version codes.
 */
package com.syrovia.clientes;

import java.net.URI;

/** Valida los datos del manifiesto de actualización antes de usarlos. */
public final class UpdatePolicy {
    public static final String MANIFEST = "https://media.sitio.example/suena/app/version.json";
    public static final String PACKAGE = "com.syrovia.clientes";

    public static boolean valid(String packageName, int code, String name, String url,
                         String sha256, long size) {
        // Each part of the name is 1 to 5 digits, and the size must be between 1024 bytes and 50
        // MiB.
        if (!PACKAGE.equals(packageName) || code < 1 || name == null ||
                !name.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") ||
                sha256 == null || !sha256.matches("[a-fA-F0-9]{64}") ||
                size < 1024L || size > 52428800L) return false;
        try {
            URI u = new URI(url);
            // Version 2.1.0 must be at /suena/app/syrovia-2.1.0.apk. A query, fragment, user
            // info, other port, or a URL that fails to parse rejects it.
            String expectedPath = "/suena/app/syrovia-" + name + ".apk";
            return "https".equals(u.getScheme()) &&
                    "media.sitio.example".equals(u.getHost()) &&
                    (u.getPort() == -1 || u.getPort() == 443) &&
                    u.getRawUserInfo() == null && u.getRawQuery() == null &&
                    u.getRawFragment() == null &&
                    expectedPath.equals(u.getRawPath());
        } catch (Exception ignored) { return false; }
    }

    /**
     * Only a strictly higher remote code counts as newer.
     */
    public static boolean newer(int current, int remote) { return remote > current; }
}
