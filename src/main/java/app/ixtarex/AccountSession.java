/*
 * Tracks which game account is active from repeated observations, and bumps a generation counter
 * whenever the key or trainer changes or observations stop for FRESH_MS. Snapshots carry that
 * generation, so accepts can confirm later that the same session is still current.
 */
package app.ixtarex;

final class AccountSession {
    static final long FRESH_MS = 5_000L;

    static final class Snapshot {
        final long generation;
        final String key;
        final String trainer;
        final long started;

        Snapshot(long generation, String key, String trainer) {
            this(generation, key, trainer, 0);
        }

        Snapshot(long generation, String key, String trainer, long started) {
            this.generation = generation;
            this.key = key;
            this.trainer = trainer;
            this.started = started;
        }

        /**
         * An event must fall between the session start and now and be at most 5000 ms old. For
         * example, with now at 20000, an event at 15500 passes and one at 14000 fails.
         */
        boolean acceptsEvent(long eventElapsed, long nowElapsed) {
            return !key.isEmpty() && eventElapsed > 0
                    && eventElapsed >= started && eventElapsed <= nowElapsed
                    && nowElapsed - eventElapsed <= FRESH_MS;
        }
    }

    private long generation = 1;
    private String key = "";
    private String trainer = "";
    private long started;
    private long lastSeen;

    synchronized boolean observe(String accountKey, String gameTrainer, long now) {
        // Null keys, null trainers and empty trainers are all treated as no account.
        if (accountKey == null || gameTrainer == null || gameTrainer.isEmpty()) {
            accountKey = "";
            gameTrainer = "";
        }
        // A gap of 5000 ms or more starts a new generation, even for the same account.
        boolean expired = !key.isEmpty() && now - lastSeen >= FRESH_MS;
        boolean changed = !key.equals(accountKey) || !trainer.equals(gameTrainer) || expired;
        if (changed) {
            key = accountKey;
            trainer = gameTrainer;
            generation++;
            started = now;
        }
        lastSeen = now;
        return changed;
    }

    synchronized boolean expire(long now) {
        return !key.isEmpty() && now - lastSeen >= FRESH_MS && observe("", "", now);
    }

    synchronized Snapshot snapshot(long now) {
        // Once observations are stale, the snapshot carries an empty key, so accepts fails.
        boolean known = now - lastSeen < FRESH_MS;
        return new Snapshot(generation, known ? key : "", known ? trainer : "", started);
    }

    synchronized boolean accepts(Snapshot expected, long now) {
        Snapshot current = snapshot(now);
        return expected != null && !expected.key.isEmpty()
                && expected.generation == current.generation
                && expected.key.equals(current.key);
    }

}
