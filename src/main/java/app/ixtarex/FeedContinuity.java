/*
 * Replaces the visible feed only for the current revision, the same live revision and a list
 * that has rows, and then only when the list is not partial or rowCount is above 0.
 */
package app.ixtarex;

/** Decide si una respuesta nueva sustituye el feed visible. */
final class FeedContinuity {
  static boolean replace(boolean currentRevision, boolean sameLiveRevision, boolean hasRows,
      boolean partial, int rowCount) {
    return currentRevision && sameLiveRevision && hasRows && (!partial || rowCount > 0);
  }
}
