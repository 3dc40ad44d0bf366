package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

final class PgsharpUpload {
    private static final Handler main = new Handler(Looper.getMainLooper());
    static void capture(Context context) {
        Context app = context.getApplicationContext();
        try {
            PgsharpFeed.link(app, true);
            JSONObject data = PgsharpAccess.load(app);
            ApiClient.signed(app, "POST", "/v1/feed/access",
                    new JSONObject().put("profile", data));
            toast(app, UiStrings.t("Acceso de PGSharp subido al servidor"));
        } catch (ApiClient.ApiException e) {
            toast(app, UiStrings.t("No se pudo subir: ") + e.code);
        } catch (Exception e) {
            toast(app, e.getMessage() == null
                    ? UiStrings.t("No se pudo capturar el acceso de PGSharp")
                    : e.getMessage());
        }
    }

    private static void toast(Context context, String message) {
        main.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
