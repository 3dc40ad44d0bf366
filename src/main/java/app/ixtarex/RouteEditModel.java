/*
 * Holds an editable list of latitude/longitude pairs, along with a selection, a bounded undo
 * history and a revision counter. Every mutating method validates its input first, then calls
 * remember() to snapshot the list, and only then edits, so undo() restores the state from just
 * before the last edit. revision goes up on every edit, load and undo, which gives observers a
 * cheap change check. Points are cloned on the way in, so the caller's arrays never alias the
 * stored ones.
 */
package app.ixtarex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

final class RouteEditModel {
  /**
   * Each entry is {lat, lon}; add and prepend stop growing the list at 10000 points.
   */
  final List<double[]> points = new ArrayList<>();
  // Adding appends by default; with insert armed and a point selected it
  // splices the new point right after the selected one.
  boolean insert;
  private final Deque<List<double[]>> undo = new ArrayDeque<>();
  /**
   * Index into points, or -1 when nothing is selected.
   */
  int selected = -1;
  long revision;

  /**
   * Deep copy: each array is cloned, so later edits to one list's arrays never reach the other.
   */
  static List<double[]> copy(List<double[]> source) {
    List<double[]> out = new ArrayList<>();
    for (double[] p : source) out.add(p.clone());
    return out;
  }

  /**
   * Starts a fresh session: the history is dropped, so the loaded route itself cannot be undone.
   */
  void load(List<double[]> source) {
    points.clear();
    points.addAll(copy(source));
    undo.clear();
    selected = -1;
    insert = false;
    revision++;
  }

  private void remember() {
    // Once 20 snapshots are held, the oldest is dropped before the new one is pushed, so only the
    // last 20 edits can be undone.
    if (undo.size() == 20) undo.removeFirst();
    undo.addLast(copy(points));
    revision++;
  }

  void add(double lat, double lon) {
    if (!TravelMath.valid(lat, lon) || points.size() >= RoutePath.MAX_POINTS) return;
    remember();
    // Example: with 5 points, selected 2 and insert armed, the point goes to index 3. Math.min
    // keeps the index within size, and insert disarms after one use.
    int index = insert && selected >= 0
        ? Math.min(points.size(), selected + 1) : points.size();
    points.add(index, new double[] { lat, lon });
    selected = index;
    insert = false;
  }

  void prepend(double lat, double lon) {
    if (!TravelMath.valid(lat, lon) || points.size() >= RoutePath.MAX_POINTS) return;
    remember();
    points.add(0, new double[] { lat, lon });
    selected = 0;
  }

  void move(int index, double lat, double lon) {
    if (index < 0 || index >= points.size() || !TravelMath.valid(lat, lon)) return;
    remember();
    points.set(index, new double[] { lat, lon });
    selected = index;
  }

  void remove() {
    if (selected < 0 || selected >= points.size()) return;
    remember();
    points.remove(selected);
    // Removing the last point selects the new last one; removing the only point leaves -1.
    selected = Math.min(selected, points.size() - 1);
  }

  void reverse() {
    if (points.size() < 2) return;
    remember();
    Collections.reverse(points);
    selected = -1;
  }

  /**
   * Undo is not itself recorded, so there is no redo. The selection is cleared because it may
   * point past the restored list.
   */
  void undo() {
    if (undo.isEmpty()) return;
    points.clear();
    points.addAll(undo.removeLast());
    selected = -1;
    revision++;
  }

  boolean canUndo() {
    return !undo.isEmpty();
  }

  /**
   * Routes with fewer than 2 or more than 10000 points are ignored. Unlike load, this records an
   * undo step and keeps the existing history.
   */
  void replace(List<double[]> source) {
    if (source.size() < 2 || source.size() > RoutePath.MAX_POINTS) return;
    for (double[] p : source) if (!TravelMath.valid(p[0], p[1])) return;
    remember();
    points.clear();
    points.addAll(copy(source));
    selected = -1;
  }
}
