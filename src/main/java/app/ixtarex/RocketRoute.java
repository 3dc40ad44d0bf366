/*
 * Drives an unattended route that walks the player's position to a queue of rival stops, or to a
 * reserved balloon, and then waits while an external engine runs each encounter. Callers edit the
 * queue only while no route runs, and the queue is saved per account in preferences. A 400 ms
 * heartbeat on the main looper calls sync(), which reads the latest frame stored by accept() and
 * chooses to walk, act, retry, skip, pause or finish. wire() builds the line sent back to the
 * engine. Each phase change bumps serial, so frames from an earlier step are ignored. Every public
 * entry point locks on the class.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RocketRoute {
    /**
     * One queue entry. result is 0 while untried, 1 when resolved, 2 when skipped (omission holds
     * the reason) and 3 while unconfirmed; start() drops 1 and 2 and refuses to run while any 3
     * remains.
     */
    static final class Target {
        final String id, incident, character;
        String name; final double lat, lon; final long expires;
        int result; String omission = "";
        Target(String id, String incident, String character, String name, double lat, double lon, long expires) {
            this.id = id; this.incident = incident; this.character = character; this.name = name; this.lat = lat; this.lon = lon; this.expires = expires;
        }
    }
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<Target> targets = new ArrayList<>();
    /**
     * Three independent samplers: the engine's pending-action check while the map is hidden, radar
     * confirmation, and fresh location. Each sample() returns 0 to carry on, nonzero to wait, and
     * 2 to pause.
     */
    private static final RouteLocationRecovery serviceRecovery = new RouteLocationRecovery();
    private static final RouteLocationRecovery radarRecovery = new RouteLocationRecovery();
    private static final RouteLocationRecovery positionRecovery = new RouteLocationRecovery();
    private static AccountSession.Snapshot session; private static RouteRecoveryPolicy recovery;
    /**
     * operationStage only rises within one attempt; the two last* values are -1 so the first
     * recovery decision is always logged.
     */
    private static int operationStage, lastRecoveryState = -1, lastRecoveryDecision = -1;
    private static long phaseAt;
    private static String account = "", wireOwner = "-", message = "", phase = "", recoveryReason = "";
    private static Context app; private static long observed, reportedSerial, walkTicket;
    private static volatile boolean running, watching, linked, paused, stopping, hold; private static Target balloon;
    /**
     * serial starts at wall-clock milliseconds and only grows, so a frame stamped before a restart
     * can never match. limit caps the stops per run and budget caps heals.
     */
    private static long serial = System.currentTimeMillis(), retryAt; private static int index, limit = 5, used, budget = 30, reportState, reportFlags;
    private static boolean movementSent, scheduled, gather, reportScoped;
    /**
     * Clears scheduled before sync() so that sync() may post again itself, then re-posts while a
     * route runs or a watcher wants updates.
     */
    private static final Runnable heartbeat = new Runnable() { public void run() { synchronized (RocketRoute.class) { scheduled = false; RocketRoute.sync(); if (running || watching) schedule(); } } };

    /**
     * Reloads the saved queue only when the signed-in account key changed and no route is running,
     * so an active run keeps its list in memory.
     */
    static synchronized void init(Context c) {
        app = c.getApplicationContext(); RocketRadar.init(c); RocketBalloons.init(c);
        if (running) return;
        String key = GameAccount.snapshot().key;
        if (key.equals(account)) return;
        account = key; balloon = null; targets.clear();
        if (key.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(FeedStore.prefs(c).getString("rocket_route_queue:" + key, "[]"));
            // At most the first 30 stored entries are read, the same cap add() enforces.
            for (int i = 0; i < Math.min(array.length(), RocketRoutePolicy.MAX); i++) {
                JSONObject json = array.getJSONObject(i);
                Target t = new Target(json.getString("id"), json.getString("incident"), json.getString("character"), json.getString("name"), json.getDouble("lat"), json.getDouble("lon"), json.optLong("expires"));
                // Any malformed entry throws, and the catch empties the whole queue rather than
                // keeping part of it. An incident must be an even-length hex string of 2 to 256
                // characters, and an id must be "0-" followed by digits, which wire() relies on
                // when it strips the first two characters.
                if (!t.id.matches("0-[0-9]{1,20}") || !TravelMath.valid(t.lat, t.lon) || !t.incident.matches("[0-9a-f]{2,256}") || ((t.incident.length() & 1) != 0)) throw new JSONException("queue");
                t.result = json.optInt("result"); t.omission = json.optString("omission");
                targets.add(t);
            }
        } catch (Exception ignored) { targets.clear(); }
    }

    /**
     * Writes the whole queue, results included, under the current account key. It does nothing
     * before init() or with no account.
     */
    private static void save() {
        if (app == null || account.isEmpty()) return;
        JSONArray array = new JSONArray();
        try {
            for (Target t : targets) array.put(new JSONObject().put("id", t.id).put("incident", t.incident).put("character", t.character)
                    .put("name", t.name).put("lat", t.lat).put("lon", t.lon).put("expires", t.expires).put("result", t.result).put("omission", t.omission));
            FeedStore.prefs(app).edit().putString("rocket_route_queue:" + account, array.toString()).apply();
        } catch (JSONException ignored) {}
    }

    static synchronized Target balloonTarget() { return balloon; }

    /**
     * A reserved balloon takes priority over the queue. Past the end of the queue this returns
     * null, which sync() treats as the end of the run.
     */
    private static Target current() { return balloon != null ? balloon : (index < targets.size() ? targets.get(index) : null); }

    static synchronized List<Target> plan(Context ctx) { init(ctx); return new ArrayList<>(targets); }

    static boolean eligible(NearbyMapData.Row r) {
        return RocketRoutePolicy.eligible(r.kind, r.flags, r.rocket, r.incident, r.rocketEnd, System.currentTimeMillis(), RocketRadar.selection());
    }

    /**
     * Ignores the row while a route runs, when 30 entries are queued, when the row fails the
     * policy check, or when the same id and incident pair is already queued.
     */
    static synchronized void add(Context ctx, NearbyMapData.Row r) {
        init(ctx); if (running || targets.size() >= RocketRoutePolicy.MAX || !eligible(r)) return;
        for (Target t : targets) if (t.id.equals(r.id) && t.incident.equals(r.incident)) return;
        targets.add(new Target(r.id, r.incident, r.rocket, r.name.isEmpty() ? UiStrings.t("Poképarada Rocket") : r.name, r.lat, r.lon, r.rocketEnd));
        save();
    }

    static synchronized void remove(int position) {
        if (running || position < 0 || position >= targets.size()) return;
        targets.remove(position); save();
    }

    static synchronized void clear() { if (running) return; targets.clear(); save(); }

    /**
     * Resets every run field and sets account to "", so the next init() reloads the queue from
     * preferences, even for the same account. serial++ invalidates frames already in flight.
     */
    static synchronized void gameRestarted(Context ctx) {
        if (running) NativeGpsService.pauseIfWalking(ctx);
        stopping = hold = paused = running = linked = false; session = null; wireOwner = "-"; message = phase = ""; observed = reportedSerial = walkTicket = 0L; serial++;
        index = used = reportFlags = reportState = 0; movementSent = reportScoped = false; targets.clear(); balloon = null; account = ""; app = ctx.getApplicationContext();
    }

    /**
     * Remove-then-insert: moving from 0 to 2 in [A,B,C] leaves [B,C] and then inserts at 2, giving
     * [B,C,A].
     */
    static synchronized void move(int from, int to) {
        if (running || from < 0 || to < 0 || from >= targets.size() || to >= targets.size()) return;
        targets.add(to, targets.remove(from)); save();
    }

    static synchronized void watch(Context c, boolean value) { init(c); watching = value; if (value) schedule(); }
    static boolean observing() { return running || watching; }

    static boolean active() { return running; }
    static synchronized boolean hudOwned() { return running && GameAccount.accepts(session); }
    static boolean paused() { return paused; }
    static boolean movementHeld() { return hold; }
    static String movementBlocked() { return UiStrings.t("Termina o cierra el encuentro Rocket antes de moverte"); }
    /**
     * A walking request counts only if it carries the current walkTicket, so a walk started before
     * a pause or phase change is not owned by this route.
     */
    static synchronized boolean owns(long ticket) { return running && !paused && phase.equals("walking") && ticket == walkTicket && GameAccount.accepts(session); }
    /**
     * Resource collection is allowed only mid-walk on a fresh frame for this serial in state 12
     * with no scoped report, and only while the avatar is more than 35 m from the target, 5 m
     * beyond the 30 m arrival radius.
     */
    static synchronized boolean allowsResources() {
        Target current = current();
        return running && !paused && !stopping && !hold && balloon == null && phase.equals("walking") && current != null && GameAccount.accepts(session) && ProAccess.allowed(app) && GameVisibility.visible(app) && ready() && reportedSerial == serial && reportState == 12 && !reportScoped && CaptureBridge.mapVisible() && OfficialRoute.locationFresh()
                && TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude, current.lat, current.lon) > 35.0;
    }
    static synchronized boolean resources() { return gather && allowsResources(); }
    static synchronized String diagnostic() {
        return "rocketActive=" + running + " paused=" + paused + " phase=" + phase + " index=" + index + " state=" + reportState + " flags=" + reportFlags
                + " gather=" + gather + " resources=" + allowsResources() + " fresh=" + ready();
    }
    /**
     * While heals remain, this takes the configured bits, sets 0x17 and clears 8. Past the budget,
     * or when paused or not running, it returns 0.
     */
    static synchronized long healing(Context ctx) { return running && !paused && used < budget ? (HealSettings.wire(ctx, true) | 0x17L) & ~8L : 0; }
    static synchronized String status() { return UiStrings.t(message); }
    static synchronized int count() { return limit; }
    /**
     * Shows one-based progress capped at limit: with index 4 and limit 5 it shows 5 of 5.
     */
    static synchronized int progress() { return Math.min(index + 1, limit); }
    static synchronized int completed() { int r = 0; for (Target t : targets) if (t.result == 1) r++; return r; }
    static synchronized int healUsed() { return used; }
    /**
     * Pauses from a posted task, because pause() reaches the GPS service and journal, which this
     * call should not do inline.
     */
    static synchronized void disconnected() { linked = false; if (running) main.post(() -> pause("Reconectando Ixtarex")); }
    /**
     * Fresh means linked, bridge connected, and a frame received within the last 2500 ms.
     */
    static synchronized boolean ready() { return linked && CaptureBridge.connected() && SystemClock.elapsedRealtime() - observed < 2500; }
    static synchronized boolean informationCard() {
        return running && phase.equals("acting") && GameAccount.accepts(session) && ready() && reportedSerial == serial && reportScoped;
    }

    /**
     * Parses a nine-field engine frame. Each number is bounded, and the state range 0 to 23
     * matches the 24 entries of the labels table in sync().
     */
    static synchronized void accept(String[] fields, String selectedAccount) throws IOException {
        if (fields.length != 9) throw new IOException("Rocket route frame");
        linked = CaptureProtocol.number(fields[2], 0, 1) == 1;
        long frame = CaptureProtocol.number(fields[4], 0, Long.MAX_VALUE);
        int nextState = (int) CaptureProtocol.number(fields[5], 0, 23);
        int nextFlags = (int) CaptureProtocol.number(fields[6], 0, 1023);
        int nextUsed = (int) CaptureProtocol.number(fields[7], 0, 10_000);
        // observed is stamped before the filter below, so any well-formed frame keeps ready()
        // true, even one that is then ignored.
        boolean scoped = CaptureProtocol.number(fields[8], 0, 1) == 1; observed = SystemClock.elapsedRealtime();
        // Only frames for the running route, its owner and the current serial update the report.
        if (!running || !fields[3].equals(selectedAccount) || !fields[3].equals(wireOwner) || frame != serial || !GameAccount.accepts(session)) return;
        reportedSerial = frame; reportState = nextState; reportFlags = nextFlags; used = nextUsed;
        // Records when a later stage is first seen; recoverUnavailable() logs the time since then.
        int stage = RouteRecoveryPolicy.stage(reportState, (reportFlags & 8) != 0);
        if (stage > operationStage) { operationStage = stage; phaseAt = observed; }
        reportScoped = scoped;
    }

    /**
     * Returns null on success or a localized reason, checked in order: not running, subscription,
     * engine and map ready, no other route or walk, then queue checks.
     */
    static synchronized String start(Context ctx, int stopsAllowed, int healBudget, boolean readResources) {
        init(ctx);
        if (running) return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        if (!ProAccess.allowed(ctx)) return UiStrings.t("Requiere suscripción");
        if (account.isEmpty() || !ready() || !CaptureBridge.mapVisible() || !NativeGpsService.running) return UiStrings.t("Abre el mapa de Pokémon GO con el motor actualizado");
        OfficialRoute route = OfficialRoute.current();
        if (MaxRoute.active() || RaidRoute.active() || ShinySearch.active() || PrivateGymRoute.active() || NativeGpsService.walking || NativeGpsService.activeRoute != null || (route != null && route.active()) || BulkTransfer.active()) return UiStrings.t("Detén la caminata o ruta actual antes de iniciar");
        // Resolved and skipped entries are dropped before the empty check, so a queue of finished
        // entries counts as empty unless a balloon is available.
        targets.removeIf(v -> v.result == 1 || v.result == 2);
        if (targets.isEmpty() && RocketBalloons.available().isEmpty()) return UiStrings.t("Añade rivales desde Cercanos o desde el mapa");
        for (Target t : targets) if (t.result == 3) return UiStrings.t("Revisa y quita el destino sin confirmar antes de reiniciar");
        if (targets.isEmpty() && CaptureBridge.protectionBlocked()) return UiStrings.t("Esperando cooldown");
        if (RocketRadar.selection() != 1 && !RocketRadar.supported()) return UiStrings.t("Actualiza el motor para incluir líderes en la ruta");
        for (Target t : targets) if (!RocketRoutePolicy.selected(t.character, RocketRadar.selection())) return UiStrings.t("Revisa la cola: contiene rivales fuera de tu selección");
        // With 5 queued and stopsAllowed 0, limit becomes 1. With an empty queue, limit becomes 0,
        // so only a balloon can run before sync() finishes. A healBudget of 150 clamps budget
        // to 100.
        limit = Math.min(Math.max(1, stopsAllowed), targets.size()); budget = Math.max(0, Math.min(100, healBudget)); balloon = null; gather = readResources;
        session = GameAccount.snapshot(); used = index = 0; running = true; stopping = paused = false; begin(); tryBalloon(); schedule(); return null;
    }

    /**
     * Starts the walking phase for the entry at index: it reloads recovery settings, resets the
     * samplers and the report, and issues a new walkTicket from serial.
     */
    private static void begin() {
        recovery = RouteRecoverySettings.load(app, account, "rocket"); recoveryReason = ""; operationStage = 0; lastRecoveryState = lastRecoveryDecision = -1;
        positionRecovery.reset(); serviceRecovery.reset(); radarRecovery.reset(); retryAt = 0L; hold = false;
        phase = "walking"; movementSent = false; phaseAt = SystemClock.elapsedRealtime(); walkTicket = ++serial; reportFlags = reportState = 0; reportedSerial = 0L; message = "Caminando hacia el rival"; save();
    }

    /**
     * Logs to the journal only when the reason changes or the route was not yet paused, so the
     * heartbeat's repeated pauses do not flood it. Clearing walkTicket stops owns() accepting the
     * old walk.
     */
    static synchronized void pause(String reason) {
        if (!running) return; if (!paused || !reason.equals(message)) ActivityJournal.route(app, account, "Ruta GO Rocket", reason); paused = true; retryAt = walkTicket = 0L; NativeGpsService.pauseIfWalking(app); message = reason; schedule();
    }

    /**
     * True when a fresh frame for this serial reports state 16 with the low three flag bits
     * exactly 1 and the map is showing.
     */
    private static boolean lossRetry() {
        return ready() && GameAccount.accepts(session) && reportedSerial == serial && reportState == 16
                && (reportFlags & 7) == 1 && CaptureBridge.mapVisible();
    }

    /**
     * Re-arms the same target in the acting phase under a new serial with result 3. It refuses if
     * the target expired, or the avatar is moving or more than 30 m away; a balloon skips the
     * distance check because it sits at the player's position.
     */
    private static String retryAfterLoss() {
        Target t = current();
        if (t == null) return UiStrings.t("Revisa el encuentro y detén el recorrido");
        if (t.expires > 0 && t.expires <= System.currentTimeMillis()) return UiStrings.t("El destino caducó · revisa el recorrido");
        if (NativeGpsService.walking || (balloon == null && TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude, t.lat, t.lon) > 30)) {
            return UiStrings.t("Vuelve junto al mismo destino para reintentar");
        }
        paused = false; hold = true; phase = "acting"; movementSent = false; retryAt = walkTicket = 0L;
        phaseAt = SystemClock.elapsedRealtime(); serial++; operationStage = 0; if (recovery != null) recovery.reset(); reportFlags = reportState = 0; reportedSerial = 0L;
        t.result = 3; message = "Reintentando el mismo destino"; save(); schedule(); return null;
    }

    static synchronized String resume() {
        if (!running || !paused) return null;
        if (!GameAccount.accepts(session) || !ready() || !ProAccess.allowed(app)) return UiStrings.t("Espera a que se confirme la cuenta y el motor");
        if (stopping) return UiStrings.t("Vuelve al mapa para terminar el recorrido");
        // A pause during the recovery's closing step resumes that step and clears the stale report
        // instead of walking again.
        if (phase.equals("acting") && recovery != null && recovery.closing()) {
            recovery.resumeClosing(SystemClock.elapsedRealtime());
            reportedSerial = 0L; reportFlags = 0; paused = false; schedule(); return null;
        }
        if (phase.equals("acting") && lossRetry()) return retryAfterLoss();
        // States 10 and 11 need the user to look at the encounter, so resume refuses them.
        if (reportState == 11 || reportState == 10) return UiStrings.t("Revisa el encuentro y detén el recorrido");
        paused = false; positionRecovery.reset(); serviceRecovery.reset(); radarRecovery.reset();
        // A resumed walk gets a new ticket and movementSent is cleared, so sync() sends the walk
        // again.
        if (phase.equals("walking")) { walkTicket = ++serial; movementSent = false; phaseAt = SystemClock.elapsedRealtime(); }
        schedule(); return null;
    }

    /**
     * During an encounter the stop is deferred: sync() finishes once a fresh frame sets flag bit
     * 1. Otherwise the route ends now.
     */
    static synchronized void stop() {
        if (!running) return; NativeGpsService.pauseIfWalking(app); walkTicket = 0L;
        if (phase.equals("acting")) { paused = stopping = true; message = "Deteniendo · vuelve al mapa para terminar"; schedule(); return; }
        finish("Ruta detenida");
    }

    private static void finish(String reason) {
        // serial++ makes any frame from the finished run stale.
        balloon = null; ActivityJournal.route(app, account, "Ruta GO Rocket", reason); stopping = hold = paused = running = false; phase = ""; walkTicket = 0L; serial++; message = reason; save();
    }

    static synchronized void tick(Context ctx) { if (app == null) app = ctx.getApplicationContext(); if (running || watching) schedule(); }
    /**
     * The scheduled flag keeps at most one heartbeat posted, however many callers ask.
     */
    private static void schedule() { if (!scheduled) { scheduled = true; main.postDelayed(heartbeat, 400); } }

    /**
     * Runs once per heartbeat. The checks go in order: account change, end of queue, a finished
     * encounter, a deferred stop, pause, the pause policy, radar, recovery, loss retry, then
     * walking or acting. Each branch returns, so one tick takes at most one step.
     */
    private static void sync() {
        if (!running) return;
        long now = SystemClock.elapsedRealtime(); boolean valid = GameAccount.accepts(session), fresh = ready() && valid && reportedSerial == serial; Target t = current();
        // A changed account ends the run at once, and an encounter in progress is left as
        // unconfirmed (3) for the user to check.
        if (!valid) { NativeGpsService.pauseIfWalking(app); if (t != null) t.result = phase.equals("acting") ? 3 : t.result; finish("Ruta en pausa · cambió la cuenta"); return; }
        // When no target remains, the run may still pick up a balloon. Only when none can be
        // reserved, or the route is paused or stopping, does it finish.
        if (t == null) { if (paused || stopping || !tryBalloon()) finish("Recorrido terminado"); return; }
        // Flag 128 blocks advancing here, because those frames go through recoverUnavailable()
        // below. State 8 marks the entry resolved; every other advancing state marks it skipped,
        // with a reason for states 17, 18 and 21.
        if (fresh && (reportFlags & 128) == 0 && RocketRoutePolicy.advance(reportState, reportFlags)) {
            t.result = reportState == 8 ? 1 : 2;
            if (t.result == 2)
                t.omission = reportState == 17 ? "Sin radar para este rival" : reportState == 18 ? "Ya derrotado"
                        : reportState == 21 ? "Globo fuera de tu selección" : "Destino no disponible";
            advanceTarget(); return;
        }
        if (stopping && fresh && (reportFlags & 1) != 0) { finish("Ruta detenida"); return; }
        if (paused) return;
        if (RocketRoutePolicy.shouldPause(ProAccess.allowed(app), valid, ready(), GameVisibility.visible(app))) {
            pause("Ruta en pausa · comprueba la cuenta, el acceso y el juego"); return;
        }
        if (fresh && reportState == 19) { pause("Radar sin confirmar · revisa la bolsa"); return; }
        // Balloons skip the unavailable recovery and continue through the checks below.
        if (balloon == null && phase.equals("acting") && fresh && recoverUnavailable(now, t)) return;
        if (phase.equals("acting") && fresh && lossRetry()) {
            if (t.expires > 0 && t.expires <= System.currentTimeMillis()) {
                t.result = 2; t.omission = "El destino caducó · revisa el recorrido"; hold = false; save(); advanceTarget(); return;
            }
            if (CaptureBridge.protectionBlocked()) {
                retryAt = 0L; phaseAt = now; message = "Esperando cooldown"; return;
            }
            // After a confirmed loss the retry waits 3000 ms. A cooldown resets the wait, so the 3
            // s start over once it clears.
            if (retryAt == 0L) retryAt = now + 3000L;
            if (now < retryAt) { message = "Derrota confirmada · preparando otro intento"; return; }
            String reason = retryAfterLoss(); if (reason != null) pause(reason); return;
        }
        if (phase.equals("walking")) {
            if (tryBalloon()) return;
            if (RocketRoutePolicy.radar(t.character) != 0) {
                // A target whose character needs the radar must see fresh state 12 frames before
                // walking. Until then the avatar is stopped, and movementSent is cleared so the
                // walk is re-sent later.
                int sample = radarRecovery.sample(now, fresh && reportState == 12);
                if (sample != 0) {
                    NativeGpsService.pauseIfWalking(app); movementSent = false; message = "Comprobando radar";
                    if (sample == 2) pause("Radar sin confirmar · revisa la bolsa");
                    return;
                }
            }
            if (t.expires > 0 && t.expires <= System.currentTimeMillis()) {
                t.result = 2; t.omission = "El destino caducó · revisa el recorrido"; NativeGpsService.pauseIfWalking(app);
                // An expired target is skipped in place: the next entry starts walking, or the run
                // ends once index reaches limit.
                if (++index >= limit) finish("Recorrido terminado"); else begin();
                return;
            }
            if (!CaptureBridge.mapVisible()) {
                // With the map hidden, flag 0x100 means the engine is finishing an action, so the
                // route waits for it instead of pausing at once.
                if (fresh && (reportFlags & 0x100) != 0) {
                    int sample = serviceRecovery.sample(now, false); message = "Terminando la acción pendiente antes de continuar";
                    if (sample == 2) pause("La acción pendiente no se confirmó · revisa y reanuda");
                    return;
                }
                pause("Ruta en pausa · vuelve al mapa para continuar");
                return;
            }
            serviceRecovery.sample(now, true);
            // If a walk was sent but the avatar stood still for more than 20 s while still over 30
            // m away, the route pauses.
            if (movementSent && !NativeGpsService.walking && now - phaseAt > 20000L
                    && TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude, t.lat, t.lon) > 30) {
                pause("Ruta en pausa · caminata detenida"); return;
            }
            int sample = positionRecovery.sample(now, OfficialRoute.locationFresh());
            if (sample != 0) {
                message = "Esperando ubicación reciente del juego"; if (sample == 2) pause("Ubicación perdida · pulsa Reanudar"); return;
            }
            // Arrival within 30 m switches to acting with a new serial, so only frames from the
            // engine's new attempt count, and marks the target unconfirmed.
            if (TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude, t.lat, t.lon) <= 30) {
                NativeGpsService.pauseIfWalking(app); hold = true; phase = "acting"; phaseAt = now; serial++; t.result = 3; message = "Comprobando rival"; save(); return;
            }
            // The walk is sent once per ticket. If movement never starts within 20 s, the route
            // pauses.
            if (!movementSent) { movementSent = true; phaseAt = now; NativeGpsService.walkRocket(app, t.lat, t.lon, walkTicket); message = "Caminando hacia el rival"; }
            else if (!NativeGpsService.walking && now - phaseAt > 20000L) pause("Ruta en pausa · caminata detenida");
            return;
        }
        // labels is indexed by reportState, which accept() bounds to 0–23. Special messages
        // replace the label for state 4 with flag 16, for radar hints, and while waiting for the
        // map. State 11 also pauses.
        if (fresh) { String[] labels = {"Comprobando rival", "Esperando alcance", "Abriendo Poképarada", "Preparando combate", "Revisando equipo", "Combatiendo", "Esperando recompensa confirmada", "Rescatando Pokémon oscuro", "Encuentro resuelto", "Rival no disponible", "Derrota confirmada · cerrando el combate", "Resultado sin confirmar · revisa el encuentro", "Ruta en pausa", "Esperando cooldown", "Curando equipo", "Esperando que el avatar se detenga", "Derrota confirmada · preparando otro intento", "Sin radar para este rival", "Ya derrotado", "Radar sin confirmar · revisa la bolsa", "Comprobando radar", "Globo fuera de tu selección", "Cerrando globo Rocket", "Comprobando rival del globo"}; message = reportState == 4 && (reportFlags & 16) != 0 ? "Completa el equipo con tres Pokémon disponibles" : RocketRoutePolicy.radarHint(reportState, reportFlags, t.character) ? "Si aparece el aviso del Radar Rocket, revísalo para continuar" : RocketRoutePolicy.awaitingMap(reportState, reportFlags) && !CaptureBridge.mapVisible() ? "Esperando el mapa · si aparece la Gema Purificada, pulsa «De acuerdo»" : labels[reportState]; if (reportState == 11) pause(message); }
        if (CaptureBridge.protectionBlocked()) { phaseAt = now; message = "Esperando cooldown"; return; }
        // An encounter that is not resolved 660000 ms (11 minutes) after phaseAt pauses. Cooldown
        // keeps moving phaseAt forward, so time spent in cooldown does not count.
        if (now - phaseAt > 660000L) pause("Resultado sin confirmar · revisa el encuentro");
    }

    /**
     * Returns true when the recovery policy took over this tick. Decision 0 lets sync() continue,
     * 5 pauses, 4 skips the target with the stored reason, 3 re-checks the same target under a new
     * serial, and any other value only updates the message.
     */
    private static boolean recoverUnavailable(long now, Target target) {
        if (recovery == null) recovery = RouteRecoverySettings.load(app, account, "rocket");
        // The reason is captured when flag 128 first appears and kept through the closing step, so
        // the skip message names why the target was unavailable.
        if ((reportFlags & 128) != 0 && !recovery.closing()) recoveryReason = unavailableReason(reportState);
        int decision = recovery.sample(now, reportState, reportFlags, !paused && !stopping && GameAccount.accepts(session)
                && ProAccess.allowed(app) && GameVisibility.visible(app));
        // Logs only when the decision or state changes, not on every 400 ms tick.
        if (decision != lastRecoveryDecision || reportState != lastRecoveryState) {
            lastRecoveryDecision = decision; lastRecoveryState = reportState;
            Log.i("IxtarexRoute", "ROCKET_RECOVERY serial=" + serial + " stage=" + operationStage
                    + " state=" + reportState + " action=" + recovery.action + " decision=" + decision
                    + " waiting_ms=" + recovery.elapsed(now, reportState)
                    + " stage_ms=" + Math.max(0L, now - phaseAt));
        }
        if (decision == RouteRecoveryPolicy.NONE) return false;
        if (decision == RouteRecoveryPolicy.UNCERTAIN) { pause("Salida sin confirmar · revisa y reanuda"); return true; }
        if (decision == RouteRecoveryPolicy.OMIT) {
            target.result = 2; target.omission = recoveryReason;
            ActivityJournal.route(app, account, "Ruta GO Rocket", UiStrings.t("Destino omitido") + " · "
                    + UiStrings.t(recoveryReason));
            hold = false; save();
            if (++index >= limit) finish("Recorrido terminado"); else begin();
            return true;
        }
        if (decision == RouteRecoveryPolicy.RESTART) {
            recovery.reset(); recoveryReason = ""; operationStage = 0; lastRecoveryState = lastRecoveryDecision = -1; phaseAt = now; serial++;
            reportedSerial = 0L; reportFlags = reportState = 0; hold = true; target.result = 3; save();
            message = "Comprobando de nuevo el destino"; return true;
        }
        message = recovery.closing() ? decision == RouteRecoveryPolicy.CLOSING ? "Cerrando destino antes de continuar" : "Esperando el próximo intento" : recoveryReason; return true;
    }

    /**
     * Maps a report state to the waiting text; states not listed fall back to the generic
     * destination message.
     */
    private static String unavailableReason(int state) {
        return state == 20 ? "Esperando datos del radar" : state == 3 ? "Esperando jugadores suficientes"
                : state == 4 ? "Esperando controles de entrada" : state == 9 ? "Destino no disponible"
                : state == 17 || state == 25 ? "Esperando datos de entrada" : "Esperando datos del destino";
    }
    static synchronized boolean waiting() {
        // While walking, the route counts as waiting when the avatar is not moving or the location
        // is stale. While acting, it counts as waiting in every state but 5.
        return running && !paused && (phase.equals("walking") ? !NativeGpsService.walking || !OfficialRoute.locationFresh() : reportState != 5);
    }

    static synchronized String wire(String selectedAccount, boolean signedIn) { return wire(selectedAccount, signedIn, false); }

    /**
     * Finishes a stop that was deferred. After a balloon the queue index stays, so the same queued
     * target is walked next.
     */
    private static void advanceTarget() {
        hold = false; save(); if (stopping) { finish("Ruta detenida"); return; }
        if (paused) return;
        if (balloon != null) balloon = null; else index++;
        if (index < limit) begin(); else finish("Recorrido terminado");
    }

    /**
     * Reserves a balloon only while walking with everything ready and flag 256 clear. It is
     * refused after a walk stalled more than 30 m from the target, so a stuck walk is not hidden
     * by a balloon.
     */
    private static boolean tryBalloon() {
        if (!running || paused || stopping || balloon != null || !phase.equals("walking")
                || !GameAccount.accepts(session) || !ready() || !ProAccess.allowed(app) || !GameVisibility.visible(app)
                || !CaptureBridge.mapVisible() || CaptureBridge.protectionBlocked() || (reportFlags & 256) != 0) return false;
        Target current = current(); if (movementSent && !NativeGpsService.walking && current != null
                && TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude, current.lat, current.lon) > 30) return false;
        String incident = RocketBalloons.available(); if (incident.isEmpty() || !RocketBalloons.reserve(incident)) return false;
        // The balloon is placed at the avatar's current position, so it needs no walk, and its id
        // "b-1" makes wire() send "1".
        NativeGpsService.pauseIfWalking(app); balloon = new Target("b-1", incident, "-", "Globo Rocket", NativeGpsService.latitude, NativeGpsService.longitude, 0);
        balloon.result = 3; hold = true; phase = "acting"; movementSent = false; retryAt = walkTicket = 0L; serial++; reportedSerial = 0L; reportFlags = reportState = 0; operationStage = 0;
        phaseAt = SystemClock.elapsedRealtime(); message = "Comprobando rival del globo"; ActivityJournal.route(app, account, "Ruta GO Rocket", "Globo Rocket"); return true;
    }

    static synchronized String wire(String selectedAccount, boolean signedIn, boolean selection) { return wire(selectedAccount, signedIn, selection, false); }

    /**
     * Builds a space-separated line: serial, code, owner, target id without its two-character
     * prefix, incident, hold bit and budget, with optional selection and character and an optional
     * balloon bit. code is 0 when not owned, 2 when signed out or paused, 1 when acting, 4 while
     * recovery is closing, and 3 when walking.
     */
    static synchronized String wire(String selectedAccount, boolean signedIn, boolean selection, boolean balloonProtocol) {
        // wireOwner is always updated, even when the route is not owned, and accept() drops frames
        // whose account differs from it.
        wireOwner = selectedAccount;
        boolean owns = running && GameAccount.accepts(session);
        int code = !owns ? 0 : !signedIn || paused ? 2 : phase.equals("acting") ? (recovery != null && recovery.closing() ? 4 : 1) : 3;
        Target t = running ? current() : null;
        // The hold bit is 1 only while held and not walking. For example, queued id "0-42" is sent
        // as "42".
        return serial + " " + code + " " + (owns ? selectedAccount : "-") + " " + (t == null ? "0" : t.id.substring(2)) + " "
                + (t == null ? "-" : t.incident) + " " + (hold && !NativeGpsService.walking ? 1 : 0) + " " + budget + (selection ? " " + RocketRadar.selection() + " " + (t == null ? "-" : t.character) : "") + (balloonProtocol ? " " + (balloon != null ? 1 : 0) : "");
    }
}
