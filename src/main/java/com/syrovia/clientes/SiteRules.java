/*
 * Judges URLs and error text for the app's site. isInternal accepts only https on the exact host,
 * with the default port and no user info, and a raw path under /suena/ with no percent escapes and
 * no "..".
 */
package com.syrovia.clientes;

import java.net.URI;

public final class SiteRules {
    public static final String HOME = "https://media.sitio.example/suena/";
    public static final String MUSIC = "https://media.sitio.example/suena/musica/";
    private static URI parse(String raw) {
        try { return new URI(raw); } catch (Exception ignored) { return null; }
    }
    public static boolean isInternal(String raw) {
        URI u = parse(raw);
        String path = u == null ? null : u.getRawPath();
        return u != null && "https".equals(u.getScheme()) &&
                "media.sitio.example".equals(u.getHost()) &&
                (u.getPort() == -1 || u.getPort() == 443) && u.getRawUserInfo() == null &&
                path != null && path.startsWith("/suena/") && !path.contains("%") && !path.contains("..");
    }
    public static boolean isExternal(String raw) { return false; }
    public static String safeMessage(String raw) {
        // Null, or text that looks like a URL, four dot-separated number groups, a drive-letter
        // path or a home, var or Users path, becomes the generic message.
        return raw == null || raw.contains("://") || raw.matches("(?s).*([0-9]{1,3}\\.){3}[0-9]{1,3}.*") ||
                raw.matches("(?s).*[A-Za-z]:[\\\\/].*") || raw.contains("/home/") ||
                raw.contains("/var/") || raw.contains("/Users/") ?
                "No se pudo completar la conexión. Intenta de nuevo." : raw;
    }
    public static boolean sameOrigin(String pagina, String destino) {
        URI p = parse(pagina); URI d = parse(destino);
        return p != null && d != null && isInternal(pagina.endsWith("/") ? pagina : pagina + "/") &&
                isInternal(destino) && p.getHost().equals(d.getHost());
    }
    public static boolean isCameraOrigin(String raw) { return false; }
}
