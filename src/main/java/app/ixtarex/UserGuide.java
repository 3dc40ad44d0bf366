/*
 * Opens a fixed web guide in any app that handles a browsable view intent, and shows a long toast
 * instead when no activity can handle it.
 */
package app.ixtarex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class UserGuide {
    static void open(Context context) {
        // NEW_TASK is required when the context passed in is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/guia/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(intent); }
        catch (ActivityNotFoundException error) {
            Toast.makeText(context, UiStrings.t("Instala un navegador para abrir la guía."), Toast.LENGTH_LONG).show();
        }
    }
    private UserGuide() {}
}
