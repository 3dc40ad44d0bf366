/*
 * Sends a capture's coordinates to an external location app by starting its foreground service
 * with an explicit intent. Demo data, expired captures and out-of-range coordinates are stopped
 * first; each outcome except bad coordinates is reported with a toast.
 */
package app.ixtarex;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONObject;

final class Joystick {
    static void send(Context context, JSONObject capture) {
        // Fictional example data is never sent.
        if (FeedStore.prefs(context).getBoolean("demo", false)) {
            Toast.makeText(context, UiStrings.t("Los ejemplos ficticios no se envían al GPS."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // expires_at is in seconds; a missing value reads as 0 and counts as expired.
        long expires = capture.optLong("expires_at");
        if (expires <= System.currentTimeMillis() / 1000) {
            Toast.makeText(context, UiStrings.t("El encuentro ya caducó."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A missing or non-numeric value reads as NaN and fails the finite check, so the method
        // returns without a toast.
        double latitude = capture.optDouble("latitude"),
                longitude = capture.optDouble("longitude");
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return;
        // The extras are floats, which keep only about seven significant digits of each
        // coordinate.
        Intent intent = new Intent("theappninjas.gpsjoystick.TELEPORT")
                .setPackage("com.theappninjas.fakegpsjoystick")
                .putExtra("lat", (float) latitude)
                .putExtra("lng", (float) longitude);
        try {
            // A null result means no matching service was found; throwing turns it into the same
            // failure toast as a refused start.
            if (context.startForegroundService(intent) == null)
                throw new IllegalStateException();
            Toast.makeText(context, UiStrings.t("Coordenadas enviadas a GPS JoyStick"),
                    Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ignored) {
            Toast.makeText(context,
                    UiStrings.t("No se pudo iniciar GPS JoyStick. Abre su servicio y vuelve a intentarlo."),
                    Toast.LENGTH_LONG).show();
        }
    }
}
