package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

final class PhotoStatus {
    private static volatile int wildState;
    private static volatile int bombState;
    private static volatile long updated;
    private static volatile boolean wildReady;
    private static volatile boolean bombReady;
    private static volatile String owner = "";

    static void accept(Context context, String body, long bootTime) throws IOException {
        String[] values = body.split(",", -1);
        if (values.length != 6) throw new IOException("Invalid photo state");
        boolean hasWild = CaptureProtocol.number(values[1], 0, 1) == 1;
        boolean hasBomb = ((int) CaptureProtocol.number(values[2], 0, 1)) == 1;
        int wild = (int) CaptureProtocol.number(values[3], 0, 7);
        int bomb = (int) CaptureProtocol.number(values[4], 0, 7);
        CaptureProtocol.number(values[5], 0, Long.MAX_VALUE);
        String deployment = "-".equals(values[0]) ? "" : GameAccount.accountKey(values[0]);
        if (!deployment.isEmpty() && !GameAccount.matchesIdHex(values[0], bootTime,
                android.os.SystemClock.elapsedRealtime())) return;
        owner = deployment;
        wildState = wild;
        bombState = bomb;
        wildReady = hasWild;
        bombReady = hasBomb;
        updated = android.os.SystemClock.elapsedRealtime();
        if (bomb == 6 && !deployment.isEmpty())
            FeedStore.prefs(context).edit()
                    .putBoolean("photobomb_uncertain_" + deployment, true).apply();
    }

    static String status(Context context, boolean photobomb) {
        int flags = PhotoSettings.flags(context);
        if ((flags & (photobomb ? 2 : 1)) == 0) {
            if (photobomb && FeedStore.prefs(context).getBoolean("photobomb_enabled", false)
                    && FeedStore.prefs(context).getBoolean("photobomb_uncertain_"
                    + GameAccount.snapshot().key, false))
                return PhotoSettings.status(6, true);
            return PhotoSettings.status(0, photobomb);
        }
        if (android.os.SystemClock.elapsedRealtime() - updated > 3_000
                || (!owner.isEmpty() && !owner.equals(GameAccount.snapshot().key)))
            return UiStrings.t("Esperando el motor de Ixtarex");
        if (photobomb ? !bombReady : !wildReady)
            return UiStrings.t("Esperando compatibilidad del juego");
        int state = photobomb ? bombState : wildState;
        // An unset state is shown as waiting.
        if (state == 0) state = 1;
        return PhotoSettings.status(state, photobomb);
    }
}
