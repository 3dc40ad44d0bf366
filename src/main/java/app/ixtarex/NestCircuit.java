package app.ixtarex;

import java.util.ArrayList;
import java.util.List;

final class NestCircuit {
    static final int MODE = RouteWalker.LOOP;
    static final int LAPS = 0;

    static RoutePath from(RoutePath source) {
        List<double[]> points = new ArrayList<>(source.points);
        double[] first = points.get(0);
        double[] last = points.get(points.size() - 1);
        // Walk the path back to its start so it forms a closed loop
        if (first[0] != last[0] || first[1] != last[1]) {
            if (points.size() > 5000) throw new IllegalArgumentException();
            for (int i = source.points.size() - 2; i >= 0; i--) {
                points.add(source.points.get(i));
            }
        }
        RoutePath route = new RoutePath(source.name, points, true);
        if (route.metres() < 0.01) throw new IllegalArgumentException();
        route.profile = source.profile;
        return route;
    }
}
