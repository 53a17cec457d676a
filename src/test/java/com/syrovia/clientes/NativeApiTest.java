/*
 * Runs NativeApi against the Sitio HTTPS server. It covers sign-in, profile and revocation, the
 * public and music catalogues, song and playback-code grants, and the music session kept in the
 * suena_music cookie. It also covers preparing and downloading audio, and the refusals. Each
 * network call goes through Site.call, so it runs on a worker thread while the main looper idles.
 */
package com.syrovia.clientes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
    /**
     * Both ids are 20 lowercase hex characters, the only form that Sitio's preparar and archivo
     * routes match.
     */
    private static final String SONG = "0a1b2c3d4e5f60718293";
    private static final String OTHER_SONG = "aa00bb11cc22dd33ee44";

    /**
     * Takes the value of the last suena_music in the Cookie header that NativeApi would send to
     * the media session path. If no such cookie exists, the pattern does not match and the whole
     * header comes back unchanged. Sitio's tokens are 32 random bytes in hex, which is 64
     * characters.
     */
    private static String musicCookie() {
        String cookies = NativeApi.headers(NativeApi.MEDIA + "/api/musica/sesion").get("Cookie");
        return cookies.replaceAll(".*suena_music=([a-f0-9]*).*", "$1");
    }

    /**
     * Site.call rethrows the worker's own exception rather than the ExecutionException, so the
     * IOException message can be compared directly.
     */
    private static void assertRefused(String message, Callable<?> call) throws Exception {
        try {
            Site.call(call);
            fail(message);
        } catch (IOException refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    @Test
    public void customerProfileNeedsTheSessionThatSalirRevokes() throws Exception {
        Site.signIn();
        assertEquals("ana", Site.call(() -> NativeApi.customer("perfil", null)).getString("usuario"));
        String cookie = NativeApi.headers(NativeApi.CUSTOMER + "/api/perfil").get("Cookie");
        // Sitio drops the session on api/salir. From then on it answers perfil with 401 and code
        // SESSION_INVALID, which the Failure is expected to expose as status and sessionInvalid.
        Site.call(() -> { NativeApi.revoke(cookie); return null; });
        try {
            Site.call(() -> NativeApi.customer("perfil", null));
            fail();
        } catch (NativeApi.Failure failure) {
            assertEquals(401, failure.status);
            assertTrue(failure.sessionInvalid);
        }
    }

    @Test
    public void publicMovieCatalogue() throws Exception {
        JSONArray movies = Site.call(NativeApi::movies);
        assertEquals("Río abierto", movies.getJSONObject(0).getString("titulo"));
    }

    @Test
    public void musicCatalogueIsKeptWhenTheServerAnswersNotModified() throws Exception {
        JSONArray first = Site.call(NativeApi::music);
        assertEquals(SONG, first.getJSONObject(0).getString("id"));
        // Sitio sends an ETag taken from the catalogue's SHA-256 and answers 304 with no body when
        // If-None-Match equals it. Getting the same JSONArray object back shows that NativeApi
        // kept its earlier result.
        assertSame(first, Site.call(NativeApi::music));
    }

    @Test
    public void grantsBySongIdAndByPlaybackCode() throws Exception {
        Site.signIn();
        // A playback code is accepted only if it is a line of codigos.txt. The code "0000" is
        // expected to be absent from that file, so Sitio answers 404 with the message asserted.
        assertEquals(64, Site.call(() -> NativeApi.grant(SONG, true)).length());
        assertEquals(64, Site.call(() -> NativeApi.grant("4821", false)).length());
        assertEquals(64, musicCookie().length());
        assertRefused("No se encontró lo solicitado.", () -> NativeApi.grant("0000", false));
    }

    @Test
    public void authorizesMusicOnlyWhenNoSessionExists() throws Exception {
        Site.signIn();
        Site.call(() -> { NativeApi.authorizeMusicIfMissing(SONG, () -> true); return null; });
        String session = musicCookie();
        Site.call(() -> { NativeApi.authorizeMusicIfMissing(SONG, () -> true); return null; });
        assertEquals(session, musicCookie());
    }

    @Test
    public void preparesMusicUntilReady() throws Exception {
        Site.signIn();
        Site.call(() -> { NativeApi.prepareMusic(SONG, false, () -> true); return null; });
        assertEquals(64, musicCookie().length());
    }

    @Test
    public void preparesCompactMusicAgainAfterTheMusicSessionExpired() throws Exception {
        Site.signIn();
        // Sitio never issued this value, so song requests carrying it get 401 MUSIC_SESSION.
        // prepareMusic is expected to authorize again and store a fresh cookie.
        String expired = "0".repeat(64);
        CookieManager.getInstance().setCookie(NativeApi.MEDIA, "suena_music=" + expired);
        Site.call(() -> { NativeApi.prepareMusic(OTHER_SONG, true, () -> true); return null; });
        assertNotEquals(expired, musicCookie());
    }

    @Test
    public void downloadsThePreparedOriginal() throws Exception {
        Site.signIn();
        // Sitio serves archivo audio only after a preparar request with the same song and query
        // string has been answered twice: first as pending, then as ready. For that reason the
        // download must use the same query as the preparation.
        Site.call(() -> { NativeApi.prepareMusicDownload(SONG, () -> true); return null; });
        HttpsURLConnection download = Site.call(() -> NativeApi.audioDownload(SONG));
        try (InputStream audio = download.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/musica/" + SONG + ".mp3")), audio.readAllBytes());
        } finally {
            download.disconnect();
        }
    }

    @Test
    public void refusesOffSiteAddressesTheMainThreadAndBadSongIds() throws Exception {
        assertRefused("Dirección no autorizada.", () -> NativeApi.json("https://otro.example/suena/api/perfil", null));
        try {
            // This call is made directly on the test thread, which Robolectric runs as the main
            // thread, so NativeApi must refuse it there.
            NativeApi.customer("perfil", null);
            fail();
        } catch (IOException refused) {
            assertEquals("La conexión requiere una tarea en segundo plano.", refused.getMessage());
        }
        assertRefused("Canción inválida.", () -> { NativeApi.prepareMusic("../catalogo", false, () -> true); return null; });
        assertRefused("Canción inválida.", () -> NativeApi.audioDownload("ABC"));
    }
}
