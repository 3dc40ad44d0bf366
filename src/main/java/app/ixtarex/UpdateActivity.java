/*
 * Drives an update through download, verification and installation on one screen. open passes the
 * offer as JSON, and onCreate starts the download unless one is already pending. While visible, a
 * main-thread tick polls UpdateDownloads every 800 ms and render redraws only when the download
 * state changed. The primary button either retries a failed download or, once it is ready, checks
 * the unknown-sources permission, asks UpdateDownloads.prepareInstall for the package URI and
 * hands it to the system installer. Results from both the settings screen and the installer return
 * through onActivityResult.
 */
package app.ixtarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Update screen showing download progress, release notes and the hand-off
 * of the downloaded package to the system installer.
 */
public final class UpdateActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the unknown-sources settings screen apart
     * from the package installer.
     */
    private static final int PERMISSION = 81;
    private static final int INSTALL = 82;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView version;
    private TextView status;
    private TextView detail;
    private TextView notes;
    private ProgressBar progress;
    private Button primary;
    private Button secondary;
    private Button cancel;
    private boolean visible;
    /**
     * Set just before the settings screen opens and saved in onSaveInstanceState, so an install
     * resumes on return only when this screen sent the user there.
     */
    private boolean permissionPending;
    /**
     * True while prepareInstall runs; it disables the buttons and replaces the status text with
     * the checking message.
     */
    private boolean installing;
    /**
     * Signature of the last rendered state; resetting it to empty forces render to redraw.
     */
    private String last = "";
    private final int bg = 0xFF0A1421;
    private final int card = 0xFF142436;
    private final int ink = 0xFFEBF4FA;
    private final int muted = 0xFF9BB2C5;
    private final int mint = 0xFF5FE0B7;

    static void open(Activity activity, ReleaseOffer offer) {
        try {
            // The offer travels as its JSON text in the "offer" extra; any failure to start the
            // activity shows a toast instead.
            activity.startActivity(new Intent(activity, UpdateActivity.class).putExtra("offer", UpdateDownloads.json(offer).toString()));
        } catch (Exception caught) {
            Toast.makeText(activity, UiStrings.t("No se pudo iniciar la descarga. Comprueba la conexión y el espacio disponible."), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the flag when the activity was recreated while the settings screen was open.
        if (state != null) permissionPending = state.getBoolean("permissionPending");
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        build();
        String json = getIntent().getStringExtra("offer");
        // The extra is consumed, and a download begins only when UpdateDownloads.pending reports
        // none. A missing, unparsable or rejected offer just leaves the screen showing the current
        // state.
        getIntent().removeExtra("offer");
        if (json != null && !UpdateDownloads.pending(this)) {
            try {
                ReleaseOffer offer = AppUpdates.parse(this, new JSONObject(json));
                if (offer != null) UpdateDownloads.begin(this, offer);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("permissionPending", permissionPending);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Starts polling; tick reschedules itself only while visible, and onPause both clears
        // visible and drops any queued tick.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        visible = false;
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            UpdateDownloads.refresh(UpdateActivity.this);
            render();
            if (visible) handler.postDelayed(this, 800);
        }
    };

    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, dp(20) is 40.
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
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so every row spans the full width.
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private Button button(LinearLayout root, String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(UiStrings.t(text));
        button.setTextSize(15);
        button.setTextColor(primary ? bg : ink);
        // Clearing the tint keeps the theme from recoloring the rounded shape that is set next.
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

    private void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(bg);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(page);
        setContentView(scroll);
        label(page, "IXTAREX", 13, mint);
        TextView title = label(page, "Actualizaciones", 28, ink);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(16), dp(20), dp(20));
        panel.setBackground(shape(card));
        page.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        version = label(panel, "Ixtarex", 22, ink);
        version.setTypeface(null, android.graphics.Typeface.BOLD);
        status = label(panel, "Preparando descarga…", 16, mint);
        // A polite live region makes accessibility services announce status changes.
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(mint));
        panel.addView(progress, new LinearLayout.LayoutParams(-1, dp(8)));
        detail = label(panel, "", 13, muted);
        notes = label(page, "", 15, ink);
        primary = button(page, "Instalar actualización", true, this::act);
        secondary = button(page, "Seguir en segundo plano", false, this::finish);
        cancel = button(page, "Cancelar descarga", false, () -> { UpdateDownloads.cancel(this); finish(); });
        label(page, "Tus cuentas y ajustes se conservarán. Después de instalar, abre Ixtarex y vuelve a iniciar Pokémon GO.", 13, muted);
    }

    private void render() {
        UpdateDownloads.State state = UpdateDownloads.state();
        // A text key built from phase, message, byte count, offer hash and the installing flag;
        // when it matches last, the 800 ms poll skips redrawing.
        String signature = state.phase + "|" + state.message + "|" + state.bytes + "|" + (state.offer == null ? "" : state.offer.sha256) + "|" + installing;
        if (signature.equals(last)) return;
        last = signature;
        boolean ready = "ready".equals(state.phase);
        boolean failed = "error".equals(state.phase);
        boolean none = state.offer == null;
        version.setText(state.offer == null ? "Ixtarex" : "Ixtarex " + state.offer.name);
        status.setText(UiStrings.t(installing ? "Comprobando actualización…" : state.message));
        // The bar runs without a percentage when there is no offer, while the install is being
        // prepared, or in the verify phase; it is hidden on error.
        progress.setIndeterminate(none || installing || "verify".equals(state.phase));
        progress.setVisibility(failed ? android.view.View.GONE : android.view.View.VISIBLE);
        if (state.offer != null) {
            // The percentage is capped at 100. For 5,242,880 of 10,485,760 bytes it is 50, and the
            // detail reads "50% · 5.0 / 10.0 MB".
            int percent = (int) Math.min(100L, state.bytes * 100L / state.offer.size);
            progress.setProgress(percent);
            detail.setText(String.format(Locale.getDefault(), "%d%% · %.1f / %.1f MB", percent,
                    state.bytes / 1048576.0, state.offer.size / 1048576.0));
        } else detail.setText("");
        String summary = state.offer == null ? "" : UpdateDownloads.notes(state.offer);
        notes.setText(summary.isEmpty() ? "" : UiStrings.t("Novedades") + "\n" + summary);
        notes.setVisibility(notes.length() == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
        // The primary button appears only when the download is ready (install) or failed (retry);
        // while downloading, only the background and cancel buttons are offered.
        primary.setVisibility(ready || failed ? android.view.View.VISIBLE : android.view.View.GONE);
        primary.setEnabled(!installing);
        primary.setText(UiStrings.t(failed ? "Reintentar descarga" : "Instalar actualización"));
        secondary.setText(UiStrings.t(ready || failed || none ? "Más tarde" : "Seguir en segundo plano"));
        cancel.setText(UiStrings.t(ready ? "Eliminar descarga" : "Cancelar descarga"));
        cancel.setVisibility(none ? android.view.View.GONE : android.view.View.VISIBLE);
        cancel.setEnabled(!installing);
    }

    private void act() {
        if (installing) return;
        // On error the primary button retries, and clearing last makes the new state appear at
        // once instead of on the next tick.
        if ("error".equals(UpdateDownloads.state().phase)) {
            UpdateDownloads.retry(this);
            last = "";
            render();
            return;
        }
        if (!"ready".equals(UpdateDownloads.state().phase)) return;
        // Without the unknown-sources permission the user is sent to the system setting first;
        // onActivityResult resumes the install once it comes back granted.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle(UiStrings.t("Permitir instalación desde Ixtarex"))
                    .setMessage(UiStrings.t("Activa «Permitir desde esta fuente» y vuelve a Ixtarex para continuar. Android te pedirá confirmar la instalación."))
                    .setNegativeButton(UiStrings.t("Más tarde"), null)
                    .setPositiveButton(UiStrings.t("Abrir ajuste"), (dialog, which) -> {
                        try {
                            // Set before launching so the result handler can recognise this
                            // request; cleared again if no settings screen can be opened.
                            permissionPending = true;
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())), PERMISSION);
                        } catch (ActivityNotFoundException caught) {
                            permissionPending = false;
                            toast("No se pudo abrir el instalador. Inténtalo de nuevo desde esta pantalla.");
                        }
                    }).show();
            return;
        }
        install();
    }

    private void install() {
        // Marks installing and redraws, so the buttons are disabled before prepareInstall is
        // called.
        installing = true;
        last = "";
        render();
        UpdateDownloads.prepareInstall(this, new UpdateDownloads.InstallReady() {
                    @Override public void ready(Uri uri) {
                        installing = false;
                        last = "";
                        // If the screen is hidden or closing when the package is ready, the
                        // installer is not opened.
                        if (!visible || isFinishing() || isDestroyed()) return;
                        try {
                            // The read grant covers both the data URI and the same URI in
                            // ClipData, so the installer can read the package. EXTRA_RETURN_RESULT
                            // sends its outcome back under INSTALL.
                            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                            intent.setClipData(ClipData.newRawUri("Ixtarex APK", uri));
                            startActivityForResult(intent, INSTALL);
                        } catch (ActivityNotFoundException | SecurityException caught) {
                            toast("No se pudo abrir el instalador. Inténtalo de nuevo desde esta pantalla.");
                            render();
                        }
                    }

                    @Override public void failed() {
                        // The failure is shown through the download state. Redrawing happens only
                        // if visible; otherwise the next tick catches up.
                        installing = false;
                        last = "";
                        if (visible) render();
                    }
                });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PERMISSION) {
            // The install resumes only if this screen requested the setting and the permission is
            // now granted. Posting runs it on a later main-loop pass, after this callback returns.
            boolean wasPending = permissionPending;
            permissionPending = false;
            if (wasPending && getPackageManager().canRequestPackageInstalls()) handler.post(this::install);
        }
        if (request == INSTALL) {
            // Whatever the installer reported, installing is cleared and the state refreshed;
            // clearing last makes the next tick redraw.
            installing = false;
            last = "";
            UpdateDownloads.refresh(this);
        }
    }

    private void toast(String message) {
        Toast.makeText(this, UiStrings.t(message), Toast.LENGTH_LONG).show();
    }
}
