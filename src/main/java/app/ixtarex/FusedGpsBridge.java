package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class FusedGpsBridge {
    private static FusedGpsBridge instance;
    private final Executor executor;
    private final Handler worker;
    private final FusedLocationProviderClient client;
    private final MockLocationQueue<Location> queue = new MockLocationQueue<>();
    private volatile String state = UiStrings.t("en espera");
    private volatile long lastAck;
    private volatile long published;
    private volatile long failures;

    private FusedGpsBridge(Context context) {
        HandlerThread thread = new HandlerThread("IxtarexFused");
        thread.start();
        worker = new Handler(thread.getLooper());
        executor = runnable -> worker.post(runnable);
        client = LocationServices.getFusedLocationProviderClient(context);
    }

    static synchronized FusedGpsBridge get(Context context) {
        if (instance == null) {
            instance = new FusedGpsBridge(context.getApplicationContext());
        }
        return instance;
    }

    void start() {
        worker.post(() -> {
            state = "sincronizando";
            lastAck = 0;
            queue.start();
            drive();
        });
    }

    void offer(Location location) {
        Location copied = new Location(location);
        copied.setProvider("fused");
        worker.post(() -> {
            queue.offer(copied);
            drive();
        });
    }

    void stop() {
        worker.post(() -> {
            state = "deteniendo";
            queue.stop();
            drive();
        });
    }

    String status() {
        return "sincronizado".equals(state)
                && SystemClock.elapsedRealtime() - lastAck > 3_000
                ? UiStrings.t("sin respuesta reciente") : state;
    }

    String diagnostic() {
        return new StringBuilder().append("google=").append(status())
                .append(" published=").append(published)
                .append(" failures=").append(failures)
                .append(" ackAgeMs=").append(lastAck == 0
                        ? -1 : SystemClock.elapsedRealtime() - lastAck)
                .toString();
    }

    private void drive() {
        MockLocationQueue.Command<Location> command =
                queue.next(SystemClock.elapsedRealtime());
        if (command == null) return;
        try {
            Task<Void> task = command.kind == MockLocationQueue.Kind.PUBLISH
                    ? client.setMockLocation(command.value)
                    : client.setMockMode(command.kind == MockLocationQueue.Kind.ENABLE);
            task.addOnCompleteListener(
                    executor, done ->
                            finish(command, done.isSuccessful(), done.getException()));
        } catch (RuntimeException error) {
            finish(command, false, error);
        }
    }

    private void finish(MockLocationQueue.Command<Location> command,
            boolean success, Exception error) {
        queue.complete(success, SystemClock.elapsedRealtime());
        if (success) {
            if (command.kind == MockLocationQueue.Kind.PUBLISH) {
                lastAck = SystemClock.elapsedRealtime();
                published++;
                state = "sincronizado";
            } else if (command.kind == MockLocationQueue.Kind.ENABLE) {
                state = "sincronizando";
                Log.i("IxtarexGps", "Google mock mode enabled");
            } else {
                state = "detenido";
                Log.i("IxtarexGps", "Google mock mode disabled");
            }
            drive();
            return;
        }
        failures++;
        state = UiStrings.t("error de sincronización");
        String cause = error instanceof ApiException
                ? "status=" + ((ApiException) error).getStatusCode()
                : error == null ? "cancelled" : error.getClass().getSimpleName();
        Log.w("IxtarexGps", "Google " + command.kind
                + " failed (" + cause + ")");
        worker.postDelayed(this::drive, 2_000);
    }
}
