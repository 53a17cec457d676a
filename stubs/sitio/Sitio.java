/*
 * Stand-in for the site media.sitio.example, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 with the endpoints under /suena that the app calls. Surefire starts it as a JUnit
 * listener before the tests; the hosts file and trust store settings in the pom point the app at
 * it. Users, playback codes and catalogues come from the files beside it; sessions, link tokens,
 * music sessions and preparation state live in memory for the run.
 */
package sitio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public final class Sitio extends RunListener implements HttpHandler {
    public static final String HOST = "https://media.sitio.example/suena/";
    private static final Path DATA = Path.of("stubs");
    private static final String JSON = "application/json; charset=utf-8";
    private static final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> musicSessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> ready = new ConcurrentHashMap<>();
    private HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        // Robolectric later installs Conscrypt as the first security provider; creating an engine
        // now loads the JDK's TLS tables with the JDK's own providers.
        ssl.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/suena/", this);
        server.start();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring("/suena/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String user = sessions.get(cookie(exchange, "suena_sesion"));
            boolean music = musicSessions.contains(cookie(exchange, "suena_music"));
            Matcher song = Pattern.compile("api/musica/(preparar|archivo)/([a-f0-9]{20})").matcher(path);
            if (path.equals("catalogo-publico.json")) {
                send(exchange, 200, Files.readAllBytes(DATA.resolve(path)), JSON);
            } else if (path.equals("musica/catalogo.json")) {
                byte[] catalogue = Files.readAllBytes(DATA.resolve(path));
                String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(catalogue)).substring(0, 16) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) send(exchange, 304, null, JSON);
                else send(exchange, 200, catalogue, JSON);
            } else if (path.equals("api/entrar")) {
                String name = field(body, "usuario");
                if (!Files.readAllLines(DATA.resolve("usuarios.txt")).contains(name + " " + field(body, "clave"))) {
                    error(exchange, 401, "Usuario o clave incorrectos.", "LOGIN_FAILED");
                    return;
                }
                String session = token();
                sessions.put(session, name);
                exchange.getResponseHeaders().add("Set-Cookie", "suena_sesion=" + session + "; Path=/suena; Secure; HttpOnly");
                json(exchange, 200, "{\"usuario\":\"" + name + "\"}");
            } else if (path.equals("api/salir")) {
                sessions.remove(cookie(exchange, "suena_sesion"));
                ok(exchange);
            } else if (user == null && (path.equals("api/perfil") || path.endsWith("/enlace"))) {
                error(exchange, 401, "Tu sesión ya no es válida.", "SESSION_INVALID");
            } else if (path.equals("api/perfil")) {
                json(exchange, 200, "{\"usuario\":\"" + user + "\"}");
            } else if (path.equals("api/musica/enlace") || path.equals("api/reproduccion/enlace")) {
                String kind = path.substring(4, path.indexOf('/', 4));
                boolean known = kind.equals("musica") ? songs().contains("\"" + field(body, "id") + "\"")
                        : Files.readAllLines(DATA.resolve("codigos.txt")).contains(field(body, "code"));
                if (!known) {
                    error(exchange, 404, "No se encontró lo solicitado.", "NOT_FOUND");
                    return;
                }
                String token = token();
                tokens.put(token, kind);
                json(exchange, 200, "{\"url\":\"" + HOST + kind + "/#token=" + token + "\"}");
            } else if (path.equals("api/musica/entrar") || path.equals("api/reproduccion/entrar")) {
                String kind = path.substring(4, path.indexOf('/', 4));
                if (!kind.equals(tokens.remove(field(body, "token")))) {
                    error(exchange, 401, "La autorización venció.", "TOKEN_INVALID");
                    return;
                }
                String session = token();
                musicSessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "suena_music=" + session + "; Path=/suena; Secure; HttpOnly");
                ok(exchange);
            } else if (song.matches() && !music) {
                error(exchange, 401, "La sesión de música venció.", "MUSIC_SESSION");
            } else if (song.matches() && !songs().contains("\"" + song.group(2) + "\"")) {
                error(exchange, 404, "Canción no encontrada.", "NOT_FOUND");
            } else if (song.matches() && song.group(1).equals("preparar")) {
                // The first request for a song and quality starts its preparation; later ones find it ready.
                String key = song.group(2) + "?" + exchange.getRequestURI().getQuery();
                boolean done = ready.containsKey(key);
                ready.put(key, done);
                json(exchange, 200, "{\"state\":\"" + (done ? "ready" : "pending") + "\"}");
            } else if (song.matches() && Boolean.TRUE.equals(ready.get(song.group(2) + "?" + exchange.getRequestURI().getQuery()))) {
                send(exchange, 200, Files.readAllBytes(DATA.resolve("musica/" + song.group(2) + ".mp3")), "audio/mpeg");
            } else if (song.matches()) {
                error(exchange, 409, "La canción aún no está preparada.", "NOT_READY");
            } else {
                error(exchange, 404, "No se encontró lo solicitado.", "NOT_FOUND");
            }
        } catch (Exception failure) {
            failure.printStackTrace();
        }
    }

    private static String songs() throws Exception {
        return Files.readString(DATA.resolve("musica/catalogo.json"));
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher value = Pattern.compile("(?:^|;\\s*)" + name + "=([^;]*)").matcher(header == null ? "" : header);
        return value.find() ? value.group(1) : "";
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return value.find() ? value.group(1) : "";
    }

    private static String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static void ok(HttpExchange exchange) throws Exception {
        json(exchange, 200, "{\"ok\":true}");
    }

    private static void error(HttpExchange exchange, int status, String message, String code) throws Exception {
        json(exchange, status, "{\"error\":\"" + message + "\",\"code\":\"" + code + "\"}");
    }

    private static void json(HttpExchange exchange, int status, String body) throws Exception {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), JSON);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
