package app.ixtarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShinySearch {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "IxtarexShinyFeed");
                t.setDaemon(true);
                return t;
            });

    static final class Target {
        final JSONObject row; final String id; final String spawn; final int species;
        final double lat, lon; final long expires; boolean counted;
        String result = ""; ShinyVerifiedStats stats;
        Target(JSONObject value) throws JSONException {
            row = new JSONObject(value.toString());
            id = FeedIdentifiers.encounter(row);
            spawn = ShinySearchPolicy.spawn(row.opt("spawnpoint_id"));
            species = row.getInt("species_id");
            lat = row.getDouble("latitude"); lon = row.getDouble("longitude");
            expires = row.getLong("expires_at");
        }
    }

    private static ShinySearchPolicy.Run run =
            new ShinySearchPolicy.Run(0, ShinySearchPolicy.DEFAULT_INTERVAL_SECONDS);
    private static final ShinySearchPolicy.Wait wait = new ShinySearchPolicy.Wait();
    private static final List<Target> batch = new ArrayList<>();
    private static Target transition;
    private static int index;
    private static boolean running;
    private static boolean fetching;
    private static boolean paused;
    private static boolean queued;
    private static boolean stopping;
    private static boolean limitReached;
    private static boolean uncertain;
    private static boolean refill = true;
    private static boolean economyReady;
    private static int economyState;
    private static long epoch;
    private static long serial = Math.max(1L, SystemClock.elapsedRealtime());
    private static long engineSerial;
    private static int engineStatus;
    private static int engineShiny = -1;
    private static String phase = "idle";
    private static String message = "Búsqueda detenida";
    private static String waitingReason = "";
    private static long phaseAt;
    private static Context appContext;
    private static AccountSession.Snapshot owner;
    private static FilterRules filter;
    private static final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            synchronized (ShinySearch.class) {
                queued = false;
                tick();
                ShinyProgressOverlay.update(appContext);
                if (running) schedule();
            }
        }
    };

    static synchronized boolean active() { return running; }
    static synchronized boolean paused() { return paused; }
    static synchronized boolean stopping() { return stopping; }
    static boolean economyEnabled(Context context) {
        return FeedStore.prefs(context).getBoolean("shiny_economy", true);
    }
    static synchronized boolean economyActive() {
        return running && !paused && !stopping && economyReady && economyState == 1
                && CaptureBridge.connected();
    }
    static synchronized void economyReport(boolean ready, int state) {
        economyReady = ready; economyState = state;
    }
    static synchronized boolean uncertain() { return uncertain; }
    static synchronized boolean ownsSession() {
        return owner != null && GameAccount.accepts(owner);
    }
    static synchronized boolean ownsVisualEncounter() {
        return running && engineSerial == serial && engineShiny == 1 &&
                engineStatus >= 7 && engineStatus <= 11;
    }
    static synchronized int[] statistics() {
        return new int[] {run.checked, run.shinies, run.batches, run.limit};
    }
    static synchronized List<Target> targets() { return new ArrayList<>(batch); }
    static synchronized int index() { return index; }
    static synchronized long screenSerial() { return serial; }
    static synchronized Target displayTarget() {
        if (phase.equals("interval") || phase.equals("feed") || index >= batch.size())
            return transition;
        return batch.get(index);
    }
    static synchronized String progress() {
        return String.format(Locale.getDefault(),
                UiStrings.t("%d comprobados · %d shiny · %d tandas"),
                run.checked, run.shinies, run.batches);
    }
    static synchronized String status() {
        if (running && !paused && fetching && appContext != null) {
            String v = FeedRequests.waiting(appContext);
            if (!v.isEmpty()) return v;
        }
        if (running && !paused && phase.equals("interval"))
            return (waitingReason.isEmpty() ? "" :
                    UiStrings.t(waitingReason) + " · ") + String.format(
                    Locale.getDefault(), UiStrings.t(refill ?
                            "Renovar feed en %d s" : "Siguiente objetivo en %d s"),
                    (wait.remaining(SystemClock.elapsedRealtime()) + 999) / 1000);
        return UiStrings.t(message);
    }

    synchronized static String start(Context context, int limit, int interval) {
        SharedPreferences prefs = FeedStore.prefs(context);
        return start(context, limit, interval,
                prefs.getBoolean("shiny_wait_confirmation", true),
                prefs.getInt("shiny_maximum_wait", ShinySearchPolicy.DEFAULT_CONFIRMATION_SECONDS));
    }

    synchronized static String start(Context context, int limit, int interval,
                                     boolean waitConfirmation, int maximumWait) {
        if (running) return UiStrings.t(
                "Detén la búsqueda actual primero");
        String blocked = startBlocker(context);
        if (blocked != null) {
            message = blocked;
            Log.w("IxtarexShiny", "START_REJECTED " + CaptureBridge.shinyDiagnostic() +
                    " gps=" + NativeGpsService.running + " map=" + CaptureBridge.mapVisible());
            return UiStrings.t(blocked);
        }
        AccountSession.Snapshot session = GameAccount.snapshot();
        appContext = context.getApplicationContext();
        owner = session; epoch++; serial++;
        run = new ShinySearchPolicy.Run(limit, interval,
                waitConfirmation, maximumWait);
        batch.clear(); transition = null; index = 0; fetching = false; refill = true;
        limitReached = false; stopping = false; uncertain = false; paused = false;
        waitingReason = "";
        SharedPreferences prefs = FeedStore.prefs(context);
        filter = new FilterRules(prefs.getString("species", ""), prefs.getInt("iv", 0),
                prefs.getInt("cp", 0), false, "");
        running = true;
        stopOthers();
        phase = "drain";
        phaseAt = SystemClock.elapsedRealtime();
        message = "Suspendiendo otras automatizaciones";
        Log.i("IxtarexShiny", "START limit=" + run.limit +
                " interval=" + run.interval + " preferences_untouched=true");
        schedule();
        return null;
    }

    private static String startBlocker(Context context) {
        if (FeedRoute.active())
            return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        if (PrivateGymRoute.movementHeld()) return PrivateGymRoute.movementBlocked();
        if (RocketRoute.active() || MaxRoute.active() || RaidRoute.active())
            return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        if (!ProAccess.allowed(context)) return "Esta función requiere Ixtarex Pro.";
        if (!CaptureBridge.connected())
            return "Espera a que se conecte el motor de Ixtarex";
        if (!CaptureBridge.shinyReady() || !CaptureBridge.shinyWaitReady())
            return "La búsqueda shiny no está lista. Reinicia el juego desde Ixtarex.";
        if (!NativeGpsService.running)
            return "Activa el GPS de Ixtarex para iniciar la búsqueda";
        if (!CaptureBridge.mapVisible())
            return "Vuelve al mapa para iniciar la búsqueda";
        AccountSession.Snapshot account = GameAccount.snapshot();
        if (account.key.isEmpty() || AccountAccess.blocked())
            return "Espera a que se confirme la cuenta y el motor";
        return null;
    }

    private static void stopOthers() {
        PrivateGymRoute.pause("Búsqueda shiny");
        AutoRouteDriver.holdForShiny(appContext);
        NativeGpsService.pauseIfWalking(appContext);
        CaptureBridge.cancelFlight(); CaptureBridge.stopCapture(); CaptureBridge.stopSpin();
    }

    synchronized static void pause(String value) {
        if (!running || paused) return;
        paused = true; wait.pause(SystemClock.elapsedRealtime());
        CaptureBridge.cancelFlight(); NativeGpsService.pauseIfWalking(appContext);
        message = value;
    }

    synchronized static String resume() {
        if (!running || !paused) return null;
        if (stopping) return UiStrings.t("Restaurando el mapa");
        if (uncertain) return UiStrings.t(
                "Detén la búsqueda y revisa el encuentro antes de iniciar otra");
        if (!GameAccount.accepts(owner) || !CaptureBridge.shinyReady() ||
                !CaptureBridge.shinyWaitReady() || !ProAccess.allowed(appContext))
            return UiStrings.t(
                    "Espera a que se confirme la cuenta y el motor");
        if (engineSerial == serial && engineStatus == 15 && index < batch.size())
            advance("No disponible");
        paused = false; wait.resume(SystemClock.elapsedRealtime());
        phaseAt = SystemClock.elapsedRealtime();
        if (phase.equals("flight")) { phase = "next"; serial++; }
        message = "Reanudando búsqueda";
        return null;
    }

    synchronized static void stop() { end(false); }

    private static void end(boolean normal) {
        if (!running || stopping) return;
        stopping = true; paused = true; limitReached = normal; epoch++; serial++; fetching = false;
        CaptureBridge.cancelFlight();
        if (appContext != null) {
            AutoRouteDriver.stop(appContext); NativeGpsService.pauseIfWalking(appContext);
        }
        phase = "stopping"; phaseAt = SystemClock.elapsedRealtime();
        message = "Restaurando el mapa";
        schedule();
    }

    private static void schedule() {
        if (!queued) {
            queued = true; main.postDelayed(heartbeat, stopping ? 1000 : 250);
        }
    }

    private static void finishStop() {
        AccountSession.Snapshot current = GameAccount.snapshot();
        if (GameSessionLifecycle.closing()) {
            stopping = false; paused = false; running = false; phase = "idle";
            message = "Búsqueda detenida"; ShinyProgressOverlay.close();
            ShinyTouchOverlay.close(); return;
        }
        if (current.key.isEmpty() || AccountAccess.blocked()) {
            message = "Espera a que se confirme la cuenta y el motor"; return;
        }
        boolean same = ShinyAutomationPolicy.sameSession(owner.key, owner.generation,
                current.key, current.generation);
        // Release only once the engine is idle on the map and no economy step is pending.
        if (!CaptureBridge.mapVisible() || engineSerial != serial ||
                engineStatus != 0 || economyState == 1 || economyState == 2) return;
        stopping = false; paused = false; running = false; phase = "idle";
        message = same ? (limitReached ? "Límite completado" : "Búsqueda detenida") :
                "Cuenta cambiada; búsqueda detenida";
        Log.i("IxtarexShiny", "STOP_RELEASE same_session=" + same +
                " preferences_untouched=true spin=false wild_capture=false" +
                " routes_paused=true");
        ShinyProgressOverlay.close(); ShinyTouchOverlay.close();
    }

    synchronized static void accept(String[] values) throws IOException {
        if (values.length != 6) throw new IOException("Invalid shiny report");
        engineSerial = CaptureProtocol.number(values[3], 0, Long.MAX_VALUE);
        engineStatus = (int) CaptureProtocol.number(values[4], 0, 24);
        engineShiny = (int) CaptureProtocol.number(values[5], -1, 1);
    }
    synchronized static void acceptStats(String[] values) throws IOException {
        ShinyVerifiedStats parsed = ShinyVerifiedStats.parse(values);
        if (!running || owner == null || !GameAccount.accepts(owner) ||
                parsed.serial != serial || index >= batch.size() ||
                !(phase.equals("flight") || phase.equals("target"))) return;
        Target current = batch.get(index);
        if (parsed.matches(serial, current.id, current.spawn, current.species))
            current.stats = parsed;
    }
    synchronized static String confirmationWire() {
        return " " + (run.waitConfirmation ? 1 : 0) + " " + run.maximumWait;
    }
    synchronized static String foregroundWire() {
        PowerManager power = appContext == null ? null :
                appContext.getSystemService(PowerManager.class);
        android.app.KeyguardManager keyguard = appContext == null ? null :
                appContext.getSystemService(android.app.KeyguardManager.class);
        boolean ready = appContext != null && power != null && keyguard != null &&
                GameVisibility.visible(appContext) && power.isInteractive() &&
                !keyguard.isKeyguardLocked();
        return " " + (ready ? 1 : 0);
    }

    synchronized static String wire(String accountWire, boolean enabled) {
        Target current = running && !stopping && (phase.equals("flight") ||
                phase.equals("target")) && index < batch.size() ?
                batch.get(index) : null;
        int state = !running || stopping ? 0 : (!paused && enabled &&
                !OverlayService.panelOpen) ? 1 : 2;
        return serial + " " + state + " " +
                (owner == null || !GameAccount.accepts(owner) ? "-" : accountWire) + " " +
                (current == null || current.id.isEmpty() ? "0" : current.id) + " " +
                (current == null || current.spawn.isEmpty() ? "-" :
                        GameNotices.encode(current.spawn, 32)) + " " +
                (current == null ? 0 : current.species) + " " +
                (current == null ? "0 0" : current.lat + " " + current.lon);
    }

    private static void tick() {
        if (!running) return;
        if (stopping) { finishStop(); return; }
        if (!GameAccount.accepts(owner) || AccountAccess.blocked()) {
            uncertain = true; pause("La cuenta cambió · detén la búsqueda"); return;
        }
        PowerManager power = appContext.getSystemService(PowerManager.class);
        android.app.KeyguardManager keyguard =
                appContext.getSystemService(android.app.KeyguardManager.class);
        if (!ProAccess.allowed(appContext) || !CaptureBridge.shinyReady() ||
                !CaptureBridge.shinyWaitReady() || !GameVisibility.visible(appContext) ||
                !power.isInteractive() || keyguard.isKeyguardLocked()) {
            pause("Búsqueda en pausa · vuelve al juego"); return;
        }
        if (paused || OverlayService.panelOpen) return;
        long now = SystemClock.elapsedRealtime();
        if (phase.equals("drain")) {
            if (engineSerial == serial && engineStatus == 1) { phase = "feed"; fetch(); }
            else if (now - phaseAt > 45000) pause("Espera a que termine la acción actual");
            return;
        }
        if (phase.equals("interval")) {
            if (!wait.ready(now)) return;
            phase = refill ? "feed" : "next";
        }
        if (phase.equals("feed")) { if (!fetching) fetch(); return; }
        if (phase.equals("next")) {
            if (index >= batch.size()) { refill = true; delay(); return; }
            Target target = batch.get(index);
            if (!FeedCountries.matches(appContext, FeedCountries.selected(appContext),
                    target.lat, target.lon) ||
                    target.expires <= System.currentTimeMillis() / 1000) {
                advance("No disponible"); return;
            }
            if (!CaptureBridge.mapVisible()) {
                if (now - phaseAt > 30000) pause("Vuelve al mapa para continuar"); return;
            }
            long flight = ++serial; phase = "flight"; phaseAt = now;
            message = "Volando al objetivo";
            Runnable move = () -> {
                synchronized (ShinySearch.class) {
                    if (running && !paused && serial == flight)
                        appContext.startForegroundService(new Intent(appContext,
                                NativeGpsService.class).setAction("TELEPORT")
                                .putExtra("lat", target.lat).putExtra("lon", target.lon)
                                .putExtra("guard_flight_ready", true));
                }
            };
            if (!CaptureBridge.beforeFlight(move)) move.run();
            return;
        }
        if (phase.equals("flight") || phase.equals("target")) {
            if (engineSerial != serial) {
                if (now - phaseAt > 30000) pause("No se pudo confirmar el vuelo");
                return;
            }
            Target target = batch.get(index);
            if (ShinySearchPolicy.confirmedResult(engineStatus, engineShiny) &&
                    !target.counted) {
                run.confirmed(engineShiny == 1); target.counted = true;
            }
            if (engineStatus != 2) phase = "target";
            switch (engineStatus) {
                case 2: message = "Comprobando llegada"; break;
                case 3: message = "Comprobando shiny por identificador"; break;
                case 4: advance("No es shiny"); break;
                case 5: message = "Shiny confirmado"; break;
                case 6: message = "Buscando Pokémon en el mapa"; break;
                case 7: message = "Abriendo encuentro visual"; break;
                case 8: message = "Shiny confirmado · esperando cooldown"; break;
                case 9: message = "Capturando shiny"; break;
                case 10: advance("Shiny capturado"); break;
                case 11: advance("Huyó"); break;
                case 12: advance("No disponible"); break;
                case 13: uncertain = true;
                    pause("El encuentro cambió · revisa el juego"); break;
                case 14: if (now - phaseAt > 1000)
                    pause("Sin Poké Balls disponibles"); break;
                case 15: pause("Libera espacio para Pokémon antes de continuar"); break;
                case 16: uncertain = true;
                    pause("Respuesta sin confirmar · revisa el encuentro"); break;
                case 17: message = "Esperando regreso al mapa"; break;
                case 19: advance("Sin confirmar"); break;
                case 20: message = "Sin confirmar · terminando consulta pendiente"; break;
                case 21: uncertain = true;
                    pause("Consulta sin resolver · reinicia el juego desde Ixtarex"); break;
                case 22: message = "Esperando confirmación de shiny"; break;
                case 23: message = "Shiny confirmado · esperando mapa libre"; break;
                case 24: message = "Shiny conservado · toca el Pokémon en el mapa o detén la búsqueda"; break;
                default: message = "Esperando al motor";
            }
        }
    }

    private static void advance(String result) {
        batch.get(index).result = result;
        transition = batch.get(index);
        index++; serial++;
        if (run.finished()) { end(true); return; }
        refill = index >= batch.size();
        delay();
    }

    private static void delay() {
        phase = "interval";
        wait.start(phaseAt = SystemClock.elapsedRealtime(), run.interval * 1000L);
        message = "Esperando siguiente tanda";
    }

    private static void fetch() {
        if (fetching || !running || paused) return;
        fetching = true; message = waitingReason.isEmpty() ? "Renovando el feed" : waitingReason;
        long generation = epoch;
        Context context = appContext;
        FilterRules rules = filter;
        AccountSession.Snapshot session = owner;
        double[] center = FeedStore.center(context);
        double radiusKm = FeedStore.radius(context);
        long configVersion = FeedStore.prefs(context).getLong("config_revision", 0);
        worker.execute(() -> {
            boolean partial = false; JSONArray rows; String failure; boolean failed;
            try {
                JSONArray species = new JSONArray();
                for (int value : new TreeSet<>(rules.species))
                    if (ShinyCatalog.available(context, value)) species.put(value);
                rows = new JSONArray();
                if (rules.species.isEmpty() || species.length() != 0) {
                    JSONObject request = new JSONObject()
                            .put("lat", center[0]).put("lng", center[1])
                            .put("species", species).put("min_iv", rules.minIv)
                            .put("min_cp", rules.minCp)
                            .put("radius", radiusKm)
                            .put("limit", FeedStore.limit(context));
                    JSONObject response = FeedRequests.query(context, request, () -> {
                        synchronized (ShinySearch.class) {
                            return generation == epoch &&
                                    running && !paused && !stopping && GameAccount.accepts(session) &&
                                    configVersion == FeedStore.prefs(context).getLong("config_revision", 0) &&
                                    FeedRequests.sameCenter(context, center[0], center[1]);
                        }
                    });
                    partial = response.optBoolean("partial", false);
                    JSONObject cache = new JSONObject().put("schema_version", 1)
                            .put("pokemon", response.getJSONArray("rows"));
                    rows = FeedStore.validate(cache.toString());
                }
                failure = ""; failed = false;
            } catch (Exception e) {
                failure = FeedRequests.failure(context, e); failed = true; rows = null;
            }
            JSONArray accepted = rows; boolean finalPartial = partial;
            String reason = failure; boolean failedFetch = failed;
            main.post(() -> {
                synchronized (ShinySearch.class) {
                    if (generation != epoch || !running || !GameAccount.accepts(owner)) return;
                    fetching = false;
                    if (paused) { phase = "feed"; return; }
                    if (configVersion != FeedStore.prefs(context).getLong("config_revision", 0)) {
                        phase = "feed"; return;
                    }
                    if (failedFetch) {
                        waitingReason = reason; refill = true; delay(); return;
                    }
                    boolean saved = FeedContinuity.replace(
                            configVersion == FeedStore.prefs(context).getLong("config_revision", 0),
                            true, true, finalPartial, accepted.length());
                    if (saved) FeedStore.prefs(context).edit()
                            .putString("rows", accepted.toString())
                            .putString("rows_session", Long.toString(owner.generation))
                            .putString("rows_latitude", Double.toString(center[0]))
                            .putString("rows_longitude", Double.toString(center[1]))
                            .putBoolean("demo", false).putLong("updated", System.currentTimeMillis())
                            .putString("status", UiStrings.t("Feed actualizado para búsqueda shiny")).apply();
                    Set<String> countries =
                            FeedCountries.selected(context);
                    List<Target> next = new ArrayList<>();
                    long nowSeconds = System.currentTimeMillis() / 1000; int withoutId = 0; int repeated = 0;
                    for (int i = 0; i < accepted.length() && next.size() < run.capacity(); i++) {
                        try {
                            Target parsed = new Target(accepted.getJSONObject(i));
                            if (parsed.id.isEmpty()) withoutId++;
                            if (!FeedCountries.matches(context,
                                    countries, parsed.lat, parsed.lon) ||
                                    !TravelMath.valid(parsed.lat, parsed.lon) ||
                                    !ShinyCatalog.available(context, parsed.species) ||
                                    !rules.matches(parsed.species, parsed.row.optDouble("iv", Double.NaN),
                                    parsed.row.optInt("cp", -1), parsed.expires,
                                    nowSeconds, false, "") ||
                                    !FeedRange.contains(radiusKm, center[0], center[1],
                                            parsed.lat, parsed.lon)) continue;
                            if (parsed.id.isEmpty()) {
                                if (!run.reserveMap(parsed.species, parsed.lat, parsed.lon,
                                        parsed.expires)) { repeated++; continue; }
                            } else if (!run.reserve(parsed.id)) { repeated++; continue; }
                            next.add(parsed);
                        } catch (JSONException ignored) {}
                    }
                    Log.i("IxtarexShiny", "FEED_CANDIDATES rows=" + accepted.length() +
                            " selected=" + next.size() + " missing_id=" + withoutId +
                            " repeated=" + repeated + " partial=" + finalPartial);
                    if (next.isEmpty()) {
                        waitingReason = repeated > 0 ?
                                "Ya comprobamos estos encuentros · esperando nuevos" :
                                "No hay candidatos con tus filtros"; refill = true; delay(); return;
                    }
                    waitingReason = "";
                    batch.clear(); batch.addAll(next); run.batches++;
                    index = 0; phase = "next"; phaseAt = SystemClock.elapsedRealtime();
                }
            });
        });
    }
}
