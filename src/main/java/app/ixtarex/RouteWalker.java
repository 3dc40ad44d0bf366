/*
 * Moves a cursor along a route, one leg at a time. ONCE walks the points once, BACK walks them
 * forward and then reversed, and LOOP walks a closed ring; laps of 0 means endless. leg holds the
 * current list of points and index the next point to reach. advance moves a position toward those
 * points, and finished rolls over to the next leg through nextLeg. travelled and remaining work
 * out distances from the lap, the direction and the progress within the current leg, and restore
 * rebuilds the cursor from a saved index, lap and direction.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RouteWalker {
    static final int ONCE = 0, BACK = 1, LOOP = 2;
    /**
     * index is the next point to reach in leg; lap counts from 1; returning is true only on the
     * reverse half of BACK.
     */
    final RoutePath path; final int mode, laps; final boolean street; private int index, lap = 1; private boolean returning; private List<double[]> leg;

    RouteWalker(RoutePath path) { this(path, ONCE, 1, false); }
    RouteWalker(RoutePath path, int mode, int laps, boolean street) {
        if (path.metres() < .01) throw new IllegalArgumentException("La ruta necesita puntos distintos");
        // An unknown mode falls back to ONCE, ONCE always has one lap, and negative laps become 0,
        // which means endless.
        this.path = path; this.mode = mode == ONCE || mode == BACK || mode == LOOP ? mode : ONCE; this.laps = this.mode == ONCE ? 1 : Math.max(0, laps); this.street = street; this.leg = this.mode == LOOP ? closed() : path.points;
    }
    /**
     * Has a side effect: past the end of a leg it moves to the next one, and it returns true only
     * when no leg remains.
     */
    boolean finished() { while (index >= leg.size()) if (!nextLeg()) return true; return false; }
    /**
     * Never true for endless laps; BACK also needs the return half to be under way.
     */
    boolean completed() { return index >= leg.size() && (mode == ONCE || laps > 0 && lap >= laps && (mode != BACK || returning)); }
    int index() { return index; } int size() { return leg.size(); } int lap() { return lap; } boolean returning() { return returning; } List<double[]> leg() { return RouteEditModel.copy(leg); }
    void restore(int index, int lap, boolean returning) {
        // Lap must be 1 to 1,000,000 and within a finite lap count; returning is allowed only in
        // BACK, and ONCE takes only lap 1.
        if (lap < 1 || lap > 1000000 || laps > 0 && lap > laps || returning && mode != BACK || mode == ONCE && lap != 1)
            throw new IllegalArgumentException("Invalid route cursor");
        this.returning = returning; this.lap = lap;
        leg = mode == LOOP ? closed() : new ArrayList<>(path.points);
        if (returning) Collections.reverse(leg);
        if (index < 0 || index >= leg.size()) throw new IllegalArgumentException("Invalid route cursor");
        this.index = index;
    }
    /**
     * Adds full segments behind the previous point, then the current segment's length minus the
     * straight distance left to the target, clamped: a 100 m segment with 30 m to go adds 70.
     */
    double along(double lat, double lon) { double n = 0; for (int i = 1; i < Math.min(index, leg.size()); i++) n += RouteJourneyPolicy.distance(leg.get(i-1), leg.get(i)); if (index > 0 && index < leg.size()) { double leg_metres = RouteJourneyPolicy.distance(leg.get(index-1), leg.get(index)); n += Math.max(0, Math.min(leg_metres, leg_metres - TravelMath.metres(lat, lon, leg.get(index)[0], leg.get(index)[1]))); } return Math.min(RouteJourneyPolicy.length(leg), n); }
    double travelled(double lat, double lon) { return lapMetres(path.points, mode) * (lap - 1) + (returning ? path.metres() : 0) + along(lat, lon); }
    /**
     * Before the first point is reached, the approach to it is added; later finite laps follow:
     * LOOP with 1000 m laps, lap 2 of 3 and 400 m along gives 600 + 1000 = 1600.
     */
    double remaining(double lat, double lon) { double current = lapMetres(path.points, mode) - (returning ? path.metres() : 0) - along(lat, lon); double thisLap = (index == 0 ? TravelMath.metres(lat, lon, leg.get(0)[0], leg.get(0)[1]) : 0) + Math.max(0, current); return thisLap + (laps > lap ? (laps - lap) * lapMetres(path.points, mode) : 0); }
    double[] target() { return leg.get(Math.min(index, leg.size()-1)).clone(); }
    double[] advance(double lat, double lon, double stepMetres) {
        if (!TravelMath.valid(lat, lon) || !Double.isFinite(stepMetres) || stepMetres < 0) throw new IllegalArgumentException(); double[] current = new double[]{lat, lon}; while (!finished()) {
            double[] goal = leg.get(index); double available = TravelMath.metres(current[0], current[1], goal[0], goal[1]);
            // A reached point is consumed and the rest of the step carries on: a 10 m step with
            // the goal 4 m away ends 6 m toward the next point. Points under 1e-6 m away are
            // consumed even with a zero step, so the walker does not stall.
            if (available <= stepMetres || available < 1e-6) { current = goal.clone(); stepMetres = Math.max(0, stepMetres - available); index++; } else return NavigationMath.toward(current[0], current[1], goal[0], goal[1], stepMetres);
        }
        return current;
    }

    private boolean nextLeg() {
        if (mode == ONCE) return false;
        // The reversed leg starts at index 1 because its first point is where the forward leg
        // ended.
        if (mode == BACK && !returning) { List<double[]> back = new ArrayList<>(path.points); Collections.reverse(back); leg = back; returning = true; index = 1; return true; }
        // A new lap also starts at index 1, since the leg's first point matches where the previous
        // leg finished.
        if (laps != 0 && lap >= laps) return false; lap++; returning = false; leg = mode == LOOP ? closed() : path.points; index = 1; return true;
    }
    private List<double[]> closed() { List<double[]> n = new ArrayList<>(path.points); n.add(path.points.get(0)); return n; }
    /**
     * Length of one lap: the open line, doubled for BACK, and with the closing segment for LOOP;
     * fewer than two points gives 0.
     */
    static double lapMetres(List<double[]> points, int mode) { double n = 0; for (int i=1;i<points.size();i++) n += TravelMath.metres(points.get(i-1)[0], points.get(i-1)[1], points.get(i)[0], points.get(i)[1]); if (points.size() < 2) return n; double[] start = points.get(0), end = points.get(points.size()-1); return mode == BACK ? 2*n : mode == LOOP ? n + TravelMath.metres(end[0], end[1], start[0], start[1]) : n; }
    static String describe(int mode, int laps) { String base = mode == BACK ? "Ida y vuelta" : mode == LOOP ? "Circuito" : "A → B"; return mode == ONCE ? base : UiStrings.t(base) + " · " + (laps == 0 ? UiStrings.t("Sin fin") : String.format(Locale.getDefault(), UiStrings.t("%d vueltas"), laps)); }
}
