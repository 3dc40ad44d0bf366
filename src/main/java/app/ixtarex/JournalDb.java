/*
 * Stores activity events and saved calculations in a local SQLite database, and keeps running JSON
 * totals per scope next to the events so summaries are read from one row instead of being
 * recomputed. A new event is inserted once by id, and its data is folded into the "all" totals,
 * the owner's totals and the session's totals in one transaction. A revision counter goes up after
 * each accepted insert and each clear, so callers can tell whether a snapshot they hold is stale.
 * Clearing hides events and drops totals but keeps the event rows. Calculations live in a separate
 * table with their own read, write and delete methods.
 */
package app.ixtarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance per process comes from get(); schema version 2 adds owner and session
 * attribution.
 */
final class JournalDb extends SQLiteOpenHelper {
    private static JournalDb instance;
    /**
     * Kept only in memory, so it restarts at 0 in each process.
     */
    private long revision;
    /**
     * Set only by the private constructor; an instance built with the two-argument constructor
     * keeps null here, and scope() then always yields "unassigned".
     */
    private Context context;
    /**
     * Totals, recent rows and revision are filled under one lock in snapshot(), so they describe
     * the same state.
     */
    static final class Snapshot {
        JSONObject totals;
        JSONArray rows;
        long revision;
    }

    synchronized long revision() { return revision; }

    /**
     * Example: owner key "abc" and stored process "p1" give "account:abc" or "session:abc:p1"; an
     * empty owner gives "unassigned" for both kinds.
     */
    String scope(boolean session) {
        if (context == null) return "unassigned";
        String owner = GameAccount.snapshot().key;
        if (owner.isEmpty()) return "unassigned";
        if (!session) return "account:" + owner;
        // With no stored process the key still gets its trailing colon, e.g. "session:abc:".
        String process = FeedStore.prefs(context).getString("battle_route_game_process", "");
        return "session:" + owner + ":" + process;
    }

    static synchronized JournalDb get(Context context) {
        // The application context is kept so the long-lived instance does not hold on to an
        // activity.
        if (instance == null) instance = new JournalDb(context.getApplicationContext());
        return instance;
    }

    private JournalDb(Context context) {
        this(context, "journal.db");
        this.context = context.getApplicationContext();
    }

    JournalDb(Context context, String name) { super(context, name, null, 2); }

