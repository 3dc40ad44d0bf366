/*
 * Lets the user say how an account signs in to the game (Google or PTC). The choice is stored in
 * the account registry with source "user", so later observations from the game do not replace it,
 * and done runs after a successful save.
 */
package app.ixtarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

final class AccountLoginMethod {
    static void choose(Context context, String key, Runnable done) {
        String[] methods = {"google", "ptc"};
        int checked = java.util.Arrays.asList(methods).indexOf(AccountRegistry.loginMethod(context, key));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(UiStrings.t("Inicio de sesión"))
                .setSingleChoiceItems(new String[]{"Google", "PTC"}, checked, (chooser, which) -> {
                    chooser.dismiss();
                    try {
                        AccountRegistry.loginMethod(context, key, methods[which], "user");
                        done.run();
                    } catch (Exception e) {
                        Toast.makeText(context, UiStrings.t("No se pudo guardar el inicio de sesión."),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(UiStrings.t("Cancelar"), null)
                .create();
        // Outside an activity the dialog is shown as an application overlay.
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }
}
