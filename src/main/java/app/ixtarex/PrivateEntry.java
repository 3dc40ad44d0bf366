/*
 * Provides a hidden way into private access. Seven taps, each within 4 s of the previous one, open
 * a code dialog for Pro users. Submitting a code redeems it through PrivateAccess. On failure the
 * error shows on the field; on success the dialog closes, a toast appears and ready runs.
 */
package app.ixtarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

final class PrivateEntry {
    private static int taps;
    private static long last;

    static void tap(Context context, Runnable ready) {
        long now = SystemClock.elapsedRealtime();
        // A gap over 4000 ms restarts the count; the seventh tap opens the dialog and resets it.
        if (now - last > 4000) taps = 0;
        last = now;
        if (++taps < 7) return;
        taps = 0;
        open(context, ready);
    }

    static void open(Context context, Runnable ready) {
        if (!ProAccess.require(context)) return;
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(UiStrings.t("Código de acceso"));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(UiStrings.t("Acceso privado"))
                .setView(input)
                .setNegativeButton(UiStrings.t("Cancelar"), null)
                .setPositiveButton(UiStrings.t("Activar"), null)
                .create();
        // Without an activity context, such as from an overlay, the dialog needs the overlay
        // window type to be shown.
        if (!(context instanceof Activity) && dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        // The positive button's listener is replaced after showing, so a tap no longer dismisses
        // the dialog automatically and it stays open on error.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
            String code = input.getText().toString().trim();
            if (code.isEmpty()) return;
            // Disabled while the request is in flight to avoid duplicate redeems, and re-enabled
            // only on error.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            PrivateAccess.redeem(context, code, error -> {
                if (error != null) {
                    input.setError(UiStrings.t(error));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, UiStrings.t(
                                    "Acceso activado · abre Ruta de gimnasios desde P"),
                            Toast.LENGTH_LONG).show();
                    ready.run();
                }
            });
        }));
        dialog.show();
    }
}
