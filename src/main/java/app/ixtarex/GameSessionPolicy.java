/*
 * Turns timestamped presence samples into one decision that the game session has closed. Callers
 * feed each sample to observe. Stale, future-dated, unknown or errored samples restart the absence
 * run, and a running sample marks the process as seen. The static parsers turn line-based helper
 * output into the state codes and identifiers that callers pass on, and they reject ambiguous
 * output.
 */
package app.ixtarex;

// Decides when a game session counts as closed: the process must be reported
// absent in repeated samples that span the close grace period.
final class GameSessionPolicy {
    static final int UNKNOWN = -1, CLOSED = 0, RUNNING = 1;
    static final long MAX_SAMPLE_AGE = 10_000L, CLOSE_GRACE = 5_000L;
    /**
     * startupUntil lets a process never seen running count as closed only once startup grace ends;
     * absentSince is -1 while no absence run is open.
     */
    private final long startupUntil; private boolean seen; private int absentSamples;
    private long absentSince = -1L;

    GameSessionPolicy(long now, long startupGrace) { startupUntil = now + startupGrace; }

    boolean observe(long sampleTime, long now, int state, boolean asyncError) {
        if (asyncError || now < sampleTime || now - sampleTime > MAX_SAMPLE_AGE || state == UNKNOWN) {
            reset();
            return false;
        }
        if (state == RUNNING) {
            seen = true;
            reset();
            return false;
        }
        // A sample older than the current run start can arrive out of order, so it moves the start
        // back and the count restarts from it.
        if (absentSince < 0L || sampleTime < absentSince) {
            absentSince = sampleTime;
            absentSamples = 0;
        }
        absentSamples++;
        // Example: absent samples at 1000 and 6000 make two samples spanning 5000 ms, so this
        // returns true if seen or past startup; one sample alone never does.
        return (seen || now >= startupUntil) && absentSamples >= 2
                && sampleTime - absentSince >= CLOSE_GRACE;
    }

    void reset() { absentSince = -1L; absentSamples = 0; }

    static int presence(String output) {
        String[] lines = output.split("\n"); int result = UNKNOWN, count = 0;
        for (String line : lines) {
            if (line.equals("RUNNING")) { result = RUNNING; count++; }
            else if (line.equals("CLOSED")) { result = CLOSED; count++; }
            else if (line.equals("UNKNOWN")) { result = UNKNOWN; count++; }
        }
        // Zero or several status lines give UNKNOWN, so conflicting output is never read as
        // closed.
        return count == 1 ? result : UNKNOWN;
    }

    static String watcher(String output) {
        for (String line : output.split("\n"))
            if (line.matches("WATCHER [1-9][0-9]{0,9}")) return line.substring(8);
        return "";
    }

    static String processIdentity(String output) {
        String value = "";
        for (String line : output.split("\n")) {
            if (!line.startsWith("PROCESS ")) continue;
            if (!value.isEmpty() || !line.matches("PROCESS [0-9a-f-]{36}:[1-9][0-9]{0,9}:[0-9]{1,20}"))
                return "";
            value = line.substring(8);
        }
        return value;
    }
}
