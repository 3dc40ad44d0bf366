/*
 * Holds the send interval and the rate-limit backoff as monotonic-clock deadlines, restored from
 * wall-clock values that survive restarts.
 */
package app.ixtarex;

final class FeedRequestPolicy {
  static final long INTERVAL = 20_000, MAX_BACKOFF = 15 * 60_000;
  long next, blocked;
  int failures;

  void restore(long now, long wall, long lastSend, long storedBlocked, int storedFailures) {
    failures = Math.max(0, Math.min(5, storedFailures));
    next = now + (lastSend > 0 ? bounded(lastSend - wall + INTERVAL, INTERVAL) : 0);
    blocked = now + bounded(storedBlocked - wall, MAX_BACKOFF);
  }
  private static long bounded(long value, long maximum) { return Math.max(0, Math.min(maximum, value)); }
  long delay(long now) { return Math.max(0, Math.max(next, blocked) - now); }
  void sent(long now) { next = now + INTERVAL; }
  void rejected(long now) {
    failures = Math.min(5, failures + 1);
    // Backoff doubles from 65 s. Failures 1 to 5 give 65, 130, 260 and 520 s, then 1040 s capped
    // to 900 s.
    long seconds = Math.min(MAX_BACKOFF / 1000, 65L << (failures - 1));
    blocked = now + seconds * 1000;
  }
  void success() { failures = 0; blocked = 0; }
}
