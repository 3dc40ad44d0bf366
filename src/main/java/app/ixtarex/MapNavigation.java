package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

final class MapNavigation {
    private static final Handler main = new Handler(Looper.getMainLooper());

    static int selected(Context c) {
        return (FeedStore.prefs(c).getBoolean("map_tap_walk", false) ? 1 : 0)
                | (FeedStore.prefs(c).getBoolean("map_double_fly", false) ? 2 : 0);
    }

    static boolean routeBlocks() {
        OfficialRoute route = OfficialRoute.current();
        return RouteTouchPolicy.blocks(route != null && route.active(), AutoRouteDriver.stopped(),
                NativeGpsService.activeRoute != null && !NativeGpsService.streetWalk,
                NativeGpsService.savedRoutePaused || NativeGpsService.officialRoutePaused)
                || PrivateGymRoute.active() && !PrivateGymRoute.paused()
                || RocketRoute.active() && !RocketRoute.paused()
                || MaxRoute.active() && !MaxRoute.paused()
                || RaidRoute.active() && !RaidRoute.paused();
    }

    static int flags(Context c, boolean ready) {
        if (!ready || !NativeGpsService.running || OverlayService.panelOpen) return 0;
        int selected = selected(c) & (routeBlocks() ? 2 : 3);
        return selected | (NativeGpsService.walking ? 4 : 0);
    }

    static void accept(Context c, MapNavigationMessage message, long connection) {
        main.post(() -> {
            if (!message.fresh(SystemClock.elapsedRealtime()) || !CaptureBridge.navigationReady()
                    || !CaptureBridge.mapVisible() || !GameVisibility.visible(c)
                    || AccountAccess.blocked() || !NativeGpsService.running
                    || OverlayService.panelOpen || (selected(c) & message.kind) == 0) return;
            try {
                if (!GameAccount.matchesIdHex(message.ownerHex, connection, message.at)) return;
            } catch (IOException e) {
                return;
            }
            if (message.kind == 1) {
                if (routeBlocks()) return;
                NativeGpsService.walkTo(c, null, message.latitude, message.longitude, true);
            } else {
                NativeGpsService.teleport(c, message.latitude, message.longitude, true);
            }
            Log.i("IxtarexNavigation", message.kind == 1
                    ? "Map tap: walk requested" : "Map double tap: fly requested");
        });
    }
}
