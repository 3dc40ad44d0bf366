/*
 * Replaces the visible feed only on a productive first load of the same revision, when nothing
 * productive shows or liveLimit is above 0.
 */
package app.ixtarex;

/** Decide si una respuesta nueva sustituye el feed visible. */
final class FeedContinuity {
  static boolean replace(boolean incomingProductive, boolean sameLiveRevision, boolean firstLoad,
      boolean visibleHasProductive, int liveLimit) {
    return incomingProductive && sameLiveRevision && firstLoad && (!visibleHasProductive || liveLimit > 0);
  }
}
