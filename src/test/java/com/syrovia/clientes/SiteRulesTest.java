/*
 * Checks SiteRules and UpdatePolicy. An internal address must be HTTPS on media.sitio.example at
 * the default port, with no user info and under /suena, with no dot segments even when
 * percent-encoded. Messages that contain a URL, an IP address or a file path are replaced by
 * GENERIC.
 */
package com.syrovia.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SiteRulesTest {
    private static final String GENERIC = "No se pudo completar la conexión. Intenta de nuevo.";
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String SHA = "a".repeat(64);

    @Test
    public void internalAddressesAreHttpsOnTheSiteUnderSuena() {
        assertTrue(SiteRules.isInternal("https://media.sitio.example/suena/api/perfil"));
        // An explicit :443 is the HTTPS default and is accepted, while :8443 is refused.
        assertTrue(SiteRules.isInternal("https://media.sitio.example:443/suena/"));
        assertFalse(SiteRules.isInternal("http://media.sitio.example/suena/"));
        assertFalse(SiteRules.isInternal("https://media.sitio.example:8443/suena/"));
        assertFalse(SiteRules.isInternal("https://user@media.sitio.example/suena/"));
        assertFalse(SiteRules.isInternal("https://media.sitio.example/otra/"));
        assertFalse(SiteRules.isInternal("https://media.sitio.example/suena/../admin"));
        assertFalse(SiteRules.isInternal("https://media.sitio.example/suena/%2e%2e/admin"));
        // A host that only begins with the site's name is refused, so the host must match in full.
        assertFalse(SiteRules.isInternal("https://media.sitio.example.evil/suena/"));
        assertTrue(SiteRules.sameOrigin("https://media.sitio.example/suena", "https://media.sitio.example/suena/musica/"));
        assertFalse(SiteRules.sameOrigin("https://media.sitio.example/suena", "https://otro.example/suena/"));
    }

    @Test
    public void safeMessageHidesAddressesAndPaths() {
        assertEquals("Tu sesión ya no es válida.", SiteRules.safeMessage("Tu sesión ya no es válida."));
        assertEquals(GENERIC, SiteRules.safeMessage(null));
        assertEquals(GENERIC, SiteRules.safeMessage("falló https://interno"));
        assertEquals(GENERIC, SiteRules.safeMessage("host 10.0.0.12 caído"));
        assertEquals(GENERIC, SiteRules.safeMessage("ver C:\\logs"));
        assertEquals(GENERIC, SiteRules.safeMessage("en /home/app"));
    }

    @Test
    public void updateManifestIsValidOnlyForThisPackageAndVersionPath() {
        // The expected rules are: version code above 0, three-part version name, and a
        // 64-character hash. The size must be at least 1024 and no more than 50 MiB (52,428,800,
        // so one byte more fails). The version must match the one in the file name, and the URL
        // may carry no query.
        String url = "https://media.sitio.example/suena/app/syrovia-2.1.0.apk";
        assertTrue(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.1.0", url, SHA, 1024));
        assertFalse(UpdatePolicy.valid("com.otra", 3, "2.1.0", url, SHA, 1024));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 0, "2.1.0", url, SHA, 1024));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.1", url, SHA, 1024));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.1.0", url, "abc", 1024));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.1.0", url, SHA, 1023));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.1.0", url, SHA, 52428801L));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.2.0", url, SHA, 1024));
        assertFalse(UpdatePolicy.valid(UpdatePolicy.PACKAGE, 3, "2.1.0", url + "?x=1", SHA, 1024));
        // Only a strictly larger version code counts as newer.
        assertTrue(UpdatePolicy.newer(3, 4));
        assertFalse(UpdatePolicy.newer(3, 3));
    }
}
