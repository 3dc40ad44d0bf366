/*
 * Pure helpers for the feed route: clamping settings, travel time, whether a target can be reached
 * before it expires, matching a seen candidate to a target, and deciding when an absent target
 * counts as gone.
 */
package app.ixtarex;

final class FeedRoutePolicy {
    static int quantity(int requested) { return Math.max(3, Math.min(10, requested)); }
    /**
     * NaN and infinities fall back to 5 km.
     */
    static double radius(double requested) { return Double.isFinite(requested) ? Math.max(.5, Math.min(30, requested)) : 5; }
    /**
     * Converts metres at km/h into seconds; for 1000 m at 20 km/h that is 180 s. Invalid input
     * gives infinity.
     */
    static double eta(double distance, double kmh) { return Double.isFinite(distance) && distance >= 0 && kmh > 0
            ? distance * 3.6 / kmh : Double.POSITIVE_INFINITY; }
    static boolean reachable(double distance, double kmh, long expires, long now) {
        // A 45 s margin: 300 s left against 180 s ETA passes, since 300 > 225; an infinite ETA
        // always fails.
        return expires - now > eta(distance, kmh) + 45; }
    static String nativeId(String value) { String encounter = ShinySearchPolicy.encounter(value); return encounter.isEmpty() ? "" : ShinySearchPolicy.key(encounter); }
    static boolean match(String targetId, String candidateId, int targetSpecies, int candidateSpecies, double distance,
                         String targetSpawn, String candidateSpawn) {
        if (targetSpecies != candidateSpecies || distance > 5 || !Double.isFinite(distance)) return false;
        // With a target id, only the derived native ids decide the match; the spawn is ignored.
        if (!targetId.isEmpty()) return nativeId(targetId).equals(nativeId(candidateId));
        return !candidateId.isEmpty() && (targetSpawn.isEmpty() || targetSpawn.equals(candidateSpawn));
    }
    static boolean absenceExpired(long absentSince, long now, boolean scanHadResult, boolean sawOwnDepartureMatch,
                                  boolean targetOrAttemptCaptured) {
        // Needs 10,000 units elapsed since absence began, a scan that returned something, and no
        // capture or matching departure.
        return absentSince > 0 && now >= absentSince && now - absentSince >= 10_000
                && scanHadResult && !sawOwnDepartureMatch && !targetOrAttemptCaptured;
    }
}
