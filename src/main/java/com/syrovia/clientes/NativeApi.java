/*
 * Performs the app's HTTPS calls to its customer, media and public endpoints, and the steps that
 * authorize music and video playback. Most calls go through one private request method. That
 * method refuses off-site addresses and main-thread use, attaches WebView cookies, writes any
 * returned cookies back to the WebView store, and turns non-2xx replies into Failure. The music
 * catalogue has its own conditional fetch, with a static cache guarded by its synchronized method.
 * Playback needs a session cookie: grant gets one by exchanging a token from a customer-issued
 * link with the media API, and the prepare methods then poll the media API until the item is
 * ready.
 */
package com.syrovia.clientes;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeApi {
    public static final String PUBLIC = "https://media.sitio.example/suena";
    public static final String MEDIA = "https://media.sitio.example/suena";
    public static final String CUSTOMER = "https://media.sitio.example/suena";
    /**
     * Serializes authorizeMusicIfMissing so that concurrent callers do not each request a new
     * grant.
     */
    private static final Object musicAuthorizationLock = new Object();
    /**
     * musicBytes, musicCache and musicEtag together form the cache for music(). They are read and
     * written only inside that synchronized method, which keeps the three consistent.
     */
    private static byte[] musicBytes;
    private static JSONArray musicCache;
    private static String musicEtag = "";

    public static final class Failure extends IOException {
        public final int status;
        /**
         * Whether the error counts as a revoked session is decided once, in the constructor, by
         * OfflinePolicy.confirmedRevocation from the status and the server's error code.
         */
        public final boolean sessionInvalid;
        Failure(int status, String message, String code) {
            super(message);
            this.status = status;
            sessionInvalid = OfflinePolicy.confirmedRevocation(status, code);
        }
    }

    public static JSONObject object(String key, Object value) {
        JSONObject body = new JSONObject();
        // A failing put is swallowed, which leaves an empty object instead of throwing.
        try { body.put(key, value); } catch (Exception ignored) {}
        return body;
    }

    public static Map<String, String> headers(String url) {
        Map<String, String> values = new HashMap<>();
        // Cookies come from the WebView cookie store for this URL, so native requests share the
        // WebView's session. With no cookies the map is empty.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) values.put("Cookie", cookies);
        return values;
    }

    // Stores response cookies on the main thread and waits for each to be saved.
    private static void cookies(String url, Map<String, List<String>> headers) throws Exception {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String cookie : entry.getValue()) {
                CountDownLatch latch = new CountDownLatch(1);
                // Each cookie is saved through the main looper with a completion callback, and
                // this worker thread blocks on the latch until that callback runs.
                new Handler(Looper.getMainLooper()).post(() -> CookieManager.getInstance()
                        .setCookie(url, cookie, value -> latch.countDown()));
                // If saving takes longer than 8 seconds, the request fails with a session error
                // instead of going on without the cookie.
                if (!latch.await(8, TimeUnit.SECONDS)) throw new IOException("No se pudo guardar la sesión. Intenta nuevamente.");
                // Flushing after each cookie writes it to storage before the next one is handled.
                CookieManager.getInstance().flush();
            }
        }
    }

    public static byte[] bytes(String endpoint, JSONObject body, int limit) throws Exception {
        return bytes(endpoint, body, limit, null, true);
    }

    public static void revoke(String cookie) throws Exception {
        // The given cookie is sent in place of the stored ones, and cookies in the reply are not
        // stored.
        bytes(CUSTOMER + "/api/salir", new JSONObject(), 32 * 1024, cookie, false);
    }

    private static byte[] bytes(String endpoint, JSONObject body, int limit, String cookie, boolean storeCookies) throws Exception {
        // The endpoint must pass SiteRules.isInternal. The call must run off the main thread
        // because it blocks on network I/O and on the cookie latch, whose callback needs the main
        // looper.
        if (!SiteRules.isInternal(endpoint)) throw new IOException("Dirección no autorizada.");
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IOException("La conexión requiere una tarea en segundo plano.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        // Redirects are not followed, so a 3xx reply is treated as a failure with its own status.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SyroVia-Android/2.0");
        // An explicit cookie replaces the stored cookies entirely.
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        else for (Map.Entry<String, String> entry : headers(endpoint).entrySet()) connection.setRequestProperty(entry.getKey(), entry.getValue());
        try {
            // A null body sends a GET. Any body, even an empty object, makes the request a POST.
            if (body != null) {
                Uri uri = Uri.parse(endpoint);
                connection.setRequestMethod("POST");
                // Origin is built from the endpoint's own scheme and authority.
                connection.setRequestProperty("Origin", uri.getScheme() + "://" + uri.getEncodedAuthority());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] sent = body.toString().getBytes("UTF-8");
                // Fixed-length streaming sends the exact byte count as Content-Length.
                connection.setFixedLengthStreamingMode(sent.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(sent); }
            }
            int status = connection.getResponseCode();
            // Cookies are stored before the body is read and whatever the status, so a failing
            // reply can still set or change cookies.
            if (storeCookies) cookies(endpoint, connection.getHeaderFields());
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) try (InputStream source = input) {
                byte[] buffer = new byte[16384];
                for (int read; (read = source.read(buffer)) != -1;) {
                    // The limit covers the whole body. With a limit of 32768, two full 16384-byte
                    // reads fit exactly and any further byte throws.
                    if (output.size() + read > limit) throw new IOException("La respuesta es demasiado grande.");
                    output.write(buffer, 0, read);
                }
            }
            byte[] result = output.toByteArray();
            if (status < 200 || status >= 300) {
                String message = "No se pudo completar la solicitud.";
                String code = "";
                try {
                    // Error bodies are read as JSON with error and code fields. If parsing fails,
                    // the generic message and an empty code are kept.
                    JSONObject error = new JSONObject(new String(result, "UTF-8"));
                    message = error.optString("error", message);
                    code = error.optString("code");
                } catch (Exception ignored) {}
                throw new Failure(status, message, code);
            }
            return result;
        } finally {
            // The connection is always disconnected, including when the body is too large or a
            // Failure is thrown.
            connection.disconnect();
        }
    }

    public static JSONObject customer(String path, JSONObject body) throws Exception {
        return json(CUSTOMER + "/api/" + path, body);
    }

    /**
     * Opens a GET for the original-quality file of a song whose id is exactly 20 lowercase hex
     * digits, sending WebView cookies. A reply is returned only on status 200, still open with its
     * body unread, and the caller owns it and must read and disconnect it. Any other status
     * disconnects and throws.
     */
    public static HttpsURLConnection audioDownload(String id) throws Exception {
        if (!id.matches("[a-f0-9]{20}")) throw new IOException("Canción inválida.");
        String endpoint = CUSTOMER + "/api/musica/archivo/" + id + "?calidad=original";
        HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> entry : headers(endpoint).entrySet())
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("No se pudo descargar la canción autorizada.");
        }
        return connection;
    }

    public static void prepareMusicDownload(String songId, BooleanSupplier active) throws Exception {
        // Makes sure a music session cookie exists before polling starts.
        authorizeMusicIfMissing(songId, active);
        try {
            prepare("musica/preparar/" + songId + "?calidad=original", active);
        } catch (Failure failure) {
            // A 401 while polling gets exactly one fresh grant and one more polling pass. A second
            // 401, or any other failure, reaches the caller.
            if (failure.status != 401) throw failure;
            grant(songId, true);
            prepare("musica/preparar/" + songId + "?calidad=original", active);
        }
    }

    public static JSONObject media(String path, JSONObject body) throws Exception {
        return json(MEDIA + "/api/" + path, body);
    }

    public static JSONObject json(String endpoint, JSONObject body) throws Exception {
        // Bodies up to 8 MiB are accepted and must parse as a JSON object.
        return new JSONObject(new String(bytes(endpoint, body, 8 * 1024 * 1024), "UTF-8"));
    }

    public static JSONArray movies() throws Exception {
        return new JSONArray(new String(bytes(PUBLIC + "/catalogo-publico.json", null, 8 * 1024 * 1024), "UTF-8"));
    }
    /**
     * Fetches the music catalogue with a conditional request and returns its items array, reusing
     * the previous result when the server answers 304. It makes its own connection instead of
     * calling bytes, so it neither sends nor stores cookies.
     */
    public static synchronized JSONArray music() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IOException("La conexión requiere una tarea en segundo plano.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(MEDIA + "/musica/catalogo.json").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        // The ETag is sent only when a cached array exists to fall back on.
        if (musicCache != null && !musicEtag.isEmpty()) connection.setRequestProperty("If-None-Match", musicEtag);
        try {
            int status = connection.getResponseCode();
            // A 304 with no cache falls through to the status check and fails as a Failure with
            // status 304.
            if (status == 304 && musicCache != null) return musicCache;
            if (status != 200)
                throw new Failure(status, "No se pudo actualizar el catálogo. Se conserva tu biblioteca.", "");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > 8 * 1024 * 1024)
                        throw new IOException("El catálogo es demasiado grande.");
                    output.write(buffer, 0, read);
                }
            }
            byte[] bytes = output.toByteArray();
            String etag = connection.getHeaderField("ETag");
            // Reparse only when the payload actually changed.
            if (musicCache == null || !Arrays.equals(bytes, musicBytes)) {
                // The payload must be an object with an items array. If parsing throws, the cache,
                // the stored bytes and the ETag all stay as they were.
                musicCache = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("items");
                musicBytes = bytes;
            }
            // A missing ETag is stored as empty, which turns off If-None-Match on the next call.
            musicEtag = etag == null ? "" : etag;
            return musicCache;
        } finally {
            connection.disconnect();
        }
    }

    private static boolean hasMusicSession() {
        // Looks for a suena_music cookie whose value is exactly 64 lowercase hex characters,
        // placed at the start of the cookie string or after a semicolon.
        String cookie = headers(MEDIA + "/api/musica/sesion").get("Cookie");
        return cookie != null && Pattern.compile(
                "(?:^|;\\s*)suena_music=[a-f0-9]{64}(?:;|$)"
        ).matcher(cookie).find();
    }

    public static void authorizeMusicIfMissing(String id, BooleanSupplier active) throws Exception {
        if (!id.matches("[a-f0-9]{20}")) throw new IOException("Canción inválida.");
        // Cancellation is checked before taking the lock, again inside it and once more after it.
        // A caller that waited on another thread's grant therefore stops instead of going on.
        if (!active.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new IOException("Operación cancelada.");
        synchronized (musicAuthorizationLock) {
            if (!active.getAsBoolean()) throw new IOException("Operación cancelada.");
            // grant stores the returned cookies before it returns, so a caller that gets the lock
            // afterwards finds the session and skips its own grant.
            if (!hasMusicSession()) grant(id, true);
        }
        if (!active.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new IOException("Operación cancelada.");
    }

    public static void prepareMusic(String id, boolean compact, BooleanSupplier active) throws Exception {
        if (!id.matches("[a-f0-9]{20}")) throw new IOException("Canción inválida.");
        // The session state is sampled once here and passed, together with the callbacks below, to
        // PlaybackStartup.prepareMusic.
        boolean currentSession = hasMusicSession();
        PlaybackStartup.prepareMusic(new PlaybackStartup.Connection() {
            @Override public void authorize() throws Exception { NativeApi.grant(id, true); }
            @Override public void prepare() throws Exception {
                // compact adds compatible=1 to the preparation path.
                NativeApi.prepare("musica/preparar/" + id + (compact ? "?compatible=1" : ""), active);
            }
            @Override public boolean sessionExpired(Exception failure) {
                // Only a Failure with status 401 is reported as an expired session.
                return failure instanceof Failure && ((Failure) failure).status == 401;
            }
        }, currentSession, active);
    }

    // Requests a playback link, checks it and signs in with the token from its fragment.
    public static String grant(String id, boolean music) throws Exception {
        // Music links are requested by id and playback links by code, both from the customer API.
        JSONObject link = customer(music ? "musica/enlace" : "reproduccion/enlace",
                object(music ? "id" : "code", id));
        Uri uri = Uri.parse(link.getString("url"));
        // The link must be an internal address with the same origin as MEDIA and a path under
        // /suena/.
        if (!SiteRules.isInternal(uri.toString()) || !SiteRules.sameOrigin(MEDIA, uri.toString())
                || !uri.getPath().startsWith("/suena/")) {
            throw new IOException("Dirección de reproducción inválida.");
        }
        String fragment = uri.getEncodedFragment();
        // The fragment is parsed as a query string on a placeholder URL to pull out token. A
        // missing fragment yields no token and fails the check below.
        String token = Uri.parse("https://local/?" + fragment).getQueryParameter("token");
        if (token == null || !token.matches("[a-f0-9]{64}"))
            throw new IOException("Autorización inválida.");
        // Posting the token to the media entrar endpoint stores the session cookies that it
        // returns.
        media(music ? "musica/entrar" : "reproduccion/entrar", object("token", token));
        return token;
    }

    // Polls until the server reports the item ready, or the caller cancels.
    public static void prepare(String path, BooleanSupplier active) throws Exception {
        // Polls at most 1800 times, 1.5 seconds apart, which is about 45 minutes plus request
        // time. active is checked before each poll, and an interrupt during the sleep throws
        // InterruptedException.
        for (int attempt = 0; attempt < 30 * 60 && active.getAsBoolean(); attempt++) {
            // Any state other than ready, including a missing one, keeps polling, while request
            // failures propagate at once.
            if ("ready".equals(media(path, new JSONObject()).optString("state"))) return;
            Thread.sleep(1500);
        }
        // Checking active once more tells a timeout apart from a cancellation.
        throw new IOException(active.getAsBoolean() ? "La preparación sigue pendiente. Intenta más tarde." : "Operación cancelada.");
    }
}
