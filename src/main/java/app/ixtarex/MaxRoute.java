/*
 * Keeps a per-account queue of Max-battle nodes, saved as JSON in preferences, and drives a route
 * through them. The GPS service walks to each node, then the encounter is handed to a connected
 * engine and the route reacts to its status frames. All state is static and guarded by the class
 * monitor. UI calls (add, start, pause, resume, stop) change it, accept() takes in engine frames,
 * wire() builds the outgoing frame, and a 400 ms heartbeat on the main looper runs sync() while
 * running or watching. A serial marks each generation, and frames carrying another serial are
 * ignored, so bumping it discards reports from an earlier attempt.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MaxRoute {
    /**
     * One queued node; result uses the codes listed on its field, and omission holds the reason
     * shown when the node is skipped.
     */
    static final class Target {
        final String id;
        final String incident;
        final String tier;
        String name;
        final double lat;
        final double lon;
        final long expires;
        // 0 pending, 1 completed, 2 skipped, 3 attempted but unconfirmed.
        int result;
        String omission = "";

        Target(String id, String incident, String tier, String name,
               double lat, double lon, long expires) {
            this.id = id;
            this.incident = incident;
            this.tier = tier;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.expires = expires;
        }
    }

    /**
     * Posts the heartbeat and the deferred pause from disconnected() onto the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the class monitor; while running, index points into this list and it cannot be
     * edited.
     */
    private static final List<Target> targets = new ArrayList<>();
    /**
     * serviceRecovery tracks how long the map stays hidden during walking, and positionRecovery
     * tracks how long the game location stays stale; in sync() a sample of 2 means give up and
     * pause, and 0 means fine.
     */
    private static final RouteLocationRecovery serviceRecovery = new RouteLocationRecovery();
    private static final RouteLocationRecovery positionRecovery = new RouteLocationRecovery();
    /**
     * Owner key whose queue is loaded; empty means no account, which makes save() a no-op.
     */
    private static String account = "";
    private static boolean scheduled;
    /**
     * These volatile flags are also read without the lock by paused(), movementHeld(), active()
     * and observing().
     */
    private static volatile boolean stopping;
    private static volatile boolean hold;
    private static volatile boolean paused;
    private static volatile boolean running;
    private static volatile boolean watching;
    private static volatile boolean linked;
    private static String message = "";
    private static String phase = "";
    /**
     * elapsedRealtime of the last frame of any kind; ready() needs it to be under 2.5 s old.
     */
    private static long observed;
    private static long reportedSerial;
    /**
     * Generation id, seeded from the wall clock and only ever incremented; wire() sends it and
     * accept() only acts on frames echoing it.
     */
    private static long serial = System.currentTimeMillis();
    private static int index;
    private static int limit = 5;
    /**
     * Heal limit for the run, clamped to 0..100.
     */
    private static int budget = 30;
    private static int particleBudget = 1000;
    private static int reserved;
    private static int minimum = 1;
    private static int gigamaxMinimum = 1;
    /**
     * Both stay -1 until a current frame reports the particle cost and group size.
     */
    private static int reportCost = -1;
    private static int reportPlayers = -1;
    private static int used;
    private static long phaseAt;
    private static AccountSession.Snapshot session;
    /**
     * Equals serial when a walk starts, and is zeroed by pause, stop and finish so owns() rejects
     * the old walk.
     */
    private static long walkTicket;
    private static boolean movementSent;
    private static boolean gather;
    private static int reportFlags;
    private static int reportState;
    private static boolean reportScoped;
    private static RouteRecoveryPolicy recovery;
    private static String recoveryReason = "";
    private static int operationStage;
    private static int lastRecoveryState = -1;
    private static int lastRecoveryDecision = -1;
    /**
     * Set once a fresh frame shows flag bit 1 after begin(), meaning the pending action finished
     * before walking.
     */
    private static boolean drained;
    private static int reservationCost;
    private static long reservedSerial;
    private static long releasedSerial;
    private static Context appContext;
    // Delayed retry of the same node after a confirmed exit.
    private static long retryAt;
    private static int retryAttempts;
    private static boolean retryLowGroup;

    /**
     * Reloads the queue only when the account key changes and no route is running, so a run never
     * has its list swapped underneath it. Rows past MaxRoutePolicy.MAX are dropped, and the tier
     * is stored under the key "character".
     */
    static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        if (running) return;
        String owner = GameAccount.snapshot().key;
        if (owner.equals(account)) return;
        account = owner;
        targets.clear();
        if (owner.isEmpty()) return;
        try {
            JSONArray stored = new JSONArray(FeedStore.prefs(context)
                    .getString("max_route_queue:" + owner, "[]"));
            for (int i = 0; i < Math.min(stored.length(), MaxRoutePolicy.MAX); i++) {
                JSONObject row = stored.getJSONObject(i);
                Target target = new Target(row.getString("id"), row.getString("incident"),
                        row.getString("character"), row.getString("name"),
                        row.getDouble("lat"), row.getDouble("lon"),
                        row.optLong("expires"));
                // The id must be "2-" plus 1 to 20 digits, because wire() sends id.substring(2).
                // The incident must be even-length lowercase hex, so "abc" fails the parity check.
                if (!target.id.matches("2-[0-9]{1,20}")
                        || !TravelMath.valid(target.lat, target.lon)
                        || !target.incident.matches("[0-9a-f]{2,256}")
                        || (target.incident.length() & 1) != 0)
                    throw new JSONException("queue");
                target.result = row.optInt("result");
                target.omission = row.optString("omission");
                targets.add(target);
            }
        } catch (Exception e) {
            // One bad row empties the whole queue rather than keeping a partial list.
            targets.clear();
        }
    }

    /**
     * JSON failures are swallowed, leaving the previous saved copy; apply() writes asynchronously.
     */
    private static void save() {
        if (appContext == null || account.isEmpty()) return;
        JSONArray stored = new JSONArray();
        try {
            for (Target target : targets)
                stored.put(new JSONObject().put("id", target.id)
                        .put("incident", target.incident).put("character", target.tier)
                        .put("name", target.name).put("lat", target.lat).put("lon", target.lon)
                        .put("expires", target.expires).put("result", target.result)
                        .put("omission", target.omission));
            FeedStore.prefs(appContext).edit()
                    .putString("max_route_queue:" + account, stored.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Returns a new list, but its Target objects are the same live instances the route updates.
     */
    static synchronized List<Target> plan(Context context) {
        init(context);
        return new ArrayList<>(targets);
    }

    static boolean eligible(NearbyMapData.Row row) {
        return MaxRoutePolicy.eligible(row.kind, row.flags, row.species, row.incident,
                row.start, row.end, System.currentTimeMillis());
    }

    /**
     * Duplicates are matched on the id and incident pair, so the same node with a new incident
     * becomes a separate entry; an empty name falls back to a localized label.
     */
    static synchronized void add(Context context, NearbyMapData.Row row) {
        init(context);
        if (running || targets.size() >= MaxRoutePolicy.MAX || !eligible(row)) return;
        for (Target target : targets)
            if (target.id.equals(row.id) && target.incident.equals(row.incident)) return;
        targets.add(new Target(row.id, row.incident, row.tier,
                row.name.isEmpty() ? UiStrings.t("Nodo energético") : row.name,
                row.lat, row.lon, row.end));
        save();
    }

    /**
     * Ignored while running or when the position is out of range.
     */
    static synchronized void remove(int position) {
        if (running || position < 0 || position >= targets.size()) return;
        targets.remove(position);
        save();
    }

    static synchronized void clear() {
        if (running) return;
        targets.clear();
        save();
    }

    /**
     * Full reset after the game restarts. serial++ makes frames still in flight stale, and
     * clearing account forces the next init() to reload from preferences.
     */
    static synchronized void gameRestarted(Context context) {
        if (running) NativeGpsService.pauseIfWalking(context);
        stopping = false;
        hold = false;
        paused = false;
        running = false;
        linked = false;
        session = null;
        wireOwner = "-";
        message = "";
        phase = "";
        observed = 0;
        reportedSerial = 0;
        walkTicket = 0;
        serial++;
        index = used = reportFlags = reportState = 0;
        movementSent = reportScoped = false;
        targets.clear();
        account = "";
        appContext = context.getApplicationContext();
        retryAt = 0;
        retryAttempts = 0;
        drained = false;
        reserved = reservationCost = 0;
        reportCost = reportPlayers = -1;
        reservedSerial = releasedSerial = 0;
    }

    static boolean needsReview() {
        synchronized (MaxRoute.class) {
            for (Target target : targets) if (target.result == 3) return true;
            return false;
        }
    }

    /**
     * Resets only the first unconfirmed target to pending, and only when the given session belongs
     * to the loaded account, the engine is ready and the map is visible.
     */
    static synchronized boolean reviewedRetry(AccountSession.Snapshot source) {
        if (running || !GameAccount.accepts(source) || !source.key.equals(account)
                || !ready() || !CaptureBridge.mapVisible()) return false;
        for (Target target : targets) if (target.result == 3) {
            target.result = 0;
            save();
            return true;
        }
        return false;
    }

    /**
     * Remove-then-insert: moving 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A].
     */
    static synchronized void move(int from, int to) {
        if (running || from < 0 || to < 0 || from >= targets.size()
                || to >= targets.size()) return;
        targets.add(to, targets.remove(from));
        save();
    }

    /**
     * Watching only keeps the heartbeat alive; sync() does nothing until a route is running.
     */
    static synchronized void watch(Context context, boolean enabled) {
        init(context);
        watching = enabled;
        if (enabled) schedule();
    }

    static boolean observing() {
        return running || watching;
    }

    static boolean active() {
        return running;
    }

    static synchronized boolean hudOwned() {
        return running && GameAccount.accepts(session);
    }

    static boolean paused() {
        return paused;
    }

    static boolean movementHeld() {
        return hold;
    }

    static String movementBlocked() {
        return UiStrings.t("Termina o cierra el encuentro Max antes de moverte");
    }

    // A walk ticket is valid only for the current walking generation.
    static synchronized boolean owns(long ticket) {
        return running && !paused && phase.equals("walking")
                && ticket == walkTicket && GameAccount.accepts(session);
    }

    /**
     * Route resources need gather, which start() sets to false.
     */
    static synchronized boolean resources() {
        return running && !paused && gather && phase.equals("walking") && CaptureBridge.mapVisible()
                && !CaptureBridge.protectionBlocked();
    }

    /**
     * Returns 0 unless the pending action drained and heals used are below budget. Otherwise it
     * ORs bits 1, 2, 4 and 16 (23) with the settings mask and clears bit 8, so a settings value of
     * 8 yields 23.
     */
    static synchronized long healing(Context context) {
        return running && !paused && drained && used < budget
                ? ((1L | 2L | 4L | 16L) | HealSettings.wire(context, true))
                & ~8L : 0;
    }

    /**
     * Countdown rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2; a passed
     * retryAt clamps to 0.
     */
    static synchronized String status() {
        if (retryAt > 0 && !paused
                && message.equals("Volviendo al mismo nodo Max en %d s")) {
            long seconds = Math.max(0L,
                    (retryAt - SystemClock.elapsedRealtime() + 999L) / 1000L);
            return String.format(Locale.getDefault(),
                    UiStrings.t(message), seconds);
        }
        return UiStrings.t(message);
    }
    static synchronized int count() {
        return limit;
    }
    /**
     * One-based position capped at limit, so index 5 with limit 5 reports 5.
     */
    static synchronized int progress() {
        return Math.min(index + 1, limit);
    }
    static synchronized int completed() {
        int captured = 0;
        for (Target target : targets) if (target.result == 1) captured++;
        return captured;
    }
    static synchronized int particlesReserved() {
        return reserved;
    }

    static synchronized int players() {
        return reportPlayers;
    }

    static synchronized int currentCost() {
        return reportCost;
    }

    static synchronized int healUsed() {
        return used;
    }

    /**
     * The pause is posted rather than run here, and it happens only while a route is running.
     */
    static synchronized void disconnected() {
        linked = false;
        if (running) main.post(() -> pause("Reconectando Ixtarex"));
    }

    /**
     * Ready means the last frame said the host is linked, the bridge is connected, and that frame
     * arrived under 2500 ms ago.
     */
    static synchronized boolean ready() {
        return linked && CaptureBridge.connected()
                && SystemClock.elapsedRealtime() - observed < 2_500L;
    }

    /**
     * True only while acting on a current-generation frame with scope flag 8 set.
     */
    static synchronized boolean informationCard() {
        return running && phase.equals("acting")
                && GameAccount.accepts(session) && ready()
                && reportedSerial == serial && reportScoped;
    }

    /**
     * Fields: [2] host linked, [3] sender device, [4] serial, [5] state 0..27, [6] flags 0..1023,
     * [7] heals spent, [8] particle cost, [9] group size; out-of-range numbers are left to
     * CaptureProtocol.number. The link state and timestamp update before the ownership check, so
     * ready() reflects any frame.
     */
    static synchronized void accept(String[] parts, String device) throws IOException {
        if (parts.length != 10) throw new IOException("Max route frame");
        boolean hostLinked = CaptureProtocol.number(parts[2], 0, 1) == 1;
        long frameSerial = CaptureProtocol.number(parts[4], 0, Long.MAX_VALUE);
        int state = (int) CaptureProtocol.number(parts[5], 0, 27);
        int flags = (int) CaptureProtocol.number(parts[6], 0, 1023);
        int healSpent = (int) CaptureProtocol.number(parts[7], 0, 10_000);
        int frameReserve = (int) CaptureProtocol.number(parts[8], -1, 10_000);
        int frameGroup = (int) CaptureProtocol.number(parts[9], -1, 100);
        linked = hostLinked;
        observed = SystemClock.elapsedRealtime();
        // Only frames from the current owner and generation update the route.
        if (!running || !parts[3].equals(device) || !parts[3].equals(wireOwner)
                || frameSerial != serial
                || !GameAccount.accepts(session)) return;
        reportedSerial = frameSerial;
        reportState = state;
        reportFlags = flags;
        used = healSpent;
        boolean frameScoped = (flags & 8) != 0;
        // The stage only moves forward, and each advance restarts the 960 s unconfirmed-result
        // timeout through phaseAt.
        int frameStage = RouteRecoveryPolicy.stage(state, frameScoped);
        if (frameStage > operationStage) {
            operationStage = frameStage;
            phaseAt = observed;
        }
        reportCost = frameReserve;
        reportPlayers = frameGroup;
        // Reserve the reported cost once per generation.
        if ((flags & 8) != 0 && reservedSerial != frameSerial) {
            reservedSerial = frameSerial;
            reservationCost = Math.max(0, frameReserve);
            reserved += reservationCost;
            save();
        }
        // Release the reservation once per generation.
        if ((flags & 0x11) == 0x11 && (flags & 0x26) == 0 && reservedSerial == frameSerial
                && releasedSerial != frameSerial) {
            releasedSerial = frameSerial;
            reserved = Math.max(0, reserved - reservationCost);
            save();
        }
    }

    /**
     * Returns null on success or a localized reason; checks run in order, so the first failing one
     * is reported. Clamping examples: selected 0 gives limit 1, and selected 10 with 3 targets
     * gives 3.
     */
    static synchronized String start(Context context, int selected, int healLimit,
                                     int particleLimit, int playerMinimum,
                                     int gigamaxPlayerMinimum) {
        init(context);
        if (running) return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        if (!ProAccess.allowed(context)) return UiStrings.t("Requiere suscripción");
        if (account.isEmpty())
            return UiStrings.t("Esperando a confirmar tu cuenta…");
        if (!CaptureBridge.mapVisible())
            return UiStrings.t("Abre el mapa de Pokémon GO al frente");
        if (!ready())
            return UiStrings.t("El motor Max aún no está conectado · abre el mapa de Pokémon GO y espera unos segundos");
        if (!NativeGpsService.running)
            return UiStrings.t("Esperando el GPS integrado");
        OfficialRoute route = OfficialRoute.current();
        if (FeedRoute.active() || RaidRoute.active() || RocketRoute.active()
                || ShinySearch.active() || PrivateGymRoute.active()
                || NativeGpsService.walking || NativeGpsService.activeRoute != null
                || (route != null && route.active()) || BulkTransfer.active())
            return UiStrings.t("Detén la caminata o ruta actual antes de iniciar");
        // Completed and skipped nodes are dropped before a new run.
        targets.removeIf(target -> target.result == 1 || target.result == 2);
        if (targets.isEmpty())
            return UiStrings.t("Añade nodos desde Cercanos o desde el mapa");
        // An unconfirmed target blocks the start until the user reviews it.
        for (Target target : targets)
            if (target.result == 3)
                return UiStrings.t("Revisa y quita el destino sin confirmar antes de reiniciar");
        limit = Math.min(Math.max(1, selected), targets.size());
        budget = Math.max(0, Math.min(100, healLimit));
        gather = false;
        retryLowGroup = FeedStore.prefs(context).getBoolean("max_route_retry_low_group", false);
        particleBudget = Math.max(0, Math.min(10_000, particleLimit));
        minimum = Math.max(1, Math.min(40, playerMinimum));
        gigamaxMinimum = Math.max(1, Math.min(40, gigamaxPlayerMinimum));
        reserved = reservationCost = 0;
        reservedSerial = releasedSerial = 0;
        // The run is bound to this account snapshot; sync() finishes the route once it is no
        // longer accepted.
        session = GameAccount.snapshot();
        used = index = 0;
        running = true;
        stopping = false;
        paused = false;
        begin();
        schedule();
        return null;
    }

    /**
     * Prepares the current target: resets recovery, returns to walking, and starts a new
     * generation where walkTicket equals the bumped serial. The drain must then be confirmed
     * before any movement.
     */
    private static void begin() {
        recovery = RouteRecoverySettings.load(appContext, account, "max");
        recoveryReason = ""; operationStage = 0;
        lastRecoveryState = lastRecoveryDecision = -1;
        positionRecovery.reset();
        serviceRecovery.reset();
        hold = false;
        drained = false;
        phase = "walking";
        movementSent = false;
        phaseAt = SystemClock.elapsedRealtime();
        retryAt = 0;
        retryAttempts = 0;
        walkTicket = ++serial;
        reportFlags = 0;
        reportState = 0;
        reportedSerial = 0;
        message = "Terminando la acción pendiente antes de iniciar la ruta";
        save();
    }

    /**
     * Journals only when newly paused or when the reason changes, so repeated heartbeats do not
     * flood the log. The phase is kept so resume() knows where to continue.
     */
    static synchronized void pause(String reason) {
        if (!running) return;
        if (!paused || !reason.equals(message))
            ActivityJournal.route(appContext, account,
                    "Ruta de Combates Max", reason);
        paused = true;
        retryAt = 0;
        walkTicket = 0;
        NativeGpsService.pauseIfWalking(appContext); message = reason; schedule();
    }
    /**
     * A loss retry needs state 27 with the low three flag bits exactly 1.
     */
    private static boolean lossRetry() {
        return ready() && GameAccount.accepts(session) && reportedSerial == serial
                && reportState == 27 && (reportFlags & 7) == 1
                && CaptureBridge.mapVisible();
    }

    /**
     * Confirmed exit: bits 1 and 0x10 set, and bits 2, 4 and 0x20 clear.
     */
    private static boolean safeRetry() {
        return (reportFlags & 0x20) == 0 && ready() && GameAccount.accepts(session)
                && reportedSerial == serial && (reportFlags & 0x11) == 0x11
                && (reportFlags & 6) == 0 && CaptureBridge.mapVisible();
    }

    private static boolean battleRetry() {
        return ready() && GameAccount.accepts(session) && reportedSerial == serial
                && MaxRoutePolicy.battleRetryConfirmed(reportState, reportFlags)
                && CaptureBridge.mapVisible();
    }

    private static boolean lobbyRetry() {
        return safeRetry() && MaxRoutePolicy.lobbyRetryConfirmed(
                reportState, reportFlags);
    }

    /**
     * Options can change while stopped, or while paused and not stopping, either in walking or
     * after a confirmed exit.
     */
    static synchronized boolean optionsEditable() {
        return !running || (paused && !stopping && (phase.equals("walking")
                || safeRetry() || battleRetry() || lossRetry()));
    }

    static synchronized boolean retryLowGroup() {
        return retryLowGroup;
    }

    /**
     * Persisted per device rather than per account, and refused while options are locked.
     */
    static synchronized void retryLowGroup(boolean enabled) {
        if (!optionsEditable() || appContext == null) return;
        retryLowGroup = enabled;
        FeedStore.prefs(appContext).edit()
                .putBoolean("max_route_retry_low_group", enabled).apply();
    }

    /**
     * Returns null on success. The node must not be expired, and the avatar must be stationary
     * within 30 m of it. It re-enters acting with hold and drained set and a new serial, and marks
     * the target unconfirmed until a frame resolves it. retryAttempts saturates to stay positive
     * for retryDelayMs.
     */
    private static String retrySameNode() {
        Target current = targets.get(index);
        if (current.expires > 0
                && current.expires <= System.currentTimeMillis())
            return UiStrings.t("El combate del nodo cambió · vuelve a añadirlo");
        if (NativeGpsService.walking
                || TravelMath.metres(NativeGpsService.latitude,
                NativeGpsService.longitude, current.lat, current.lon) > 30.0)
            return UiStrings.t("Vuelve junto al mismo nodo para reintentar");
        paused = false; hold = true; drained = true; phase = "acting";
        movementSent = false; retryAt = 0; walkTicket = 0;
        if (retryAttempts < Integer.MAX_VALUE) retryAttempts++;
        serial++; operationStage = 0; if (recovery != null) recovery.reset();
        reportFlags = 0; reportState = 0; reportedSerial = 0;
        current.result = 3; message = "Reintentando el mismo nodo · comprobando grupo y partículas";
        save(); schedule(); return null;
    }

    /**
     * Limit cannot drop below index+1, so the current target stays in the run: with index 2 and
     * selected 1 it becomes 3, capped by the list size. Budgets cannot drop below what is already
     * used or reserved.
     */
    static synchronized String resume(int selected, int healLimit,
                                      int particleLimit, int playerMinimum,
                                      int gigamaxPlayerMinimum) {
        if (optionsEditable() && running) {
            limit = Math.min(targets.size(), Math.max(index + 1, Math.max(1, selected)));
            budget = Math.max(used, Math.max(0, Math.min(100, healLimit)));
            particleBudget = Math.max(reserved,
                    Math.max(0, Math.min(10_000, particleLimit)));
            minimum = Math.max(1, Math.min(40, playerMinimum));
            gigamaxMinimum = Math.max(1, Math.min(40, gigamaxPlayerMinimum));
        }
        return resume();
    }
    /**
     * Branch order matters: first resume a closing recovery, then a same-node retry, then a
     * confirmed exit that restarts this target from walking, and finally states that must settle
     * on the map first.
     */
    static synchronized String resume() {
        if (!running || !paused) return null;
        if (!GameAccount.accepts(session) || !ready() || !ProAccess.allowed(appContext)
                || !GameVisibility.visible(appContext))
            return UiStrings.t("Espera a que se confirme la cuenta y el motor");
        if (stopping) return UiStrings.t("Vuelve al mapa para terminar el recorrido");
        if (phase.equals("acting") && recovery != null && recovery.closing()) {
            recovery.resumeClosing(SystemClock.elapsedRealtime());
            reportedSerial = 0; reportFlags = 0; paused = false; schedule(); return null;
        }
        if (phase.equals("acting") && (battleRetry() || lobbyRetry() || lossRetry())) {
            String failure = retrySameNode();
            if (failure == null) phaseAt = SystemClock.elapsedRealtime();
            return failure;
        }
        if (phase.equals("acting") && safeRetry()) {
            targets.get(index).result = 0;
            paused = false; begin(); schedule(); return null;
        }
        if (phase.equals("acting")
                && (reportState == 11 || reportState == 10 || reportState == 16
                || reportState == 18 || reportState == 9 || reportState == 20
                || reportState == 21 || reportState == 12 || reportState == 22
                || reportState == 23 || reportState == 24 || reportState == 25))
            return UiStrings.t(
                    "Esperando confirmar la salida · vuelve al mapa para reanudar");
        // A manual resume after the timeout starts a new timeout window.
        if (SystemClock.elapsedRealtime() - phaseAt > 960_000L)
            phaseAt = SystemClock.elapsedRealtime();
        paused = false; positionRecovery.reset(); serviceRecovery.reset();
        // Walking needs a new ticket because pause zeroed it, and the pending action must drain
        // again.
        if (phase.equals("walking")) {
            walkTicket = ++serial; drained = false; movementSent = false;
            phaseAt = SystemClock.elapsedRealtime();
        }
        schedule(); return null;
    }

    /**
     * A walking route finishes at once; an acting one waits for sync() to see flag bit 1 on a
     * current frame.
     */
    static synchronized void stop() {
        if (!running) return;
        NativeGpsService.pauseIfWalking(appContext);
        retryAt = 0; walkTicket = 0;
        // While acting, finishing waits until the game is back on the map.
        if (phase.equals("acting")) {
            paused = true; stopping = true;
            message = "Deteniendo · vuelve al mapa para terminar"; schedule();
        } else {
            finish("Ruta detenida");
        }
    }

    /**
     * serial++ makes late frames stale; target results are kept and saved for review.
     */
    private static void finish(String reason) {
        ActivityJournal.route(appContext, account, "Ruta de Combates Max", reason);
        stopping = hold = paused = running = false;
        phase = ""; retryAt = 0; walkTicket = 0; serial++;
        message = reason; save();
    }

    static synchronized void tick(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
        if (running || watching) schedule();
    }

    /**
     * The flag keeps at most one heartbeat pending at a time.
     */
    private static void schedule() {
        if (!scheduled) {
            scheduled = true;
            main.postDelayed(heartbeat, 400L);
        }
    }

    /**
     * The flag is cleared before sync() so a pause inside it can queue the next beat; the
     * following schedule() then does nothing.
     */
    private static final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            synchronized (MaxRoute.class) {
                scheduled = false;
                sync();
                if (running || watching) schedule();
            }
        }
    };

    /**
     * Each beat checks in this order: account change, outcome advance, clearing of confirmed
     * exits, stop completion, pause conditions, recovery, same-node retry, walking, then acting
     * labels and timeouts.
     */
    private static void sync() {
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        boolean owned = GameAccount.accepts(session);
        Target place = targets.get(index);
        boolean fresh = ready() && owned && reportedSerial == serial;
        if (!owned) {
            NativeGpsService.pauseIfWalking(appContext);
            // An account change while acting leaves the target unconfirmed for review.
            place.result = phase.equals("acting") ? 3 : place.result;
            finish("Ruta en pausa · cambió la cuenta");
            return;
        }
        // Flag 0x80 routes the frame to recovery instead of advancing; state 8 counts as
        // completed, and any other advancing state as skipped.
        if (fresh && (reportFlags & 0x80) == 0
                && MaxRoutePolicy.advance(reportState, reportFlags)) {
            place.result = reportState == 8 ? 1 : 2;
            if (place.result == 2) place.omission = "Destino no disponible";
            hold = false;
            save();
            if (stopping) { finish("Ruta detenida"); return; }
            if (paused) return;
            // The index is incremented before comparing, so with limit 3 the third advance
            // finishes the route.
            if (++index >= limit) finish("Recorrido terminado");
            else begin();
            return;
        }
        // Once the exit is confirmed, the unconfirmed mark is cleared so the target no longer
        // needs review.
        if (fresh && (safeRetry() || battleRetry() || lossRetry())
                && place.result == 3) {
            place.result = 0;
            hold = false;
            save();
        }
        if (stopping && fresh && (reportFlags & 1) != 0) {
            save();
            finish("Ruta detenida");
            return;
        }
        if (paused && fresh && (safeRetry() || battleRetry() || lossRetry()))
            message = "Salida confirmada · puedes reanudar";
        if (paused) return;
        if (MaxRoutePolicy.shouldPause(ProAccess.allowed(appContext), owned,
                ready(), GameVisibility.visible(appContext))) {
            pause("Ruta en pausa · comprueba la cuenta, el acceso y el juego");
            return;
        }
        if (phase.equals("acting") && fresh && recoverUnavailable(now, place)) return;
        // Same-node retry. Without low-group retry, a battle retry pauses; expired nodes are
        // skipped; cooldown waits; the avatar must be within 30 m; lobby and loss retries skip the
        // 960 s timeout; the delay is fixed once per wait.
        if (phase.equals("acting") && fresh && (lobbyRetry() || battleRetry() || lossRetry())) {
            if (battleRetry() && !retryLowGroup) {
                pause("Salida confirmada · puedes reanudar el mismo nodo");
                return;
            }
            if (place.expires > 0
                    && place.expires <= System.currentTimeMillis()) {
                place.result = 2;
                place.omission = "El destino caducó · revisa el recorrido";
                hold = false;
                save();
                if (++index >= limit) finish("Recorrido terminado");
                else { begin(); message = "Nodo caducado · continuando al siguiente"; }
                return;
            }
            if (CaptureBridge.protectionBlocked()) {
                retryAt = 0; phaseAt = now;
                message = "Esperando cooldown";
                return;
            }
            if (NativeGpsService.walking
                    || TravelMath.metres(NativeGpsService.latitude,
                    NativeGpsService.longitude, place.lat, place.lon) > 30.0) {
                pause("Vuelve junto al mismo nodo para reintentar");
                return;
            }
            if (!lobbyRetry() && !lossRetry() && now - phaseAt > 960_000L) {
                pause("Resultado sin confirmar · revisa el encuentro");
                return;
            }
            if (retryAt == 0)
                retryAt = now + MaxRoutePolicy.retryDelayMs(retryAttempts);
            if (now < retryAt) {
                message = "Volviendo al mismo nodo Max en %d s";
                return;
            }
            // Read before retrySameNode(), which zeroes the flags these checks need.
            boolean lobbyOrLossRetry = lobbyRetry() || lossRetry();
            String failure = retrySameNode();
            if (failure != null) pause(failure);
            else if (lobbyOrLossRetry) phaseAt = now;
            return;
        }
        if (phase.equals("walking")) {
            // The pending action must confirm within 30 s of begin() before walking starts.
            if (!drained) {
                if (!fresh || (reportFlags & 1) == 0) {
                    message = "Terminando la acción pendiente antes de iniciar la ruta";
                    if (now - phaseAt >= 30_000L)
                        pause("La acción pendiente no se confirmó · revisa y reanuda");
                    return;
                }
                drained = true; phaseAt = now;
            }
            if (place.expires > 0
                    && place.expires <= System.currentTimeMillis()) {
                place.result = 2;
                place.omission = "El destino caducó · revisa el recorrido";
                NativeGpsService.pauseIfWalking(appContext);
                if (++index >= limit) finish("Recorrido terminado");
                else begin();
                return;
            }
            // With the map hidden, walking tolerates it only while the frame has flag 0x100, until
            // serviceRecovery gives up.
            if (!CaptureBridge.mapVisible()) {
                if (fresh && (reportFlags & 0x100) != 0) {
                    int state = serviceRecovery.sample(now, false);
                    message = "Terminando la acción pendiente antes de continuar";
                    if (state == 2)
                        pause("La acción pendiente no se confirmó · revisa y reanuda");
                    return;
                }
                pause("Ruta en pausa · vuelve al mapa para continuar"); return;
            }
            serviceRecovery.sample(now, true);
            // A walk counts as stalled when it stops moving more than 20 s after being sent while
            // still over 30 m from the node.
            if (movementSent && !NativeGpsService.walking
                    && now - phaseAt > 20_000L
                    && TravelMath.metres(NativeGpsService.latitude,
                    NativeGpsService.longitude, place.lat, place.lon) > 30.0) {
                pause("Ruta en pausa · caminata detenida"); return;
            }
            int locationState = positionRecovery.sample(now,
                    OfficialRoute.locationFresh());
            if (locationState != 0) {
                message = "Esperando ubicación reciente del juego";
                if (locationState == 2)
                    pause("Ubicación perdida · pulsa Reanudar");
                return;
            }
            // 30 m is the arrival radius, and the same radius gates same-node retries.
            if (TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude,
                    place.lat, place.lon) <= 30.0) {
                // Arrived: stop walking and hand over to the Max encounter.
                NativeGpsService.pauseIfWalking(appContext);
                hold = true; phase = "acting"; phaseAt = now; serial++;
                place.result = 3; message = "Comprobando Combate Max"; save();
            }
            else if (!movementSent) {
                movementSent = true; phaseAt = now;
                NativeGpsService.walkMax(appContext, place.lat, place.lon, walkTicket);
                message = "Caminando hacia el nodo";
            }
            else if (!NativeGpsService.walking && now - phaseAt > 20_000L)
                pause("Ruta en pausa · caminata detenida");
            return;
        }
        if (fresh) {
            // Indexed by reportState; accept() clamps it to 0..27, matching the 28 labels.
            String[] labels = {"Comprobando Combate Max", "Esperando alcance",
                    "Abriendo nodo energético", "Esperando jugadores",
                    "Preparando equipo Max", "Combatiendo",
                    "Esperando recompensa confirmada", "Capturando Pokémon Max",
                    "Encuentro resuelto", "Combate Max no disponible",
                    "Derrota confirmada · cerrando el combate",
                    "Resultado sin confirmar · revisa el encuentro",
                    "Ruta en pausa",
                    "Esperando cooldown",
                    "Curando equipo",
                    "Esperando que el avatar se detenga",
                    "Confirmando salida de la sala Max",
                    "Comprobando coste de partículas",
                    "Presupuesto o partículas insuficientes",
                    "Esperando confirmación de entrada a la sala",
                    "Salida confirmada · puedes reanudar",
                    "Salida sin confirmar · revisa la sala",
                    "El grupo bajó del mínimo · confirmando salida",
                    "Salida confirmada · puedes reanudar el mismo nodo",
                    "Salida del combate sin confirmar · revisa el nodo",
                    "No se pudo confirmar el coste de partículas · revisa y reanuda",
                    "Esperando confirmar el inicio del combate Max",
                    "Derrota confirmada · preparando otro intento"};
            message = labels[reportState];
            // These reported states need the user's review.
            if (reportState == 11 || reportState == 18 || reportState == 9
                    || reportState == 20 || reportState == 21 || reportState == 24
                    || reportState == 25)
                pause(message);
        }
        if (CaptureBridge.protectionBlocked()) {
            phaseAt = now; message = "Esperando cooldown"; return;
        }
        // Acting with no stage progress for 960 s pauses as unconfirmed.
        if (now - phaseAt > 960_000L) {
            pause("Resultado sin confirmar · revisa el encuentro");
            return;
        }
    }

    /**
     * Returns true when recovery handled this beat. The reason is captured when flag 0x80 appears
     * outside closing, so it persists while closing. Logging happens only when the decision or
     * state changes.
     */
    private static boolean recoverUnavailable(long now, Target place) {
        if (recovery == null)
            recovery = RouteRecoverySettings.load(appContext, account, "max");
        if ((reportFlags & 0x80) != 0 && !recovery.closing())
            recoveryReason = unavailableReason(reportState);
        int decision = recovery.sample(now, reportState, reportFlags,
                !paused && !stopping && GameAccount.accepts(session)
                        && ProAccess.allowed(appContext)
                        && GameVisibility.visible(appContext));
        if (decision != lastRecoveryDecision || reportState != lastRecoveryState) {
            lastRecoveryDecision = decision; lastRecoveryState = reportState;
            Log.i("IxtarexRoute", "MAX_RECOVERY serial=" + serial
                    + " stage=" + operationStage + " state=" + reportState
                    + " action=" + recovery.action + " decision=" + decision
                    + " waiting_ms=" + recovery.elapsed(now, reportState)
                    + " stage_ms=" + Math.max(0L, now - phaseAt));
        }
        if (decision == RouteRecoveryPolicy.NONE) return false;
        if (decision == RouteRecoveryPolicy.UNCERTAIN) { pause("Salida sin confirmar · revisa y reanuda"); return true; }
        if (decision == RouteRecoveryPolicy.OMIT) {
            place.result = 2; place.omission = recoveryReason;
            ActivityJournal.route(appContext, account, "Ruta de Combates Max",
                    UiStrings.t("Destino omitido") + " · "
                            + UiStrings.t(recoveryReason));
            hold = false; save();
            if (++index >= limit) finish("Recorrido terminado");
            else begin();
            return true;
        }
        // Restart re-checks the same target under a new generation with hold set.
        if (decision == RouteRecoveryPolicy.RESTART) {
            recovery.reset(); recoveryReason = "";
            operationStage = 0; lastRecoveryState = lastRecoveryDecision = -1; phaseAt = now;
            // A new generation so reports for the previous attempt are ignored.
            serial++; reportedSerial = 0; reportFlags = reportState = 0; hold = true;
            place.result = 3; save(); message = "Comprobando de nuevo el destino";
            return true;
        }
        message = recovery.closing()
                ? decision == RouteRecoveryPolicy.CLOSING ? "Cerrando destino antes de continuar" : "Esperando el próximo intento"
                : recoveryReason;
        return true;
    }

    /**
     * Maps unavailable states to omission reasons; any other state gets the generic destination
     * reason.
     */
    private static String unavailableReason(int state) {
        return state == 3 ? "Esperando jugadores suficientes"
                : state == 4 ? "Esperando controles de entrada"
                : state == 9 ? "Destino no disponible"
                : state == 17 || state == 25 ? "Esperando datos de entrada"
                : "Esperando datos del destino";
    }
    /**
     * Walking waits while the avatar is not moving or the location is stale; acting waits in every
     * state except 5, the combat state.
     */
    static synchronized boolean waiting() {
        return running && !paused && (phase.equals("walking")
                ? !NativeGpsService.walking || !OfficialRoute.locationFresh() : reportState != 5);
    }

    /**
     * Last device passed to wire(); accept() only takes frames from it, and it returns to "-"
     * after a game restart.
     */
    private static String wireOwner = "-";
    // Frame: serial, state, owner, node, incident, hold, particles left, group minimum, heal budget, low-group retry.
    static synchronized String wire(String device, boolean actVisible) {
        wireOwner = device;
        boolean owned = running && GameAccount.accepts(session);
        // Wire state: 0 not owned, 2 hidden or paused, 1 acting, 4 acting while recovery closes, 3
        // walking.
        int state = !owned ? 0
                    : !actVisible || paused ? 2 : phase.equals("acting")
                    ? (recovery != null && recovery.closing() ? 4 : 1) : 3;
        Target current = running && index < targets.size() ? targets.get(index) : null;
        // This generation's reservation is added back until released, so the engine's own cost is
        // not counted twice: budget 1000 with 300 reserved now gives 1000.
        int particlesLeft = Math.max(0, particleBudget - reserved
                + (reservedSerial == serial && releasedSerial != serial ? reservationCost : 0));
        // A tier containing "gigant" uses the gigamax group minimum.
        int group = current == null || current.tier == null ? minimum
                : current.tier.toLowerCase(Locale.ROOT).contains("gigant")
                ? gigamaxMinimum : minimum;
        // Hold is sent as 1 only while the avatar is not walking.
        return serial + " " + state + " " + (owned ? device : "-") + " "
                + (current == null ? "0" : current.id.substring(2)) + " "
                + (current == null ? "-" : current.incident) + " "
                + (hold && !NativeGpsService.walking ? 1 : 0) + " " + particlesLeft + " " + group
                + " " + budget + " " + (retryLowGroup ? 1 : 0);
    }
}