    @Override public void onCreate(SQLiteDatabase db) {
        // Cleared rows stay in the table as hidden rows; owner and session default to the empty
        // string.
        db.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY, time INTEGER "
                + "NOT NULL, kind TEXT NOT NULL, data TEXT NOT NULL, cleared "
                + "INTEGER NOT NULL DEFAULT 0,owner TEXT NOT NULL DEFAULT '',"
                + "session TEXT NOT NULL DEFAULT '')");
        // Serves the cleared=0 filter with ORDER BY time used by the unscoped event queries.
        db.execSQL("CREATE INDEX events_visible ON events(cleared,time)");
        db.execSQL("CREATE TABLE calculations(id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT,time INTEGER NOT NULL,data TEXT NOT NULL)");
        // Holds the last reset time under the key 'reset'.
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value INTEGER)");
        // Shared with onUpgrade, so a fresh install and an upgraded database end with the same
        // totals table and indexes.
        createTotals(db);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int old, int current) {
        // Version 1 databases have neither the attribution columns nor the totals table.
        if (old < 2) {
            db.execSQL("ALTER TABLE events ADD COLUMN owner TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE events ADD COLUMN session TEXT NOT NULL DEFAULT ''");
            // Must follow the ALTERs, because the indexes it creates name the new owner and
            // session columns.
            createTotals(db);
            // Legacy rows predate account attribution and remain global only.
            try (Cursor rows = db.rawQuery("SELECT kind,data FROM events WHERE cleared=0", null)) {
                while (rows.moveToNext()) try {
                    // Rebuilds the "all" totals from every visible row; a row whose data is not
                    // valid JSON is skipped and adds nothing.
                    accumulate(db, "all", rows.getString(0), new JSONObject(rows.getString(1)));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private void createTotals(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE totals(scope TEXT PRIMARY KEY,data TEXT NOT NULL)");
        db.execSQL("CREATE INDEX events_session ON events(cleared,session,time)");
        db.execSQL("CREATE INDEX events_owner ON events(cleared,owner,time)");
    }

    private void accumulate(SQLiteDatabase db, String scope, String kind, JSONObject data)
            throws JSONException {
        // Read-modify-write of a single row: correct only under the caller's lock and transaction.
        JSONObject current = totals(db, scope);
        // ActivityTotals.add receives the loaded object, and that same object is then stored
        // whole.
        ActivityTotals.add(current, kind, data);
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("data", current.toString());
        // Replace lets the first event of a scope insert its row and every later event overwrite
        // it.
        db.insertWithOnConflict("totals", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private JSONObject totals(SQLiteDatabase db, String scope) {
        try (Cursor value = db.rawQuery(
                "SELECT data FROM totals WHERE scope=?", new String[]{scope})) {
            // No row yields an empty object; unreadable stored JSON also yields an empty object,
            // so the next accumulate overwrites it starting from nothing.
            return value.moveToFirst() ? new JSONObject(value.getString(0)) : new JSONObject();
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    synchronized Snapshot snapshot(String scope) {
        Snapshot value = new Snapshot();
        value.totals = totals(scope);
        value.rows = recent(scope);
        value.revision = revision;
        return value;
    }

    synchronized JSONObject totals(String scope) {
        return totals(getReadableDatabase(), scope);
    }

    synchronized JSONArray recent(String scope) {
        JSONArray result = new JSONArray();
        String where = "cleared=0";
        String[] args = null;
        // "all" reads every visible row; a "session:" key filters the session column and any other
        // key filters owner, e.g. "unassigned" matches owner='unassigned'.
        if (!scope.equals("all")) {
            where += scope.startsWith("session:") ? " AND session=?" : " AND owner=?";
            args = new String[]{scope};
        }
        // Newest first; rowid breaks ties between events in the same millisecond, and at most 100
        // rows come back.
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT time,kind,data FROM events WHERE " + where
                        + " ORDER BY time DESC,rowid DESC LIMIT 100", args)) {
            while (rows.moveToNext()) try {
                // time and kind are put after parsing, so they override same-named keys inside the
                // stored data.
                result.put(new JSONObject(rows.getString(2))
                        .put("time", rows.getLong(0)).put("kind", rows.getString(1)));
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns false, and changes no totals, when an event with this id was already stored, even
     * one that has since been cleared.
     */
    synchronized boolean event(String id, String kind, JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("time", System.currentTimeMillis());
        values.put("kind", kind);
        values.put("data", data.toString());
        SQLiteDatabase db = getWritableDatabase();
        String owner = scope(false);
        String session = scope(true);
        values.put("owner", owner);
        values.put("session", session);
        db.beginTransaction();
        try {
            // CONFLICT_IGNORE makes a duplicate id return -1; the early return skips
            // setTransactionSuccessful, so the finally block ends the transaction with nothing
            // committed.
            if (db.insertWithOnConflict("events", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1) return false;
            accumulate(db, "all", kind, data);
            accumulate(db, owner, kind, data);
            // When the owner is empty both keys are "unassigned", and this check stops that scope
            // from counting the event twice.
            if (!session.equals(owner)) accumulate(db, session, kind, data);
            db.setTransactionSuccessful();
            // Reached only after the insert and all totals updates succeeded.
            revision++;
        } catch (JSONException e) {
            // Because the transaction was not marked successful, the event row inserted above is
            // rolled back along with any partial totals.
            throw new IllegalStateException("Invalid activity totals", e);
        } finally {
            db.endTransaction();
        }
        return true;
    }

    synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows are kept with their data blanked, so their ids still make event() reject the
            // same id later.
            db.execSQL("UPDATE events SET cleared=1,data='{}' WHERE cleared=0");
            // Every scope's totals go, so totals() returns empty objects until new events arrive.
            db.execSQL("DELETE FROM totals");
            revision++;
            db.execSQL("INSERT OR REPLACE INTO meta VALUES('reset',?)",
                    new Object[]{System.currentTimeMillis()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized long resetTime() {
        try (Cursor row = getReadableDatabase().rawQuery(
                "SELECT value FROM meta WHERE key='reset'", null)) {
            // 0 when no clear has ever happened.
            return row.moveToFirst() ? row.getLong(0) : 0;
        }
    }

    /**
     * Unlike recent(), not filtered by scope; limited caps the result at 100 rows, otherwise all
     * visible rows are returned.
     */
    synchronized JSONArray events(boolean limited) {
        JSONArray result = new JSONArray();
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT time,kind,data FROM events WHERE cleared=0 "
                        + "ORDER BY time DESC,rowid DESC" + (limited ? " LIMIT 100" : ""), null)) {
            while (rows.moveToNext()) try {
                result.put(new JSONObject(rows.getString(2))
                        .put("time", rows.getLong(0)).put("kind", rows.getString(1)));
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    synchronized long calculation(JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("data", data.toString());
        // Returns the new AUTOINCREMENT id; a failed insert throws instead of returning -1.
        return getWritableDatabase().insertOrThrow("calculations", null, values);
    }

    synchronized JSONObject calculationData(long id) {
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT data FROM calculations WHERE id=?",
                new String[]{Long.toString(id)})) {
            // null both when the id is absent and when its data is not valid JSON.
            return rows.moveToFirst() ? new JSONObject(rows.getString(0)) : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    synchronized void updateCalculation(long id, JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("data", data.toString());
        // An unknown id updates no row and raises no error.
        getWritableDatabase().update("calculations", values, "id=?",
                new String[]{Long.toString(id)});
    }

    synchronized void deleteCalculation(long id) {
        // AUTOINCREMENT ids start at 1, so zero or a negative id is rejected before touching the
        // table.
        if (id <= 0) throw new IllegalArgumentException("Invalid calculation");
        getWritableDatabase().delete("calculations", "id=?",
                new String[]{Long.toString(id)});
    }

    synchronized void clearCalculations() {
        getWritableDatabase().delete("calculations", null, null);
    }

    synchronized JSONArray calculations() {
        JSONArray result = new JSONArray();
        try (Cursor rows = getReadableDatabase().rawQuery(
                "SELECT id,time,data FROM calculations ORDER BY id DESC LIMIT 50", null)) {
            while (rows.moveToNext()) try {
                result.put(new JSONObject(rows.getString(2))
                        .put("id", rows.getLong(0)).put("time", rows.getLong(1)));
            } catch (JSONException ignored) {
            }
        }
        return result;
    }
}
