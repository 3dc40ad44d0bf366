package app.ixtarex;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NestRouteOrigin {
    static final String PREFS = "nest-workspace-v1";
    static final String PERSONAL_ERROR = "Este GPX pertenece a Nidos. Abre el recorrido desde Nidos.";
    static final String GPX_LINK = "https://routes.example/nidos/";
    private static final Pattern LEGACY =
            Pattern.compile("saved_route_([np]_[1-9][0-9]{0,15})_([1-9][0-9]{0,15})");
    final String id; final long revision;
    private NestRouteOrigin(String id, long revision) { this.id = id; this.revision = revision; }
    String key() { return id + "_" + revision; }

    static NestRouteOrigin stored(String key) {
        if (key == null) return null;
        Matcher matcher = LEGACY.matcher("saved_route_" + key);
        if (!matcher.matches()) return null;
        long value = Long.parseLong(matcher.group(2));
        // Largest integer a JSON number holds exactly
        return value <= 9007199254740991L
                ? new NestRouteOrigin(matcher.group(1), value) : null;
    }

    static Map<Long, NestRouteOrigin> legacy(Map<String, ?> values) {
        Map<Long, NestRouteOrigin> origins = new LinkedHashMap<>();
        Set<Long> ambiguous = new HashSet<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!entry.getKey().startsWith("saved_route_")
                    || !(entry.getValue() instanceof Long)) continue;
            long id = (Long) entry.getValue();
            NestRouteOrigin value = stored(entry.getKey().substring(12));
            if (id <= 0 || value == null || ambiguous.contains(id)) continue;
            // A route id claimed by more than one origin is dropped
            if (origins.putIfAbsent(id, value) != null) {
                origins.remove(id);
                ambiguous.add(id);
            }
        }
        return origins;
    }
}
