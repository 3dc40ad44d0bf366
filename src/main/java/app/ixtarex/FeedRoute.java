package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Route that walks to feed targets in batches and tracks the capture result of each one. */
final class FeedRoute {
  static final class Target {
    final JSONObject row;
    final String key;
    String id;
    final String spawn;
    final int species;
    final double lat;
    final double lon;
    final long expires;
    final boolean estimated;
    String result = "";

    Target(JSONObject row) {
      this.row = row;
      id = ShinySearchPolicy.encounter(row.opt("game_encounter_id"));
      spawn = ShinySearchPolicy.spawn(row.opt("spawnpoint_id"));
      species = row.optInt("species_id");
      lat = row.optDouble("latitude");
      lon = row.optDouble("longitude");
      expires = row.optLong("expires_at");
      estimated = row.optBoolean("expires_estimated");
      key = id.isEmpty() ? species + ":" + lat + ":" + lon + ":" + expires
          : FeedRoutePolicy.nativeId(id);
    }
  }

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static final List<Target> batch = new ArrayList<>();
  private static final Set<String> seen = new HashSet<>();
  private static final Set<String> resolved = new HashSet<>();
  private static Context appContext;
  private static AccountSession.Snapshot owner;
  private static RouteAutomation automation;
  private static Target target;
  private static boolean running;
  private static boolean stopping;
  private static boolean paused;
  private static boolean linked;
  private static boolean moving;
  private static boolean arrived;
  private static boolean fetching;
  private static boolean queued;
  private static String wireOwner = "-";
  private static String pending = "";
  private static boolean hold;
  private static boolean uncertain;
  private static long epoch;
  private static long run;
  private static long ack;
  private static long walkTicket;
  private static long observed;
  private static long queryAt;
  private static long captureRevision;
  private static long spinRevision;
  private static String message = "Recorrido listo";
  private static double centerLat;
  private static double centerLon;
  private static double radius = 5.0;
  private static int quantity = 3;
  private static boolean follow;
  private static String filters = "";
  private static int batches;
  private static int incidental;
  private static int skipped;
  private static int fled;
  private static int captured;
  private static long nextQuery;
  private static long absentSince;
  private static long arrivedAt;
  private static final Runnable beat = new Runnable() {
    @Override
    public void run() {
      synchronized (FeedRoute.class) {
        queued = false;
        tick();
        if (running) schedule();
      }
    }
  };

  private static void schedule() {
    if (queued) return;
    queued = true;
    main.postDelayed(beat, 500L);
  }

  static synchronized boolean active() { return running; }

  static synchronized boolean hudOwned() { return running && GameAccount.accepts(owner); }

  static synchronized boolean paused() { return paused; }

  static synchronized boolean movementHeld() { return running && (hold || uncertain); }

  static String movementBlocked() {
    return UiStrings.t("Espera a que se confirme la captura pendiente");
  }

  static synchronized boolean owns(long request) {
    return running && !paused && !stopping && moving && request == walkTicket
        && GameAccount.accepts(owner);
  }

  static synchronized Target target() { return target; }

  static synchronized List<Target> targets() {
    List<Target> result = new ArrayList<>(batch);
    result.sort((a, b) -> {
      if (a == target) return b == target ? 0 : -1;
      if (b == target) return 1;
      if (a.result.isEmpty() != b.result.isEmpty()) return a.result.isEmpty() ? -1 : 1;
      return Double.compare(distance(a), distance(b));
    });
    return result;
  }

  static synchronized String status() {
    String connection = running && !paused && target == null && appContext != null
        ? FeedRequests.waiting(appContext) : "";
    if (!connection.isEmpty()) return connection;
    long seconds = target == null && !fetching && running && !paused && nextQuery > SystemClock.elapsedRealtime()
        ? (nextQuery - SystemClock.elapsedRealtime() + 999) / 1000 : 0;
    return UiStrings.t(message) + (seconds == 0 ? "" : " · " + seconds + " s");
  }

  static synchronized int[] counts() {
    return new int[] {captured, fled, skipped, incidental, batches};
  }

  static synchronized double distance(Target target) {
    return target == null ? Double.POSITIVE_INFINITY : FeedDistance.metres(origin(), target.lat, target.lon);
  }

  static double speed(Context context) { return FeatureSettings.speedTenths(context) / 10.0; }

  private static FeedDistance.Origin origin() {
    return NativeGpsService.feedDisplayPosition(GameAccount.snapshot(), SystemClock.elapsedRealtime(),
        CaptureBridge.displayLocationUnavailable());
  }

