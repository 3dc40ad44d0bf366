/*
 * Launches a browser view of a fixed community invite link, and shows a long toast instead when no
 * app can handle it.
 */
package app.ixtarex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens the community Discord invite in a browser. */
final class CommunitySupport {
    private static final String URL = "https://discord.gg/example";

    private CommunitySupport() {}

    static void open(Context context) {
        // NEW_TASK lets this be started from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(context,
                            UiStrings.t("No se pudo abrir Discord. Instala un navegador para continuar."),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }
}
