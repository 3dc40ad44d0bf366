package app.ixtarex;

/** Bounds how long a route waits for a location fix. */
final class RouteLocationRecovery {
    private static final long TIMEOUT_MS = 30_000;

    private long since = -1; private boolean expired;

    /** Returns 0 on a fix, 1 while still recovering, and 2 once expired. */
    int sample(long now, boolean fixed) {
        if (expired) return 2;
        if (fixed) { since = -1; return 0; }
        if (since < 0 || now < since) since = now;
        if (now - since < TIMEOUT_MS) return 1;
        expired = true; return 2;
    }

    void reset() { since = -1; expired = false; }
}
