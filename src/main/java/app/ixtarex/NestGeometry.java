/*
 * Groups observed spawn points into clusters. calculate drops invalid, expired and conflicting
 * points, then repeatedly picks the free point whose radius covers the most free points. That set
 * becomes a Group and leaves the free list, until fewer than six points can be grouped.
 * nearestFirst then orders the groups by distance from a position.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Calculo puro, sin Android.
 */
final class NestGeometry {
    static final class Point {
        final String id;
        final double lat, lon;
        final long expires;
        Point(String id, double lat, double lon, long expires) {
            this.id = id; this.lat = lat; this.lon = lon; this.expires = expires;
        }
    }

    static final class Group {
        final List<Point> points;
        final double lat, lon;
        final double area;
        final long activeUntil;

        /**
         * Needs at least six points or get(5) throws; calculate only builds groups of six or more.
         * The radius is the farthest member's distance from the centre.
         */
        Group(List<Point> pts, Point centre) {
            points = new ArrayList<>(pts);
            lat = centre.lat; lon = centre.lon;
            double radial = 0;
            List<Long> expirations = new ArrayList<>();
            for (Point point : pts) {
                radial = Math.max(radial, distance(centre, point));
                expirations.add(point.expires);
            }
            // Margen de 25 m sobre el radio maximo.
            area = Math.PI * Math.pow(radial + 25, 2);
            // Sorted latest first, so index 5 is the sixth latest expiry: expiries 90, 80, 70, 60,
            // 50, 40, 30 give activeUntil 40.
            expirations.sort(Collections.reverseOrder());
            // La actividad minima es la sexta expiracion si seis siguen vigentes.
            activeUntil = expirations.get(5);
        }

        /**
         * Points per hectare over the padded circle: six points with radial 0 give area π·25² ≈
         * 1963 m², and 6 × 10000 / 1963 ≈ 30.6.
         */
        double perHectare() { return points.size() * 10_000.0 / area; }
    }

    static double distance(Point a, Point b) {
        return TravelMath.metres(a.lat, a.lon, b.lat, b.lon);
    }

    static void nearestFirst(List<Group> groups, double lat, double lon) {
        groups.sort(Comparator.comparingDouble(group -> TravelMath.metres(
                lat, lon, group.lat, group.lon)));
    }

    static List<Group> calculate(List<Point> input, double radius, long now) {
        if (!Double.isFinite(radius) || radius < 50 || radius > 2_000) {
            throw new IllegalArgumentException("Radio entre 50 y 2000 m");
        }
        TreeMap<String, Point> byId = new TreeMap<>();
        Set<String> suspicious = new HashSet<>();
        for (Point point : input) {
            if (point.id == null || point.id.isEmpty()
                    || !TravelMath.valid(point.lat, point.lon) || point.expires <= now) {
                continue;
            }
            // The first valid point for an id is kept and exact repeats collapse into it. A later
            // point with the same id but different coordinates or expiry marks the id, and every
            // marked id is dropped after the loop.
            Point previous = byId.putIfAbsent(point.id, point);
            if (previous != null && (previous.lat != point.lat
                    || previous.lon != point.lon || previous.expires != point.expires)) {
                suspicious.add(point.id);
            }
        }
        for (String id : suspicious) byId.remove(id);

        // Free points keep TreeMap id order, and the comparison below is strict, so on equal
        // counts the centre with the smaller id wins.
        List<Point> free = new ArrayList<>(byId.values());
        List<Group> result = new ArrayList<>();
        while (free.size() >= 6) {
            List<Point> bestPoints = Collections.emptyList();
            Point bestCentre = null;
            for (Point centre : free) {
                List<Point> nearby = new ArrayList<>();
                for (Point candidate : free) {
                    if (distance(centre, candidate) <= radius) nearby.add(candidate);
                }
                if (nearby.size() > bestPoints.size()) {
                    bestPoints = nearby;
                    bestCentre = centre;
                }
            }
            if (bestPoints.size() < 6) break;
            result.add(new Group(bestPoints, bestCentre));
            // Point does not override equals, so this removes by identity exactly the objects just
            // grouped.
            free.removeAll(bestPoints);
        }
        return result;
    }
}
