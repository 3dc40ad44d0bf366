package app.ixtarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapLibrary extends SQLiteOpenHelper {
    static final class Favorite {
        final long id; final String name; final double lat, lon;
        Favorite(long id, String name, double lat, double lon) {
            this.id = id; this.name = name; this.lat = lat; this.lon = lon;
        }
    }

    static final class SavedRoute {
        final long id; final RoutePath path; final int mode, laps;
        boolean favorite, nestReview; NestRouteOrigin nestOrigin;
        SavedRoute(long id, RoutePath path, int mode, int laps) {
            this.id = id; this.path = path; this.mode = mode; this.laps = laps;
        }
    }

    private static MapLibrary instance;
    private final Context context;
    private static final String PERSONAL = "nest_origin IS NULL";
    private static final String PERSONAL_ID = "id=? AND " + PERSONAL;

    static synchronized MapLibrary get(Context context) {
        if (instance == null) instance = new MapLibrary(context.getApplicationContext(), "map-library.db");
        return instance;
    }

    MapLibrary(Context context, String name) {
        super(context, name, null, 4);
        this.context = context;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorites("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,"
                + "lat REAL NOT NULL,lon REAL NOT NULL)");
        db.execSQL("CREATE TABLE routes("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,"
                + "points TEXT NOT NULL,mode INTEGER NOT NULL DEFAULT 0,"
                + "laps INTEGER NOT NULL DEFAULT 1,favorite INTEGER NOT NULL DEFAULT 0,"
                + "speed REAL NOT NULL DEFAULT 0,capture INTEGER NOT NULL DEFAULT -1,"
                + "spin INTEGER NOT NULL DEFAULT -1,nest_origin TEXT,"
                + "nest_review INTEGER NOT NULL DEFAULT 0)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int previous, int current) {
        if (previous < 2) {
            db.execSQL("ALTER TABLE routes ADD COLUMN mode INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE routes ADD COLUMN laps INTEGER NOT NULL DEFAULT 1");
        }
        if (previous < 3) {
            db.execSQL("ALTER TABLE routes ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE routes ADD COLUMN speed REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE routes ADD COLUMN capture INTEGER NOT NULL DEFAULT -1");
            db.execSQL("ALTER TABLE routes ADD COLUMN spin INTEGER NOT NULL DEFAULT -1");
        }
        if (previous < 4) {
            db.execSQL("ALTER TABLE routes ADD COLUMN nest_origin TEXT");
            db.execSQL("ALTER TABLE routes ADD COLUMN nest_review INTEGER NOT NULL DEFAULT 0");
            // Move nest route links kept in the old preferences into the routes table
            Map<String, ?> legacy = context.getSharedPreferences(NestRouteOrigin.PREFS, 0).getAll();
            for (Map.Entry<Long, NestRouteOrigin> origin : NestRouteOrigin.legacy(legacy).entrySet()) {
                NestRouteOrigin value = origin.getValue();
                ContentValues values = new ContentValues();
                values.put("nest_origin", value.key());
                values.put("nest_review", previousReview(legacy, value) ? 1 : 0);
                db.update("routes", values, PERSONAL_ID, new String[]{origin.getKey().toString()});
            }
        }
    }

    private static boolean previousReview(Map<String, ?> values, NestRouteOrigin origin) {
        Object stored = values.get("detail_" + origin.id);
        if (!(stored instanceof String)) return false;
        try {
            NestRecord record = new NestRecord(new JSONObject((String) stored), true);
            return record.id.equals(origin.id) && record.revision == origin.revision
                    && record.routeReview;
        } catch (JSONException ignored) {
            return false;
        }
    }

    synchronized List<Favorite> favorites() {
        List<Favorite> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,name,lat,lon FROM favorites ORDER BY id DESC", null)) {
            while (c.moveToNext()) {
                items.add(new Favorite(c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3)));
            }
        }
        return items;
    }

    synchronized Favorite at(double lat, double lon) {
        for (Favorite favorite : favorites()) {
            if (TravelMath.metres(lat, lon, favorite.lat, favorite.lon) < 1) return favorite;
        }
        return null;
    }

    synchronized long favorite(String name, double lat, double lon) {
        name = RoutePath.cleanName(name);
        if (!TravelMath.valid(lat, lon)) throw new IllegalArgumentException(UiStrings.t("Ubicación inválida."));
        Favorite existing = at(lat, lon);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("lat", lat);
        values.put("lon", lon);
        if (existing != null) {
            getWritableDatabase().update("favorites", values, "id=?", new String[]{existing.id + ""});
            return existing.id;
        }
        return getWritableDatabase().insertOrThrow("favorites", null, values);
    }

    synchronized void deleteFavorite(long id) {
        getWritableDatabase().delete("favorites", "id=?", new String[]{id + ""});
    }

    synchronized void clearFavorites() {
        getWritableDatabase().delete("favorites", null, null);
    }

    static String encode(RoutePath route) {
        JSONArray points = new JSONArray();
        try {
            for (double[] point : route.points) points.put(new JSONArray().put(point[0]).put(point[1]));
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return points.toString();
    }

    static RoutePath decode(String name, String encoded) throws JSONException {
        JSONArray raw = new JSONArray(encoded);
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < raw.length(); i++) {
            points.add(new double[]{raw.getJSONArray(i).getDouble(0), raw.getJSONArray(i).getDouble(1)});
        }
        return new RoutePath(name, points);
    }

    private List<SavedRoute> readRoutes(String where) {
        List<SavedRoute> routes = new ArrayList<>();
        String query = "SELECT id,name,points,mode,laps,favorite,speed,capture,spin,"
                + "nest_origin,nest_review FROM routes WHERE " + where
                + " ORDER BY favorite DESC,id DESC";
        try (Cursor c = getReadableDatabase().rawQuery(query, null)) {
            while (c.moveToNext()) {
                try {
                    RoutePath path = decode(c.getString(1), c.getString(2));
                    if (!c.isNull(9)) path = new RoutePath(path.name, path.points, true);
                    SavedRoute saved = new SavedRoute(c.getLong(0), path,
                            c.getInt(3), c.getInt(4));
                    saved.favorite = c.getInt(5) != 0;
                    saved.path.profile = new RouteProfile(c.getDouble(6),
                            c.getInt(7), c.getInt(8));
                    saved.nestOrigin = NestRouteOrigin.stored(c.getString(9));
                    saved.nestReview = c.getInt(10) != 0;
                    routes.add(saved);
                } catch (JSONException | IllegalArgumentException ignored) {}
            }
        }
        return routes;
    }

    synchronized List<SavedRoute> routes() { return readRoutes(PERSONAL); }

    synchronized List<SavedRoute> previousNestRoutes() {
        return readRoutes("nest_origin IS NOT NULL");
    }

    synchronized boolean hasPreviousNestRoutes() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM routes WHERE nest_origin IS NOT NULL LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    synchronized SavedRoute route(long id) {
        for (SavedRoute route : routes()) if (route.id == id) return route;
        return null;
    }

    synchronized long saveRoute(RoutePath route) {
        return saveRoute(route, 0, 1);
    }

    private static void requirePersonal(RoutePath route) {
        if (route.fromNests) throw new IllegalArgumentException(
                UiStrings.t(NestRouteOrigin.PERSONAL_ERROR));
    }

    synchronized long saveRoute(RoutePath route, int mode, int laps) {
        requirePersonal(route);
        ContentValues values = new ContentValues();
        values.put("name", route.name);
        values.put("points", encode(route));
        values.put("mode", mode);
        values.put("laps", laps);
        values.put("speed", route.profile.speed);
        values.put("capture", route.profile.capture);
        values.put("spin", route.profile.spin);
        return getWritableDatabase().insertOrThrow("routes", null, values);
    }

    synchronized void updateRoute(long id, RoutePath route, int mode, int laps) {
        requirePersonal(route);
        ContentValues values = new ContentValues();
        values.put("name", route.name);
        values.put("points", encode(route));
        values.put("mode", mode);
        values.put("laps", laps);
        values.put("speed", route.profile.speed);
        values.put("capture", route.profile.capture);
        values.put("spin", route.profile.spin);
        int updated = getWritableDatabase().update("routes", values,
                PERSONAL_ID, new String[]{id + ""});
        if (updated != 1) throw new IllegalArgumentException("La ruta ya no existe");
    }

    synchronized void favoriteRoute(long id, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        getWritableDatabase().update("routes", values,
                PERSONAL_ID, new String[]{id + ""});
    }

    synchronized void configureRoute(long id, String name, int mode, int laps) {
        RoutePlanOptions options = new RoutePlanOptions(mode, laps);
        ContentValues values = new ContentValues();
        values.put("name", RoutePath.cleanName(name));
        values.put("mode", options.mode);
        values.put("laps", options.laps);
        if (getWritableDatabase().update("routes", values,
                PERSONAL_ID, new String[]{id + ""}) != 1) {
            throw new IllegalArgumentException("La ruta ya no existe");
        }
    }

    synchronized void importRoutes(List<RoutePath> routes) {
        for (RoutePath route : routes) requirePersonal(route);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (RoutePath route : routes) saveRoute(route);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void deleteRoute(long id) {
        getWritableDatabase().delete("routes", PERSONAL_ID, new String[]{id + ""});
    }

    synchronized void clearRoutes() {
        getWritableDatabase().delete("routes", PERSONAL, null);
    }
}
