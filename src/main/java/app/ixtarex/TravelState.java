/*
 * Keeps the newest usable position and uses it to show distances to feed entries and to estimate
 * cooldowns from a per-account reference action stored in CooldownDb. Positions come from the
 * platform GPS and passive providers through the LocationListener callbacks, or from
 * NativeGpsService whenever that reports running, which takes precedence. start() must run before
 * fixes arrive and stop() detaches the listener. The record methods save a CooldownReference
 * holding elapsed time, derived wall time, boot count and coordinates, which remaining() later
 * hands to CooldownClock with a destination.
 */
package app.ixtarex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

final class TravelState implements LocationListener {
    private final Context context;
    private final LocationManager manager;
    /**
     * fix is the newest accepted platform location; displayFix holds the same point with its
     * millisecond elapsed time and the account snapshot taken when it arrived, for feed distance
     * checks.
     */
    private Location fix;
    private FeedDistance.Origin displayFix;

    TravelState(Context context) {
        this.context = context;
        manager = context.getSystemService(LocationManager.class);
    }

    /**
     * Without fine-location permission this returns and nothing is registered. Each provider is
     * first seeded from its last known location, then asked for updates every 2000 ms or 1 m on
     * the main looper; a RuntimeException from one provider is swallowed so the other is still
     * tried.
     */
    void start() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) try {
            Location last = manager.getLastKnownLocation(provider);
            // Seeding goes through onLocationChanged so the same validity and recency rules apply
            // to cached fixes.
            if (last != null) onLocationChanged(last);
            manager.requestLocationUpdates(provider, 2000L, 1f, this,
                    Looper.getMainLooper());
        } catch (RuntimeException ignored) {}
    }

    void stop() {
        try {
            // One call detaches this listener from every provider it was registered with.
            manager.removeUpdates(this);
        } catch (RuntimeException ignored) {}
    }

    @Override
    public void onLocationChanged(Location value) {
        // Rejects coordinates TravelMath.valid refuses, then keeps a fix only if it is not older
        // than the stored one by elapsed-realtime nanos, so a stale passive fix cannot replace a
        // newer GPS fix; equal timestamps do replace it.
        if (!TravelMath.valid(value.getLatitude(), value.getLongitude())) return;
        if (fix == null || value.getElapsedRealtimeNanos() >= fix.getElapsedRealtimeNanos()) {
            // Copies the location so the stored fix is independent of the object the provider
            // passed in.
            fix = new Location(value);
            // Nanoseconds are divided down to milliseconds to match SystemClock.elapsedRealtime in
            // displayOrigin, e.g. 5_000_000_000 ns becomes 5000 ms.
            displayFix = new FeedDistance.Origin(value.getLatitude(), value.getLongitude(),
                    value.getElapsedRealtimeNanos() / 1_000_000L, GameAccount.snapshot());
        }
    }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * A NativeGpsService position is stamped with the current wall and elapsed clocks, so it never
     * counts as stale. Otherwise the platform fix is returned as a copy only when its age is 0 up
     * to under 120 s (120_000_000_000 ns); a negative age or an older fix gives null.
     */
    Location current() {
        if (NativeGpsService.running) {
            Location location = new Location("ixtarex");
            location.setLatitude(NativeGpsService.latitude);
            location.setLongitude(NativeGpsService.longitude);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            return location;
        }
        if (fix == null) return null;
        long age = SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos();
        return age >= 0L && age < 120_000_000_000L ? new Location(fix) : null;
    }

    String distance(JSONObject pokemon) {
        double meters = distanceMetres(pokemon);
        // A non-finite distance, such as from a missing origin or missing coordinates, shows the
        // unavailable text instead.
        if (Double.isFinite(meters))
            return FeedDistance.text(meters, Locale.getDefault()) + " " + UiStrings.t("de ti");
        return UiStrings.t("Ubicación no disponible");
    }

    /**
     * The account snapshot, receive time and disconnected flag are gathered once and passed to
     * whichever source answers; the platform origin is returned only while displayFix.valid
     * accepts all three.
     */
    FeedDistance.Origin displayOrigin() {
        AccountSession.Snapshot account = GameAccount.snapshot();
        long receivedAt = SystemClock.elapsedRealtime();
        boolean disconnected = CaptureBridge.displayLocationUnavailable();
        if (NativeGpsService.running) {
            return NativeGpsService.feedDisplayPosition(account, receivedAt, disconnected);
        }
        return displayFix != null && displayFix.valid(account, receivedAt, disconnected)
                ? displayFix : null;
    }

    double distanceMetres(JSONObject pokemon) {
        // Missing coordinates become NaN through the optDouble defaults and are passed on
        // unchanged.
        double latitude = pokemon.optDouble("latitude", Double.NaN);
        double longitude = pokemon.optDouble("longitude", Double.NaN);
        return FeedDistance.metres(displayOrigin(), latitude, longitude);
    }

    private int boot() {
        // Returns -1 when the setting cannot be read; the value is stored in every reference next
        // to its elapsed time.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private CooldownReference reference() {
        return CooldownDb.get(context).read(GameAccount.snapshot().key);
    }

    /**
     * Reports three fallbacks before a time: no account key yet, no stored reference, and a
     * negative age from CooldownClock, which the message treats as an unconfirmed clock after a
     * restart.
     */
    String sinceAction() {
        if (GameAccount.snapshot().key.isEmpty())
            return UiStrings.t("Última acción: esperando la cuenta de Pokémon GO");
        CooldownReference reference = reference();
        if (reference == null)
            return UiStrings.t("Última acción: sin registro para esta cuenta");
        long age = CooldownClock.age(context, reference);
        if (age < 0L)
            return UiStrings.t("Última acción guardada · reloj sin confirmar tras reinicio");
        return UiStrings.t("Desde acción registrada: ") + TravelMath.duration(age)
                + " · " + reference.source;
    }

    String cooldown(double latitude, double longitude) {
        long remaining = remaining(latitude, longitude);
        // A negative remaining time means unknown, whichever of remaining()'s failure cases caused
        // it.
        if (remaining < 0L)
            return UiStrings.t("CD: desconocido · falta registrar última acción");
        return "CD estimado: " + TravelMath.duration(remaining);
    }

    /**
     * Uses the reference-based estimate when one exists; otherwise it falls back to the full
     * cooldown for the distance from the current position, since the time of the last action is
     * unknown.
     */
    String mapCooldown(double latitude, double longitude) {
        long remaining = remaining(latitude, longitude);
        if (remaining >= 0L) return cooldown(latitude, longitude);
        Location origin = current();
        if (origin == null)
            return UiStrings.t("CD: desconocido · sin ubicación ni última acción");
        double distance = TravelMath.metres(origin.getLatitude(), origin.getLongitude(),
                latitude, longitude);
        return UiStrings.t("CD por distancia: ") + TravelMath.duration(TravelMath.cooldownMillis(distance))
                + UiStrings.t(" · última acción desconocida");
    }

    /**
     * Returns -1 when there is no reference, the destination is invalid or CooldownClock throws a
     * RuntimeException; any other value is the time CooldownClock returns for the reference and
     * destination.
     */
    long remaining(double destinationLatitude, double destinationLongitude) {
        CooldownReference reference = reference();
        if (reference == null) return -1L;
        try {
            if (!TravelMath.valid(destinationLatitude, destinationLongitude)) return -1L;
            Location destination = new Location("cooldown");
            destination.setLatitude(destinationLatitude);
            destination.setLongitude(destinationLongitude);
            return CooldownClock.remaining(context, reference, destination);
        } catch (RuntimeException ignored) {
            return -1L;
        }
    }

    String currentCooldown() {
        Location here = current();
        return here == null ? UiStrings.t("CD actual: falta lectura GPS")
                : cooldown(here.getLatitude(), here.getLongitude());
    }

    /**
     * Records the action as happening now; the IllegalArgumentException from record reaches the
     * caller with a message meant for the user.
     */
    void recordManual() {
        record(GameAccount.snapshot(), "manual", SystemClock.elapsedRealtime());
    }

    void recordConfirmed(String source, long occurredAt) {
        AccountSession.Snapshot account = GameAccount.snapshot();
        long now = SystemClock.elapsedRealtime();
        // Events the account snapshot does not accept for this time are dropped before anything is
        // saved.
        if (!account.acceptsEvent(occurredAt, now))
            return;
        try {
            // A missing account or GPS fix makes record throw; here that is swallowed so confirmed
            // events are skipped quietly.
            record(account, source, occurredAt);
        } catch (IllegalArgumentException ignored) {}
    }
    void recordDeployment(AccountSession.Snapshot account, long dropElapsed, double latitude,
                          double longitude) {
        long now = SystemClock.elapsedRealtime();
        // Drops deployments for an unaccepted account, invalid coordinates, or a drop time that is
        // not positive, precedes account.started or lies in the future.
        if (!GameAccount.accepts(account) || !TravelMath.valid(latitude, longitude)
                || dropElapsed < account.started || dropElapsed <= 0L || dropElapsed > now)
            return;
        long age = now - dropElapsed;
        // Receipts older than two hours (7_200_000 ms) are ignored; newer ones keep their own
        // coordinates and time rather than the current position, with wall time backdated by the
        // same age.
        if (age > 2 * 60 * 60_000L) return;
        CooldownDb.get(context).save(account.key, new CooldownReference(
                "Defensor colocado", dropElapsed, System.currentTimeMillis() - age, boot(),
                latitude, longitude));
        Log.i("IxtarexCooldown",
                "Deployment receipt saved with original action time; delay=" + age);
    }

    void clearReference() {
        CooldownDb.get(context).clear(GameAccount.snapshot().key);
    }

    private void record(AccountSession.Snapshot account, String source, long occurredAt) {
        // An empty key or unaccepted account throws, so references are only saved under a
        // confirmed account.
        if (account.key.isEmpty() || !GameAccount.accepts(account))
            throw new IllegalArgumentException(
                    UiStrings.t("Espera a que se confirme la cuenta de Pokémon GO."));
        Location here = current();
        if (here == null) {
            throw new IllegalArgumentException(UiStrings.t(
                    "Espera una lectura GPS reciente antes de registrar la acción."));
        }
        // Wall time is backdated by how long ago the action happened, e.g. elapsedRealtime 100_000
        // and occurredAt 94_000 give now minus 6000 ms; the coordinates are those of the current
        // fix, not of that moment.
        long wallTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - occurredAt);
        CooldownDb.get(context).save(account.key, new CooldownReference(source, occurredAt,
                wallTime, boot(), here.getLatitude(), here.getLongitude()));
    }
}
