package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Drives official routes started in Pokémon GO along their path. */
final class AutoRouteDriver {
    static final String PREFIX = "Ruta GO · ";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean queued = new AtomicBoolean();
    private static long nextTry;
    private static double confirmed;
    private static String observedKey = "", observedId = "", observedOwner = "", stoppedFor = "";
    private static String approachKey = "";
    private static boolean hunterHold, recoveryHold, rejoinRequested;
    static volatile String status = "";

    static boolean walkingOfficial() {
        return NativeGpsService.walking && !NativeGpsService.officialRoutePaused
            && !NativeGpsService.officialRouteKey.isEmpty();
    }

    static void tick(Context context) {
        if (queued.compareAndSet(false, true)) main.post(() -> {
            try { sync(context); } finally { queued.set(false); }
        });
    }

    private static void sync(Context context) {
        if (ShinySearch.active() || hunterHold || PrivateGymRoute.active()) return;
        OfficialRoute route = OfficialRoute.current();
        String account = GameAccount.snapshot().key;
        String official = NativeGpsService.officialRouteKey;
        long now = SystemClock.elapsedRealtime();
        if (account.isEmpty()) { status = "Esperando la cuenta del juego"; return; }
        if (route == null) {
            boolean confirmedAbsence = OfficialRoute.absenceConfirmed(account);
            if (!official.isEmpty()) NativeGpsService.officialAction(context,
                confirmedAbsence ? "FINISH_OFFICIAL" : "STOP_OFFICIAL", official);
            if (confirmedAbsence) RouteRecovery.clearOfficial(context, account, "");
            status = "Inicia una ruta oficial desde Pokémon GO";
            return;
        }
        if (!route.owner.isEmpty() && !account.equals(route.owner)) {
            status = "Esperando la cuenta del juego";
            return;
        }
        String key = route.key();
        if (!key.equals(observedKey) || !account.equals(observedOwner)) {
            boolean reopenedSameRoute = account.equals(observedOwner) && route.id.equals(observedId) &&
                !route.id.isEmpty() && observedKey.equals(route.id + "/0/" + (route.reverse ? "r" : "f"));
            boolean sameSessionHold = reopenedSameRoute && (!stoppedFor.isEmpty() || recoveryHold);
            RouteRecovery.Saved interrupted = RouteRecovery.read(context, account);
            String persistent = FeedStore.prefs(context).getString("route_official_hold_" + account, "");
            boolean sameRoute = sameSessionHold || persistent.equals(key) ||
                (!route.id.isEmpty() && persistent.equals(route.id + "/0/" + (route.reverse ? "r" : "f")));
            recoveryHold = sameRoute || interrupted != null &&
                (interrupted.official.equals(key) || !route.id.isEmpty() &&
                    interrupted.official.equals(route.id + "/0/" + (route.reverse ? "r" : "f")));
            stoppedFor = sameRoute ? key : "";
            observedKey = key;
            observedId = route.id;
            observedOwner = account;
            confirmed = reopenedSameRoute ? Math.max(confirmed, route.travelled) : route.travelled;
            nextTry = 0L;
            Log.i("IxtarexRoute", "Official session bound; recovery=" + recoveryHold + " progress=" + confirmed);
        }
        if (!official.isEmpty() && !official.equals(key)) {
            NativeGpsService.officialAction(context, "STOP_OFFICIAL", official);
            return;
        }
        confirmed = Math.max(confirmed, route.travelled);
        if (route.readable && route.rewards == 1) {
            status = "Recompensas confirmadas por el juego";
            if (official.equals(key)) NativeGpsService.officialAction(context, "FINISH_OFFICIAL", key);
            RouteRecovery.clearOfficial(context, account, key);
            return;
        }
        if (!ProAccess.allowed(context) || !RouteSettings.auto(context)) {
            status = "Recorrido automático apagado";
            if (!official.isEmpty()) stop(context);
            return;
        }
        if (recoveryHold || key.equals(stoppedFor)) {
            status = recoveryHold ? "Ruta recuperada · pulsa Reanudar" : "Ruta pausada · pulsa Reanudar";
            return;
        }
        if (!NativeGpsService.running || !GameVisibility.visible(context)) return;
        if (!route.readable) { status = "Esperando el servicio de rutas"; return; }
        if (rejoinRequested && !official.isEmpty()) {
            rejoinRequested = false;
            NativeGpsService.officialAction(context, "STOP_OFFICIAL", official);
            return;
        }
        rejoinRequested = false;
        if (!OfficialRoute.locationFresh()) { status = "Recuperando la ubicación"; return; }
        if (route.state == 3) {
            status = "Ruta pausada en Pokémon GO";
            if (official.equals(key)) NativeGpsService.officialAction(context, "PAUSE_OFFICIAL", key);
            return;
        }
        if (route.state == 5) {
            status = "Ruta recorrida · esperando bonificaciones";
            if (official.equals(key) && NativeGpsService.walking)
                NativeGpsService.officialAction(context, "PAUSE_OFFICIAL", key);
            return;
        }
        if (!CaptureBridge.mapVisible()) { status = "Encuentro abierto · recorrido en espera"; return; }
        if ((route.state == 2 || route.state == 4) &&
            official.equals(key) && approachKey.equals(key)) {
            approachKey = "";
            nextTry = 0L;
            NativeGpsService.officialAction(context, "STOP_OFFICIAL", key);
            return;
        }
        if (official.equals(key) && NativeGpsService.officialAtEnd) {
            status = route.state == 1 ?
                "Esperando que el juego confirme el inicio" :
                "Esperando validación del final · sin regresar al inicio";
            return;
        }
        if (official.equals(key) && NativeGpsService.officialRoutePaused) {
            NativeGpsService.officialAction(context, "RESUME_OFFICIAL", key);
            return;
        }
        status = route.state == 1 ? "Caminando hacia el inicio" : "Recorriendo ruta oficial";
        if (NativeGpsService.walking || NativeGpsService.walkingRoute != null || now < nextTry) return;
        nextTry = now + 2_000;
        List<double[]> path = route.ordered();
        if (path.size() < 2) { status = "El juego aún no proporciona el recorrido"; return; }
        List<double[]> remaining = new ArrayList<>();
        if (route.state == 1) {
            double[] start = path.get(0);
            if (TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude,
                start[0], start[1]) <= 3.0) {
                status = "Esperando que el juego confirme el inicio";
                return;
            }
            remaining.add(new double[]{NativeGpsService.latitude, NativeGpsService.longitude});
            remaining.add(start);
            approachKey = key;
        } else {
            approachKey = "";
            RouteJourneyPolicy.Join join = RouteJourneyPolicy.join(path,
                new double[]{NativeGpsService.latitude, NativeGpsService.longitude}, confirmed);
            if (join == null) { status = "Esperando el progreso de la ruta"; return; }
            if (RouteJourneyPolicy.length(path) - join.along < 2.0) {
                status = "Esperando validación del final · sin regresar al inicio";
                return;
            }
            remaining.add(join.point);
            remaining.addAll(path.subList(join.next, path.size()));
            Log.i("IxtarexRoute", "Official segment join next=" + join.next +
                " floor=" + confirmed + " along=" + join.along + " lateral=" + join.distance);
        }
        try {
            NativeGpsService.walkOfficial(context, new RoutePath(PREFIX + route.name, remaining), key);
        } catch (IllegalArgumentException unavailable) {
            status = "El juego aún no proporciona el recorrido";
        }
    }

    static void stop(Context context) {
        OfficialRoute route = OfficialRoute.current();
        if (route != null) {
            stoppedFor = route.key();
            String account = GameAccount.snapshot().key;
            if (!account.isEmpty()) FeedStore.prefs(context).edit()
                .putString("route_official_hold_" + account, route.key()).apply();
            if (route.points.size() >= 2 && !GameAccount.snapshot().key.isEmpty()) try {
                RouteRecovery.save(context, GameAccount.snapshot().key, route.key(),
                    "Ruta pausada · pulsa Reanudar", new RouteWalker(new RoutePath(PREFIX + route.name,
                        route.ordered())), NativeGpsService.latitude, NativeGpsService.longitude);
            } catch (IllegalArgumentException ignored) {}
        }
        String official = NativeGpsService.officialRouteKey;
        if (!official.isEmpty()) NativeGpsService.officialAction(context, "PAUSE_OFFICIAL", official);
    }

    static void holdForShiny(Context context) {
        hunterHold = true;
        stop(context);
    }

    static void resume(Context context) {
        String account = GameAccount.snapshot().key;
        if (!account.isEmpty()) FeedStore.prefs(context).edit()
            .remove("route_official_hold_" + account).apply();
        OfficialRoute route = OfficialRoute.current();
        if (route != null) {
            observedKey = route.key();
            observedId = route.id;
            observedOwner = GameAccount.snapshot().key;
            confirmed = route.travelled;
        }
        rejoinRequested = true;
        hunterHold = false;
        recoveryHold = false;
        stoppedFor = "";
        nextTry = 0L;
    }

    static boolean stopped() {
        OfficialRoute route = OfficialRoute.current();
        return hunterHold || recoveryHold || route != null &&
            (route.state == 3 || route.key().equals(stoppedFor));
    }
}
