/*
 * Shows one cached nest on a map, with two poster export buttons and a back action. It closes at
 * once if the nest is missing or access is denied. A main-thread tick refreshes fort markers every
 * second until destruction. Export waits for a map snapshot, builds and PNG-encodes the poster on
 * a background thread, then shares the bytes from the UI thread. The exporting flag blocks a
 * second export until success or failure clears it.
 */
package app.ixtarex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public final class NestMapActivity extends Activity {
    private NestRecord nest;
    private NestMapView map;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself on every run, so it repeats each second from the first post in onCreate until
     * onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (map != null) map.updateForts();
            handler.postDelayed(this, 1_000);
        }
    };

    private boolean exporting;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFF0A1827);
        getWindow().setNavigationBarColor(0xFF0A1827);
        nest = NestWorkspace.get(this).cached(getIntent().getStringExtra("nest"));
        // Returning right after finish skips building the layout for a nest that cannot be shown.
        if (nest == null || !ProAccess.allowed(this)) {
            finish();
            return;
        }

        JournalPanel root = new JournalPanel(this);
        root.setBackgroundColor(0xFF0A1827);
        root.text(nest.title(), 20, 0xFFEDF5FC);
        root.text(NestText.t("Contorno aproximado · ubicaciones observadas · GPX"), 12, 0xFFAAC0D0);

        map = new NestMapView(this, nest);
        // Zero height with weight 1 gives the map all the space left after the text rows and the
        // buttons.
        root.addView(map, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        root.addView(actions);
        button(actions, "Imagen vertical", () -> export(true));
        button(actions, "Imagen horizontal", () -> export(false));
        root.action("Volver al nido", this::back);
        setContentView(root);
        handler.post(tick);
    }

    private void button(LinearLayout actions, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(NestText.t(label));
        button.setAllCaps(false);
        button.setTextColor(0xFFEDF5FC);
        button.setTextSize(13);
        // Minimum height 48 and corner radius 18 are in dp and are scaled to pixels by screen
        // density. Zero width with weight 1 shares the row equally between the buttons.
        button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF20384A);
        shape.setCornerRadius(18 * getResources().getDisplayMetrics().density);
        button.setBackground(shape);
        actions.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        button.setOnClickListener(unused -> action.run());
    }

    private void export(boolean portrait) {
        // The flag is set before the asynchronous snapshot, so repeated taps are ignored. failure
        // is also handed to the map view, which runs it when no snapshot can be taken.
        if (exporting || !ProAccess.require(this)) return;
        exporting = true;
        Toast.makeText(this, NestText.t("Preparando imagen del mapa completo…"), Toast.LENGTH_SHORT).show();
        map.snapshot(source -> new Thread(() -> {
            try {
                Bitmap poster = NestShare.poster(nest, source, portrait, System.currentTimeMillis() / 1_000d);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The bitmap is recycled only after compression has written its pixels into the
                // byte stream.
                poster.compress(Bitmap.CompressFormat.PNG, 100, out);
                poster.recycle();
                // Clearing the flag and sharing both run on the UI thread. A share error ends in
                // the same failure toast.
                runOnUiThread(() -> {
                    exporting = false;
                    try {
                        NestShare.share(this, out.toByteArray(), portrait
                                        ? "ixtarex-combee-vertical.png"
                                        : "ixtarex-combee-horizontal.png",
                                "image/png");
                    } catch (Exception ignored) {
                        failure();
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(this::failure);
            }
        }, "NestPoster").start(), this::failure);
    }

    private void failure() {
        exporting = false;
        Toast.makeText(this, NestText.t("No se pudo exportar el mapa completo. Espera a que cargue y reintenta."), Toast.LENGTH_LONG).show();
    }

    private void back() {
        // Both the back action and the system back key go through here, so the overlay service is
        // told before the activity closes.
        OverlayService.returnFromNests(this);
        finish();
    }

    @Override public void onBackPressed() { back(); }

    @Override protected void onDestroy() {
        // Removing every callback stops the repeating tick, which would otherwise keep calling
        // into the map after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
