/*
 * Validation and bookkeeping rules for a shiny search. It normalizes encounter and spawn
 * identifiers, replaces out-of-range settings with defaults, and keeps a pausable countdown. Run
 * tracks one search's progress along with the encounters and map sightings it has already claimed.
 */
package app.ixtarex;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ShinySearchPolicy {
  static final int DEFAULT_CONFIRMATION_SECONDS = 30;
  static final int MIN_CONFIRMATION_SECONDS = 5;
  static final int MAX_CONFIRMATION_SECONDS = 120;
  /**
   * Largest unsigned 64-bit value, the upper bound for encounter identifiers.
   */
  private static final BigInteger MAX = new BigInteger("18446744073709551615");

  /**
   * Accepts only a String of 1 to 20 digits with a value from 1 to MAX. Null, "0" or 20 digits
   * above MAX give an empty string, and leading zeros are kept.
   */
  static String encounter(Object raw) {
    if (!(raw instanceof String)) return "";
    String value = (String) raw;
    if (!value.matches("[0-9]{1,20}")) return "";
    BigInteger id = new BigInteger(value);
    if (id.signum() <= 0 || id.compareTo(MAX) > 0) return "";
    return value;
  }

  static String spawn(Object raw) {
    return raw instanceof String && ((String) raw).matches("[0-9a-fA-F]{1,32}")
        ? (String) raw
        : "";
  }

  /**
   * Strips leading zeros through BigInteger, so "007" and "7" both give the key "7".
   */
  static String key(String value) {
    String normalized = encounter(value);
    return normalized.isEmpty() ? "" : new BigInteger(value).toString();
  }

  /**
   * Out-of-range values get the default instead of being clamped, so 200 becomes 30, not 120.
   */
  static int confirmationSeconds(int raw) {
    return raw < MIN_CONFIRMATION_SECONDS || raw > MAX_CONFIRMATION_SECONDS
        ? DEFAULT_CONFIRMATION_SECONDS : raw;
  }

  static boolean confirmedResult(int state, int perfect) {
    return perfect >= 0 && perfect <= 1 &&
        ((state >= 4 && state <= 18) || state == 23 || state == 24);
  }

  static final class Wait {
    private long until, left;
    private boolean paused, armed;

    void start(long now, long duration) {
      until = now + Math.max(0, duration);
      left = 0;
      paused = false;
      armed = true;
    }

    /**
     * Freezes the remaining time: start(1000, 5000) then pause(4000) stores 2000, and
     * resume(10000) sets until to 12000.
     */
    void pause(long now) {
      if (armed && !paused) {
        left = Math.max(0, until - now);
        paused = true;
      }
    }

    void resume(long now) {
      if (armed && paused) {
        until = now + left;
        paused = false;
      }
    }

    long remaining(long now) {
      return armed ? paused ? left : Math.max(0, until - now) : 0;
    }

    /**
     * Never ready before start or while paused, and a negative duration makes it ready at once.
     */
    boolean ready(long now) { return armed && !paused && now >= until; }
  }

  static final int MIN_INTERVAL_SECONDS = 1;
  static final int MAX_INTERVAL_SECONDS = 60;
  static final int DEFAULT_INTERVAL_SECONDS = 4;

  static int interval(int raw) {
    return raw < MIN_INTERVAL_SECONDS || raw > MAX_INTERVAL_SECONDS
        ? DEFAULT_INTERVAL_SECONDS
        : raw;
  }

  static final class Run {
    final int limit, interval;
    final boolean waitConfirmation;
    final int maximumWait;
    final Set<String> visited = new HashSet<>();
    final Set<String> mapCandidates = new HashSet<>();
    int checked, shinies, batches;

    Run(int limit, int interval) {
      this(limit, interval, true, DEFAULT_CONFIRMATION_SECONDS);
    }

    Run(
        int limit,
        int interval,
        boolean waitConfirmation,
        int maximumWait) {
      // Limit clamped to 0 through 100000, where 0 means no limit.
      this.limit = Math.max(0, Math.min(100_000, limit));
      this.interval = interval(interval);
      this.waitConfirmation = waitConfirmation;
      this.maximumWait = confirmationSeconds(maximumWait);
    }

    int capacity() {
      // At most 5 per batch: limit 12 with 10 checked gives 2, and limit 0 always gives 5.
      return limit == 0 ? 5 : Math.min(5, Math.max(0, limit - checked));
    }

    boolean finished() { return limit > 0 && checked >= limit; }

    boolean reserve(String encounter) {
      String key = key(encounter);
      // True only the first time a key is seen, so "007" after "7" is rejected.
      return !key.isEmpty() && visited.add(key);
    }

    boolean reserveMap(
        int species,
        double latitude,
        double longitude,
        long observedAt) {
      // Rejects a nonpositive species or time and non-finite or out-of-range coordinates. The key
      // rounds coordinates to seven decimals in Locale.ROOT, so sightings that differ only beyond
      // that count as one.
      if (species <= 0 || !Double.isFinite(latitude) ||
          !Double.isFinite(longitude) || Math.abs(latitude) > 90 ||
          Math.abs(longitude) > 180 || observedAt <= 0) return false;
      return mapCandidates.add(
          String.format(
              Locale.ROOT,
              "%d:%.7f:%.7f:%d",
              species,
              latitude,
              longitude,
              observedAt));
    }

    void confirmed(boolean shiny) {
      checked++;
      if (shiny) shinies++;
    }
  }
}
