package app.ixtarex;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class NativeGpsService extends Service {
    static volatile boolean running, walking;
    static volatile String walkingRoute, officialRouteKey = "", journeyOwner = "", journeyReason = "";
    static volatile RouteWalker activeRoute, completedRoute;
    static volatile String completedOwner = "";
    private static volatile double[] publishedPosition;
    private static volatile FeedDistance.Origin displayPosition;
    static volatile double journeySpeed;
    static volatile int walkingIndex, walkingSize, walkingLap, walkingLaps;
    static volatile boolean streetWalk;
    static volatile long privateRouteTicket;
    static volatile boolean officialAtEnd, savedRoutePaused, officialRoutePaused;
    static volatile double latitude, longitude, targetLatitude, targetLongitude;
    static double[] feedPosition() {
        double[] p = publishedPosition;
        return running && p != null ? p.clone() : null;
    }
    static FeedDistance.Origin feedDisplayPosition(AccountSession.Snapshot owner, long observedAt, boolean strict) {
        FeedDistance.Origin position = displayPosition;
        return running && position != null && position.valid(owner, observedAt, strict) ? position : null;
    }
    private LinearLayout controller;
    private Stick stick;
    private WindowManager.LayoutParams layout;
    private WindowManager windows;
    private LocationManager locations;
    private FusedGpsBridge googleGps;
    private boolean gpsAdded, networkAdded, fusedAdded, attached, backgroundPaused, pendingFeedRefresh, pendingScopedMovement;
    private String pendingMovement;
    private ResultReceiver pendingRouteReturn;
    private long movementPresentationSerial, journeyGeneration;
    private RouteWalker routeWalker, pausedOfficialWalker, pausedSavedWalker;
    private RouteAutomation journeyAutomation;
    private long publishCount, maxPublishGap, lastPublished;
    private long previous, lastSaved, checkpointAt;
    private boolean cameraWaitNotified;
    private double moveEast, moveNorth, stickX, stickY;
    private double altitude;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Handler gpsHandler;
    private HandlerThread gpsThread;
    private double cameraHeading = Double.NaN;

    private void checkpoint() {
        RouteWalker walker = journeyWalker();
        RouteRecovery.save(this, journeyOwner, officialRouteKey,
                journeyReason, walker, latitude, longitude, journeyAutomation != null ? journeyAutomation.checkpointProfile(this)
                        : walker == null ? RouteProfile.INHERIT : walker.path.profile);
        checkpointAt = SystemClock.elapsedRealtime();
    }

    private RouteWalker journeyWalker() {
        return savedRoutePaused ? pausedSavedWalker : officialRoutePaused ? pausedOfficialWalker : routeWalker;
    }

    private void pauseJourney(String reason) {
        clearPendingMovement();
        journeyReason = reason;
        if (journeyAutomation != null) journeyAutomation.pause();
        if (routeWalker != null && !routeWalker.street) {
            if (!officialRouteKey.isEmpty()) {
                pausedOfficialWalker = routeWalker;
                officialRoutePaused = true;
            } else {
                pausedSavedWalker = routeWalker;
                savedRoutePaused = true;
            }
        }
        walking = false;
        routeWalker = null;
        stickY = 0;
        stickX = 0;
        checkpoint();
    }

    private void endJourney(boolean deleteStoredRoute) {
        checkpoint();
        if (journeyAutomation != null) journeyAutomation.end();
        journeyAutomation = null;
        if (deleteStoredRoute) RouteRecovery.clear(this, journeyOwner);
        journeyOwner = "";
        locationRecovery.reset();
        journeyReason = "";
    }

    static void stopJourney(Context context) {
        AutoRouteDriver.stop(context);
        if (running) context.startService(new Intent(context, NativeGpsService.class).setAction("STOP_JOURNEY"));
        else RouteRecovery.clear(context, GameAccount.snapshot().key);
    }
    static void resumeJourney(Context context) {
        resumeJourney(context, null);
    }
    static void resumeJourney(Context context, ResultReceiver returnTarget) {
        if (!ProAccess.require(context)) return;
        restore(context);
        context.startService(new Intent(context, NativeGpsService.class).setAction("RESUME_JOURNEY")
                .putExtra("routeMenuReturn", returnTarget));
    }

    private void clearPendingMovement() {
        pendingMovement = null;
        pendingRouteReturn = null;
        movementPresentationSerial++;
    }

    static boolean permitted(Context context) {
        return context.getSystemService(AppOpsManager.class).checkOpNoThrow(
                AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }
    static void start(Context context, Location fallback) {
        Location start = lastLocation(context);
        if (start == null) start = fallback;
        if (start == null) {
            Toast.makeText(context, UiStrings.t("Espera una lectura GPS actual para iniciar."), Toast.LENGTH_LONG).show();
            return;
        }
        if (!permitted(context)) {
            Toast.makeText(context, UiStrings.t("Elige Ixtarex como aplicación de ubicación simulada en Opciones de desarrollador."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        context.startForegroundService(new Intent(context, NativeGpsService.class)
                .putExtra("lat", start.getLatitude()).putExtra("lon", start.getLongitude())
                .putExtra("alt", start.getAltitude()));
    }
    static Location lastLocation(Context context) {
        SharedPreferences preferences = FeedStore.prefs(context);
        if (!preferences.getBoolean("gps_last_known", false)) return null;
        try {
            double latitude = Double.parseDouble(preferences.getString("gps_last_lat", ""));
            double longitude = Double.parseDouble(preferences.getString("gps_last_lon", ""));
            if (!TravelMath.valid(latitude, longitude)) return null;
            Location location = new Location("ixtarex-saved");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
    static void restore(Context context) {
        if (!running && permitted(context) && Settings.canDrawOverlays(context) && lastLocation(context) != null) {
            start(context, lastLocation(context));
        }
    }
    private void savePosition() {
        FeedStore.prefs(this).edit().putBoolean("gps_last_known", true)
                .putString("gps_last_lat", Double.toString(latitude))
                .putString("gps_last_lon", Double.toString(longitude)).apply();
        lastSaved = SystemClock.elapsedRealtime();
    }
    static void showJoystick(Context context, boolean visible) {
        FeedStore.prefs(context).edit().putBoolean("gps_joystick_visible", visible).apply();
        OverlayService.feedback(context, visible ? "Joystick visible" : "Joystick oculto");
        if (running) context.startService(new Intent(context, NativeGpsService.class).setAction("VISIBILITY"));
    }
    static void pause(Context context) {
        if (running && !officialRouteKey.isEmpty()) {
            AutoRouteDriver.stop(context);
        } else if (running) context.startService(new Intent(context, NativeGpsService.class).setAction("PAUSE"));
        else Toast.makeText(context, UiStrings.t("El GPS está detenido"), Toast.LENGTH_SHORT).show();
    }
    static void pauseIfWalking(Context context) {
        if (running && walking) pause(context);
    }
    static void officialAction(Context context, String action, String key) {
        if (!running) return;
        context.startService(new Intent(context, NativeGpsService.class).setAction(action)
                .putExtra("officialKey", key).putExtra("officialOwner", GameAccount.snapshot().key));
    }
    static boolean officialAllowed(Context context, String key) {
        OfficialRoute route = OfficialRoute.current();
        return route != null && route.canWalk() && key.equals(route.key())
                && RouteSettings.auto(context) && ProAccess.allowed(context);
    }
    static void walkOfficial(Context context, RoutePath path, String key) {
        if (PrivateGymRoute.movementHeld()) {
            OverlayService.feedback(context, PrivateGymRoute.movementBlocked());
            return;
        }
        if (RocketRoute.movementHeld()) {
            OverlayService.feedback(context, RocketRoute.movementBlocked());
            return;
        }
        if (MaxRoute.movementHeld()) {
            OverlayService.feedback(context, MaxRoute.movementBlocked());
            return;
        }
        if (FeedRoute.movementHeld()) {
            OverlayService.feedback(context, FeedRoute.movementBlocked());
            return;
        }
        FeedRoute.pause("Ruta en pausa · cambió la caminata");
        if (RaidRoute.movementHeld()) {
            OverlayService.feedback(context, RaidRoute.movementBlocked());
            return;
        }
        RocketRoute.pause("Ruta en pausa · cambió la caminata");
        MaxRoute.pause("Ruta en pausa · cambió la caminata");
        RaidRoute.pause("Ruta en pausa · cambió la caminata");
        if (!running || !officialAllowed(context, key)) return;
        context.startService(new Intent(context, NativeGpsService.class).setAction("WALK_ROUTE")
                .putExtra("lat", latitude).putExtra("lon", longitude)
                .putExtra("routeName", path.name).putExtra("routePoints", path.packed())
                .putExtra("officialKey", key));
    }
    static void walkRocket(Context context, double latitude, double longitude, long ticket) {
        if (!RocketRoute.owns(ticket) || !running || !permitted(context)) return;
        double fromLatitude = NativeGpsService.latitude, fromLongitude = NativeGpsService.longitude;
        Runnable fallback = () -> {
            if (!RocketRoute.owns(ticket)) return;
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("targetLat", latitude).putExtra("targetLon", longitude)
                    .putExtra("rocketTicket", ticket));
        };
        if (!StreetRoute.enabled(context)) {
            fallback.run();
            return;
        }
        StreetRoute.find(fromLatitude, fromLongitude, latitude, longitude, path -> {
            if (!RocketRoute.owns(ticket)) return;
            if (path == null) {
                fallback.run();
                return;
            }
            RoutePath route = new RoutePath(UiStrings.t("Ruta GO Rocket"), path);
            context.startService(new Intent(context, NativeGpsService.class)
                    .setAction("WALK_ROUTE")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("routeName", route.name).putExtra("routePoints", route.packed())
                    .putExtra("street", true).putExtra("rocketTicket", ticket));
        });
    }
    static void walkMax(Context context, double latitude, double longitude, long ticket) {
        if (!MaxRoute.owns(ticket) || !running || !permitted(context)) return;
        double fromLatitude = NativeGpsService.latitude, fromLongitude = NativeGpsService.longitude;
        Runnable fallback = () -> {
            if (!MaxRoute.owns(ticket)) return;
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("targetLat", latitude).putExtra("targetLon", longitude)
                    .putExtra("maxTicket", ticket));
        };
        if (!StreetRoute.enabled(context)) {
            fallback.run();
            return;
        }
        StreetRoute.find(fromLatitude, fromLongitude, latitude, longitude, path -> {
            if (!MaxRoute.owns(ticket)) return;
            if (path == null) {
                fallback.run();
                return;
            }
            RoutePath route = new RoutePath(UiStrings.t("Ruta de Combates Max"), path);
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK_ROUTE")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("routeName", route.name).putExtra("routePoints", route.packed())
                    .putExtra("street", true).putExtra("maxTicket", ticket));
        });
    }
    static void walkFeed(Context context, double latitude, double longitude, long ticket) {
        if (!FeedRoute.owns(ticket) || !running || !permitted(context)) return;
        context.startService(new Intent(context, NativeGpsService.class).setAction("WALK")
                .putExtra("lat", NativeGpsService.latitude).putExtra("lon", NativeGpsService.longitude)
                .putExtra("targetLat", latitude).putExtra("targetLon", longitude)
                .putExtra("feedTicket", ticket));
    }
    static void walkRaid(Context context, double latitude, double longitude, long ticket) {
        if (!RaidRoute.owns(ticket) || !running || !permitted(context)) return;
        double fromLatitude = NativeGpsService.latitude, fromLongitude = NativeGpsService.longitude;
        Runnable fallback = () -> {
            if (!RaidRoute.owns(ticket)) return;
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("targetLat", latitude).putExtra("targetLon", longitude)
                    .putExtra("raidTicket", ticket));
        };
        if (!StreetRoute.enabled(context)) {
            fallback.run();
            return;
        }
        StreetRoute.find(fromLatitude, fromLongitude, latitude, longitude, path -> {
            if (!RaidRoute.owns(ticket)) return;
            if (path == null) {
                fallback.run();
                return;
            }
            RoutePath route = new RoutePath(UiStrings.t("Ruta de incursiones"), path);
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK_ROUTE")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("routeName", route.name).putExtra("routePoints", route.packed())
                    .putExtra("street", true).putExtra("raidTicket", ticket));
        });
    }
    static void walkPrivate(Context context, double latitude, double longitude, long ticket) {
        if (!PrivateGymRoute.owns(ticket) || !running || !permitted(context)) return;
        privateRouteTicket = ticket;
        double fromLatitude = NativeGpsService.latitude, fromLongitude = NativeGpsService.longitude;
        Runnable fallback = () -> {
            if (!PrivateGymRoute.owns(ticket)) return;
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("targetLat", latitude).putExtra("targetLon", longitude)
                    .putExtra("privateTicket", ticket));
        };
        if (!StreetRoute.enabled(context)) { fallback.run(); return; }
        StreetRoute.find(fromLatitude, fromLongitude, latitude, longitude, path -> {
            if (!PrivateGymRoute.owns(ticket)) return;
            if (path == null) { fallback.run(); return; }
            RoutePath route = new RoutePath("Ruta de gimnasios", path);
            context.startService(new Intent(context, NativeGpsService.class).setAction("WALK_ROUTE")
                    .putExtra("lat", fromLatitude).putExtra("lon", fromLongitude)
                    .putExtra("routeName", route.name).putExtra("routePoints", route.packed())
                    .putExtra("street", true).putExtra("privateTicket", ticket));
        });
    }
    static void walkTo(Context context, Location current, double latitude, double longitude) {
        walkTo(context, current, latitude, longitude, false);
    }
    static void walkTo(Context context, Location current, double latitude, double longitude,
            boolean mapDestination) {
        if (PrivateGymRoute.movementHeld()) {
            OverlayService.feedback(context, PrivateGymRoute.movementBlocked());
            return;
        }
        if (RocketRoute.movementHeld()) {
            OverlayService.feedback(context, RocketRoute.movementBlocked());
            return;
        }
        if (MaxRoute.movementHeld()) {
            OverlayService.feedback(context, MaxRoute.movementBlocked());
            return;
        }
        if (FeedRoute.movementHeld()) {
            OverlayService.feedback(context, FeedRoute.movementBlocked());
            return;
        }
        FeedRoute.pause("Ruta en pausa · cambió la caminata");
        if (RaidRoute.movementHeld()) {
            OverlayService.feedback(context, RaidRoute.movementBlocked());
            return;
        }
        RocketRoute.pause("Ruta en pausa · cambió la caminata");
        MaxRoute.pause("Ruta en pausa · cambió la caminata");
        RaidRoute.pause("Ruta en pausa · cambió la caminata");
        if (mapDestination && MapNavigation.routeBlocks()) return;
        ShinySearch.pause("Pausado por ti");
        if (!mapDestination || !PrivateGymRoute.paused()) PrivateGymRoute.stop(context);
        if (!TravelMath.valid(latitude, longitude)) {
            Toast.makeText(context, UiStrings.t("Selecciona un destino válido."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!running && current == null) {
            Toast.makeText(context, UiStrings.t("Espera una lectura GPS actual."), Toast.LENGTH_LONG).show();
            return;
        }
        double startLatitude = running ? NativeGpsService.latitude : current.getLatitude();
        double startLongitude = running ? NativeGpsService.longitude : current.getLongitude();
        if (!RoutePath.canWalkDirect(startLatitude, startLongitude, latitude, longitude)) {
            Toast.makeText(context, UiStrings.t("Ese punto está a más de 20 km. Usa Volar."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!permitted(context)) {
            Toast.makeText(context, UiStrings.t("Selecciona Ixtarex como ubicación simulada."), Toast.LENGTH_LONG).show();
            return;
        }
        Runnable start = () -> context.startForegroundService(
                new Intent(context, NativeGpsService.class).setAction("WALK")
                        .putExtra("lat", startLatitude).putExtra("lon", startLongitude)
                        .putExtra("targetLat", latitude).putExtra("targetLon", longitude)
                        .putExtra("mapTap", mapDestination));
        if (!StreetRoute.enabled(context)) {
            start.run();
            return;
        }
        StreetRoute.find(startLatitude, startLongitude, latitude, longitude, path -> {
            if (path == null) {
                Toast.makeText(context, UiStrings.t("Sin ruta por calles · caminando en línea recta"), Toast.LENGTH_SHORT).show();
                start.run();
                return;
            }
            RoutePath route = new RoutePath(UiStrings.t("Caminata por calles"), path);
            context.startForegroundService(
                    new Intent(context, NativeGpsService.class).setAction("WALK_ROUTE")
                            .putExtra("lat", startLatitude).putExtra("lon", startLongitude)
                            .putExtra("routeName", route.name)
                            .putExtra("routePoints", route.packed())
                            .putExtra("street", true)
                            .putExtra("mapTap", mapDestination));
        });
    }
    static void walkRoute(Context context, Location current, RoutePath path) {
        walkRoute(context, current, path, 0, 1);
    }
    static void walkRoute(Context context, Location current, RoutePath path, int mode, int laps) {
        walkRoute(context, current, path, mode, laps, null);
    }
    static void walkRoute(Context context, Location current, RoutePath path, int mode, int laps, ResultReceiver returnTarget) {
        if (PrivateGymRoute.movementHeld()) {
            OverlayService.feedback(context, PrivateGymRoute.movementBlocked());
            return;
        }
        if (RocketRoute.movementHeld()) {
            OverlayService.feedback(context, RocketRoute.movementBlocked());
            return;
        }
        if (MaxRoute.movementHeld()) {
            OverlayService.feedback(context, MaxRoute.movementBlocked());
            return;
        }
        if (FeedRoute.movementHeld()) {
            OverlayService.feedback(context, FeedRoute.movementBlocked());
            return;
        }
        FeedRoute.pause("Ruta en pausa · cambió la caminata");
        if (RaidRoute.movementHeld()) {
            OverlayService.feedback(context, RaidRoute.movementBlocked());
            return;
        }
        RocketRoute.pause("Ruta en pausa · cambió la caminata");
        MaxRoute.pause("Ruta en pausa · cambió la caminata");
        RaidRoute.pause("Ruta en pausa · cambió la caminata");
        ShinySearch.pause("Pausado por ti");
        PrivateGymRoute.stop(context);
        if (!ProAccess.require(context)) return;
        if (!running && current == null) {
            Toast.makeText(context, UiStrings.t("Espera la ubicación actual."), Toast.LENGTH_LONG).show();
            return;
        }
        if (!permitted(context)) {
            Toast.makeText(context, UiStrings.t("Selecciona Ixtarex como ubicación simulada."), Toast.LENGTH_LONG).show();
            return;
        }
        context.startForegroundService(new Intent(context, NativeGpsService.class).setAction("WALK_ROUTE")
                        .putExtra("lat", running ? latitude : current.getLatitude())
                        .putExtra("lon", running ? longitude : current.getLongitude())
                        .putExtra("routeName", path.name).putExtra("routePoints", path.packed())
                        .putExtra("profileSpeed", path.profile.speed)
                        .putExtra("profileCapture", path.profile.capture)
                        .putExtra("profileSpin", path.profile.spin)
                        .putExtra("routeMode", mode).putExtra("routeLaps", laps)
                .putExtra("routeMenuReturn", returnTarget));
    }
    static void flyRoute(Context context, RoutePath path) {
        flyRoute(context, path, 0, 1);
    }
    static void flyRoute(Context context, RoutePath path, int mode, int laps) {
        flyRoute(context, path, mode, laps, null);
    }
    static void flyRoute(Context context, RoutePath path, int mode, int laps, ResultReceiver returnTarget) {
        flyRoute(context, path, mode, laps, returnTarget, () -> true);
    }
    static void flyRoute(Context context, RoutePath path, int mode, int laps, ResultReceiver returnTarget,
                         java.util.function.BooleanSupplier valid) {
        if (PrivateGymRoute.movementHeld()) {
            OverlayService.feedback(context, PrivateGymRoute.movementBlocked());
            return;
        }
        if (RocketRoute.movementHeld()) {
            OverlayService.feedback(context, RocketRoute.movementBlocked());
            return;
        }
        if (MaxRoute.movementHeld()) {
            OverlayService.feedback(context, MaxRoute.movementBlocked());
            return;
        }
        if (FeedRoute.movementHeld()) {
            OverlayService.feedback(context, FeedRoute.movementBlocked());
            return;
        }
        FeedRoute.pause("Ruta en pausa · cambió la caminata");
        if (RaidRoute.movementHeld()) {
            OverlayService.feedback(context, RaidRoute.movementBlocked());
            return;
        }
        RocketRoute.pause("Ruta en pausa · cambió la caminata");
        MaxRoute.pause("Ruta en pausa · cambió la caminata");
        RaidRoute.pause("Ruta en pausa · cambió la caminata");
        ShinySearch.pause("Pausado por ti");
        PrivateGymRoute.stop(context);
        if (!ProAccess.require(context)) return;
        if (!permitted(context)) {
            Toast.makeText(context, UiStrings.t("Selecciona Ixtarex como ubicación simulada."), Toast.LENGTH_LONG).show();
            return;
        }
        double[] first = path.points.get(0);
        Runnable start = () -> context.startForegroundService(new Intent(context, NativeGpsService.class)
                .setAction("FLY_ROUTE")
                .putExtra("lat", first[0]).putExtra("lon", first[1])
                .putExtra("routeName", path.name).putExtra("routePoints", path.packed())
                .putExtra("profileSpeed", path.profile.speed)
                .putExtra("profileCapture", path.profile.capture)
                .putExtra("profileSpin", path.profile.spin)
                .putExtra("routeMode", mode).putExtra("routeLaps", laps)
                .putExtra("guard_flight_ready", true)
                .putExtra("routeMenuReturn", returnTarget));
        Runnable checked = () -> { if (valid.getAsBoolean()) start.run(); };
        if (!CaptureBridge.beforeFlight(checked)) checked.run();
    }
    static void teleport(Context context, JSONObject item) {
        if (!FeedStore.prefs(context).getBoolean("demo", false)
                && item.optLong("expires_at") > System.currentTimeMillis() / 1000) {
            teleport(context, item.optDouble("latitude"), item.optDouble("longitude"));
            return;
        }
        Toast.makeText(context, "El encuentro es ficticio o ha caducado.", Toast.LENGTH_LONG).show();
    }
    static void teleport(Context context, double latitude, double longitude) {
        teleport(context, latitude, longitude, false);
    }
    static void teleport(Context context, double latitude, double longitude, boolean trustedUserDestination) {
        if (PrivateGymRoute.movementHeld()) {
            OverlayService.feedback(context, PrivateGymRoute.movementBlocked());
            return;
        }
        if (RocketRoute.movementHeld()) {
            OverlayService.feedback(context, RocketRoute.movementBlocked());
            return;
        }
        if (MaxRoute.movementHeld()) {
            OverlayService.feedback(context, MaxRoute.movementBlocked());
            return;
        }
        if (FeedRoute.movementHeld()) {
            OverlayService.feedback(context, FeedRoute.movementBlocked());
            return;
        }
        FeedRoute.pause("Ruta en pausa · cambió la caminata");
        if (RaidRoute.movementHeld()) {
            OverlayService.feedback(context, RaidRoute.movementBlocked());
            return;
        }
        RocketRoute.pause("Ruta en pausa · cambió la caminata");
        MaxRoute.pause("Ruta en pausa · cambió la caminata");
        RaidRoute.pause("Ruta en pausa · cambió la caminata");
        ShinySearch.pause("Pausado por ti");
        PrivateGymRoute.stop(context);
        if (!TravelMath.valid(latitude, longitude)) {
            Toast.makeText(context, UiStrings.t("Selecciona un destino válido."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!permitted(context)) {
            Toast.makeText(context, UiStrings.t("Elige Ixtarex como aplicación de ubicación simulada en Opciones de desarrollador."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Runnable start = () -> context.startForegroundService(new Intent(context, NativeGpsService.class)
                .setAction("TELEPORT").putExtra("lat", latitude).putExtra("lon", longitude)
                .putExtra("guard_flight_ready", true));
        if (!CaptureBridge.beforeFlight(start, trustedUserDestination)) start.run();
    }
    @Override public void onCreate() { super.onCreate(); CaptureBridge.ensure(this); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        boolean recovered = intent == null;
        if (intent != null && intent.hasExtra("rocketTicket")
                && !RocketRoute.owns(intent.getLongExtra("rocketTicket", 0))) return START_STICKY;
        if (intent != null && intent.hasExtra("maxTicket")
                && !MaxRoute.owns(intent.getLongExtra("maxTicket", 0))) return START_STICKY;
        if (intent != null && intent.hasExtra("feedTicket")
                && !FeedRoute.owns(intent.getLongExtra("feedTicket", 0))) return START_STICKY;
        if (intent != null && !intent.hasExtra("feedTicket")
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) {
            if (FeedRoute.movementHeld()) return START_STICKY;
            FeedRoute.pause("Ruta en pausa · cambió la caminata");
        }
        if (intent != null && intent.hasExtra("raidTicket")
                && !RaidRoute.owns(intent.getLongExtra("raidTicket", 0))) return START_STICKY;
        if (intent != null && RocketRoute.movementHeld()
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) return START_STICKY;
        if (intent != null && MaxRoute.movementHeld()
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) return START_STICKY;
        if (intent != null && RaidRoute.movementHeld()
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) return START_STICKY;
        if (intent != null && RocketRoute.active() && !intent.hasExtra("rocketTicket")
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) {
            RocketRoute.pause("Ruta en pausa · cambió la caminata");
        }
        if (intent != null && MaxRoute.active() && !intent.hasExtra("maxTicket")
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) {
            MaxRoute.pause("Ruta en pausa · cambió la caminata");
        }
        if (intent != null && RaidRoute.active() && !intent.hasExtra("raidTicket")
                && Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction())) {
            RaidRoute.pause("Ruta en pausa · cambió la caminata");
        }
        if (intent != null && PrivateGymRoute.movementHeld() && (intent.getAction() == null
                || Arrays.asList("WALK", "WALK_ROUTE", "TELEPORT", "FLY_ROUTE",
                "RESUME_SAVED", "RESUME_OFFICIAL", "RESUME_JOURNEY")
                .contains(intent.getAction()))) return START_STICKY;
        if (intent != null && intent.getBooleanExtra("mapTap", false) && MapNavigation.routeBlocks()) {
            return START_STICKY;
        }
        if (intent != null && "STOP_JOURNEY".equals(intent.getAction())) {
            clearPendingMovement();
            completedRoute = null;
            completedOwner = "";
            RouteRecovery.clear(this, GameAccount.snapshot().key);
            endJourney(true);
            pausedOfficialWalker = null;
            pausedSavedWalker = null;
            routeWalker = null;
            walking = false;
            officialRoutePaused = false;
            savedRoutePaused = false;
            officialRouteKey = "";
            activeRoute = null;
            walkingRoute = null;
            return START_STICKY;
        }
        if (intent != null && "RESUME_JOURNEY".equals(intent.getAction())) {
            String account = GameAccount.snapshot().key;
            RouteRecovery.Saved saved = RouteRecovery.read(this, account);
            if (!running || account.isEmpty() || !GameVisibility.visible(this)
                    || !CaptureBridge.mapVisible() || !OfficialRoute.locationFresh()) {
                OverlayService.feedback(this, "Espera a que el juego informe tu ubicación");
                return START_STICKY;
            }
            if (saved != null && !saved.official.isEmpty()) {
                OfficialRoute official = OfficialRoute.current();
                if (official != null && saved.official.equals(official.key())) {
                    AutoRouteDriver.resume(this);
                    RouteMenuReturn.accepted(intent);
                } else {
                    OverlayService.feedback(this, "Abre la misma ruta oficial en Pokémon GO para continuar");
                }
                return START_STICKY;
            }
            if (!account.equals(journeyOwner) || pausedSavedWalker == null) {
                if (saved == null) return START_STICKY;
                endJourney(false);
                journeyOwner = account;
                journeyGeneration = GameAccount.snapshot().generation;
                pausedSavedWalker = saved.walker;
                journeyAutomation = new RouteAutomation(
                        this, account, saved.walker.path.profile);
            }
            intent.setAction("RESUME_SAVED");
        }
        if (intent != null && "RESUME_SAVED".equals(intent.getAction())) {
            if (pausedSavedWalker != null && journeyOwner.equals(GameAccount.snapshot().key)
                    && ProAccess.allowed(this)
                    && GameVisibility.visible(this) && CaptureBridge.mapVisible()
                    && OfficialRoute.locationFresh()) {
                routeWalker = pausedSavedWalker;
                pausedSavedWalker = null;
                savedRoutePaused = false;
                walking = true;
                journeyReason = "";
                locationRecovery.reset();
                if (journeyAutomation != null) journeyAutomation.resume();
                previous = SystemClock.elapsedRealtime();
                RouteMenuReturn.accepted(intent);
            }
            return START_STICKY;
        }
        if (intent != null && intent.hasExtra("privateTicket")
                && !PrivateGymRoute.owns(intent.getLongExtra("privateTicket", 0)))
            return START_NOT_STICKY;
        if (intent != null && ("WALK".equals(intent.getAction())
                || "WALK_ROUTE".equals(intent.getAction()) || "TELEPORT".equals(intent.getAction())
                || "PAUSE".equals(intent.getAction())))
            privateRouteTicket = intent.getLongExtra("privateTicket", 0);
        if (GameSessionLifecycle.closing()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && !intent.getBooleanExtra("guard_flight_ready", false)
                && !"VISIBILITY".equals(intent.getAction())) CaptureBridge.cancelFlight();
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ("STOP_OFFICIAL".equals(intent.getAction())
                || "FINISH_OFFICIAL".equals(intent.getAction())
                || "PAUSE_OFFICIAL".equals(intent.getAction())
                || "RESUME_OFFICIAL".equals(intent.getAction()))) {
            String key = intent.getStringExtra("officialKey");
            String owner = intent.getStringExtra("officialOwner");
            if (key == null || !key.equals(officialRouteKey) || officialRouteKey.isEmpty()
                    || owner == null || !owner.equals(journeyOwner)) return START_STICKY;
            if ("RESUME_OFFICIAL".equals(intent.getAction())) {
                if (pausedOfficialWalker != null && journeyOwner.equals(GameAccount.snapshot().key)
                        && officialAllowed(this, key) && OfficialRoute.locationFresh()) {
                    routeWalker = pausedOfficialWalker;
                    pausedOfficialWalker = null;
                    walking = true;
                    officialRoutePaused = false;
                    journeyReason = "";
                    locationRecovery.reset();
                    double[] target = routeWalker.target();
                    targetLatitude = target[0];
                    targetLongitude = target[1];
                    previous = SystemClock.elapsedRealtime();
                }
                return START_STICKY;
            }
            if ("PAUSE_OFFICIAL".equals(intent.getAction())) {
                if (!journeyReason.equals("Ubicación perdida · pulsa Reanudar")
                        && !journeyReason.equals("Ruta pausada · saliste del juego"))
                    journeyReason = "Ruta pausada · pulsa Reanudar";
                if (officialRoutePaused) return START_STICKY;
                if (routeWalker != null) pausedOfficialWalker = routeWalker;
                officialRoutePaused = true;
            } else {
                endJourney(false);
                if ("FINISH_OFFICIAL".equals(intent.getAction())) {
                    RouteRecovery.clearOfficial(this, owner, key);
                    Log.i("IxtarexRoute", "Official journey closed; recovery cleared");
                }
                pausedOfficialWalker = null;
                officialRouteKey = "";
                officialRoutePaused = false;
                officialAtEnd = false;
            }
            walking = false;
            routeWalker = null;
            checkpoint();
            walkingRoute = null;
            activeRoute = null;
            streetWalk = false;
            stickY = 0;
            stickX = 0;
            clearPendingMovement();
            return START_STICKY;
        }
        if (intent == null || "RECOVER".equals(intent.getAction())) {
            if (running) return START_STICKY;
            Location saved = lastLocation(this);
            if (saved == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            intent = new Intent().putExtra("lat", saved.getLatitude()).putExtra("lon", saved.getLongitude());
        }
        if ("VISIBILITY".equals(intent.getAction()) || "PAUSE".equals(intent.getAction())) {
            stickY = 0;
            stickX = 0;
            if ("PAUSE".equals(intent.getAction())) {
                pauseJourney("Ruta pausada · pulsa Reanudar");
                streetWalk = false;
                pendingMovement = null;
                OverlayService.feedback(this, UiStrings.t("Caminata detenida"));
            }
            if (stick != null) stick.invalidate();
            if (!running) stopSelf();
            return running ? START_STICKY : START_NOT_STICKY;
        }
        double latitude = intent.getDoubleExtra("lat", Double.NaN);
        double longitude = intent.getDoubleExtra("lon", Double.NaN);
        if (!TravelMath.valid(latitude, longitude)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean flying = "FLY_ROUTE".equals(intent.getAction());
        boolean route = "WALK_ROUTE".equals(intent.getAction()) || flying;
        boolean directWalk = "WALK".equals(intent.getAction()) || (route && !flying);

        String officialKey = intent.getStringExtra("officialKey");
        if (officialKey != null && !officialAllowed(this, officialKey))
            return running ? START_STICKY : START_NOT_STICKY;
        if (route && !intent.getBooleanExtra("street", false)
                && !ProAccess.require(this)) return running ? START_STICKY
                : START_NOT_STICKY;
        double targetLatitude = intent.getDoubleExtra("targetLat", Double.NaN);
        double targetLongitude = intent.getDoubleExtra("targetLon", Double.NaN);
        RouteWalker importedWalker = null;
        if (route) {
            try {
                importedWalker = new RouteWalker(RoutePath.unpack(intent.getStringExtra("routeName"),
                        intent.getDoubleArrayExtra("routePoints")), intent.getIntExtra("routeMode", 0),
                        intent.getIntExtra("routeLaps", 1), intent.getBooleanExtra("street", false));
                importedWalker.path.profile = new RouteProfile(intent.getDoubleExtra("profileSpeed", 0),
                        intent.getIntExtra("profileCapture", -1), intent.getIntExtra("profileSpin", -1));
                double[] imported = importedWalker.target();
                targetLatitude = imported[0];
                targetLongitude = imported[1];
            }
            catch (IllegalArgumentException exception) {
                Toast.makeText(this, UiStrings.t("Ruta inválida"), Toast.LENGTH_LONG).show();
                if (!running) stopSelf();
                return START_NOT_STICKY;
            }
        }
        if (directWalk && !TravelMath.valid(targetLatitude, targetLongitude)) return START_NOT_STICKY;
        if (directWalk && !route && !RoutePath.canWalkDirect(
                running ? NativeGpsService.latitude : latitude,
                running ? NativeGpsService.longitude : longitude,
                targetLatitude, targetLongitude)) {
            Toast.makeText(this, UiStrings.t("Ese punto está a más de 20 km. Usa Volar."), Toast.LENGTH_LONG).show();
            return START_NOT_STICKY;
        }
        if (!directWalk && running && !intent.getBooleanExtra("guard_flight_ready", false)) {
            double travel = TravelMath.metres(NativeGpsService.latitude, NativeGpsService.longitude, latitude, longitude);
            if (travel >= 50) {
                Intent guarded = new Intent(intent).putExtra("guard_flight_ready", true);
                if (CaptureBridge.beforeFlight(() -> {
                    if (running) onStartCommand(guarded, flags, startId);
                })) return START_STICKY;
            }
        }
        // A map tap while a route is paused keeps the paused journey.
        if (!intent.getBooleanExtra("mapTap", false) || !officialRoutePaused && !savedRoutePaused) {
            if (importedWalker != null && !importedWalker.street
                    && GameAccount.snapshot().key.isEmpty()) {
                OverlayService.feedback(this, "Espera a que se confirme la cuenta del juego");
                return running ? START_STICKY : START_NOT_STICKY;
            }
            endJourney(true);
            completedRoute = null;
            completedOwner = "";
            journeyGeneration = GameAccount.snapshot().generation;
            journeyOwner = importedWalker != null && !importedWalker.street
                    ? GameAccount.snapshot().key : "";
            if (importedWalker != null && !importedWalker.street && officialKey == null)
                journeyAutomation = new RouteAutomation(this, journeyOwner, importedWalker.path.profile);
            pausedOfficialWalker = null;
            officialRouteKey = officialKey == null ? "" : officialKey;
            officialRoutePaused = false;
            officialAtEnd = false;
            pausedSavedWalker = null;
            savedRoutePaused = false;
        }
        routeWalker = importedWalker;
        checkpoint();
        movementPresentationSerial++;
        pendingRouteReturn = RouteMenuReturn.from(intent);
        pendingScopedMovement = pendingRouteReturn != null || intent.hasExtra("officialKey")
                || intent.hasExtra("privateTicket") || intent.hasExtra("rocketTicket")
                || intent.hasExtra("maxTicket") || intent.hasExtra("raidTicket")
                || intent.hasExtra("feedTicket");
        pendingMovement = route
                ? (importedWalker.street
                ? String.format(Locale.getDefault(),
                UiStrings.t("Caminata por calles · %.1f km/h"),
                FeatureSettings.speedTenths(this) / 10.0)
                : UiStrings.t("Ruta iniciada · ") + importedWalker.path.name)
                : directWalk
                ? String.format(Locale.getDefault(), UiStrings.t("Caminata iniciada · %.1f km/h"),
                FeatureSettings.speedTenths(this) / 10.0)
                : "TELEPORT".equals(intent.getAction()) ? "Vuelo realizado" : null;
        if (flying) pendingMovement = "Vuelo realizado · ruta iniciada · "
                + importedWalker.path.name;
        walking = directWalk || flying;
        NativeGpsService.targetLatitude = targetLatitude;
        NativeGpsService.targetLongitude = targetLongitude;
        if (running) {
            if (!directWalk) {
                NativeGpsService.latitude = latitude;
                NativeGpsService.longitude = longitude;
                savePosition();
                pendingFeedRefresh = true;
            }
            stickY = 0;
            stickX = 0;
            if (stick != null) stick.invalidate();
            return START_STICKY;
        }
        if (!permitted(this) || !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("gps", UiStrings.t("GPS integrado"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 61,
                new Intent(this, NativeGpsService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(6, new Notification.Builder(this, "gps")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(UiStrings.t("Ixtarex · GPS integrado activo"))
                .setContentText(UiStrings.t("Mantiene la posición; mueve el joystick para caminar"))
                .setOngoing(true).addAction(new Notification.Action.Builder(null,
                        UiStrings.t("Detener GPS"), stop).build()).build());

        locations = getSystemService(LocationManager.class);
        NativeGpsService.latitude = latitude;
        NativeGpsService.longitude = longitude;
        altitude = intent.getDoubleExtra("alt", 0);
        try {
            add(LocationManager.GPS_PROVIDER);
            gpsAdded = true;
            add(LocationManager.NETWORK_PROVIDER);
            networkAdded = true;
            try {
                add(LocationManager.FUSED_PROVIDER);
                fusedAdded = true;
            } catch (RuntimeException exception) {
                Log.w("IxtarexGps", "Framework fused provider unavailable: "
                        + exception.getClass().getSimpleName());
            }
            googleGps = FusedGpsBridge.get(this);
            googleGps.start();
            publishAll(0, new double[]{0, 0});
            showController();
            running = true;
            GameSessionLifecycle.ensure(this);
            ServiceRecovery.started(this, ServiceRecovery.GPS, recovered);
            pendingFeedRefresh = true;
            savePosition();
            previous = SystemClock.elapsedRealtime();
            gpsThread = new HandlerThread("IxtarexGps");
            gpsThread.start();
            gpsHandler = new Handler(gpsThread.getLooper());
            gpsHandler.post(tick);
        } catch (RuntimeException exception) {
            Toast.makeText(this, UiStrings.t("No se pudo iniciar el GPS integrado. Revisa ubicación simulada y cierra otros GPS."),
                    Toast.LENGTH_LONG).show();
            stopSelf();
        }
        return START_STICKY;
    }

    private void add(String provider) {
        locations.addTestProvider(provider, false, false, false, false, true, true, true, 1, 1);
        locations.setTestProviderEnabled(provider, true);
    }
    private void publishAll(double speed, double[] unit) {
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setSpeed((float) speed);
        location.setBearing((float) ((Math.toDegrees(Math.atan2(unit[0], unit[1])) + 360) % 360));
        location.setVerticalAccuracyMeters(3);
        location.setSpeedAccuracyMetersPerSecond(0.1f);
        location.setBearingAccuracyDegrees(1);
        publish(LocationManager.GPS_PROVIDER, location);
        publish(LocationManager.NETWORK_PROVIDER, location);
        if (fusedAdded) publish(LocationManager.FUSED_PROVIDER, location);
        googleGps.offer(location);
        publishedPosition = new double[]{location.getLatitude(), location.getLongitude()};
        displayPosition = new FeedDistance.Origin(location.getLatitude(), location.getLongitude(),
                location.getElapsedRealtimeNanos() / 1_000_000L, GameAccount.snapshot());
        long now = SystemClock.elapsedRealtime();
        if (lastPublished != 0) maxPublishGap = Math.max(maxPublishGap, now - lastPublished);
        lastPublished = now;
        publishCount++;
    }
    private void publish(String provider, Location source) {
        Location location = new Location(source);
        location.setProvider(provider);
        locations.setTestProviderLocation(provider, location);
    }

    static String googleStatus(Context context) {
        return running ? FusedGpsBridge.get(context).status() : UiStrings.t("en espera");
    }

    @Override protected synchronized void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("running=" + running + " walking=" + walking
                + " frameworkFused=" + fusedAdded + " published=" + publishCount
                + " maxGapMs=" + maxPublishGap);
        writer.println("raidStartBlocker=" + RouteStartBlocker.current()
                + " savedPaused=" + savedRoutePaused + " officialPaused=" + officialRoutePaused);
        writer.println("cameraHeading=" + cameraHeading + " cameraReady=" + CaptureBridge.cameraReady()
                + " stick=" + stickX + "," + stickY
                + " geographic=" + moveEast + "," + moveNorth);
        writer.println(CaptureBridge.protectionDiagnostic());
        writer.println("research=" + CaptureBridge.researchStatus().replace("\n", " | "));
        if (routeWalker != null) writer.println("routeWaypoint=" + routeWalker.index() + "/"
                + routeWalker.size() + " lap=" + routeWalker.lap() + "/" + routeWalker.laps);
        if (googleGps != null) writer.println(googleGps.diagnostic());
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Rect bounds() {
        if (Build.VERSION.SDK_INT >= 30) return windows.getCurrentWindowMetrics().getBounds();
        Point point = new Point();
        windows.getDefaultDisplay().getSize(point);
        return new Rect(0, 0, point.x, point.y);
    }

    private JoystickPosition.Area controllerArea() {
        Rect screen = bounds();
        return new JoystickPosition.Area(screen.width(), screen.height(),
                layout.width, layout.height, dp(24), dp(48));
    }

    private String controllerPositionKey() {
        Rect screen = bounds();
        return JoystickPosition.key(screen.width(), screen.height());
    }

    private void restoreControllerPosition() {
        SharedPreferences preferences = FeedStore.prefs(this);
        String key = controllerPositionKey();
        JoystickPosition.Area area = controllerArea();
        float savedX = Float.NaN;
        float savedY = Float.NaN;
        try {
            savedX = preferences.getFloat(key + "_x", Float.NaN);
            savedY = preferences.getFloat(key + "_y", Float.NaN);
        } catch (ClassCastException ignored) {
            // Stored under another type: fall back to the default position.
        }
        if (!JoystickPosition.valid(savedX) || !JoystickPosition.valid(savedY)) {
            savedX = Float.NaN;
            savedY = Float.NaN;
        }
        layout.x = area.restoreX(savedX, dp(10));
        layout.y = area.restoreY(savedY, dp(250));
    }

    private void saveControllerPosition() {
        JoystickPosition.Area area = controllerArea();
        String key = controllerPositionKey();
        FeedStore.prefs(this).edit()
                .putFloat(key + "_x", area.normalX(layout.x))
                .putFloat(key + "_y", area.normalY(layout.y))
                .apply();
    }
    private void showController() {
        windows = getSystemService(WindowManager.class);
        controller = new LinearLayout(this);
        controller.setOrientation(LinearLayout.VERTICAL);
        controller.setBackgroundColor(Color.TRANSPARENT);
        TextView handle = new TextView(this);
        handle.setText(UiStrings.t("⠿  MOVER"));
        handle.setShadowLayer(dp(2), 0, 0, Color.BLACK);
        handle.setTextColor(0xccffffff);
        handle.setTextSize(11);
        handle.setGravity(Gravity.CENTER);
        controller.addView(handle, new LinearLayout.LayoutParams(-1, dp(28)));
        boolean compact = bounds().width() / getResources().getDisplayMetrics().density < 600;
        int size = dp(compact ? 112 : 140);
        stick = new Stick();
        controller.addView(stick, new LinearLayout.LayoutParams(size, size));
        TextView hide = new TextView(this);
        hide.setText(UiStrings.t("OCULTAR"));
        hide.setTextColor(0xccffffff);
        hide.setShadowLayer(dp(2), 0, 0, Color.BLACK);
        hide.setTextSize(11);
        hide.setGravity(Gravity.CENTER);
        hide.setOnClickListener(view -> showJoystick(this, false));
        controller.addView(hide, new LinearLayout.LayoutParams(-1, dp(36)));
        layout = new WindowManager.LayoutParams(size, size + dp(64),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        restoreControllerPosition();
        handle.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int x, y; String coordinateSpace; boolean dragging;
            @Override public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    sx = event.getRawX(); sy = event.getRawY();
                    x = layout.x; y = layout.y; coordinateSpace = controllerPositionKey();
                    dragging = true;
                } else if (!dragging || !coordinateSpace.equals(controllerPositionKey())) {
                    return true;
                } else {
                    JoystickPosition.Area area = controllerArea();
                    if (action == MotionEvent.ACTION_MOVE) {
                        layout.x = area.clampX(x + (int) (event.getRawX() - sx));
                        layout.y = area.clampY(y + (int) (event.getRawY() - sy));
                        windows.updateViewLayout(controller, layout);
                    } else if (action == MotionEvent.ACTION_UP) {
                        saveControllerPosition();
                        dragging = false;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        // Restore the position from the start of the drag without saving it.
                        layout.x = area.clampX(x);
                        layout.y = area.clampY(y);
                        windows.updateViewLayout(controller, layout);
                        dragging = false;
                    }
                }
                return true;
            }
        });
        controller.setVisibility(View.GONE);
        windows.addView(controller, layout);
        attached = true;
        CaptureBridge.ensure(this);
    }
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (!attached || controller == null || layout == null) return;
        try { windows.removeView(controller); } catch (RuntimeException ignored) { }
        attached = false;
        showController();
    }
    @Override public synchronized void onDestroy() {
        clearPendingMovement();
        completedRoute = null;
        completedOwner = "";
        checkpoint();
        if (journeyAutomation != null) journeyAutomation.end();
        journeyOwner = "";
        boolean wasRunning = running;
        if (running) savePosition();
        running = false;
        walking = false;
        ShinySearch.pause("Búsqueda en pausa · vuelve al juego");
        officialRouteKey = "";
        officialRoutePaused = false;
        officialAtEnd = false;
        pausedOfficialWalker = null;
        pausedSavedWalker = null;
        savedRoutePaused = false;
        walkingRoute = null;
        activeRoute = null;
        stickY = 0;
        stickX = 0;
        if (gpsHandler != null) gpsHandler.removeCallbacksAndMessages(null);
        if (gpsThread != null) gpsThread.quitSafely();
        handler.removeCallbacksAndMessages(null);
        if (attached) try { windows.removeView(controller); } catch (RuntimeException ignored) { }
        if (googleGps != null) googleGps.stop();
        if (locations != null) {
            if (gpsAdded) try {
                locations.removeTestProvider(LocationManager.GPS_PROVIDER);
            } catch (RuntimeException ignored) { }
            if (networkAdded) try {
                locations.removeTestProvider(LocationManager.NETWORK_PROVIDER);
            } catch (RuntimeException ignored) { }
        }
        if (locations != null && fusedAdded) try {
            locations.removeTestProvider(LocationManager.FUSED_PROVIDER);
        } catch (RuntimeException ignored) { }
        if (wasRunning) FeedControl.positionChanged(this);
        ServiceRecovery.stopped(this, ServiceRecovery.GPS);
        CaptureBridge.releaseIfUnused();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private final RouteLocationRecovery locationRecovery = new RouteLocationRecovery();
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            synchronized (NativeGpsService.this) {
                if (!running) return;
                long now = SystemClock.elapsedRealtime();
                double seconds = Math.min(1, Math.max(0, (now - previous) / 1000.0));
                previous = now;
                KeyguardManager keyguard = getSystemService(KeyguardManager.class);
                PowerManager power = getSystemService(PowerManager.class);
                boolean screenOff = keyguard.isKeyguardLocked()
                        || !power.isInteractive();
                boolean gameVisible = !screenOff && GameVisibility.visible(NativeGpsService.this);
                // Leaving the game or turning the screen off pauses the journey once.
                boolean leftGame = !gameVisible;
                if (leftGame && !backgroundPaused) {
                    backgroundPaused = true;
                    stickX = stickY = 0;
                    pauseJourney("Ruta pausada · saliste del juego");
                    if (!officialRouteKey.isEmpty())
                        handler.post(() -> AutoRouteDriver.stop(NativeGpsService.this));
                } else if (!leftGame) {
                    backgroundPaused = false;
                }
                boolean sticksVisible = FeedStore.prefs(NativeGpsService.this)
                        .getBoolean("gps_joystick_visible", true)
                        && GameVisibility.visible(NativeGpsService.this)
                        && CaptureBridge.mapVisible() && !OverlayService.panelOpen;
                cameraHeading = CaptureBridge.cameraHeading();
                boolean dirtySticks = (stickX != 0 || stickY != 0)
                        && (screenOff || !sticksVisible
                                || !Double.isFinite(cameraHeading));
                boolean sticksHidden = screenOff || !sticksVisible;
                if (sticksHidden || !Double.isFinite(cameraHeading)) {
                    boolean waitedForCamera = sticksVisible && !screenOff
                            && !Double.isFinite(cameraHeading)
                            && (stickX != 0 || stickY != 0);
                    stickX = stickY = 0;
                    if (waitedForCamera && !cameraWaitNotified) {
                        cameraWaitNotified = true;
                        handler.post(() -> OverlayService.feedback(NativeGpsService.this,
                                UiStrings.t("Esperando orientación de la cámara")));
                    }
                }
                double[] direction = NavigationMath.cameraDirection(stickX, stickY, cameraHeading);
                moveEast = direction[0];
                moveNorth = direction[1];
                if (routeWalker != null && !routeWalker.street
                        && !ProAccess.allowed(NativeGpsService.this)) {
                    pauseJourney("Ruta pausada · se requiere Pro");
                    endJourney(false);
                    walking = false;
                    routeWalker = null;
                    pausedOfficialWalker = null;
                    pausedSavedWalker = null;
                    savedRoutePaused = false;
                    officialRouteKey = "";
                    officialRoutePaused = false;
                    officialAtEnd = false;
                    walkingRoute = null;
                    streetWalk = false;
                    pendingMovement = null;
                }
                handler.post(() -> {
                    if (controller != null) {
                        controller.setVisibility(!screenOff && sticksVisible && !ShinyScreen.fullScreen()
                                ? View.VISIBLE : View.GONE);
                        if (dirtySticks) stick.invalidate();
                    }
                });

                String account = GameAccount.snapshot().key;
                if (!journeyOwner.isEmpty() && !account.isEmpty() && (!journeyOwner.equals(account)
                        || journeyGeneration != GameAccount.snapshot().generation)) {
                    pauseJourney("Ruta pausada · cambió la cuenta");
                    endJourney(false);
                    routeWalker = pausedOfficialWalker = pausedSavedWalker = null;
                    officialRouteKey = "";
                    officialRoutePaused = false;
                    savedRoutePaused = false;
                }
                boolean locationHold = false;
                if (walking && !journeyOwner.isEmpty()) {
                    if (OfficialRoute.locationFresh() && !account.isEmpty()
                            && (officialRouteKey.isEmpty() || (OfficialRoute.current() != null
                            && OfficialRoute.current().readable))) {
                        locationRecovery.sample(now, true);
                        journeyReason = CaptureBridge.mapVisible()
                                ? "" : "Encuentro abierto · recorrido en espera";
                        locationHold = !CaptureBridge.mapVisible();
                    } else {
                        int sample = locationRecovery.sample(now, false);
                        journeyReason = "Recuperando la ubicación";
                        locationHold = true;
                        if (sample == 2) {
                            pauseJourney("Ubicación perdida · pulsa Reanudar");
                            if (!officialRouteKey.isEmpty())
                                handler.post(() -> AutoRouteDriver.stop(NativeGpsService.this));
                        }
                    }
                }
                locationHold |= ((!OfficialRoute.locationFresh() || !CaptureBridge.mapVisible())
                        && (RocketRoute.active() || RaidRoute.active() || MaxRoute.active()));

                if (journeyAutomation != null && !locationHold && walking)
                    journeyAutomation.tick(NativeGpsService.this);
                journeySpeed = journeyAutomation != null ? journeyAutomation.speed(NativeGpsService.this)
                        : FeatureSettings.speedTenths(NativeGpsService.this) / 10.0;
                double metres = journeySpeed / 3.6 * seconds;
                double previousLatitude = latitude, previousLongitude = longitude;
                double[] position = locationHold || FeedRoute.movementHeld()
                        || RaidRoute.movementHeld() || MaxRoute.movementHeld()
                        || RocketRoute.movementHeld() || PrivateGymRoute.movementHeld()
                        ? new double[]{latitude, longitude} : walking
                        ? routeWalker != null ? routeWalker.advance(latitude, longitude, metres)
                        : NavigationMath.toward(latitude, longitude, targetLatitude, targetLongitude, metres)
                        : NavigationMath.step(latitude, longitude, moveEast, moveNorth, metres);
                double[] bearing = NavigationMath.direction(previousLatitude, previousLongitude,
                        position[0], position[1]);
                latitude = position[0];
                longitude = position[1];
                if (now - lastSaved >= 1000) savePosition();
                boolean pointArrival = walking && (routeWalker != null
                        ? routeWalker.finished() : TravelMath.metres(latitude, longitude,
                        targetLatitude, targetLongitude) < 0.05);
                if (routeWalker != null) {
                    double[] next = routeWalker.target();
                    targetLatitude = next[0];
                    targetLongitude = next[1];
                }
                RouteWalker displayWalker = savedRoutePaused ? pausedSavedWalker
                        : officialRoutePaused ? pausedOfficialWalker
                        : pointArrival ? null : routeWalker;
                walkingRoute = displayWalker == null || displayWalker.street
                        ? null : displayWalker.path.name;
                walkingIndex = displayWalker == null ? 0 : displayWalker.index();
                walkingSize = displayWalker == null ? 0 : displayWalker.size();
                activeRoute = displayWalker;
                walkingLap = displayWalker == null ? 0 : displayWalker.lap();
                walkingLaps = displayWalker == null ? 0 : displayWalker.mode
                        == 0 ? 1 : displayWalker.laps;
                streetWalk = displayWalker != null && displayWalker.street;
                if (pointArrival) {
                    if (officialRouteKey.isEmpty()) {
                        if (routeWalker != null && !routeWalker.street) {
                            completedRoute = routeWalker;
                            completedOwner = journeyOwner;
                        }
                        endJourney(true);
                    } else {
                        checkpoint();
                        officialAtEnd = true;
                    }
                    walking = false;
                    routeWalker = null;
                    journeyReason = "Recorrido terminado";
                } else if (now - checkpointAt >= 5000) {
                    checkpoint();
                }
                double actualSpeed = seconds > 0 ? TravelMath.metres(previousLatitude, previousLongitude,
                        latitude, longitude) / seconds : 0;
                try {
                    publishAll(actualSpeed, bearing);
                } catch (RuntimeException exception) {
                    handler.post(() -> {
                        Toast.makeText(NativeGpsService.this, UiStrings.t("GPS detenido: permiso o proveedor no disponible."), Toast.LENGTH_LONG).show();
                        stopSelf();
                    });
                    return;
                }
                if (pendingFeedRefresh) {
                    pendingFeedRefresh = false;
                    handler.post(() -> FeedControl.positionChanged(NativeGpsService.this));
                }
                if (pendingMovement != null) {
                    String announcement = pendingMovement;
                    pendingMovement = null;
                    ResultReceiver returnTarget = pendingRouteReturn;
                    pendingRouteReturn = null;
                    boolean scoped = pendingScopedMovement;
                    long serial = movementPresentationSerial;
                    handler.post(() -> {
                        synchronized (NativeGpsService.this) {
                            if (!running || serial != movementPresentationSerial) return;
                            if (returnTarget != null) returnTarget.send(1, null);
                            OverlayService.movementStarted(
                                    NativeGpsService.this, announcement, !scoped);
                        }
                    });
                }
                if (pointArrival) handler.postDelayed(() ->
                        OverlayService.feedback(NativeGpsService.this, UiStrings.t("Llegaste al destino")), 1500);
                gpsHandler.postDelayed(this, 250);
            }
        }
    };

    private final class Stick extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Stick() {
            super(NativeGpsService.this);
            setContentDescription(UiStrings.t("Joystick orientado con la cámara: arriba hacia el fondo del mapa; suelta para parar"));
        }

        @Override protected void onDraw(Canvas canvas) {
            float centre = getWidth() / 2f, radius = centre - dp(12);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xe6182b3d);
            canvas.drawCircle(centre, centre, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xeeffffff);
            canvas.drawCircle(centre, centre, radius, paint);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x885fe0b7);
            canvas.drawCircle(centre, centre, radius - dp(8), paint);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xccb7cbd8);
            for (int i = 0; i < 4; i++) {
                canvas.save();
                canvas.rotate(i * 90, centre, centre);
                float y = centre - radius + dp(16);
                canvas.drawLine(centre - dp(4), y + dp(4), centre, y, paint);
                canvas.drawLine(centre, y, centre + dp(4), y + dp(4), paint);
                canvas.restore();
            }

            float x = centre + (float) stickX * (radius - dp(23));
            float y = centre - (float) stickY * (radius - dp(23));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawCircle(x, y + dp(3), dp(25), paint);
            paint.setColor(0xff5fe0b7);
            canvas.drawCircle(x, y, dp(23), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xffeafff8);
            canvas.drawCircle(x, y, dp(22), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff153d39);
            canvas.drawCircle(x, y, dp(5), paint);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            synchronized (NativeGpsService.this) {
                if (FeedRoute.movementHeld() || RaidRoute.movementHeld()
                        || MaxRoute.movementHeld() || RocketRoute.movementHeld()
                        || PrivateGymRoute.movementHeld()) {
                    stickX = stickY = 0;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (!officialRouteKey.isEmpty()) AutoRouteDriver.stop(NativeGpsService.this);
                    cameraWaitNotified = false;
                    FeedRoute.pause("Ruta en pausa · control manual del joystick");
                    ShinySearch.pause("Pausado por ti");
                    PrivateGymRoute.pause("Ruta en pausa · control manual del joystick");
                    RocketRoute.pause("Ruta en pausa · control manual del joystick");
                    MaxRoute.pause("Ruta en pausa · control manual del joystick");
                    RaidRoute.pause("Ruta en pausa · control manual del joystick");
                }
                pauseJourney("Ruta pausada · control manual del joystick");
                if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    stickX = stickY = 0;
                    savePosition();
                    performClick();
                } else {
                    double radius = getWidth() / 2d - dp(12);
                    double[] stick = NavigationMath.stickDirection(
                            (event.getX() - getWidth() / 2d) / radius,
                            (getWidth() / 2d - event.getY()) / radius);
                    stickX = stick[0];
                    stickY = stick[1];
                }
                invalidate();
                return true;
            }
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