  private static String filters(Context context) {
    SharedPreferences prefs = FeedStore.prefs(context);
    return prefs.getString("species", "") + "|" + prefs.getInt("iv", 0) + "|"
        + prefs.getInt("cp", 0) + "|" + new TreeSet<>(FeedCountries.selected(context));
  }

  static synchronized void disconnected() {
    linked = false;
    if (running) main.post(() -> pause("Reconectando Ixtarex"));
  }

  static synchronized void accept(String[] parts, String receivedOwner) throws IOException {
    boolean state = parts[0].equals("FEEDSTATE");
    if (parts.length != (state ? 6 : 7)) throw new IOException("Feed route frame");
    long run = CaptureProtocol.number(parts[3], 0, Long.MAX_VALUE);
    linked = true;
    observed = SystemClock.elapsedRealtime();
    if (!running || run != FeedRoute.run || !receivedOwner.equals(parts[2])
        || !wireOwner.equals(parts[2]) || !GameAccount.accepts(owner)) return;
    if (state) {
      pending = parts[4].equals("0") ? "" : FeedRoutePolicy.nativeId(parts[4]);
      if (!parts[4].equals("0") && pending.isEmpty()) throw new IOException("Feed pending identity");
      hold = !pending.isEmpty();
      uncertain = CaptureProtocol.number(parts[5], 0, 1) != 0;
      if (uncertain) main.post(() -> pause("Captura sin confirmar · revisa el encuentro"));
      return;
    }
    long capture = CaptureProtocol.number(parts[4], 1, Long.MAX_VALUE);
    String nativeId = FeedRoutePolicy.nativeId(parts[5]);
    int result = (int) CaptureProtocol.number(parts[6], 1, 4);
    if (nativeId.isEmpty() || capture <= ack) return;
    if (capture != ack + 1) {
      uncertain = true;
      hold = true;
      main.post(() -> pause("Captura sin confirmar · revisa el encuentro"));
      return;
    }
    ack = capture;
    main.post(() -> receipt(run, nativeId, result));
  }

  private static synchronized void receipt(long receivedRun, String nativeId, int result) {
    if (!running || receivedRun != run || !GameAccount.accepts(owner)) return;
    if (result == 3) {
      uncertain = true;
      hold = true;
      pause("Captura sin confirmar · revisa el encuentro");
      return;
    }
    if (pending.equals(nativeId)) {
      pending = "";
      hold = false;
      uncertain = false;
    }
    Target match = null;
    for (Target candidate : batch) {
      if (!candidate.id.isEmpty() && FeedRoutePolicy.nativeId(candidate.id).equals(nativeId)) {
        match = candidate;
        break;
      }
    }
    if (match == null) {
      if (result == 1 && resolved.add(nativeId)) incidental++;
      return;
    }
    if (!match.result.isEmpty()) return;
    if (result == 1) captured++;
    else if (result == 2) fled++;
    else skipped++;
    match.result = result == 1 ? "Capturado" : result == 2 ? "Huyó" : "No disponible";
    seen.add(match.key);
    resolved.add(nativeId);
    if (match == target) {
      stopWalk();
      target = null;
      arrived = false;
      absentSince = 0;
      arrivedAt = 0;
    }
  }

  // Space-separated state line: run, mode, owner, target id, arrived flag, last ack.
  static synchronized String wire(String requestOwner, boolean bulkIdle) {
    if (running && GameAccount.accepts(owner) && !requestOwner.equals("-")) {
      wireOwner = requestOwner;
    }
    boolean selected = running && GameAccount.accepts(owner) && wireOwner.equals(requestOwner);
    return (running ? run : 0) + " " + (selected ? bulkIdle && !paused && !stopping ? 1 : 2 : 0)
        + " " + (running ? wireOwner : "-") + " " + (selected && target != null && !target.id.isEmpty()
        ? target.id : "0") + " " + (selected && arrived && !paused ? 1 : 0) + " " + ack;
  }

