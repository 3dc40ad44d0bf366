/*
 * Geometry helpers for routes stored as latitude/longitude pairs, with distances in metres from
 * TravelMath. join finds where a position should rejoin a leg inside a 40 m window that starts a
 * given distance along it. slice cuts out the part between two distances, and controls resamples a
 * long path to a fixed number of evenly spaced points. Longitudes go through delta and wrap so
 * that segments crossing ±180 stay continuous.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.List;

final class RouteJourneyPolicy {
    /**
     * next is the index of the end point of the chosen segment, along is the route distance in
     * metres, and distance is how far the position lies off the route.
     */
    static final class Join { final int next; final double along; final double distance;
        final double[] point; Join(int next, double along, double distance, double[] point) {
            this.next = next; this.along = along; this.distance = distance; this.point = point; }
    }

    /**
     * Latitude moves linearly, and longitude moves the short way round. For example, 170 to -170
     * at 0.5 gives -180.
     */
    static double[] interpolate(double[] a, double[] b, double fraction) {
        return new double[]{a[0] + (b[0] - a[0]) * fraction,
            wrap(a[1] + delta(a[1], b[1]) * fraction)};
    }

    /**
     * Sums the segment lengths, giving 0 for fewer than two points.
     */
    static double length(List<double[]> points) {
        double total = 0; for (int i = 1; i < points.size(); i++)
            total += distance(points.get(i - 1), points.get(i)); return total;
    }

    static double distance(double[] a, double[] b) {
        return TravelMath.metres(a[0], a[1], b[0], b[1]);
    }

    static Join join(List<double[]> leg, double[] current, double maximum) {
        if (leg.size() < 2 || !TravelMath.valid(current[0], current[1])
                || !Double.isFinite(maximum) || maximum < 0) return null;
        // Legs shorter than 1 cm cannot be joined. The window starts at maximum, capped at the leg
        // length.
        double total = length(leg); if (total < 0.01) return null;
        double windowStart = Math.min(total, maximum); double before = 0;
        Join best = null; double bestPenalty = Double.MAX_VALUE;
        for (int i = 1; i < leg.size(); i++) {
            double[] a = leg.get(i - 1); double[] b = leg.get(i);
            double d = distance(a, b);
            // Near-zero segments still add to the distance travelled but are never candidates.
            if (d < 0.01) { before += d; continue; }
            double start = before; before += d; if (before < windowStart) continue;
            // Segments that end before the window are skipped, and the scan stops at the first one
            // that starts more than 40 m past it.
            if (start > windowStart + 40) break;
            // Local equirectangular estimate keeps the dateline continuous.
            double cosine = Math.cos(Math.toRadians((a[0] + b[0]) * 0.5));
            double dx = delta(a[1], b[1]) * cosine; double dy = b[0] - a[0];
            double px = delta(a[1], current[1]) * cosine; double py = current[0] - a[0];
            // Projects the position onto the segment in degree space scaled by latitude, then
            // clamps the result to the part that lies inside the window. For example, a 20 m
            // segment starting at 90 m with the window at 100 m gives a low bound of 0.5.
            double fraction = (px * dx + py * dy) / (dx * dx + dy * dy);
            double low = Math.max(0, (windowStart - start) / d);
            double high = Math.min(1, (windowStart + 40 - start) / d);
            fraction = Math.max(low, Math.min(high, fraction));
            double[] point = interpolate(a, b, fraction);
            double offRoad = distance(current, point);
            double route = start + d * fraction;
            // Each metre past the window start costs 0.2. A point 10 m farther along therefore
            // wins only if it is more than 2 m closer, and ties keep the earlier point.
            double penalty = 0.2 * (route - windowStart) + offRoad;
            if (penalty < bestPenalty) { bestPenalty = penalty; best = new Join(i, route, offRoad, point); }
        }
        return best;
    }

    /**
     * For points at 0, 100 and 200 m with begin 50 and end 150, returns points at 50, 100 and 150
     * m. The result is empty when nothing overlaps.
     */
    static List<double[]> slice(List<double[]> points, double begin, double end) {
        List<double[]> out = new ArrayList<>(); double offset = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1); double[] b = points.get(i);
            double d = distance(a, b); double next = offset + d;
            if (d > 0 && next >= begin && offset <= end) {
                double low = Math.max(0, (begin - offset) / d);
                double high = Math.min(1, (end - offset) / d);
                if (out.isEmpty()) out.add(interpolate(a, b, low));
                out.add(interpolate(a, b, high));
            }
            offset = next;
        }
        return out;
    }

    /**
     * Returns a copy when the path is already within the limit. Otherwise it keeps clones of the
     * ends and places the inner points at even fractions of the length. For example, maximum 5 on
     * a 400 m path puts them at 100, 200 and 300 m.
     */
    static List<double[]> controls(List<double[]> points, int maximum) {
        if (points.size() <= maximum) return RouteEditModel.copy(points);
        List<double[]> controls = new ArrayList<>(); double total = length(points);
        controls.add(points.get(0).clone()); int at = 1; double before = 0;
        for (int i = 1; i < maximum - 1; i++) {
            double mark = total * i / (maximum - 1);
            while (at < points.size() - 1 && before + distance(points.get(at - 1),
                    points.get(at)) < mark) before += distance(points.get(at - 1), points.get(at++));
            double d = distance(points.get(at - 1), points.get(at));
            double fraction = d == 0 ? 0 : Math.max(0, Math.min(1, (mark - before) / d));
            controls.add(interpolate(points.get(at - 1), points.get(at), fraction));
        }
        controls.add(points.get(points.size() - 1).clone()); return controls;
    }

    /**
     * A result is accepted only for the active sequence, while still current and for the current
     * account. resultTime must be between 0 and 90000, and there must be 2 to MAX_POINTS points.
     */
    static boolean calculationValid(long sequence, long active, boolean stillCurrent,
            boolean accountCurrent, long resultTime, int count) {
        return sequence == active && stillCurrent && accountCurrent
            && resultTime >= 0 && resultTime <= 90000 && count >= 2 && count <= RoutePath.MAX_POINTS;
    }

    /**
     * Gives the signed shortest difference in degrees. For example, from 170 to -170 gives 20. For
     * inputs in -180..180 the sum stays positive, so Java's remainder acts as a modulo.
     */
    static double delta(double from, double to) { return (to - from + 540) % 360 - 180; }

    /**
     * Brings a longitude back into -180..180. For example, 190 becomes -170.
     */
    static double wrap(double value) { return (value + 540) % 360 - 180; }
}
