package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrivateGymRoute {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<Target> targets = new ArrayList<>();
    private static Context appContext;
    private static String account = "";
    private static volatile boolean running;
    private static boolean paused;
    private static String phase = "";
    private static String message = "";
    private static long phaseAt, started;
    private static int index, limit, defenderMode;
    private static boolean queued;
    private static long serial = Math.max(1, SystemClock.elapsedRealtime());
    private static long walkTicket;
    private static boolean movementSent;
    private static volatile boolean movementHold;
    private static boolean watching;
    private static boolean stopRequested;
    private static boolean suppressBattle;
    private static boolean skipRequested;
    private static int defenderCap = 20;
    private static final Set<String> defenderGroup = new LinkedHashSet<>();
    private static String ackGym = "0";
    private static String ackPokemon = "0";
    private static int healUsed;
    private static int healBudget = 30;
    private static long lastHealRun = -1;
    private static String healOwner = "";
    private static int lastHealCount;

    static boolean movementHeld() {
        return movementHold;
    }

    static String movementBlocked() {
        return UiStrings.t("Espera la confirmación del defensor antes de moverte");
    }

    private static void releaseMovement() {
        movementHold = false;
    }

    private static void schedule() {
        if (!queued) {
            queued = true;
            main.postDelayed(heartbeat, 500);
        }
    }

    private static final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            synchronized (PrivateGymRoute.class) {
                queued = false;
                sync();
                if (running || watching || unresolved()) schedule();
            }
        }
    };

    // Length-prefixed dump of the settings and every queued target, used to detect changes.
    private static String queueSignature() {
        StringBuilder builder = new StringBuilder()
                .append(defenderMode).append(':').append(defenderCap).append(':').append(String.join(",", defenderGroup));
        for (Target target : targets) {
            for (String field : new String[]{target.id, target.name, Double.toString(target.lat),
                    Double.toString(target.lon), target.pokemon, target.pokemonName, target.result,
                    Integer.toString(target.team), Boolean.toString(target.uncertain), Boolean.toString(target.completed)}) {
                builder.append(field.length()).append(':').append(field);
            }
        }
        return builder.toString();
    }

    static boolean unresolved() {
        synchronized (PrivateGymRoute.class) {
            if (PrivateGymData.fresh(SystemClock.elapsedRealtime())
                    && (PrivateGymData.pending() || PrivateGymData.uncertain())) {
                return true;
            }
            for (Target target : targets) if (target.uncertain) return true;
            return false;
        }
    }

    static final class QueueReview {
        final AccountSession.Snapshot owner;
        final String queue;
        final int count;

        QueueReview(AccountSession.Snapshot owner, String queue, int count) {
            this.owner = owner;
            this.queue = queue;
            this.count = count;
        }
    }

    static final class Assignment {
        final int assigned;
        final int remaining;
        final String error;

        Assignment(int assigned, int remaining, String error) {
            this.assigned = assigned;
            this.remaining = remaining;
            this.error = error;
        }
    }

    synchronized static QueueReview reviewQueue(Context context) {
        init(context);
        return new QueueReview(GameAccount.snapshot(), queueSignature(), targets.size());
    }

    synchronized static Assignment autoAssign(Context context, QueueReview review) {
        init(context);
        if (!PrivateAccess.allowed(context) || !ProAccess.allowed(context)) {
            return new Assignment(0, 0, UiStrings.t("Se requiere código y Pro activo"));
        }
        if (movementHold) return new Assignment(0, 0, movementBlocked());
        String error = clearQueueBlock(review);
        if (error != null) return new Assignment(0, 0, error);
        if (defenderMode == GymAutoPlan.MANUAL) {
            return new Assignment(0, 0, UiStrings.t(
                    "Elige PC más altos o Mi grupo para autoasignar defensores."));
        }
        long now = SystemClock.elapsedRealtime();
        if (!PrivateGymData.inventoryFresh(now)) {
            return new Assignment(0, 0, UiStrings.t(
                    "Leyendo tus defensores. Inténtalo de nuevo en unos segundos."));
        }
        Set<String> used = new HashSet<>();
        List<Target> missing = new ArrayList<>();
        int existing = 0;
        for (Target target : targets) {
            if (!target.pokemon.isEmpty()) used.add(target.pokemon);
            if (target.completed) continue;
            if (target.pokemon.isEmpty()) missing.add(target);
            else existing++;
        }
        if (missing.isEmpty()) {
            return new Assignment(0, 0, UiStrings.t(
                    "Todos los gimnasios de la cola ya tienen defensor."));
        }
        int free = Math.max(0, GymAutoPlan.slots(defenderCap, PrivateGymData.deployed) - existing);
        if (free == 0) {
            return new Assignment(0, missing.size(), UiStrings.t(
                    "Límite de defensores alcanzado. Revisa el tope y tus asignaciones."));
        }
        List<PrivateGymData.Pokemon> candidates = GymAutoPlan.candidates(
                PrivateGymData.snapshot(now), defenderMode, defenderGroup, used);
        int assigned = Math.min(missing.size(), Math.min(free, candidates.size()));
        if (assigned == 0) {
            return new Assignment(0, missing.size(), UiStrings.t(
                    "No hay defensores aptos sin reservar. Revisa el modo elegido, tu grupo y sus PS."));
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < assigned; i++) {
            PrivateGymData.Pokemon pokemon = candidates.get(i);
            names.add(SpeciesNames.get(context, pokemon.species) + " · PC " + pokemon.cp);
        }
        error = clearQueueBlock(review);
        if (error != null) return new Assignment(0, missing.size(), error);
        for (int i = 0; i < assigned; i++) {
            Target target = missing.get(i);
            target.pokemon = candidates.get(i).id;
            target.pokemonName = names.get(i);
        }
        if (!persist()) {
            for (int i = 0; i < assigned; i++) {
                Target target = missing.get(i);
                target.pokemon = "";
                target.pokemonName = "";
            }
            return new Assignment(0, missing.size(), UiStrings.t(
                    "No se pudieron guardar los defensores. Inténtalo de nuevo."));
        }
        return new Assignment(assigned, missing.size() - assigned, null);
    }

    synchronized static String clearQueueBlock(QueueReview review) {
        if (unresolved()) {
            return UiStrings.t("Colocación sin confirmar · revisa este gimnasio");
        }
        boolean owned = review != null && GameAccount.accepts(review.owner)
                && review.owner.key.equals(account);
        boolean connected = CaptureBridge.privateReady()
                && PrivateGymData.fresh(SystemClock.elapsedRealtime())
                && PrivateGymData.taskSerial == serial
                && PrivateGymData.status == 0;
        boolean reviewed = review != null && review.queue.equals(queueSignature());
        switch (GymRoutePolicy.clearQueue(owned, running, connected, reviewed)) {
            case ACCOUNT_CHANGED:
                return UiStrings.t("Cambió la cuenta. Revisa su cola antes de vaciarla.");
            case ROUTE_ACTIVE:
                return UiStrings.t("Detén el recorrido antes de vaciar la cola.");
            case ACTION_PENDING:
                return UiStrings.t("Espera a que termine la acción del gimnasio y se conecte el motor.");
            case QUEUE_CHANGED:
                return UiStrings.t("La cola cambió. Revísala y vuelve a intentarlo.");
            default:
                return null;
        }
    }

    synchronized static String clearQueue(Context context, QueueReview review) {
        init(context);
        String error = clearQueueBlock(review);
        if (error != null) return error;
        targets.clear();
        limit = index = 0;
        paused = skipRequested = movementSent = false;
        walkTicket = 0;
        phase = "";
        ++serial;
        message = UiStrings.t("Cola vacía · añade gimnasios para comenzar");
        persist();
        return null;
    }

    private static boolean persist() {
        if (appContext == null || account.isEmpty()) return false;
        JSONArray array = new JSONArray();
        try {
            for (Target target : targets) {
                array.put(new JSONObject()
                        .put("id", target.id)
                        .put("name", target.name)
                        .put("lat", target.lat)
                        .put("lon", target.lon)
                        .put("pokemon", target.pokemon)
                        .put("pokemonName", target.pokemonName)
                        .put("result", target.result)
                        .put("uncertain", target.uncertain ? 1 : 0)
                        .put("completed", target.completed ? 1 : 0)
                        .put("team", target.team));
            }
            return FeedStore.prefs(appContext).edit()
                    .putString("private_gym_plan:" + account, array.toString())
                    .commit();
        } catch (JSONException ignored) {
            return false;
        }
    }

    synchronized static List<Target> plan(Context context) {
        init(context);
        return new ArrayList<>(targets);
    }

    synchronized static int defenderMode() {
        return defenderMode;
    }

    synchronized static int defenderCap() {
        return defenderCap;
    }

    synchronized static Set<String> defenderGroup() {
        return new LinkedHashSet<>(defenderGroup);
    }

    synchronized static boolean editable() {
        return !running && !movementHold && !unresolved();
    }

    synchronized static void configure(int mode, int cap) {
        if (!editable() || appContext == null || !account.equals(GameAccount.snapshot().key)) return;
        defenderMode = Math.max(GymAutoPlan.MANUAL, Math.min(GymAutoPlan.GROUP, mode));
        defenderCap = Math.max(1, Math.min(20, cap));
        FeedStore.prefs(appContext).edit()
                .putInt("private_gym_mode:" + account, defenderMode)
                .putInt("private_gym_cap:" + account, defenderCap)
                .apply();
    }

    synchronized static void group(Set<String> ids) {
        if (!editable() || ids.size() > 150 || appContext == null
                || !account.equals(GameAccount.snapshot().key)) return;
        Set<String> normalized = new LinkedHashSet<>();
        try {
            for (String id : ids) normalized.add(PrivateGymData.identifier(id));
        } catch (Exception invalid) {
            return;
        }
        defenderGroup.clear();
        defenderGroup.addAll(normalized);
        FeedStore.prefs(appContext).edit()
                .putString("private_gym_group:" + account, String.join(",", normalized)).apply();
    }

    private static void raid(Target target, NearbyMapData.Row row) {
        target.raidStart = row.has(128) ? 0 : row.start;
        target.raidEnd = row.has(128) ? 0 : row.end;
    }

    synchronized static void prioritize() {
        if (!editable()) return;
        long now = System.currentTimeMillis();
        List<NearbyMapData.Row> rows = NearbyMapData.snapshot(SystemClock.elapsedRealtime());
        for (Target target : targets) for (NearbyMapData.Row row : rows) if (row.id.equals(target.id)) {
            raid(target, row); break;
        }
        List<Target> before = new ArrayList<>(targets);
        targets.sort(Comparator.comparingLong(t -> GymRoutePolicy.eggPriority(
                t.raidStart, t.raidEnd, false, now)));
        if (!targets.equals(before)) persist();
    }

    synchronized static void add(Context context, NearbyMapData.Row row) {
        init(context);
        if (!editable() || targets.size() >= GymRoutePolicy.MAX_GYMS) return;
        for (Target target : targets) if (target.id.equals(row.id)) return;
        Target target = new Target(row.id,
                row.name.isEmpty() ? UiStrings.t("Gimnasio") : row.name, row.lat, row.lon);
        raid(target, row);
        target.team = row.team;
        targets.add(target);
        prioritize();
        persist();
    }

    synchronized static void remove(int position) {
        if (editable() && position >= 0 && position < targets.size()) {
            targets.remove(position);
            persist();
        }
    }

    synchronized static void move(int from, int to) {
        if (editable() && from >= 0 && from < targets.size() && to >= 0 && to < targets.size()) {
            Collections.swap(targets, from, to);
            persist();
        }
    }

    synchronized static void reorder(java.util.List<String> ids) {
        if (!editable() || ids.size() != targets.size() || new HashSet<>(ids).size() != ids.size()) {
            return;
        }
        List<Target> ordered = new ArrayList<>();
        for (String id : ids) {
            Target found = null;
            for (Target target : targets) if (target.id.equals(id)) found = target;
            if (found == null) return;
            ordered.add(found);
        }
        targets.clear();
        targets.addAll(ordered);
        prioritize();
        persist();
    }

    synchronized static void assign(int position, PrivateGymData.Pokemon pokemon) {
        if (!editable() || position < 0 || position >= targets.size()) return;
        for (int index = 0; index < targets.size(); ++index) {
            if (index != position && targets.get(index).pokemon.equals(pokemon.id)) {
                throw new IllegalArgumentException(UiStrings.t(
                        "Ese Pokémon ya está reservado para otro gimnasio"));
            }
        }
        Target target = targets.get(position);
        target.pokemon = pokemon.id;
        target.pokemonName = SpeciesNames.get(appContext, pokemon.species) + " · PC " + pokemon.cp;
        persist();
    }

    synchronized static String start(Context context, int count) {
        if (FeedRoute.active() || RocketRoute.active() || MaxRoute.active() || RaidRoute.active()) {
            return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        }
        if (ShinySearch.active()) return UiStrings.t("Detén la búsqueda actual primero");
        init(context);
        if (running) {
            return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        }
        if (!PrivateAccess.allowed(context) || !ProAccess.allowed(context)) {
            return UiStrings.t("Se requiere código y Pro activo");
        }
        long now = SystemClock.elapsedRealtime();
        if (account.isEmpty() || !PrivateGymData.fresh(now)
                || PrivateGymData.deployed < 0
                || !CaptureBridge.privateReady()
                || !CaptureBridge.mapVisible() || !NativeGpsService.running) {
            return UiStrings.t("Abre el mapa de Pokémon GO con el motor actualizado");
        }
        if (NativeGpsService.walking || !NativeGpsService.officialRouteKey.isEmpty()) {
            return UiStrings.t("Detén la caminata o ruta actual antes de iniciar");
        }
        prioritize();
        limit = Math.min(Math.max(1, count), targets.size());
        if (limit == 0) return UiStrings.t("Añade gimnasios a la lista");
        Set<String> selectedDefenders = new HashSet<>();
        for (int i = 0; i < limit; ++i) {
            Target target = targets.get(i);
            if (target.uncertain) {
                return UiStrings.t("Colocación sin confirmar · revisa este gimnasio");
            }
            if (target.completed) continue;
            if (target.pokemon.isEmpty() || !selectedDefenders.add(target.pokemon)) {
                return UiStrings.t("Elige un defensor distinto para cada gimnasio");
            }
        }
        index = 0;
        while (index < limit && targets.get(index).completed) ++index;
        if (index >= limit) return UiStrings.t("Recorrido terminado");
        healUsed = 0;
        running = true;
        paused = false;
        stopRequested = false;
        releaseMovement();
        suppressBattle = false;
        started = SystemClock.elapsedRealtime();
        beginTarget();
        persist();
        schedule();
        return null;
    }

    private static void beginTarget() {
        releaseMovement(); skipRequested = false;
        walkTicket = ++serial;
        phase = "walking";
        phaseAt = SystemClock.elapsedRealtime();
        movementSent = false;
        message = UiStrings.t("Preparando caminata");
    }

    synchronized static void pause(String text) {
        if (!running) return;
        paused = true;
        walkTicket = 0;
        NativeGpsService.pauseIfWalking(appContext);
        suppressBattle = !CaptureBridge.mapVisible();
        message = UiStrings.t(text);
        persist();
        schedule();
    }

    synchronized static String resume() {
        if (!running || !paused) return null;
        if (movementHold) return movementBlocked();
        if (!PrivateAccess.allowed(appContext) || !ProAccess.allowed(appContext)) {
            return UiStrings.t("Se requiere código y Pro activo");
        }
        if (!GameAccount.snapshot().key.equals(account) || !CaptureBridge.connected()) {
            return UiStrings.t("Espera a que se confirme la cuenta y el motor");
        }
        if (targets.get(index).uncertain) {
            return UiStrings.t("Colocación sin confirmar · revisa este gimnasio");
        }
        if (!CaptureBridge.mapVisible()) {
            return UiStrings.t("Vuelve al mapa antes de reanudar");
        }
        paused = false;
        stopRequested = false;
        suppressBattle = false;
        if (!phase.equals("returning")) beginTarget();
        schedule();
        return null;
    }

    private static void finishStop() {
        stopRequested = false;
        paused = false;
        running = false;
        ++serial;
        walkTicket = 0; releaseMovement();
        phase = "";
        message = UiStrings.t("Ruta detenida");
        persist();
    }

    synchronized static void stop(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
        if (!running) return;
        walkTicket = 0;
        NativeGpsService.pauseIfWalking(appContext);
        suppressBattle = !CaptureBridge.mapVisible();
        if (!movementHold && !phase.equals("acting") && !phase.equals("returning")) {
            finishStop();
        } else {
            stopRequested = true;
            pause("Deteniendo · esperando la confirmación del gimnasio");
        }
    }

    synchronized static void skip() {
        if (!running) return;
        if (targets.get(index).uncertain) {
            message = movementBlocked();
            return;
        }
        if (PrivateGymData.fresh(SystemClock.elapsedRealtime())
                && PrivateGymData.taskSerial == serial
                && (PrivateGymData.flowFlags & 3) != 0 && !PrivateGymData.confirmed()) {
            message = movementBlocked();
            return;
        }
        Target target = targets.get(index);
        target.result = UiStrings.t("Omitido por el jugador");
        skipRequested = true;
        suppressBattle = !CaptureBridge.mapVisible();
        walkTicket = 0;
        NativeGpsService.pauseIfWalking(appContext);
        phase = "returning";
        phaseAt = SystemClock.elapsedRealtime();
        message = target.result;
        persist();
    }

    synchronized static void watch(Context context, boolean enabled) {
        init(context);
        watching = enabled;
        if (enabled) schedule();
    }

    static void tick(Context context) {
        synchronized (PrivateGymRoute.class) {
            if (!running) init(context);
            if (!running && !watching && !unresolved()) return;
            if (appContext == null) appContext = context.getApplicationContext();
            schedule();
        }
    }

    synchronized static void init(Context context) {
        appContext = context.getApplicationContext();
        if (running) return;
        String owner = GameAccount.snapshot().key;
        if (owner.equals(account)) return;
        account = owner; ackPokemon = ackGym = "0"; targets.clear(); defenderGroup.clear();
        defenderMode = FeedStore.prefs(appContext)
                .getInt("private_gym_mode:" + owner, GymAutoPlan.MANUAL);
        if (defenderMode < GymAutoPlan.MANUAL || defenderMode > GymAutoPlan.GROUP)
            defenderMode = GymAutoPlan.MANUAL;
        defenderCap = Math.max(1, Math.min(20, FeedStore.prefs(appContext)
                .getInt("private_gym_cap:" + owner, 20)));
        for (String id : FeedStore.prefs(appContext).getString("private_gym_group:" + owner, "")
                .split(",")) {
            try {
                defenderGroup.add(PrivateGymData.identifier(id));
            } catch (Exception ignored) {}
        }
        if (owner.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(FeedStore.prefs(appContext)
                    .getString("private_gym_plan:" + owner, "[]"));
            for (int i = 0; i < Math.min(array.length(), GymRoutePolicy.MAX_GYMS); ++i) {
                JSONObject row = array.getJSONObject(i);
                Target target = new Target(row.getString("id"), row.getString("name"),
                        row.getDouble("lat"), row.getDouble("lon"));
                target.pokemon = row.optString("pokemon");
                target.pokemonName = row.optString("pokemonName");
                target.result = row.optString("result");
                target.uncertain = row.optInt("uncertain", 0) != 0;
                target.completed = row.optInt("completed", 0) != 0;
                int team = row.optInt("team", -1);
                target.team = team >= 0 && team <= 3 ? team : -1;
                if (!target.id.matches("1-[0-9]{1,20}") || !TravelMath.valid(target.lat, target.lon)
                        || target.name.length() > 100) {
                    throw new IllegalArgumentException();
                }
                PrivateGymData.identifier(target.id.substring(2));
                if (!target.pokemon.isEmpty()) PrivateGymData.identifier(target.pokemon);
                targets.add(target);
            }
        } catch (Exception invalid) {
            targets.clear();
        }
    }

    private static NearbyMapData.Row current(Target target, long now) {
        for (NearbyMapData.Row row : NearbyMapData.snapshot(now)) {
            if (row.id.equals(target.id)) return row;
        }
        return null;
    }

    private static void sync() {
        boolean changed = false;
        if (appContext != null && account.equals(GameAccount.snapshot().key)) {
            List<NearbyMapData.Row> rows = NearbyMapData.snapshot(SystemClock.elapsedRealtime());
            for (Target target : targets) {
                for (NearbyMapData.Row row : rows) {
                    if (!row.id.equals(target.id)) continue;
                    if (row.team >= 0 && row.team <= 3
                            && row.team != target.team) {
                        target.team = row.team;
                        changed = true;
                    }
                    if (!row.name.isEmpty() && row.name.length() <= 100
                            && !row.name.equals(target.name)) {
                        target.name = row.name; changed = true;
                    }
                    break;
                }
            }
            if (changed) persist();
        }
        if (account.equals(GameAccount.snapshot().key)
                && PrivateGymData.fresh(SystemClock.elapsedRealtime())
                && !PrivateGymData.gym.equals("0")) {
            for (Target target : targets) {
                if (!target.id.equals("1-" + PrivateGymData.gym)) continue;
                if ((PrivateGymData.pending() || PrivateGymData.uncertain()
                        || PrivateGymData.confirmed()) && !PrivateGymData.defender.equals("0")
                        && !target.pokemon.equals(PrivateGymData.defender)) {
                    target.pokemon = PrivateGymData.defender;
                    target.pokemonName = UiStrings.t("Defensor asignado");
                    for (PrivateGymData.Pokemon pokemon : PrivateGymData.snapshot(
                            SystemClock.elapsedRealtime())) {
                        if (pokemon.id.equals(target.pokemon)) {
                            target.pokemonName = SpeciesNames.get(appContext, pokemon.species)
                                    + " · PC " + pokemon.cp;
                            break;
                        }
                    }
                    persist();
                }
                if ((PrivateGymData.pending() || PrivateGymData.uncertain())
                        && !target.uncertain) {
                    target.uncertain = true;
                    persist();
                }
                if (PrivateGymData.confirmed() && target.pokemon.equals(PrivateGymData.defender)) {
                    if (!target.completed || target.uncertain) {
                        target.uncertain = false; target.completed = true;
                        target.result = UiStrings.t("Defensor colocado");
                        if (!persist()) {
                            target.completed = false;
                            target.uncertain = true;
                            continue;
                        }
                    }
                    ackGym = PrivateGymData.gym;
                    ackPokemon = PrivateGymData.defender;
                }
            }
        }
        if (account.equals(GameAccount.snapshot().key)
                && PrivateGymData.fresh(SystemClock.elapsedRealtime())
                && (PrivateGymData.pending() || PrivateGymData.uncertain())) {
            movementHold = true; NativeGpsService.pauseIfWalking(appContext);
        }
        if (suppressBattle && CaptureBridge.mapVisible()) suppressBattle = false;
        if (!running) {
            if (PrivateGymData.confirmed()) releaseMovement();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        boolean ownAccount = account.equals(GameAccount.snapshot().key);
        Target target = targets.get(index);
        // True when the reported gym task belongs to the current target of this route.
        boolean task = ownAccount && PrivateGymData.fresh(now)
                && PrivateGymData.taskSerial == serial
                && PrivateGymData.gym.equals(target.id.substring(2));
        NearbyMapData.Row mapRow = current(target, now);
        if (mapRow != null) raid(target, mapRow);
        if (task && PrivateGymData.status == 21) {
            if ((PrivateGymData.flowFlags & (1 | 2 | 16)) != 0) {
                pause("Colocación sin confirmar · revisa este gimnasio"); return;
            }
            target.uncertain = false;
            String selected = PrivateGymData.defender;
            if (selected.equals("0")) {
                pause("Defensor no disponible"); return;
            }
            String previous = target.pokemon, previousName = target.pokemonName;
            Target swap = null;
            for (int later = index + 1; later < limit; ++later) {
                if (targets.get(later).pokemon.equals(selected)
                        && !targets.get(later).completed && !targets.get(later).uncertain) {
                    swap = targets.get(later); break;
                }
            }
            if (swap != null) {
                target.pokemonName = swap.pokemonName; swap.pokemon = previous;
                swap.pokemonName = previousName;
            } else {
                target.pokemonName = UiStrings.t("Defensor asignado");
                for (PrivateGymData.Pokemon pokemon : PrivateGymData.snapshot(now)) {
                    if (pokemon.id.equals(selected)) {
                        target.pokemonName = SpeciesNames.get(appContext, pokemon.species)
                                + " · PC " + pokemon.cp;
                    }
                }
            }
            target.pokemon = selected;
            if (!persist()) {
                if (swap != null) { swap.pokemon = selected; swap.pokemonName = target.pokemonName; }
                target.pokemon = previous;
                target.pokemonName = previousName;
                pause("Colocación sin confirmar · revisa este gimnasio"); return;
            }
            message = UiStrings.t("Confirmando asignaciones de defensores");
            return;
        }
        if (task && PrivateGymData.status >= 18) target.uncertain = false;
        if (task && (PrivateGymData.flowFlags & 2) != 0 && !target.uncertain
                && !PrivateGymData.confirmed()) {
            target.uncertain = true;
            persist();
        }
        if (task && PrivateGymData.pending()) {
            movementHold = true; NativeGpsService.pauseIfWalking(appContext);
            message = UiStrings.t(PrivateGymData.status == 5
                    ? "Colocando defensor"
                    : PrivateGymData.status == 14 ? "Comprobando defensor y gimnasio"
                    : "Respuesta pendiente · ruta en pausa");
            if (PrivateGymData.status == 15 || PrivateGymData.status == 17) paused = true;
            return;
        }
        if (task && PrivateGymData.uncertain()) {
            target.uncertain = true; target.result = message = UiStrings.t(
                    "Colocación sin confirmar · revisa este gimnasio");
            paused = movementHold = true;
            persist();
            if (stopRequested) { finishStop(); }
            return;
        }
        if (task && PrivateGymData.status == 6 && PrivateGymData.confirmed()) {
            target.uncertain = false; target.completed = true;
            target.result = message = UiStrings.t("Defensor colocado");
            if (!persist()) {
                target.completed = false;
                target.uncertain = true;
                pause("Colocación sin confirmar · revisa este gimnasio");
                return;
            }
            ackGym = target.id.substring(2);
            ackPokemon = target.pokemon;
            if (!phase.equals("returning")) {
                phase = "returning"; phaseAt = now; persist();
            }
        }
        if (task && paused && PrivateGymData.status == 0
                && PrivateGymData.mapClosed()) {
            releaseMovement();
            if (stopRequested) { finishStop(); return; }
        }
        if (phase.equals("returning")) {
            if (task && GymRoutePolicy.mayAdvance(PrivateGymData.flowFlags)
                    && CaptureBridge.mapVisible()) {
                releaseMovement();
                if (stopRequested) { finishStop(); return; }
                if (paused) return;
                do { ++index; } while (index < limit && targets.get(index).completed);
                if (index >= limit) {
                    running = false; phase = ""; ++serial;
                    message = UiStrings.t("Recorrido terminado");
                    persist(); return;
                }
                beginTarget();
                return;
            }
            if (now - phaseAt > 30000) {
                pause("Vuelve al mapa para continuar con el siguiente gimnasio");
            }
            return;
        }
        if (paused) return;
        if (unresolved() && !task) {
            pause("Colocación sin confirmar · revisa este gimnasio"); return;
        }
        if (!GymRoutePolicy.mayContinue(ProAccess.allowed(appContext),
                PrivateAccess.allowed(appContext), ownAccount, CaptureBridge.connected(),
                GameVisibility.visible(appContext))) {
            pause("Ruta en pausa · comprueba la cuenta, el acceso y el juego");
            return;
        }
        if (now - started > 7_200_000L) {
            pause("Ruta en pausa · se alcanzó el límite de dos horas"); return;
        }
        if (GymRoutePolicy.raidActive(target.raidStart, target.raidEnd, false,
                System.currentTimeMillis())) {
            target.result = message = UiStrings.t("Omitido · el huevo eclosionó");
            skipRequested = true;
            walkTicket = 0; NativeGpsService.pauseIfWalking(appContext);
            phase = "returning"; phaseAt = now; persist(); return;
        }
        if (defenderMode == GymAutoPlan.MANUAL && phase.equals("walking") && mapRow != null
                && mapRow.has(16)) {
            target.result = message = UiStrings.t("Omitido · gimnasio de tu equipo");
            skipRequested = true;
            walkTicket = 0; NativeGpsService.pauseIfWalking(appContext);
            phase = "returning"; phaseAt = now; persist(); return;
        }
        if (phase.equals("walking")) {
            if (TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude,
                    target.lat, target.lon) <= 35) {
                NativeGpsService.pauseIfWalking(appContext);
                movementSent = false; phase = "acting"; movementHold = true;
                phaseAt = now; ++serial;
                message = UiStrings.t("Comprobando gimnasio");
                return;
            }
            if (!CaptureBridge.mapVisible()) {
                pause("Ruta en pausa · vuelve al mapa para continuar"); return;
            }
            if (!movementSent) {
                movementSent = true; phaseAt = now;
                NativeGpsService.walkPrivate(appContext, target.lat, target.lon, walkTicket);
                message = UiStrings.t("Caminando y recogiendo recursos");
            }
            else {
                if (NativeGpsService.privateRouteTicket != walkTicket && now - phaseAt > 3000) {
                    pause("Ruta en pausa · cambió la caminata");
                } else if (!NativeGpsService.walking && now - phaseAt > 20000) {
                    pause("Ruta en pausa · caminata detenida");
                } else if (now - phaseAt > 2_700_000L) {
                    pause("Ruta en pausa · se agotó el tiempo de caminata");
                }
            }
            return;
        }
        if (mapRow != null && !GymRoutePolicy.candidate(mapRow.kind, mapRow.team,
                mapRow.has(16), mapRow.has(2), mapRow.start, mapRow.end, mapRow.has(128),
                System.currentTimeMillis(), true)
                && !mapRow.has(16)) {
            target.result = UiStrings.t("Omitido · el gimnasio ya no está disponible");
            phase = "returning"; phaseAt = now;
            message = target.result;
            persist(); return;
        }
        if (CaptureBridge.protectionBlocked()) {
            message = UiStrings.t("Esperando cooldown");
            return;
        }
        if (task && PrivateGymData.status == 22) {
            message = UiStrings.t("Esperando conexión para colocar al defensor");
            return;
        }
        if (task && PrivateGymData.status == 23) {
            target.result = message = UiStrings.t(
                    "No se pudo preparar la colocación · ruta en pausa");
            pause(message); return;
        }
        if (task) {
            message = UiStrings.t(new String[]{
                    "Comprobando gimnasio", "Esperando alcance", "Abriendo gimnasio",
                    "Preparando combate", "Combatiendo", "Colocando defensor",
                    "Defensor colocado", "Gimnasio no disponible",
                    "No se pudo confirmar la acción", "Acceso detenido",
                    "Defensor no disponible", "Tiempo agotado",
                    "No hay un equipo atacante válido sin defensores reservados",
                    "Omitido · gimnasio de tu equipo", "Comprobando defensor y gimnasio",
                    "Respuesta pendiente · ruta en pausa",
                    "La pantalla del gimnasio no está lista · ruta en pausa",
                    "Colocación sin confirmar · revisa este gimnasio"}[Math.min(PrivateGymData.status, 17)]);
            if (PrivateGymData.status == 8 || PrivateGymData.status == 9
                    || PrivateGymData.status == 10 || PrivateGymData.status == 11
                    || PrivateGymData.status == 12 || PrivateGymData.status >= 15
                    && PrivateGymData.status <= 17) {
                target.result = message; pause(message); return;
            } else if (PrivateGymData.status == 7 || PrivateGymData.status == 13
                    || PrivateGymData.status >= 18) {
                target.uncertain = false; target.result = message;
                phase = "returning"; phaseAt = now; persist();
            }
        }
        if (now - phaseAt > 650000L) pause("Ruta en pausa · se agotó el tiempo del gimnasio");
    }

    private static String futureWire() {
        List<String> future = new ArrayList<>();
        if (running) for (int i = index + 1; i < limit; ++i) {
            Target target = targets.get(i);
            if (!target.completed && !target.uncertain && !target.pokemon.isEmpty()) {
                future.add(target.pokemon);
            }
        }
        return future.isEmpty() ? "-" : String.join(",", future);
    }

    // Space-separated state line handed to the capture engine.
    synchronized static String wire(String token) {
        boolean scoped = appContext != null && PrivateAccess.allowed(appContext)
                && account.equals(GameAccount.snapshot().key);
        int mode = GymRoutePolicy.controlMode(scoped, running, paused,
                phase.equals("returning"), phase.equals("acting") && !skipRequested,
                watching || unresolved());
        if (scoped && running && paused) mode = phase.equals("returning") ? 3 : 2;
        Target current = running && index < targets.size() ? targets.get(index) : null;
        StringBuilder defenders = new StringBuilder();
        if (scoped) for (Target target : targets) if (!target.pokemon.isEmpty()) {
            if (defenders.length() > 0) defenders.append(',');
            defenders.append(target.pokemon);
        }
        StringBuilder avoid = new StringBuilder();
        if (scoped && defenderMode != GymAutoPlan.MANUAL) {
            int count = 0;
            for (PrivateGymData.Pokemon pokemon : GymAutoPlan.candidates(
                    PrivateGymData.snapshot(SystemClock.elapsedRealtime()), defenderMode,
                    defenderGroup, Collections.emptySet())) {
                if (count++ >= 150) break;
                if (avoid.length() > 0) avoid.append(',');
                avoid.append(pokemon.id);
            }
        }
        return serial + " " + mode + " " + (scoped ? token : "-") + " "
                + (current == null ? "0" : current.id.substring(2)) + " "
                + (current == null || current.pokemon.isEmpty() ? "0" : current.pokemon) + " "
                + (defenders.length() == 0 ? "-" : defenders) + " "
                + (movementHold && !NativeGpsService.walking ? 1 : 0) + " "
                + (defenderMode == GymAutoPlan.MANUAL ? 0 : 1) + " " + defenderCap + " "
                + (avoid.length() == 0 ? "-" : avoid)
                + " " + ackGym + " " + ackPokemon + " " + futureWire() + " "
                + (scoped && !defenderGroup.isEmpty() ? String.join(",", defenderGroup) : "-");
    }

    static boolean observing() {
        synchronized (PrivateGymRoute.class) {
            return running || watching || unresolved();
        }
    }
    synchronized static boolean paused() { return paused; }
    static boolean active() { return running; }
    static synchronized boolean hudOwned() {
        return running && !account.isEmpty() && account.equals(GameAccount.snapshot().key);
    }
    synchronized static boolean inBattle() {
        return suppressBattle || (running && !paused && !phase.equals("walking"));
    }
    synchronized static boolean attack() { return running && !paused && !skipRequested && phase.equals("acting"); }
    synchronized static String status() { return message; }
    synchronized static int progress() { return Math.min(index + 1, limit); }
    synchronized static int count() { return limit; }
    synchronized static boolean owns(long ticket) {
        return running && !paused && walkTicket == ticket && phase.equals("walking");
    }
    synchronized static int healUsed() { return healUsed; }
    synchronized static int healBudget() { return healBudget; }
    synchronized static void healBudget(int value) { if (!running) healBudget = Math.max(1, Math.min(100, value)); }
    synchronized static void healing(String owner, String raw) throws IOException {
        String[] parts = raw.split(",", -1);
        if (parts.length != 6 || !owner.equals(parts[5])) return;
        long run = CaptureProtocol.number(parts[0], 0, Long.MAX_VALUE);
        int used = (int) CaptureProtocol.number(parts[3], 0, 1_000_000);
        if (!healOwner.equals(owner)) {
            healOwner = owner; lastHealRun = run; lastHealCount = used; return;
        }
        // Same run: count only the increase; a new run starts counting from its own total.
        int earned = run == lastHealRun ? Math.max(0, used - lastHealCount) : used;
        lastHealRun = run; lastHealCount = used;
        if (!running || paused || !account.equals(GameAccount.snapshot().key)) return;
        healUsed += earned;
        if (healUsed >= healBudget) pause("Ruta en pausa · límite de objetos de curación alcanzado");
    }
    synchronized static boolean resources() {
        return appContext != null && GymRoutePolicy.resources(running, paused,
                phase.equals("walking"), CaptureBridge.mapVisible(),
                CaptureBridge.protectionBlocked());
    }

    static final class Preview {
        final AccountSession.Snapshot owner = GameAccount.snapshot();
        final String signature = queueSignature();
        final List<Target> rows;
        final long at;
        Preview(List<Target> rows) { this.rows = rows; this.at = SystemClock.elapsedRealtime(); }
    }

    synchronized static Preview preview(Context context, int radius, int requested,
                                        boolean includeLeveled) {
        init(context); List<Target> rows = new ArrayList<>();
        long now = SystemClock.elapsedRealtime();
        if (!editable() || !PrivateAccess.allowed(context) || !ProAccess.allowed(context)
                || !PrivateGymData.fresh(now)
                || !PrivateGymData.inventoryFresh(now)
                || !NearbyMapData.fresh(now) || !NativeGpsService.running)
            return new Preview(rows);
        int bounded = Math.min(requested, GymAutoPlan.slots(defenderCap,
                PrivateGymData.deployed));
        List<PrivateGymData.Pokemon> defenders = GymAutoPlan.candidates(
                PrivateGymData.snapshot(now), defenderMode, defenderGroup,
                Collections.emptySet());
        int count = defenderMode == GymAutoPlan.MANUAL ? bounded : Math.min(bounded, defenders.size());
        for (NearbyMapData.Row row : GymAutoPlan.nearby(NearbyMapData.snapshot(now),
                NativeGpsService.latitude, NativeGpsService.longitude,
                radius, count, includeLeveled, System.currentTimeMillis())) {
            Target target = new Target(row.id,
                    row.name.isEmpty() ? UiStrings.t("Gimnasio") : row.name,
                    row.lat, row.lon);
            target.team = row.team; raid(target, row);
            if (defenderMode != GymAutoPlan.MANUAL) {
                PrivateGymData.Pokemon defender = defenders.get(rows.size());
                target.pokemon = defender.id;
                target.pokemonName = SpeciesNames.get(context, defender.species)
                        + " · PC " + defender.cp;
            }
            rows.add(target);
        }
        return new Preview(rows);
    }

    // Re-validates the whole preview against the current map and inventory before adopting it.
    synchronized static String acceptPreview(Preview preview) {
        if (!editable() || preview == null || !GameAccount.accepts(preview.owner)
                || !preview.owner.key.equals(account) || !preview.signature.equals(queueSignature())
                || SystemClock.elapsedRealtime() - preview.at > 60_000) {
            return UiStrings.t("La vista previa cambió. Genera el recorrido de nuevo.");
        }
        if (preview.rows.isEmpty()) {
            return UiStrings.t("No hay gimnasios o defensores disponibles con estos ajustes");
        }
        long now = SystemClock.elapsedRealtime();
        if (!PrivateGymData.inventoryFresh(now) || !NearbyMapData.fresh(now)
                || preview.rows.size() > GymAutoPlan.slots(defenderCap,
                        PrivateGymData.deployed)) {
            return UiStrings.t("La vista previa cambió. Genera el recorrido de nuevo.");
        }
        Set<String> remaining = new HashSet<>();
        for (PrivateGymData.Pokemon pokemon : GymAutoPlan.candidates(PrivateGymData.snapshot(now),
                defenderMode, defenderGroup, Collections.emptySet())) remaining.add(pokemon.id);
        for (Target row : preview.rows) {
            NearbyMapData.Row current = current(row, now);
            if (current == null || !GymRoutePolicy.candidate(current.kind, current.team,
                    current.has(16), current.has(2), current.start, current.end,
                    current.has(128), System.currentTimeMillis(), true)
                    || (defenderMode != GymAutoPlan.MANUAL && !remaining.remove(row.pokemon))) {
                return UiStrings.t("La vista previa cambió. Genera el recorrido de nuevo.");
            }
        }
        targets.clear(); targets.addAll(preview.rows);
        persist();
        return null;
    }

    static final class Target {
        final String id; String name; final double lat, lon;
        String pokemon = "", pokemonName = "", result = "";
        boolean uncertain, completed; int team = -1;
        long raidStart, raidEnd;
        Target(String id, String name, double lat, double lon) {
            this.id = id; this.name = name; this.lat = lat; this.lon = lon;
        }
    }
}