  static synchronized String start(Context context, int batchSize, double searchRadius, boolean followPlayer) {
    if (running) return UiStrings.t("Detén la ruta actual antes de iniciar otra");
    if (!ProAccess.allowed(context)) return UiStrings.t("Requiere suscripción");
    if (!linked || !CaptureBridge.connected() || !CaptureBridge.mapVisible()
        || origin() == null || GameAccount.snapshot().key.isEmpty()) {
      return UiStrings.t("Abre el mapa de Pokémon GO con el motor actualizado");
    }
    OfficialRoute existing = OfficialRoute.current();
    if (ShinySearch.active() || PrivateGymRoute.active() || RocketRoute.active()
        || MaxRoute.active() || RaidRoute.active() || BulkTransfer.active() || NativeGpsService.walking
        || NativeGpsService.activeRoute != null
        || existing != null && existing.active()) {
      return UiStrings.t("Detén la caminata o ruta actual antes de iniciar");
    }
    if (CaptureBridge.routeActionPending()) {
      return UiStrings.t("Espera a que termine la acción actual");
    }
    appContext = context.getApplicationContext();
    owner = GameAccount.snapshot();
    run = Math.max(run + 1, SystemClock.elapsedRealtime());
    epoch++;
    ack = 0;
    wireOwner = CaptureBridge.bulkOwner();
    FeedDistance.Origin position = origin();
    centerLat = position.lat;
    centerLon = position.lon;
    quantity = FeedRoutePolicy.quantity(batchSize);
    radius = FeedRoutePolicy.radius(searchRadius);
    follow = followPlayer;
    batch.clear();
    seen.clear();
    resolved.clear();
    target = null;
    batches = incidental = skipped = fled = captured = 0;
    running = true;
    stopping = moving = arrived = fetching = paused = uncertain = hold = false;
    pending = "";
    absentSince = arrivedAt = nextQuery = 0;
    filters = filters(context);
    automation = new RouteAutomation(context, owner.key, new RouteProfile(0.0, 1, 1));
    automation.tick(context);
    captureRevision = CaptureBridge.routeRevision(true);
    spinRevision = CaptureBridge.routeRevision(false);
    message = "Buscando objetivos del feed";
    schedule();
    return null;
  }

  private static void stopWalk() {
    if (moving && appContext != null) NativeGpsService.pauseIfWalking(appContext);
    moving = false;
    walkTicket = 0;
  }

  static synchronized void pause(String reason) {
    if (!running) return;
    paused = true;
    absentSince = 0;
    epoch++;
    fetching = false;
    stopWalk();
    if (automation != null) automation.pause();
    message = reason;
  }

  static synchronized String resume() {
    if (!running || !paused || stopping) return null;
    if (uncertain || hold || CaptureBridge.routeActionPending()) {
      return UiStrings.t("Espera a que se confirme la captura pendiente");
    }
    if (!GameAccount.accepts(owner)) {
      return UiStrings.t("Cambió la cuenta · inicia otro recorrido");
    }
    if (!CaptureBridge.mapVisible() || origin() == null || !CaptureBridge.connected()) {
      return UiStrings.t("Abre el mapa de Pokémon GO con el motor actualizado");
    }
    filters = filters(appContext);
    batch.removeIf(candidate -> candidate.result.isEmpty() && !matches(candidate));
    if (target != null && !batch.contains(target)) target = null;
    paused = false;
    arrived = false;
    absentSince = 0;
    arrivedAt = 0;
    automation.resume();
    automation.tick(appContext);
    captureRevision = CaptureBridge.routeRevision(true);
    spinRevision = CaptureBridge.routeRevision(false);
    nextQuery = Math.max(nextQuery, queryAt + 30000L);
    schedule();
    return null;
  }

  static synchronized void stop() {
    if (!running) return;
    pause("Terminando la captura pendiente");
    stopping = true;
    batch.removeIf(item -> item != target && item.result.isEmpty());
    if (!hold && !uncertain && !CaptureBridge.routeActionPending()) finish();
  }

  private static void finish() {
    stopWalk();
    if (automation != null) automation.end();
    stopping = paused = running = false;
    epoch++;
    message = "Recorrido detenido";
  }

  static synchronized void gameClosed() {
    if (!running) return;
    stopWalk();
    if (automation != null) automation.end();
    running = false;
    epoch++;
    message = "Recorrido detenido";
  }

  private static boolean matches(Target item) {
    FilterRules rules = FeedStore.rules(appContext);
    return rules.matches(item.species, item.row.optDouble("iv", Double.NaN),
        item.row.optInt("cp", -1), item.expires, System.currentTimeMillis() / 1000,
        false, "") && FeedCountries.matches(appContext, FeedCountries.selected(appContext),
        item.lat, item.lon);
  }

  private static void skip(Target item, String result) {
    item.result = result;
    seen.add(item.key);
    skipped++;
    if (item == target) {
      stopWalk();
      target = null;
      arrived = false;
      absentSince = 0;
      arrivedAt = 0;
    }
  }

