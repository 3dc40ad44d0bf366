package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

final class ForceTransferButton {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long serial = -1L;
    private final Runnable tick = new Runnable() {
                @Override public void run() {
                    ForceTransferStatus status = CaptureBridge.forceTransfer();
                    if (status != null) {
                        if (serial >= 0L && status.serial > serial) {
                            CaptureBridge.notice("transfer",
                                    status.failed > 0 ? 2 : 1, 5000,
                                    UiStrings.t("Transferencia de inventario"),
                                    status.done + " " + UiStrings.t("transferencias confirmadas"), status.failed > 0
                                    ? UiStrings.t("Algunos resultados no se confirmaron; no se repitieron.") : "");
                        }
                        serial = status.serial;
                    }
                    handler.postDelayed(this, 500);
                }
            };

    ForceTransferButton(Context context,
            WindowManager windows) {
    }

    void start() {
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
