/*
 * Turns one JSON nest object into final fields and rejects any rule break with the same
 * "nest_bad_response" exception, so callers see one kind of failure for any malformed field. The
 * constructor checks ids, flags, centre and metrics. Only when map points are present does it read
 * points and route. Boundary and forts are checked whenever they are objects. Static helpers do
 * the type and range checks. page and jobRows check the envelope schema, build each row and reject
 * duplicate ids. The instance methods answer freshness against a clock the caller supplies, in the
 * units of as_of.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates and stores one nest wire record, as returned in a page or a job's rows.
 * Optional route data is checked against the nest centre, and optional forts
 * must be reviewed, complete and valid for at most 168h.
 */
final class NestRecord {
    final JSONObject json;
    final String id, canonical;
    final long revision;
    final boolean published;
    final String name, city, state, country;
    final double lat, lon;
    final List<double[]> points;
    final List<double[]> route;
    final String routeKind;
    final boolean routeAvailable, routeReview;
    final boolean detail;
    final JSONObject metrics;
    final JSONObject boundary;
    final JSONObject forts;
    final int merged;
    final double asOf, validUntil;

    NestRecord(JSONObject o, boolean requireDetail) throws JSONException {
        // Round-tripping through a string gives json its own parsed copy, so later edits to o do
        // not reach it.
        json = new JSONObject(o.toString());
        id = ref(o.getString("id")); canonical = ref(o.getString("canonical_id"));
        // 9007199254740991 is 2^53-1, the largest integer a double holds exactly, which matters
        // because integer() reads through a double.
        revision = integer(o, "revision", 1, 9007199254740991L);
        if (integer(o, "species", 415, 415) != 415) throw bad();
        published = bool(o, "published");
        // ref allows only the n_ and p_ prefixes, so published records must carry p_ ids and all
        // others n_ ids.
        if (published != id.startsWith("p_")) throw bad();
        name = label(o, "name"); city = label(o, "city"); state = label(o, "state");
        // country_name must exist as a string even when empty. Only an empty country_name makes
        // the code read "country" instead.
        country = label(o, label(o, "country_name").isEmpty() ? "country" : "country_name");
        JSONObject c = o.getJSONObject("center"); lat = number(c, "lat"); lon = number(c, "lon");
        if (!valid(lat, lon)) throw bad();
        metrics = o.getJSONObject("metrics");
        asOf = number(metrics, "as_of"); validUntil = number(metrics, "valid_until");
        // valid_until may exceed as_of by at most 60.01. For example, as_of 1000 allows
        // valid_until up to 1060.01.
        if (asOf <= 0 || validUntil <= 0 || validUntil > asOf + 60.01) throw bad();
        // These counts are checked only when present and non-null, in 0..6000. They are not stored
        // here and are read later through metric().
        for (String k : new String[]{"current_combee", "unique_locations_24h"}) optionalInteger(metrics, k, 6000);
        for (String k : new String[]{"area_m2", "density_per_km2", "last_observed_at",
                "estimated_valid_until", "window_start", "window_end"}) nullable(metrics, k);
        optionalInteger(o, "published_locations", 6000);
        merged = (int) integer(o, "merged_count", 1, 2001);
        routeAvailable = bool(o, "route_available"); routeReview = bool(o, "route_review_needed");
        // partial must be a boolean, but its value is not kept.
        bool(o, "partial");
        // A record counts as detail when the map_points key is present. In that case route is also
        // required, because getJSONArray throws when it is missing.
        detail = o.has("map_points");
        if (requireDetail && !detail) throw bad();
        points = detail ? coordinates(o.getJSONArray("map_points"), 6000) : Collections.emptyList();
        route = detail ? coordinates(o.getJSONArray("route"), 1500) : Collections.emptyList();
        routeKind = o.optString("route_kind", "");
        // optJSONObject yields null for a missing key or a non-object value, so such a boundary
        // skips validation as well as a JSON null does.
        boundary = o.isNull("boundary") ? null : o.optJSONObject("boundary");
        if (boundary != null) validateBoundary(boundary);
        forts = o.isNull("forts") ? null : o.optJSONObject("forts");
        if (forts != null) validateForts(forts);
        // routeKind is never validated, and the route is checked only for detail records that
        // report a route.
        if (detail && routeAvailable) validateRoute(route, lat, lon);
    }
    static JSONException bad() { return new JSONException("nest_bad_response"); }
    /**
     * Accepts n_ or p_ followed by 1 to 16 digits with no leading zero. For example, "p_42" passes
     * and "p_042" fails.
     */
    static String ref(String s) throws JSONException { if (s == null || !s.matches("[np]_[1-9][0-9]{0,15}")) throw bad(); return s; }
    /**
     * Empty strings pass. Numbers and other non-string values are rejected, not converted.
     */
    static String label(JSONObject o, String k) throws JSONException { Object v = o.get(k); if (!(v instanceof String s) || s.length() > 160) throw bad(); return s; }
    static double number(JSONObject o, String k) throws JSONException { Object v = o.get(k); if (!(v instanceof Number n) || !Double.isFinite(n.doubleValue())) throw bad(); return n.doubleValue(); }
    static long integer(JSONObject o, String k, long min, long max) throws JSONException {
        // The rint comparison rejects fractions: 3.0 passes and 3.5 throws.
        double d = number(o, k); if (d != Math.rint(d) || d < min || d > max) throw bad(); return (long) d;
    }
    static boolean bool(JSONObject o, String k) throws JSONException { Object v = o.get(k); if (!(v instanceof Boolean b)) throw bad(); return b; }
    static Double nullable(JSONObject o, String k) throws JSONException {
        // Returns null for a missing or null key. Otherwise the value must be a finite number of
        // at least zero.
        if (!o.has(k) || o.isNull(k)) return null; double d = number(o, k); if (d < 0) throw bad(); return d;
    }
    static void optionalInteger(JSONObject o, String k, long max) throws JSONException {
        if (o.has(k) && !o.isNull(k)) integer(o, k, 0, max);
    }
    static boolean valid(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon) && lat >= -85 && lat <= 85 && lon >= -180 && lon <= 180;
    }
    static List<double[]> coordinates(JSONArray a, int max) throws JSONException {
        if (a.length() > max) throw bad(); List<double[]> out = new ArrayList<>();
        // Points stay in wire order, and valid() reads the first element as latitude.
        for (int i = 0; i < a.length(); i++) { JSONArray p = a.getJSONArray(i); if (p.length() != 2 || !(p.get(0) instanceof Number) || !(p.get(1) instanceof Number)) throw bad(); double latitude = p.getDouble(0),longitude = p.getDouble(1); if (!valid(latitude,longitude)) throw bad(); out.add(new double[]{latitude,longitude}); }
        return out;
    }
    static void validateBoundary(JSONObject b) throws JSONException {
        if (!"Polygon".equals(b.getString("type"))) throw bad(); JSONArray rings = b.getJSONArray("coordinates");
        if (rings.length() < 1 || rings.length() > 100) throw bad();
        int total = 0;
        for (int r = 0; r < rings.length(); r++) {
            // Each ring needs at least 4 positions, the smallest closed triangle. The 10000 cap
            // counts positions summed across all rings.
            JSONArray ring = rings.getJSONArray(r); if (ring.length() < 4) throw bad(); total += ring.length(); if (total > 10000) throw bad();
            // Boundary positions are [lon, lat], so the arguments to valid() are swapped compared
            // with coordinates().
            for (int i = 0; i < ring.length(); i++) { JSONArray p = ring.getJSONArray(i); if (p.length() != 2 || !(p.get(0) instanceof Number) || !(p.get(1) instanceof Number) || !valid(p.getDouble(1), p.getDouble(0))) throw bad(); }
            JSONArray a = ring.getJSONArray(0), z = ring.getJSONArray(ring.length()-1);
            // The first and last positions must match exactly, closing the ring.
            if (a.getDouble(0) != z.getDouble(0) || a.getDouble(1) != z.getDouble(1)) throw bad();
        }
    }
    static void validateForts(JSONObject f) throws JSONException {
        if (!bool(f, "reviewed") || !bool(f, "complete")) throw bad();
        double observed = number(f, "observed_at"), valid = number(f, "valid_until");
        // 604800 is 168h in seconds. For example, observed_at 1000 allows valid_until up to
        // 605800.01.
        if (observed <= 0 || valid < observed || valid > observed + 604800.01) throw bad();
        int stops = (int) integer(f, "pokestops", 0, 5000), gyms = (int) integer(f, "gyms", 0, 5000);
        JSONArray points = f.getJSONArray("points"); if (points.length() > 5000) throw bad();
        Set<String> ids = new HashSet<>(); int nstops = 0, ngyms = 0;
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i); String id = p.getString("id"), kind = p.getString("kind");
            // HashSet.add returns false on a repeated id, so duplicate fort ids reject the whole
            // record.
            if (id.isEmpty() || id.length() > 200 || !ids.add(id) || !valid(number(p, "lat"), number(p, "lon"))) throw bad();
            if (kind.equals("pokestop")) nstops++; else if (kind.equals("gym")) ngyms++; else throw bad();
        }
        // The declared totals must equal the tallied kinds. For example, pokestops 3 with only two
        // pokestop points throws.
        if (nstops != stops || ngyms != gyms) throw bad();
    }
    static void validateRoute(List<double[]> route, double lat, double lon) throws JSONException { // Caps: 10 km from the centre, 2 km per segment, 100 km in total.
        if (route.size() < 2 || route.size() > 1500) throw bad(); double length = 0;
        for (int i = 0; i < route.size(); i++) {
            double[] p = route.get(i); if (TravelMath.metres(lat, lon, p[0], p[1]) > 10000.01) throw bad();
            if (i > 0) {
                // Segments run between consecutive points only, so n points give n-1 segments in
                // the total.
                double[] q = route.get(i - 1); double d = TravelMath.metres(q[0], q[1], p[0], p[1]);
                if (d > 2000.01) throw bad(); length += d;
            }
        }
        if (length > 100000.01) throw bad();
    }
    /**
     * now may be up to 2 before asOf, and the record expires at validUntil itself. With asOf 1000
     * and validUntil 1060, 998 is fresh and 1060 is not.
     */
    boolean fresh(double now) { return now >= asOf - 2 && now < validUntil; }
    /**
     * Returns false when forts is absent. Its bounds were already checked in the constructor.
     */
    boolean fortsFresh(double now) { return forts != null && now >= forts.optDouble("observed_at") && now < forts.optDouble("valid_until"); }
    /**
     * Invalid, negative, missing or null metrics all come back as null instead of throwing.
     */
    Double metric(String k) { try { return nullable(metrics, k); } catch (JSONException e) { return null; } }
    String title() { return name.isEmpty() ? UiStrings.t("Lugar sin nombre confirmado") : name; }
    /**
     * Skips empty and repeated parts. For example, city "X", state "X", country "Y" gives "X · Y".
     */
    String address() { List<String> parts = new ArrayList<>(); for (String p : new String[]{city, state, country}) if (!p.isEmpty() && !parts.contains(p)) parts.add(p); return String.join(" · ", parts); }
    static List<NestRecord> page(JSONObject o) throws JSONException { return rows(o, 50); }
    static List<NestRecord> jobRows(JSONObject o) throws JSONException { return rows(o, 500); }
    /**
     * The schema is checked before any row is built. Rows are built with requireDetail false, so
     * summary rows pass, and one duplicate id rejects the whole list.
     */
    private static List<NestRecord> rows(JSONObject o, int max) throws JSONException {
        schema(o); JSONArray a = o.getJSONArray("nests"); if (a.length() > max) throw bad(); List<NestRecord> out = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (int i = 0; i < a.length(); i++) { NestRecord n = new NestRecord(a.getJSONObject(i), false); if (!ids.add(n.id)) throw bad(); out.add(n); }
        return out;
    }
    /**
     * Only the integer schema 1 is accepted.
     */
    static void schema(JSONObject o) throws JSONException { integer(o, "schema", 1, 1); }
}
