/*
 * Stores one last-action reference per game account in SQLite, plus a meta table of key markers. A
 * single process-wide instance serializes access through its synchronized methods. save keeps a
 * reference only if it is newer than the stored one. clear deletes the row and records a
 * "cleared:" marker so a later legacy import cannot bring it back. migrate moves the single
 * reference kept in SharedPreferences into the database for the account that owned it, and marks a
 * legacy owner so the import happens at most once per database.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CooldownDb extends SQLiteOpenHelper {
    private static CooldownDb instance;

    static synchronized CooldownDb get(Context context) {
        // The application context lets the process-wide instance outlive any activity that first
        // asked for it.
        if (instance == null) instance = new CooldownDb(context.getApplicationContext(), "cooldowns.db");
        return instance;
    }

    CooldownDb(Context context, String name) { super(context, name, null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE last_action(account TEXT PRIMARY KEY,source TEXT NOT NULL,"
                + "elapsed INTEGER NOT NULL,wall_time INTEGER NOT NULL,boot INTEGER NOT NULL,"
                + "lat REAL NOT NULL,lon REAL NOT NULL)");
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Only schema version 1 exists; any other stored version fails here instead of migrating.
        throw new IllegalStateException("Unsupported cooldown version");
    }

    synchronized CooldownReference read(String account) {
        // An empty key means the account isn't confirmed yet, so there is nothing to read.
        if (account.isEmpty()) return null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT source,elapsed,wall_time,boot,lat,lon "
                + "FROM last_action WHERE account=?", new String[]{account})) {
            return c.moveToFirst() ? new CooldownReference(c.getString(0), c.getLong(1), c.getLong(2),
                    c.getInt(3), c.getDouble(4), c.getDouble(5)) : null;
        }
    }

    synchronized boolean save(String account, CooldownReference reference) {
        if (account.isEmpty()) throw new IllegalArgumentException(UiStrings.t("Cuenta del juego sin confirmar."));
        // Returns false without writing when CooldownReference.newerThan says the new reference
        // isn't newer than the stored one.
        if (!reference.newerThan(read(account))) return false;
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO last_action VALUES(?,?,?,?,?,?,?)",
                new Object[]{account, reference.source, reference.elapsed, reference.wallTime,
                        reference.boot, reference.latitude, reference.longitude});
        return true;
    }

    synchronized void clear(String account) {
        if (account.isEmpty()) throw new IllegalArgumentException(
                UiStrings.t("Espera a que se confirme la cuenta de Pokémon GO."));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("last_action", "account=?", new String[]{account});
            // The marker outlives the deleted row, which stops importLegacy from restoring a
            // reference the user cleared.
            db.execSQL("INSERT OR REPLACE INTO meta VALUES(?, '1')", new Object[]{"cleared:" + account});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    private boolean marked(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM meta WHERE key=?",
                new String[]{key})) { return c.moveToFirst(); }
    }

    synchronized boolean importLegacy(String key, String trainer, String legacy,
                                      CooldownReference reference) {
        // Legacy data is taken only when its recorded account equals the key, or equals the
        // trainer name ignoring case.
        if (key.isEmpty() || legacy.isEmpty()
                || (!legacy.equals(key) && !legacy.equalsIgnoreCase(trainer))) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back; only
            // the first account to claim the legacy data ever gets it.
            if (marked("legacy_owner")) return false;
            // The result of save is ignored: the owner marker is still written when the import is
            // skipped because the account was cleared or the stored reference is newer.
            if (!marked("cleared:" + key)) save(key, reference);
            db.execSQL("INSERT INTO meta VALUES('legacy_owner',?)", new Object[]{key});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return true;
    }

    static void migrate(Context context, AccountSession.Snapshot account) {
        SharedPreferences p = FeedStore.prefs(context);
        // Nothing to migrate unless a legacy action was ever recorded.
        if (account.key.isEmpty() || !p.getBoolean("action_known", false)) return;
        try {
            CooldownReference reference = new CooldownReference(
                    p.getString("action_source", "manual"), p.getLong("action_elapsed", -1),
                    p.getLong("action_time", 0), p.getInt("action_boot", -1),
                    Double.parseDouble(p.getString("action_lat", "")),
                    Double.parseDouble(p.getString("action_lon", "")));
            get(context).importLegacy(account.key, account.trainer,
                    p.getString("action_account", ""), reference);
        } catch (IllegalArgumentException ignored) { }
    }
}
