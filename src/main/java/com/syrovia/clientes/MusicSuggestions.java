/*
 * Scores how well a title and artist pair matches a search query, with smaller numbers for better
 * matches. The tiers run from whole-field equality to prefix, then substring, then all terms
 * present anywhere, then a typo-tolerant tier. The title, the artist and the query all pass
 * through AppRules.normal before any comparison. The typo tier uses a bounded edit distance so
 * that words which don't match are rejected quickly.
 */
package com.syrovia.clientes;

public final class MusicSuggestions {
    private MusicSuggestions() {}

    // Lower rank means a better match; -1 means no match.
    public static int rank(String title, String artist, String rawQuery) {
        String query = AppRules.normal(rawQuery);
        // An empty normalized query never matches.
        if (query.isEmpty()) return -1;
        String t = AppRules.normal(title);
        String a = AppRules.normal(artist);
        if (t.equals(query)) return 0;
        if (a.equals(query)) return 1;
        if (t.startsWith(query)) return 2;
        if (a.startsWith(query)) return 3;
        if (t.contains(query)) return 4;
        if (a.contains(query)) return 5;

        String[] terms = query.split("\\s+");
        String fields = t + " " + a;
        boolean contained = true;
        // Tier 6 only needs each whitespace-separated term to appear somewhere in the title or
        // artist, not necessarily as a whole word.
        for (String term : terms) if (!fields.contains(term)) contained = false;
        if (contained) return 6;

        // Tolerate small typos in longer terms.
        String[] words = fields.split("[^\\p{L}\\p{N}]+");
        int errors = 0;
        for (String term : terms) {
            if (fields.contains(term)) continue;
            // A missing term shorter than 4 characters rejects the whole match, because short
            // terms get no typo allowance.
            if (term.length() < 4) return -1;
            int best = Integer.MAX_VALUE;
            for (String word : words) {
                if (Math.abs(word.length() - term.length()) <= 2)
                    best = Math.min(best, distance(word, term, 2));
            }
            // Terms of 4 to 6 characters allow one edit and terms of 7 or more allow two. If no
            // word is within 2 characters of the term's length, best stays at Integer.MAX_VALUE
            // and the match is rejected. For example, with fields "the beatles" and query
            // "beatls", the distance to beatles is 1, so the rank is 11.
            if (best > (term.length() >= 7 ? 2 : 1)) return -1;
            errors += best;
        }
        return 10 + errors;
    }

    // Edit distance that stops early and returns limit + 1 once it exceeds limit.
    private static int distance(String a, String b, int limit) {
        if (Math.abs(a.length() - b.length()) > limit) return limit + 1;
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int i = 0; i <= b.length(); i++) previous[i] = i;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            int best = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(previous[j] + 1, Math.min(current[j - 1] + 1,
                        previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1)));
                best = Math.min(best, current[j]);
            }
            // Every cell of the next row is at least the smallest cell of this row. So once the
            // row minimum exceeds the limit, the final distance must exceed it too.
            if (best > limit) return limit + 1;
            int[] swap = previous; previous = current; current = swap;
        }
        return previous[b.length()];
    }
}