  private static void tick() {
    if (!running) return;
    if (!GameAccount.accepts(owner)) {
      pause("Cambió la cuenta · inicia otro recorrido");
      return;
    }
    if (stopping) {
      if (!hold && !uncertain && !CaptureBridge.routeActionPending()) finish();
      return;
    }
    if (paused) return;
    if (!GameVisibility.visible(appContext)) {
      pause("Ruta pausada al salir del juego");
      return;
    }
    if (!ProAccess.allowed(appContext) || !linked || !CaptureBridge.connected()
        || SystemClock.elapsedRealtime() - observed > 3000L) {
      pause("Reconectando Ixtarex");
      return;
    }
    if (!filters.equals(filters(appContext))) {
      pause("Los filtros cambiaron · revisa y reanuda");
      return;
    }
    if (captureRevision != CaptureBridge.routeRevision(true) && !CaptureBridge.requested()
        || spinRevision != CaptureBridge.routeRevision(false) && !CaptureBridge.spinRequested()) {
      pause("Captura y giro detenidos por ti");
      return;
    }
    if (origin() == null) {
      pause("Esperando ubicación reciente del juego");
      return;
    }
    if (CaptureBridge.protectionBlocked()) {
      stopWalk();
      absentSince = 0;
      message = "Esperando cooldown";
      return;
    }
    automation.tick(appContext);
    if (!CaptureBridge.requested()) {
      pause("Activa Autocaptura para continuar");
      return;
    }
    if (uncertain || !CaptureBridge.mapVisible()) {
      absentSince = 0;
      message = "Esperando captura confirmada";
      return;
    }
    if (hold && (!arrived || target == null)) {
      message = "Esperando captura confirmada";
      return;
    }

    if (target == null) {
      List<Target> available = new ArrayList<>();
      for (Target item : batch) if (item.result.isEmpty()) available.add(item);
      available.sort(Comparator.comparingDouble(FeedRoute::distance));
      for (Target item : available) {
        if (FeedRoutePolicy.reachable(distance(item), speed(appContext), item.expires,
            System.currentTimeMillis() / 1000)) {
          target = item;
          break;
        }
        skip(item, "Ya no se alcanza antes de desaparecer");
      }
      if (target == null) {
        fetch();
        return;
      }
    }
    long now = SystemClock.elapsedRealtime();
    double meters = distance(target);
    if (meters > 35.0 && target.expires <= System.currentTimeMillis() / 1000
        && !hold && !CaptureBridge.routeActionPending()) {
      skip(target, "Desapareció");
      return;
    }
    if (meters <= 35.0) {
      stopWalk();
      arrived = true;
      if (arrivedAt == 0) arrivedAt = now;
      resolveIdentity();
      if (target == null) return;
      boolean officialIdle = !CaptureBridge.routeActionPending();
      boolean mapReady = NearbyMapData.fresh(now) && NearbyMapData.snapshot(now).size() < 400;
      boolean present = targetPresent(now);
      if (hold && !target.id.isEmpty() && pending.equals(FeedRoutePolicy.nativeId(target.id))
          || !mapReady || present) {
        absentSince = 0;
      } else if (absentSince == 0) {
        absentSince = now;
      }
      message = officialIdle && !present
          ? mapReady ? "Buscando el Pokémon · hasta 10 segundos" : "Esperando datos recientes del mapa"
          : "Esperando captura confirmada";
      if (FeedRoutePolicy.absenceExpired(absentSince, now, mapReady, present,
          !officialIdle || hold || uncertain)) {
        skip(target, "No apareció en 10 segundos");
      }
      return;
    }
    arrived = false;
    absentSince = 0;
    arrivedAt = 0;
    if (moving) {
      if (!NativeGpsService.walking && now - walkTicket > 3000L) {
        pause("La caminata se detuvo · pulsa Reanudar");
      }
      return;
    }
    if (NativeGpsService.walking) {
      pause("Ruta en pausa · cambió la caminata");
      return;
    }
    moving = true;
    walkTicket = now;
    NativeGpsService.walkFeed(appContext, target.lat, target.lon, walkTicket);
    message = "Caminando al objetivo";
  }

  private static boolean targetPresent(long now) {
    if (target == null) return false;
    for (NearbyMapData.Row row : NearbyMapData.snapshot(now)) {
      if (row.kind != 3) continue;
      String itemId = row.id.substring(2);
      if (FeedRoutePolicy.match(target.id, itemId, target.species, row.species,
          TravelMath.metres(target.lat, target.lon, row.lat, row.lon),
          target.spawn, row.spawn)) return true;
    }
    return false;
  }

