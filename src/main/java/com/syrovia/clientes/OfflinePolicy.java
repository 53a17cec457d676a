/*
 * Works out time-based decisions for offline access from an anchor taken at a signed server
 * response, without trusting the device clock alone. serverTime estimates the current server time
 * from the monotonic elapsed clock and the wall clock, and returns -1 whenever they disagree.
 * valid and retentionTime build on it, purgeDue and verificationDue compare stored timestamps, and
 * resumeTime gives an estimate after a reboot. All sums go through add, which stops at
 * Long.MAX_VALUE instead of wrapping.
 */
package com.syrovia.clientes;

/** Políticas puras del refugio offline: hora firmada, renovación y conservación. */
public final class OfflinePolicy {
    /**
     * Forty-eight hours in milliseconds, the window before the signed deadline in which
     * verification becomes due.
     */
    public static final long VERIFY_BEFORE = 48L * 60L * 60L * 1000L;
    /** Conservación máxima después de la última reproducción completa. */
    public static final long RETAIN_AFTER = 15L * 24L * 60L * 60L * 1000L;
    public static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * A missing or empty signed session is accepted, but the current session must always be
     * present and not empty.
     */
    public static boolean sessionMatches(boolean present, String current, String signed) {
        return present && current != null && !current.isEmpty() &&
                (signed == null || signed.isEmpty() || current.equals(signed));
    }

    /**
     * Tolera saltos pequeños del reloj de pared hacia atrás (hasta 120 segundos).
     */
    public static long serverTime(long serverAnchor, long wallAnchor, long elapsedAnchor,
                                       int epochAnchor, long minimumLastSeenWall,
                                       long currentWall, long currentElapsed, int epochNow) {
        // The elapsed clock can only be compared within one boot epoch, and it must not run
        // backwards from the anchor.
        if (serverAnchor <= 0 || wallAnchor < 0 || elapsedAnchor < 0 ||
                epochNow < 0 || epochAnchor != epochNow || currentElapsed < elapsedAnchor) return -1;
        // Example: wall anchor 1,000,000 and last seen 1,500,000 give a minimum of 1,380,000, so a
        // current wall time of 1,379,999 returns -1.
        long minimumWall = Math.max(minimumLastSeenWall, wallAnchor) - 120_000L;
        if (currentWall < minimumWall) return -1;
        long elapsedDelta = currentElapsed - elapsedAnchor;
        long wallDelta = currentWall - wallAnchor;
        // The larger of the two deltas is used, and a negative wall delta counts as zero; elapsed
        // 10,000 with wall -50,000 gives 10,000.
        long tolerated = Math.max(elapsedDelta, Math.max(0L, wallDelta));
        return add(serverAnchor, tolerated);
    }

    /** Válido mientras la hora estimada del servidor no alcance el plazo firmado. */
    public static boolean valid(long serverAnchor, long verifiedUntil,
                                     long wallAnchor, long elapsedAnchor,
                                     int epochAnchor, long minimumLastSeenWall,
                                     long currentWall, long currentElapsed, int epochNow) {
        long now = serverTime(serverAnchor, wallAnchor, elapsedAnchor, epochAnchor,
                minimumLastSeenWall, currentWall, currentElapsed, epochNow);
        // A -1 from serverTime always fails because serverAnchor must be positive for now to reach
        // it, and a deadline at or before the anchor is never valid.
        return now >= serverAnchor && verifiedUntil > serverAnchor && now < verifiedUntil;
    }

    public static long retentionTime(long serverAnchor, long wallAnchor, long elapsedAnchor,
                                          int epochAnchor, long minimumLastSeenWall,
                                          long currentWall, long currentElapsed, int epochNow) {
        long now = serverTime(serverAnchor, wallAnchor, elapsedAnchor, epochAnchor,
                minimumLastSeenWall, currentWall, currentElapsed, epochNow);
        if (now < 0) return -1L;
        // serverTime is called only for its consistency checks; the result counts just the
        // monotonic elapsed time, so moving the wall clock forward cannot advance it.
        return add(serverAnchor, currentElapsed - elapsedAnchor);
    }

    /**
     * Zero or negative inputs never trigger a purge; otherwise the purge is due 15 days after the
     * last full play.
     */
    public static boolean purgeDue(long serverTime, long lastFullPlayAt) {
        return serverTime > 0 && lastFullPlayAt > 0 &&
                serverTime >= add(lastFullPlayAt, RETAIN_AFTER);
    }

    /**
     * With currentUntil at 200 h, a check at 152 h or later is due; a deadline under 48 h makes
     * any non-negative lastVerifiedAt due.
     */
    public static boolean verificationDue(long lastVerifiedAt, long currentUntil) {
        return lastVerifiedAt < 0 || currentUntil <= 0 ||
                lastVerifiedAt >= Math.max(0, currentUntil - VERIFY_BEFORE);
    }

    /** La revocación local exige evidencia positiva, no simplemente una respuesta vacía. */
    public static boolean confirmedRevocation(int status, String code) {
        return status == 401 && "SESSION_INVALID".equals(code);
    }

    /** Plazo firmado más la retención, sin pasar del límite físico. */
    public static long deadline(long verifiedUntil, long physicalLimit, long retainedMillis) {
        // Returns 0 when there is no signed deadline or the physical limit is not after it.
        if (verifiedUntil <= 0 || physicalLimit <= verifiedUntil) return 0L;
        // A negative retention counts as zero; verifiedUntil 1000, retention 500 and limit 1200
        // give 1200.
        return Math.min(physicalLimit, add(verifiedUntil, Math.max(0L, retainedMillis)));
    }

    private static long add(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    /** Hora del servidor tras un reinicio, estimada con el reloj de pared. */
    public static long resumeTime(long originalServerAnchor, long storedWallAnchor,
                                       long storedLastSeenWall, long minimumReportedElapsed,
                                       long currentWall, int storedEpoch, int currentBoot) {
        // Needs a later boot number than the stored one and a wall clock not behind either the
        // stored anchor or the last time it was seen.
        if (originalServerAnchor <= 0 || storedEpoch < 0 || currentBoot <= storedEpoch ||
                storedWallAnchor < 0 || currentWall < Math.max(storedWallAnchor, storedLastSeenWall)) return -1L;
        long elapsedFromWalls = currentWall - storedWallAnchor;
        // The reported elapsed value is a floor; the estimate from the wall clocks is used only
        // when it is later.
        return Math.max(minimumReportedElapsed, add(originalServerAnchor, elapsedFromWalls));
    }
}
