/*
 * Checks MusicSuggestions.rank against title, artist and query. The expected values are 0 for a
 * normalized title match, 3 for an artist word, 6 for words split across title and artist, and 11
 * for a misspelled artist. A query with no match, a blank query or a null query gives -1.
 */
package com.syrovia.clientes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicSuggestionsTest {
    @Test
    public void ranksThroughNormalizedText() {
        assertEquals(0, MusicSuggestions.rank("Noche clara", "Marea Sur", "noche clara"));
        // Differences in case, accents and spacing are expected to be ignored, the same equalities
        // AppRules.normal produces.
        assertEquals(0, MusicSuggestions.rank("Canción  del Alba", "Los Faroles", " CANCION del alba "));
        assertEquals(3, MusicSuggestions.rank("Noche clara", "Marea Sur", "marea"));
        assertEquals(6, MusicSuggestions.rank("Noche clara", "Marea Sur", "clara sur"));
        assertEquals(11, MusicSuggestions.rank("Help", "The Beatles", "beatls"));
        assertEquals(-1, MusicSuggestions.rank("Help", "The Beatles", "xyz"));
        assertEquals(-1, MusicSuggestions.rank("Help", "The Beatles", "   "));
        assertEquals(-1, MusicSuggestions.rank("Help", "The Beatles", null));
    }
}
