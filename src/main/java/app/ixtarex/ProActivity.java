/*
 * Subscription screen. It shows whether Ixtarex Pro is active, asks ProAccess to check with the
 * server on every resume, and offers a subscribe button. Subscribing asks the app's server for a
 * checkout (POST /v1/pro/checkout, answer {"url": "<payment page>"}, empty when no payment can be
 * started); a payment page opens in the browser, and the state is checked again on return. Opened
 * from the overlay over the game, "Volver" and back bring the game back to the front.
 */
package app.ixtarex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows the Pro subscription state and starts a purchase. */
public final class ProActivity extends Activity {
    private final int bg = 0xFF0A1421;
    private final int card = 0xFF142436;
    private final int ink = 0xFFEBF4FA;
    private final int muted = 0xFF9BB2C5;
    private final int mint = 0xFF5FE0B7;
    private TextView state;
    private TextView detail;
    private TextView message;
    private Button subscribe;
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(bg);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(page);
        setContentView(scroll);
        label(page, "IXTAREX", 13, mint);
        label(page, "Ixtarex Pro", 28, ink).setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(16), dp(20), dp(20));
        panel.setBackground(shape(card));
        page.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        state = label(panel, "", 22, ink);
        state.setTypeface(null, android.graphics.Typeface.BOLD);
        detail = label(panel, "", 14, muted);
        message = label(page, "", 14, mint);
        subscribe = button(page, "Suscribirme", true, this::subscribe);
        button(page, "Volver", false, () -> OverlayService.finishOverGame(this));
        render();
    }

    @Override
    public void onBackPressed() { OverlayService.finishOverGame(this); }

    @Override
    protected void onResume() {
        super.onResume();
        ProAccess.refresh(this, this::render);
        render();
    }

    private void render() {
        if (isFinishing() || isDestroyed()) return;
        boolean pro = ProAccess.allowed(this);
        state.setText(UiStrings.t(pro ? "Ixtarex Pro activo" : "Sin suscripción"));
        detail.setText(UiStrings.t(pro ? "Las funciones Pro están desbloqueadas."
                : "Activa tu suscripción para desbloquear las funciones Pro."));
        subscribe.setVisibility(pro ? android.view.View.GONE : android.view.View.VISIBLE);
        subscribe.setEnabled(!busy);
        message.setVisibility(message.length() == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    private void subscribe() {
        if (busy) return;
        busy = true;
        show("Conectando con el pago…");
        Context app = getApplicationContext();
        new Thread(() -> {
            String url = null;
            try {
                url = ApiClient.signed(app, "POST", "/v1/pro/checkout", null).optString("url");
            } catch (Exception ignored) {
            }
            String page = url;
            runOnUiThread(() -> {
                busy = false;
                if (page == null) show("No se pudo iniciar el pago. Revisa la conexión.");
                else if (page.isEmpty()) show("El pago no está disponible. Sigues sin suscripción.");
                else {
                    show("");
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page))
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException missing) {
                        show("No se pudo abrir el pago. Instala un navegador para continuar.");
                    }
                }
                ProAccess.refresh(this, this::render);
            });
        }, "IxtarexProCheckout").start();
    }

    private void show(String text) {
        message.setText(UiStrings.t(text));
        render();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(20));
        return drawable;
    }

    private TextView label(LinearLayout root, String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(UiStrings.t(text));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(8), 0, dp(8));
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private Button button(LinearLayout root, String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(UiStrings.t(text));
        button.setTextSize(15);
        button.setTextColor(primary ? bg : ink);
        button.setBackgroundTintList(null);
        button.setBackground(shape(primary ? mint : card));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setMinHeight(dp(52));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        root.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }
}