  private static void resolveIdentity() {
    if (target == null || !target.id.isEmpty()) return;
    String match = "";
    for (NearbyMapData.Row row : NearbyMapData.snapshot(SystemClock.elapsedRealtime())) {
      if (row.kind != 3) continue;
      String itemId = row.id.substring(2);
      if (!FeedRoutePolicy.match("", itemId, target.species, row.species,
          TravelMath.metres(target.lat, target.lon, row.lat, row.lon),
          target.spawn, row.spawn)) continue;
      if (!match.isEmpty() && !match.equals(itemId)) return;
      match = itemId;
    }
    if (match.isEmpty()) return;
    if (resolved.contains(FeedRoutePolicy.nativeId(match))) skip(target, "No disponible");
    else target.id = match;
  }

  private static void fetch() {
    long now = SystemClock.elapsedRealtime();
    if (fetching || now < nextQuery) return;
    FeedDistance.Origin position = origin();
    if (position == null) return;
    if (follow) {
      centerLat = position.lat;
      centerLon = position.lon;
    }
    fetching = true;
    queryAt = now;
    nextQuery = now + 30000L;
    message = "Buscando objetivos del feed";
    long current = epoch;
    double queryLat = centerLat;
    double queryLon = centerLon;
    FilterRules rules = FeedStore.rules(appContext);
    long revision = FeedStore.prefs(appContext).getLong("config_revision", 0);
    double queryRadius = radius;
    AccountSession.Snapshot queryOwner = owner;
    worker.execute(() -> {
      JSONArray rowsResult = null;
      String connection = "";
      try {
        JSONArray species = new JSONArray();
        for (int id : rules.species) species.put(id);
        JSONObject request = new JSONObject()
            .put("lat", queryLat)
            .put("lng", queryLon)
            .put("radius", queryRadius)
            .put("limit", FeedStore.limit(appContext))
            .put("species", species)
            .put("min_iv", rules.minIv)
            .put("min_cp", rules.minCp);
        // Tells the request whether its result still applies to the running route.
        JSONObject response = FeedRequests.query(appContext, request, () -> {
          synchronized (FeedRoute.class) {
            FeedDistance.Origin latest = origin();
            return current == epoch && running && !paused && !stopping
                && GameAccount.accepts(queryOwner)
                && revision == FeedStore.prefs(appContext).getLong("config_revision", 0)
                && FeedRoute.radius == queryRadius && (!follow || latest != null
                && TravelMath.metres(queryLat, queryLon, latest.lat, latest.lon) <= 100.0);
          }
        });
        rowsResult = FeedStore.validate(new JSONObject().put("schema_version", 1)
            .put("pokemon", response.getJSONArray("rows")).toString());
      } catch (Exception exception) {
        connection = FeedRequests.failure(appContext, exception);
      }
      JSONArray rows = rowsResult;
      String failure = connection;
      main.post(() -> {
        synchronized (FeedRoute.class) {
          if (current != epoch || !running || !GameAccount.accepts(queryOwner)) return;
          fetching = false;
          if (paused) return;
          if (rows == null) {
            message = failure;
            nextQuery = SystemClock.elapsedRealtime() + 30000L;
            return;
          }
          if (revision != FeedStore.prefs(appContext).getLong("config_revision", 0)) {
            nextQuery = 0;
            return;
          }
          List<Target> fresh = new ArrayList<>();
          Set<String> returned = new HashSet<>();
          for (int i = 0; i < rows.length(); i++) {
            Target item = new Target(rows.optJSONObject(i));
            if (!TravelMath.valid(item.lat, item.lon) || seen.contains(item.key)
                || resolved.contains(FeedRoutePolicy.nativeId(item.id))
                || !returned.add(item.key) || !matches(item)
                || TravelMath.metres(queryLat, queryLon, item.lat, item.lon) > radius * 1000) continue;
            if (FeedRoutePolicy.reachable(distance(item), speed(appContext), item.expires,
                System.currentTimeMillis() / 1000)) fresh.add(item);
          }
          fresh.sort(Comparator.comparingDouble(FeedRoute::distance));
          if (fresh.isEmpty()) {
            message = "Sin objetivos alcanzables · esperando nuevos";
            return;
          }
          batch.clear();
          batch.addAll(fresh.subList(0, Math.min(quantity, fresh.size())));
          batches++;
          message = "Recorrido preparado";
        }
      });
    });
  }
}
