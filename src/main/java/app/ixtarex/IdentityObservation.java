/*
 * Tracks one observed identity tuple (session generation and key, id, name, version) joined with
 * "|" and reports it once after it has stayed the same for 1.5 s. failed reopens that tuple for
 * another report after 10 s.
 */
package app.ixtarex;

/**
 * Debounces an observed identity: it is reported once after staying stable,
 * and may be retried some time after a failed submission.
 */
final class IdentityObservation {
  private String candidate = "";
  private long since, last, retryAt;
  private String submitted = "";

  static boolean valid(String id, String name, String version) {
    return id != null && id.matches("([0-9]{1,32}|[a-fA-F0-9]{16}|[a-fA-F0-9]{32})")
        && name != null && name.matches("[A-Za-z0-9_:+/=-]{1,128}")
        && version != null && version.matches("[A-Za-z0-9_-]{1,32}");
  }

  boolean ready(AccountSession.Snapshot session, String id,
      String name, String version, long now) {
    if (session == null || session.key.isEmpty() || !valid(id, name, version)) {
      candidate = "";
      since = last = 0;
      return false;
    }
    String next = session.generation + "|" + session.key + "|" + id + "|"
        + name + "|" + version;
    // Restarts the stability window when the tuple changes, when the clock goes backwards, or
    // after a gap of at least 5 s since the last observation.
    if (!next.equals(candidate) || now < last || now - last >= 5_000) {
      candidate = next;
      since = now;
      retryAt = 0;
    }
    last = now;
    // Observations at 0, 1000 and 1600 ms return false, false, true. Later identical calls return
    // false because submitted already equals the tuple.
    if (now - since < 1_500 || now < retryAt || next.equals(submitted)) return false;
    submitted = next;
    return true;
  }

  void failed(AccountSession.Snapshot session, String id, String name,
      String version, long now) {
    String current = session.generation + "|" + session.key + "|" + id
        + "|" + name + "|" + version;
    // Only a failure for the tuple that was actually submitted clears it and delays the retry to
    // now + 10 s.
    if (current.equals(submitted)) {
      submitted = "";
      retryAt = now + 10_000;
    }
  }
}
