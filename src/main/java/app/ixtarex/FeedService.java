/*
 * Runs a foreground service that polls a configured encounter feed on a timer and saves the result
 * to shared preferences. poll runs on the main looper and picks a path: the server query
 * (fetchServer), one or two provider feeds (pollDirect, fetchBoth, fetchPgsharp, fetch), or a
 * plain URL. Network work runs on the single worker thread. fetchBoth also uses the two-thread
 * providers pool. Every outcome is posted back to the main looper as finish, which drops stale
 * results, writes status and rows, and schedules the next poll. The generation counter tags each
 * run so that any older in-flight result is ignored.
 */
package app.ixtarex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedService extends Service {
    /**
     * Static so the preference listener and onStartCommand can tell whether polling has already
     * started; a second start command does not start a second poll loop.
     */
    static volatile boolean running;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService providers = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * generation is bumped by refresh, poll, ShinySearch pauses and onDestroy; a result whose run
     * no longer matches is dropped. connection holds the open request so onDestroy can disconnect
     * it and unblock a pending read.
     */
    private volatile long generation; private volatile boolean stopped; private volatile HttpURLConnection connection;
    /**
     * failures drives the retry backoff in finish and is capped at 4. querySession and queryCenter
     * record the account and center at query time for finish to compare and store. recoveryUntil
     * is an elapsedRealtime deadline.
     */
    private int failures; private AccountSession.Snapshot querySession; private double[] queryCenter; private long recoveryUntil;
    private final Runnable next = this::poll;
    /**
     * SharedPreferences listeners are called on the main thread, so refresh here runs on the same
     * looper as poll and finish.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener config = (prefs, key) -> {
        if ("config_revision".equals(key) && running) refresh();
    };

    @Override public void onCreate() {
        // Registers the preference listener last, after the notification channel that ongoing()
        // needs already exists.
        super.onCreate(); FeedControl.initialize(this); CaptureBridge.ensure(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("monitor", UiStrings.t("Monitor de feed"), NotificationManager.IMPORTANCE_LOW));
        FeedStore.prefs(this).registerOnSharedPreferenceChangeListener(config);
    }
    private PendingIntent openApp() { return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    private Notification ongoing(final String text) {
        return new Notification.Builder(this, "monitor").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ixtarex · feed activo").setContentText(text).setContentIntent(openApp())
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }
    /**
     * Sticky restarts from the system arrive with a null intent. Those restarts and the RECOVER
     * action both open a 10 second window in which poll waits for CaptureBridge before it queries.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (GameSessionLifecycle.closing()) { stopSelf(); return START_NOT_STICKY; }
        // Only the first start command enters foreground and starts polling; later commands only
        // refresh ServiceRecovery and GameSessionLifecycle.
        if (!running) {
            if (intent == null || "RECOVER".equals(intent.getAction())) recoveryUntil = SystemClock.elapsedRealtime() + 10_000L;
            startForeground(1, ongoing(UiStrings.t("Conectando al feed configurado")));
            running = true; refresh();
        }
        ServiceRecovery.started(this, ServiceRecovery.FEED, intent == null); GameSessionLifecycle.ensure(this);
        return START_STICKY;
    }
    /**
     * Restarts polling from scratch. Bumping generation voids in-flight results, failures returns
     * the backoff to 60 s, and the posted poll replaces any pending delayed one.
     */
    private void refresh() { generation++; failures = 0; seen.clear(); main.removeCallbacks(next); main.post(next); }
    private void poll() {
        if (stopped) return;
        // While the recovery window is open and the bridge is not connected, poll checks again
        // every 1.5 s without starting a query.
        if (SystemClock.elapsedRealtime() < recoveryUntil && !CaptureBridge.connected()) { main.removeCallbacks(next); main.postDelayed(next, 1500); return; }
        // While ShinySearch is active, bumping generation discards any result still in flight, and
        // polling pauses in 3 s steps.
        if (ShinySearch.active()) { generation++; main.removeCallbacks(next); main.postDelayed(next, 3000); return; }
        // Captures the run token and config revision; finish rejects the result if either has
        // changed by the time it arrives.
        long run = ++generation;
        long revision = FeedStore.prefs(this).getLong("config_revision", 0);
        querySession = GameAccount.snapshot();
        String waiting = FeedControl.waiting(this);
        // A non-empty waiting message means polling cannot proceed yet. It is shown as status and
        // in the notification, and poll checks again in 3 s without counting a failure.
        if (!waiting.isEmpty()) {
            FeedStore.prefs(this).edit().putString("status", waiting).apply();
            getSystemService(NotificationManager.class).notify(1, ongoing(waiting));
            main.removeCallbacks(next); main.postDelayed(next, 3000); return;
        }
        try {
            SharedPreferences p = FeedStore.prefs(this);
            // Validation errors thrown as IllegalArgumentException carry a message that the catch
            // below shows to the user as-is; any other exception gets a generic configuration
            // message.
            FeedStore.validateConfiguration(this);
            queryCenter = FeedStore.center(this);
            if (p.getBoolean("feed_server", false)) {
                double[] center = FeedStore.center(this);
                FilterRules rules = new FilterRules(p.getString("species", ""), p.getInt("iv", 0),
                        p.getInt("cp", 0), false, "");
                JSONArray species = new JSONArray();
                // The TreeSet sorts and deduplicates the species ids, so the same filter always
                // builds the same query array.
                for (int id : new TreeSet<>(rules.species)) species.put(id);
                JSONObject query = new JSONObject().put("lat", center[0]).put("lng", center[1])
                        .put("species", species).put("min_iv", rules.minIv).put("min_cp", rules.minCp)
                        .put("radius", FeedStore.radius(this)).put("limit", FeedStore.limit(this));
                // Returns without calling finish on this thread; fetchServer posts finish itself,
                // or on error falls back to pollDirect.
                worker.execute(() -> { AccountSync.maybe(this); fetchServer(run, revision, query); });
                return;
            }
            pollDirect(run, revision);
        } catch (Exception e) {
            finish(run, revision, null, "", false, false, e instanceof IllegalArgumentException
                    ? e.getMessage() : UiStrings.t("Revisa la configuración del feed"));
        }
    }

    /**
     * Builds the provider requests on the calling thread, then chooses a fetch path on the worker.
     */
    private void pollDirect(final long run, final long revision) throws Exception {
        SharedPreferences p = FeedStore.prefs(this);
        String url = p.getString("url", "");
        boolean mixed = FeedSources.both(p);
        // A provider is used when mixed mode is on or the configured URL equals that provider's
        // endpoint exactly; any other URL takes the plain fetch path.
        boolean pokemod = mixed || "https://meal.pokemod.dev/api/v1/pokemon/by_distance_filter".equals(url);
        boolean pgsharp = mixed || "https://f.pgsharp.com/peanuts".equals(url);
        PokemodFeed.Query pokemodQuery = pokemod && FeedProviders.enabled("pokemod")
                ? PokemodFeed.request(this, p) : null;
        String pgsharpRequest = pgsharp && FeedProviders.enabled("pgsharp")
                ? PgsharpFeed.request(this, p) : null;
        worker.execute(() -> {
            // Provider enablement is checked again after FeedProviders.refresh, so a provider
            // disabled since the request was built is skipped. If every selected provider is now
            // disabled, a maintenance message is reported instead of fetching the raw URL.
            FeedProviders.refresh(); FeedProviders.report(this); AccountSync.maybe(this);
            boolean hasPokemod = pokemodQuery != null && FeedProviders.enabled("pokemod");
            boolean hasPgsharp = pgsharpRequest != null && FeedProviders.enabled("pgsharp");
            if (hasPokemod && hasPgsharp) fetchBoth(run, revision, pokemodQuery, pgsharpRequest);
            else if (hasPgsharp) fetchPgsharp(run, revision, pgsharpRequest);
            else if (hasPokemod) fetch(run, revision, "https://meal.pokemod.dev/api/v1/pokemon/by_distance_filter", true, pokemodQuery);
            else if (pokemod || pgsharp) main.post(() -> finish(run, revision, null, "", false,
                    false, UiStrings.t("Feed en mantenimiento · vuelve en un rato")));
            else fetch(run, revision, url, false, null);
        });
    }

    /**
     * Runs both providers in parallel on the providers pool and waits for both before merging.
     */
    private void fetchBoth(final long run, final long revision, final PokemodFeed.Query pokemodQuery,
            final String pgsharpRequest) {
        // Skips the work if the service stopped or a newer run started while this task sat in the
        // worker queue.
        if (stopped || run != generation) return;
        // Each task catches its own exception and returns empty rows with a prefixed error, so one
        // provider failing still lets the other's rows be merged.
        Future<SourceResult> pokemod = providers.submit(() -> {
            try {
                PokemodFeed.Result r = PokemodFeed.fetch(this, pokemodQuery);
                return new SourceResult(r.rows, null, r.reduced);
            } catch (Exception e) {
                return new SourceResult(new JSONArray(), "Pokemod: " + (e instanceof IOException
                        ? e.getMessage() : UiStrings.t("respuesta inválida")), false);
            }
        });
        Future<SourceResult> pgsharp = providers.submit(() -> {
            try { return new SourceResult(PgsharpFeed.fetch(this, pgsharpRequest), null, false); }
            catch (Exception e) {
                return new SourceResult(new JSONArray(), "PGSharp: " + (e instanceof IOException
                        ? e.getMessage() : UiStrings.t("respuesta inválida")), false);
            }
        });
        try {
            SourceResult pokemodResult = pokemod.get();
            SourceResult pgsharpResult = pgsharp.get();
            // Rechecked after the blocking waits, because a newer run may have begun while both
            // requests were in flight.
            if (stopped || run != generation) return;
            FeedProviders.result("pokemod", pokemodResult.error == null, pokemodResult.error);
            FeedProviders.result("pgsharp", pgsharpResult.error == null, pgsharpResult.error);
            // FeedMerge.merge receives the current time in epoch seconds alongside both row sets.
            final JSONArray rows = FeedMerge.merge(pokemodResult.rows, pgsharpResult.rows,
                    System.currentTimeMillis() / 1000);
            String status = "Pokemod " + pokemodResult.rows.length() + " + PGSharp "
                    + pgsharpResult.rows.length() + " · " + rows.length()
                    + UiStrings.t(" encuentros únicos");
            if (pokemodResult.reduced) status += " · Pokemod redujo su lote tras HTTP 500";
            if (pokemodResult.error != null) status += " · Parcial: " + pokemodResult.error;
            if (pgsharpResult.error != null) status += " · Parcial: " + pgsharpResult.error;
            // Non-null only when both providers failed. When exactly one failed, the merged rows
            // still count as a success: the error shows in the status and is passed on as a
            // degraded list.
            String optionalError = pokemodResult.error == null || pgsharpResult.error == null ? null
                    : pokemodResult.error + " · " + pgsharpResult.error;
            final String fullStatus = status;
            main.post(() -> finish(run, revision, rows, pokemodQuery.account, false,
                    false, optionalError, fullStatus,
                    pokemodResult.error != null || pgsharpResult.error != null));
        } catch (Exception e) {
            // Reached when a wait on a future fails, for example when onDestroy's shutdownNow
            // interrupts the worker; both tasks are cancelled so neither keeps running.
            pokemod.cancel(true); pgsharp.cancel(true);
            if (!stopped) main.post(() -> finish(run, revision, null, "", false,
                    false, UiStrings.t("No se pudo combinar los feeds")));
        }
    }

    /**
     * Single-provider path. The error message comes from the IOException when it has one;
     * otherwise a generic text is used.
     */
    private void fetchPgsharp(final long run, final long revision, final String request) {
        if (stopped || run != generation) return;
        JSONArray direct = null; String error = null;
        try { direct = PgsharpFeed.fetch(this, request); }
        catch (Exception e) { error = e instanceof IOException && e.getMessage() != null
                ? e.getMessage() : UiStrings.t("No se pudo actualizar el feed PGSharp"); }
        FeedProviders.result("pgsharp", error == null, error);
        final JSONArray rows = direct; final String reported = error;
        main.post(() -> finish(run, revision, rows, "", false, false, reported));
    }

    /** Background HTTP. The response is bounded and parsed before any UI update. */
    private void fetch(final long run, final long revision, final String urlText,
                       final boolean server, final PokemodFeed.Query firstServerQuery) {
        // Makes at most two attempts. The second happens only when a server query gets HTTP 500 on
        // the first attempt and reduceAfterServerError returns a smaller query.
        JSONArray rows = null; String error = null;
        PokemodFeed.Query serverQuery = firstServerQuery;
        for (int attempt = 0; attempt < 2; attempt++) {
            if (stopped || run != generation) return;
            HttpURLConnection local = null; int http = 0;
            try {
                local = (HttpURLConnection) new URL(urlText).openConnection();
                // Publishes the connection before connecting so onDestroy can disconnect it
                // mid-request.
                connection = local; local.setConnectTimeout(15_000); local.setReadTimeout(15_000);
                // Redirects are not followed, so a 3xx response fails the 200 check below and is
                // reported with its code.
                local.setInstanceFollowRedirects(false); local.setUseCaches(false);
                local.setRequestProperty("Accept", "application/json");
                local.setRequestProperty("User-Agent", "Ixtarex/0.22-preview");
                if (serverQuery != null) {
                    byte[] body = serverQuery.body.getBytes(StandardCharsets.UTF_8);
                    local.setRequestMethod("POST"); local.setDoOutput(true);
                    local.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Fixed-length mode sends the exact UTF-8 byte count, which may differ from
                    // the string's char length.
                    local.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = local.getOutputStream()) { out.write(body); }
                }
                http = local.getResponseCode();
                PokemodFeed.Query reduced = http == 500 && server && attempt == 0
                        ? serverQuery.reduceAfterServerError() : null;
                // The continue still runs the finally block, so this connection is closed before
                // the retry opens a new one.
                if (reduced != null) { serverQuery = reduced; continue; }
                if (http != 200) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream in = local.getInputStream()) {
                    byte[] block = new byte[8192]; int read;
                    // Abandons a stale run between blocks without calling finish; the newer run
                    // reports its own result.
                    while ((read = in.read(block)) != -1) {
                        if (stopped || run != generation) return;
                        // Caps the body at 1 MiB (1024 × 1024 bytes): a read that would go past
                        // the cap throws, and that is reported as a generic failure.
                        if (output.size() + read > 1_048_576) throw new IOException();
                        output.write(block, 0, read);
                    }
                }
                error = null;
                String raw = new String(output.toByteArray(), StandardCharsets.UTF_8);
                rows = server ? PokemodFeed.decode(this, raw, serverQuery.account)
                        : FeedStore.validate(raw);
                break;
            } catch (Exception e) {
                // The HTTP code appears in the message only when a response other than 200 was
                // received. Connection errors leave http at 0, and parse errors after a 200 keep
                // it at 200; both give the generic text.
                error = http != 0 && http != 200 ? UiStrings.t("El proveedor respondió HTTP ") + http
                        : UiStrings.t("No se pudo actualizar el feed");
                Log.w("IxtarexFeed", "Poll failed: " + e.getClass().getSimpleName() + "; HTTP=" + http);
            } finally {
                if (local != null) local.disconnect();
                connection = null;
            }
            // Any path that neither retried nor broke out has failed, and a failure ends the loop
            // after one attempt.
            break;
        }
        if (server) FeedProviders.result("pokemod", error == null, error);
        final JSONArray newRows = rows; final String reported = error;
        final String account = firstServerQuery == null ? "" : firstServerQuery.account;
        // Set when the retry used the reduced query; finish then adds the limited-results note to
        // the status.
        final boolean reduced = serverQuery != null && serverQuery.reducedBatch;
        main.post(() -> finish(run, revision, newRows, account, server, reduced, reported));
    }

    /** Queries the server feed; failures other than gate decisions fall back to the direct providers. */
    private void fetchServer(final long run, final long revision, final JSONObject query) {
        if (stopped || run != generation) return;
        AccountSession.Snapshot session = querySession;
        double centerLatitude = query.optDouble("lat");
        double centerLongitude = query.optDouble("lng");
        JSONArray rows = null; String error = null; boolean degraded = false;
        try {
            JSONObject response = FeedRequests.query(this, query, () -> !stopped && run == generation
                    && revision == FeedStore.prefs(this).getLong("config_revision", 0)
                    && GameAccount.accepts(session) && !ShinySearch.active()
                    && FeedRequests.sameCenter(this, centerLatitude, centerLongitude));
            // Wraps the server rows in the same envelope, schema_version 1 with a pokemon array,
            // so FeedStore.validate checks them like a direct feed.
            rows = FeedStore.validate(new JSONObject().put("schema_version", 1)
                    .put("pokemon", response.getJSONArray("rows")).toString());
            degraded = response.optBoolean("partial", false);
        } catch (FeedRequestGate.Cancelled e) {
            // A cancelled request means its inputs changed. If this run is still current, poll
            // runs again in 1 s and no error or backoff is recorded.
            main.post(() -> { if (!stopped && run == generation) { main.removeCallbacks(next); main.postDelayed(next, 1_000); } });
            return;
        } catch (FeedRequestGate.Deferred e) {
            // A deferred request is reported through finish. That counts as a failure and backs
            // off, with no direct fallback.
            String failure = FeedRequests.failure(this, e);
            main.post(() -> finish(run, revision, null, "", false, false, failure));
            return;
        }
        catch (ApiClient.ApiException e) { error = UiStrings.t("Feed del servidor · ") + e.code; }
        catch (Exception e) { error = e.getMessage() == null ? UiStrings.t("No se pudo consultar el feed del servidor") : e.getMessage(); }
        // On any other server error the direct providers are tried. pollDirect runs on the main
        // looper, as it does from poll, and hands its network work to the worker.
        if (error != null) { Log.w("IxtarexFeed", "Server feed failed, direct fallback: " + error); main.post(() -> {
            if (!stopped && run == generation) try { pollDirect(run, revision); }
            catch (Exception direct) { finish(run, revision, null, "", false, false,
                    direct instanceof IllegalArgumentException ? direct.getMessage()
                            : UiStrings.t("Revisa la configuración del feed")); }
        }); return; }
        String status = error != null ? null : "Servidor · " + rows.length() + " encuentros"
                + (degraded ? UiStrings.t(" · algunas fuentes no respondieron") : "");
        final JSONArray newRows = rows; final String reported = error;
        final boolean sourceDegraded = degraded;
        main.post(() -> finish(run, revision, newRows, "", true, false, reported, status, sourceDegraded));
    }

    /**
     * Overloads that default statusOverride to null and degradedList to false.
     */
    private void finish(final long run, final long revision, final JSONArray rows, final String account,
                        final boolean server, final boolean reduced, final String error) {
        finish(run, revision, rows, account, server, reduced, error, null, false);
    }

    private void finish(final long run, final long revision, final JSONArray rows, final String account,
                        final boolean server, final boolean reduced, final String error,
                        final String statusOverride) {
        finish(run, revision, rows, account, server, reduced, error, statusOverride, false);
    }

    private void finish(final long run, final long revision, final JSONArray rows, final String account,
                        final boolean server, final boolean reduced, final String error,
                        final String statusOverride, final boolean degradedList) {
        // Drops the result if the service stopped, a newer run started, or the config revision
        // changed. The next poll is then scheduled only by whoever replaced this run.
        if (stopped || run != generation || revision != FeedStore.prefs(this).getLong("config_revision", 0)) return;
        AccountSession.Snapshot current = GameAccount.snapshot();
        // Also drops the result if the game account changed since poll took its snapshot, so rows
        // are never stored under the wrong session, and polls again at once for the new account.
        if (querySession == null || querySession.generation != current.generation
                || !querySession.key.equals(current.key)) { main.removeCallbacks(next); main.post(next); return; }
        NotificationManager manager = getSystemService(NotificationManager.class);
        String status;
        if (error == null) {
            // Default status text follows the path taken: server/provider query, direct
            // non-provider feed, or the pgsharp-selected direct feed. A caller's statusOverride
            // replaces it.
            if (server) status = account.isEmpty() ? "Pokemod · " + rows.length() + " encuentros recibidos"
                    : "Pokemod · ShinyForMe · perfil vinculado";
            else if (!PgsharpFeed.selected(FeedStore.prefs(this))) status = UiStrings.t("Feed recibido · datos del proveedor");
            else status = "PGSharp · " + rows.length()
                    + UiStrings.t(" encuentros recibidos · conexión directa");
            if (reduced) status += UiStrings.t(" · resultados limitados: lote de 20 tras HTTP 500 · filtros conservados");
            if (statusOverride != null) status = statusOverride;
            JSONArray sourceRows = FeedMerge.dedupe(rows);
            SharedPreferences.Editor editor = FeedStore.prefs(this).edit().putString("status", status);
            // FeedContinuity decides whether the new list replaces the stored one, based on
            // whether rows exist, whether the list is degraded and how many rows it has. When it
            // says no, only the status is updated.
            if (FeedContinuity.replace(true, true, sourceRows != null, degradedList,
                    sourceRows == null ? 0 : sourceRows.length())) {
                editor.putString("rows", sourceRows.toString())
                        .putString("rows_session",
                                Long.toString(querySession.generation))
                        .putBoolean("demo", false)
                        .putLong("updated", System.currentTimeMillis());
                if (queryCenter != null) editor.putString("rows_latitude",
                                Double.toString(queryCenter[0]))
                        .putString("rows_longitude",
                                Double.toString(queryCenter[1]));
            }
            editor.apply();
            failures = 0; manager.notify(1, ongoing(UiStrings.t("Buscando encuentros cerca de ti")));
        } else {
            // Backoff doubles from 60 s: failures 1 → 120 s, 2 → 240 s, 3 → 480 s, and 4 would be
            // 960 s, capped at 900 s. Capping failures at 4 keeps the shift small.
            failures = Math.min(failures + 1, 4);
            status = error + UiStrings.t(" · se reintentará");
            FeedStore.prefs(this).edit().putString("status", status).apply(); manager.notify(1, ongoing(status));
        }
        // A success resets failures first, so the next poll comes in 60 s.
        main.removeCallbacks(next); main.postDelayed(next, Math.min(900, 60L << failures) * 1000L);
    }

    @Override public void onDestroy() {
        // Sets stopped and bumps generation before tearing down, so every posted or in-flight
        // result is dropped at its next check.
        ServiceRecovery.stopped(this, ServiceRecovery.FEED); stopped = true; running = false; generation++;
        CaptureBridge.releaseIfUnused();
        FeedStore.prefs(this).unregisterOnSharedPreferenceChangeListener(config);
        // Disconnecting the live connection unblocks a worker stuck in a read; shutdownNow then
        // interrupts the pools.
        main.removeCallbacksAndMessages(null); HttpURLConnection active = connection; if (active != null) active.disconnect(); worker.shutdownNow();
        providers.shutdownNow();
        getSystemService(NotificationManager.class).cancel(2);
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Holds one provider's outcome in fetchBoth: rows (empty on failure), an error message or
     * null, and whether the batch was reduced after HTTP 500.
     */
    static final class SourceResult {
        final JSONArray rows; final String error; final boolean reduced;
        SourceResult(JSONArray rows, String error, boolean reduced) {
            this.rows = rows; this.error = error; this.reduced = reduced;
        }
    }
}
