/*
 * Extends a saved route with balloons currently on the map. It replays the saved targets to find
 * where the waiting stops end and how much of each radar quota is left, then greedily appends the
 * nearest eligible balloon to wherever the route currently ends. key builds the id|incident string
 * used to break distance ties, and position gives a balloon's 1-based place among the targets, or
 * 0 when it is absent.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Merges saved GO Rocket waypoints with balloons visible on the map. */
final class RocketPlan {
    private RocketPlan() {
    }

    static String key(String id, String incident) {
        return id + "|" + incident;
    }

    static String key(NearbyMapData.Row balloon) {
        return key(balloon.id, balloon.incident);
    }

    static int position(List<RocketRoute.Target> targets, NearbyMapData.Row balloon) {
        for (int i = 0; i < targets.size(); i++) {
            RocketRoute.Target target = targets.get(i);
            // Both id and incident must match, so the same spot with a new incident counts as a
            // different stop.
            if (target.id.equals(balloon.id) && target.incident.equals(balloon.incident)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the nearest eligible visible balloons to append after the last
     * waiting waypoint, up to 30 stops in total and within the per-radar
     * quotas. Returns nothing once any waypoint has failed.
     */
    static List<NearbyMapData.Row> complete(List<RocketRoute.Target> targets,
            List<NearbyMapData.Row> visible, int remaining, int selection,
            int leaderRadarStock, int giovanniRadarStock, long serverMilliseconds, double currentLatitude,
            double currentLongitude) {
        List<NearbyMapData.Row> additional = new ArrayList<>();
        List<NearbyMapData.Row> valid = new ArrayList<>();
        // Index 0 stays unused so a bucket from RocketRoutePolicy.radar can index directly;
        // negative quotas are clamped to 0.
        int[] radarQuota = {0, Math.max(0, leaderRadarStock), Math.max(0, giovanniRadarStock)};
        Set<String> represented = new HashSet<>();
        // No more than 30 slots, fewer when remaining is smaller; each waiting target below uses
        // one of them.
        int slots = Math.min(remaining, RocketRoutePolicy.MAX);
        double latitude = currentLatitude;
        double longitude = currentLongitude;
        for (RocketRoute.Target target : targets) {
            // A target with result 3 ends planning with nothing added; other non-zero results are
            // skipped, so they neither use a slot nor move the start point.
            if (target.result == 3) return additional;
            if (target.result != 0) continue;
            slots--;
            represented.add(target.id);
            latitude = target.lat;
            longitude = target.lon;
            int bucket = RocketRoutePolicy.radar(target.character);
            // Waiting targets count against their bucket's quota: leaderRadarStock = 3 with two waiting
            // bucket-1 targets leaves 1.
            if (bucket != 0) radarQuota[bucket]--;
        }
        // Without a valid start point (the last waiting target, or else the current position)
        // nothing is added.
        if (!TravelMath.valid(latitude, longitude)) return additional;
        for (NearbyMapData.Row candidate : visible) {
            if (TravelMath.valid(candidate.lat, candidate.lon) && candidate.id != null
                    && !candidate.id.isEmpty() && RocketRoutePolicy.eligible(candidate.kind, candidate.flags,
                    candidate.rocket, candidate.incident, candidate.rocketEnd, serverMilliseconds, selection)) {
                valid.add(candidate);
            }
        }
        // Ends when slots run out or saved targets plus additions reach 30; with 25 targets at
        // most 5 are added even if remaining is larger, and slots already at or below zero add
        // nothing.
        while (slots-- > 0 && targets.size() + additional.size() < RocketRoutePolicy.MAX) {
            NearbyMapData.Row best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (NearbyMapData.Row candidate : valid) {
                // An id already waiting or already added is never chosen again, even with a
                // different incident.
                if (represented.contains(candidate.id)) continue;
                int bucket = RocketRoutePolicy.radar(candidate.rocket);
                if (bucket != 0 && radarQuota[bucket] <= 0) continue;
                double distance = TravelMath.metres(latitude, longitude, candidate.lat, candidate.lon);
                if (!Double.isFinite(distance)) continue;
                // Equal distances go to the lexicographically smaller id|incident key, so the
                // result does not depend on the order of visible.
                if (distance < bestDistance || distance == bestDistance
                        && best != null && key(candidate).compareTo(key(best)) < 0) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            if (best == null) break;
            additional.add(best);
            represented.add(best.id);
            // The next search starts from the chosen balloon, which builds the route as a
            // nearest-neighbour chain.
            latitude = best.lat;
            longitude = best.lon;
            int bucket = RocketRoutePolicy.radar(best.rocket);
            if (bucket != 0) radarQuota[bucket]--;
        }
        return additional;
    }
}
