package app.ixtarex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GymAutoPlan {
    static final int MANUAL = 0, HIGH_CP = 1, GROUP = 2;

    static int slots(int limit, int captured) {
        return captured < 0 ? 0 : Math.max(0, Math.min(20, limit) - captured);
    }

    static List<PrivateGymData.Pokemon> candidates(List<PrivateGymData.Pokemon> list,
            int mode, Set<String> categories, Set<String> excluded) {
        List<PrivateGymData.Pokemon> out = new ArrayList<>();
        for (PrivateGymData.Pokemon item : list) {
            if (excluded.contains(item.id)) continue;
            if (mode == GROUP && !categories.contains(item.id)) continue;
            out.add(item);
        }
        out.sort((a, b) -> a.cp != b.cp ? Integer.compare(b.cp, a.cp)
                : Long.compareUnsigned(Long.parseUnsignedLong(a.id),
                        Long.parseUnsignedLong(b.id)));
        return out;
    }

    static List<NearbyMapData.Row> nearby(List<NearbyMapData.Row> rows, double lat,
            double lon, int meters, int max, boolean includeNeutral, long nowMillis) {
        List<NearbyMapData.Row> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (NearbyMapData.Row row : rows)
            if (seen.add(row.id) && GymRoutePolicy.candidate(row.kind, row.team, row.has(16),
                    row.has(2), row.start, row.end, row.has(128), nowMillis, includeNeutral)
                    && TravelMath.metres(lat, lon, row.lat, row.lon) <= meters) out.add(row);
        out.sort(Comparator
                .comparingLong((NearbyMapData.Row row) -> GymRoutePolicy.eggPriority(row.start,
                        row.end, row.has(128), nowMillis))
                .thenComparingDouble(row -> TravelMath.metres(lat, lon, row.lat, row.lon))
                .thenComparing(row -> row.id));
        return new ArrayList<>(out.subList(0, Math.min(Math.max(0, max), out.size())));
    }
}
