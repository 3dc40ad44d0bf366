/*
 * Runs a five-step first-use setup wizard and then a home screen that launches the game with a
 * chosen account. The UI is built in code into one vertical container that render() clears and
 * rebuilds. render() either derives the current step from the first unmet requirement or keeps the
 * step the user picked in review mode. A 1.5 s refresh loop runs while the activity is resumed and
 * redraws only when a state signature changes. Launching prepares the capture installer, waits for
 * the built-in GPS when needed, opens the game, and then polls for the engine connection or the
 * selected account.
 */
package app.ixtarex;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ixtarex home and first-use setup. */
public final class MainActivity extends Activity {
    /**
     * Per-step titles. TITLES, WHY and HOW are indexed by step number and must stay in the same
     * order as the cases in done() and act().
     */
    private static final String[] TITLES = {
            "Controles sobre el juego",
            "Detectar Pok\u00e9mon GO",
            "Ubicaci\u00f3n y notificaciones",
            "Ubicaci\u00f3n simulada",
            "Root y motor"
    };
    private static final String[] WHY = {
            "Ixtarex dibuja la burbuja P, el joystick y sus paneles encima de Pok\u00e9mon GO.",
            "Permite saber cu\u00e1ndo Pok\u00e9mon GO est\u00e1 en pantalla, para mostrar los controles solo dentro del juego y pausar el feed al salir.",
            "La ubicaci\u00f3n se usa para el feed, los nidos y el cooldown. Las notificaciones muestran que Ixtarex est\u00e1 activo.",
            "El GPS integrado (joystick, volar y rutas) necesita que Ixtarex sea la app de ubicaci\u00f3n simulada.",
            "La autocaptura, el autogiro, las fichas y los avisos dentro del juego usan el motor de Ixtarex, que necesita permiso de superusuario."
    };
    private static final String[] HOW = {
            "En la pantalla que se abre, activa \u00abPermitir mostrar sobre otras apps\u00bb para Ixtarex y vuelve atr\u00e1s.",
            "Busca Ixtarex en la lista de \u00abAcceso de uso\u00bb, act\u00edvalo y vuelve atr\u00e1s.",
            "Acepta los avisos de ubicaci\u00f3n (precisa) y notificaciones que aparecen.",
            "En Opciones de desarrollador, toca \u00abSeleccionar app de ubicaci\u00f3n simulada\u00bb y elige Ixtarex. Si no ves Opciones de desarrollador, act\u00edvalas tocando 7 veces \u00abN\u00famero de compilaci\u00f3n\u00bb en Ajustes \u203a Acerca del dispositivo.",
            "Pulsa \u00abAbrir Pok\u00e9mon GO y conectar\u00bb. Se abre el juego; la primera vez, concede el permiso de superusuario (Magisk) a Ixtarex si lo pide. Ixtarex detecta solo cuando el motor queda conectado."
    };

    /**
     * Step count used by every loop over the wizard. Index 4 is the engine step and is handled
     * specially in renderStep() and act().
     */
    private static final int STEPS = 5;

    /**
     * Palette shared by all views; bg also colours the system bars and the text of primary
     * buttons.
     */
    private final int bg = 0xFF0A1421;
    private final int card = 0xFF142436;
    private final int ink = 0xFFEBF4FA;
    private final int muted = 0xFF9BB2C5;
    private final int mint = 0xFF5FE0B7;
    private final int amber = 0xFFFFC37D;
    private final int line = 0xFF2C4258;
    /**
     * Main-thread handler used for the refresh loop, connection polling and GPS wait retries, so
     * all UI updates stay on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1500 ms. render(false) skips the rebuild when nothing in the
     * signature changed; onPause removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { render(false); handler.postDelayed(this, 1500); }
    };

    /**
     * Container that render() empties and refills on every real redraw; add() and panel() append
     * to it.
     */
    private LinearLayout root;
    /**
     * -1 means the home screen; 0 to 4 is the wizard step shown.
     */
    private int step = -1;
    /**
     * True while the user walks through the steps from the help link; then step is not recomputed
     * and every step is visited.
     */
    private boolean review;
    /**
     * Set when the user defers setup, so render() shows home even if steps are unmet, until the
     * status panel clears it.
     */
    private boolean skipped;
    /**
     * Last state string that was drawn; render(false) compares against it to avoid rebuilding
     * views every second.
     */
    private String signature = "";
    /**
     * Guards against starting a second engine connection and switches the step-4 button label to
     * the in-progress text.
     */
    private boolean connecting;
    private long connectStarted;
    private String connectStatus = "";

    /**
     * Converts dp to pixels with rounding, e.g. 18 dp at density 2.75 gives 49.5, rounded to 50.
     */
    private int px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        return drawable;
    }

    private TextView text(String content, int size, int color) {
        TextView view = new TextView(this);
        view.setText(UiStrings.t(content));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, px(4), 0, px(4));
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    /**
     * Primary buttons are filled mint with dark text; secondary ones are transparent with a 1 dp
     * outline. Both have 14 dp rounded corners.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button view = new Button(this);
        view.setText(UiStrings.t(label));
        view.setAllCaps(false);
        view.setTextSize(15);
        view.setTextColor(primary ? bg : ink);
        // Clears the theme tint so the custom rounded drawable shows with its own colour.
        view.setBackgroundTintList(null);
        GradientDrawable drawable = shape(primary ? mint : 0x00000000, 14);
        if (!primary) drawable.setStroke(px(1), line);
        view.setBackground(drawable);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Appends to root at full width with a top margin in dp; height is in pixels or a LayoutParams
     * constant such as -2 for wrap content.
     */
    private void add(View view, int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = px(topDp);
        root.addView(view, params);
    }

    /**
     * Creates a padded rounded card, already attached to root, so callers only add children to it.
     */
    private LinearLayout panel(int topDp) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(px(18), px(14), px(18), px(14));
        view.setBackground(shape(card, 18));
        add(view, ViewGroup.LayoutParams.WRAP_CONTENT, topDp);
        return view;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private SharedPreferences prefs() {
        return FeedStore.prefs(this);
    }

    /**
     * Initializes settings and feed state before any render. The view tree is built once here, and
     * its content is filled in later by onResume.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FeatureSettings.initialize(this);
        FeedControl.initialize(this);
        // Debug-style entry that asks WelcomeSetup to show its preview when the launching intent
        // carries this extra.
        if (getIntent() != null && getIntent().getBooleanExtra("preview_welcome", false)) {
            WelcomeSetup.requestPreview(this);
        }
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(bg);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px(24), px(24), px(24), px(28));
        scroll.addView(root);
        setContentView(scroll);
        // Restores wizard position across recreation; the saved keys match onSaveInstanceState.
        if (bundle != null) {
            step = bundle.getInt("step", -1);
            review = bundle.getBoolean("review");
            skipped = bundle.getBoolean("skipped");
            // A recreated activity, such as after rotation, must not trigger closeBackgroundGame
            // on its next resume, so the default true is overridden here.
            restartOnEntry = false;
        }
        // This action runs the capture on a separate thread so onCreate does not block; the result
        // is not awaited here.
        if (getIntent() != null && "captureaccess".equals(getIntent().getStringExtra("action"))) {
            new Thread(() -> PgsharpUpload.capture(this)).start();
        }
    }

    /**
     * Order matters: the engine flag is synced and a pending background-game close is started
     * before the first forced render, so the screen reflects both.
     */
    @Override protected void onResume() {
        super.onResume();
        homeVisible = true;
        AppUpdates.resume(this);
        EngineUpdates.check(this);
        // A live bridge connection counts as the engine step being done even if the user never
        // pressed the connect button.
        if (CaptureBridge.connected() && !prefs().getBoolean("setup_engine_ok", false)) {
            prefs().edit().putBoolean("setup_engine_ok", true).apply();
        }
        // Only set by onStop or the field default, so the game is closed once per return to this
        // screen, not on every resume.
        if (restartOnEntry) {
            restartOnEntry = false;
            closeBackgroundGame();
        }
        // Forced render draws immediately, then the refresh loop keeps it current.
        render(true);
        handler.post(refresh);
    }

    /**
     * homeVisible is cleared first so pending polls and the restart thread stop rendering or
     * stopping the game while hidden.
     */
    @Override protected void onPause() {
        homeVisible = false;
        AppUpdates.pause(this);
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("step", step);
        bundle.putBoolean("review", review);
        bundle.putBoolean("skipped", skipped);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Any permission answer, granted or denied, triggers a forced redraw so the step updates at
     * once.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        render(true);
    }

    /**
     * In review mode, back returns to home instead of leaving the activity; in normal setup it
     * exits.
     */
    @Override public void onBackPressed() {
        if (step >= 0 && review) {
            step = -1;
            review = false;
            render(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Live check for each step, read again on every render. Step 2 needs fine location plus
     * notifications on API 33 and above; below 33 notifications are not checked. Step 4 is only a
     * stored flag.
     */
    private boolean done(int index) {
        switch (index) {
            case 0: return Settings.canDrawOverlays(this);
            case 1: return GameVisibility.permitted(this);
            case 2: return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && (Build.VERSION.SDK_INT < 33
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
            case 3: return NativeGpsService.permitted(this);
            default: return prefs().getBoolean("setup_engine_ok", false);
        }
    }

    /**
     * Returns the lowest unmet step, or -1 when all five pass, e.g. overlay and usage access
     * granted but location missing gives 2.
     */
    private int firstMissing() {
        for (int i = 0; i < STEPS; i += 1) {
            if (!done(i)) return i;
        }
        return -1;
    }

    /**
     * Opens the system screen or request that satisfies the given step. Results come back through
     * onResume or onRequestPermissionsResult, which both re-render.
     */
    private void act(int index) {
        switch (index) {
            case 0:
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                break;
            case 1:
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                break;
            case 2:
                requestAppPermissions();
                break;
            case 3:
                try {
                    // Developer settings may be missing on devices where they were never enabled,
                    // so the failure becomes a hint toast instead of a crash.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                } catch (ActivityNotFoundException error) {
                    toast(UiStrings.t("Activa primero las Opciones de desarrollador."));
                }
                break;
            default:
                connectEngine();
        }
    }

    /**
     * Starts the game so the engine can attach, then polls for the connection. All callbacks
     * re-render only while the activity is not finishing.
     */
    private void connectEngine() {
        // Ignores taps while a connection attempt or installer preparation is already running.
        if (connecting || NativeCaptureInstaller.preparing()) return;
        Intent launch = getPackageManager()
                .getLaunchIntentForPackage("com.nianticlabs.pokemongo");
        if (launch == null) {
            toast(UiStrings.t("Pok\u00e9mon GO no est\u00e1 instalado."));
            return;
        }
        // Set before the async preparation so the button label and status text update immediately.
        connecting = true;
        connectStatus = "Preparando el motor\u2026";
        render(true);
        GameSessionLifecycle.launching(this);
        NativeGpsService.restore(this);
        startForegroundService(new Intent(this, OverlayService.class));
        // The callback decides on the result. On failure it resets the connecting state and shows
        // the installer message. On success it opens the game and starts polling 1.5 s later.
        NativeCaptureInstaller.prepareForLaunch(this, message -> {
            if (!NativeCaptureInstaller.preparedOk()) {
                connecting = false;
                connectStatus = "";
                toast(message);
                if (!isFinishing()) render(true);
                return;
            }
            connectStatus = "Abriendo Pok\u00e9mon GO\u2026 espera a llegar al mapa.";
            if (!isFinishing()) render(true);
            toast(UiStrings.t(
                    "Ixtarex conectar\u00e1 el motor al llegar al mapa de Pok\u00e9mon GO."));
            // May defer the actual launch by up to 10 s while waiting for the built-in GPS;
            // polling starts regardless.
            openGameAfterInitialGps(launch, SystemClock.elapsedRealtime());
            connectStarted = SystemClock.elapsedRealtime();
            handler.postDelayed(this::pollEngineConnection, 1500);
        });
    }

    /**
     * Repeats every 1.5 s until the bridge reports a connection, which stores setup_engine_ok, or
     * until 90 s pass since connectStarted, which gives up with a hint.
     */
    private void pollEngineConnection() {
        if (!connecting) return;
        if (CaptureBridge.connected()) {
            connecting = false;
            connectStatus = "";
            prefs().edit().putBoolean("setup_engine_ok", true).apply();
            toast(UiStrings.t("\u2713 Motor conectado con Pok\u00e9mon GO."));
            if (!isFinishing()) render(true);
            return;
        }
        if (SystemClock.elapsedRealtime() - connectStarted > 90000) {
            connecting = false;
            connectStatus = "";
            toast(UiStrings.t(
                    "Pok\u00e9mon GO tard\u00f3 en conectar. Llega al mapa y vuelve a tocar \u00abAbrir Pok\u00e9mon GO y conectar\u00bb."));
            if (!isFinishing()) render(true);
            return;
        }
        connectStatus = "Esperando a que Pok\u00e9mon GO llegue al mapa\u2026";
        // Redraws only when the home screen is in front, since render(false) touches views;
        // polling continues in the background.
        if (homeVisible && !isFinishing()) render(false);
        handler.postDelayed(this::pollEngineConnection, 1500);
    }

    /**
     * Requests only what is still missing. If nothing is missing it just re-renders, so the step
     * can advance.
     */
    private void requestAppPermissions() {
        ArrayList<String> requested = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Coarse is requested together with fine so the system dialog can offer the precise or
            // approximate choice.
            requested.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            requested.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requested.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // 35 is the request code; onRequestPermissionsResult ignores it and re-renders for any
        // result.
        if (requested.isEmpty()) render(true);
        else requestPermissions(requested.toArray(new String[0]), 35);
    }

    /**
     * Central redraw. Outside review mode it picks the step: -1 when all steps are done or setup
     * was deferred, otherwise the first missing one. It then builds a signature of everything
     * drawn, and skips the rebuild when the signature is unchanged and force is false.
     */
    private void render(boolean force) {
        int missing = firstMissing();
        if (!review) {
            step = missing < 0 || skipped ? -1 : missing;
        }
        // The signature must include every value the screen shows; a value left out would stay
        // stale until a forced render.
        StringBuilder builder = new StringBuilder()
                .append(step).append(review).append(connecting).append(connectStatus)
                .append(missing)
                .append(AccountAccess.status(this))
                .append(prefs().getString("home_account", ""))
                .append(prefs().getString("account", ""));
        for (int i = 0; i < STEPS; i += 1) builder.append(done(i));
        // Account rows and engine status appear only on home, so they are added to the signature
        // only there, which avoids account queries during the wizard.
        if (step < 0) builder.append(accountSignature()).append(EngineUpdates.status());
        if (!force && builder.toString().equals(signature)) return;
        signature = builder.toString();
        root.removeAllViews();
        if (step >= 0) renderStep(step);
        else renderHome(missing);
    }

    /**
     * Draws one wizard step: progress text, a segmented bar, explanation, instructions and
     * buttons. Only the step-4 button runs connectEngine directly; the others go through act().
     */
    private void renderStep(int index) {
        TextView progress = text(UiStrings.t(
                review ? "Ayuda y permisos" : "Primera configuraci\u00f3n")
                + " \u00b7 Paso " + (index + 1) + " de " + STEPS, 13, muted);
        root.addView(progress);

        LinearLayout dots = new LinearLayout(this);
        for (int i = 0; i < STEPS; i += 1) {
            View dot = new View(this);
            // Segment colours: done steps are mint, the current unmet step is a darker green, and
            // the rest use the line colour.
            dot.setBackground(shape(done(i) ? mint : (i == index ? 0xFF3D7F6D : line), 2));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, px(5), 1);
            params.setMargins(i == 0 ? 0 : px(4), 0, 0, 0);
            dots.addView(dot, params);
        }
        add(dots, -2, 8);

        TextView title = text(TITLES[index], 26, ink);
        title.setTypeface(null, Typeface.BOLD);
        add(title, -2, 24);
        root.addView(text(WHY[index], 16, muted));

        LinearLayout howTo = panel(16);
        howTo.addView(text(UiStrings.t("C\u00f3mo hacerlo"), 13, mint));
        howTo.addView(text(HOW[index], 15, ink));

        // Read once so the ready mark, action button and navigation buttons agree for this draw.
        boolean granted = done(index);
        if (granted) {
            TextView ready = text(UiStrings.t("\u2713  Listo"), 16, mint);
            ready.setTypeface(null, Typeface.BOLD);
            add(ready, -2, 16);
        }

        View gap = new View(this);
        root.addView(gap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (!granted) {
            // Label choice: the engine step shows the connecting or open-and-connect text, the
            // permission step shows allow, and the others open a settings screen.
            String action = index == 4 ? (connecting ? "Conectando\u2026"
                    : "Abrir Pok\u00e9mon GO y conectar")
                    : index == 2 ? "Permitir" : "Abrir ajuste";
            add(button(action, true, () -> {
                if (index == 4) connectEngine(); else act(index);
            }), px(52), 24);
            if (index == 4 && connecting && !connectStatus.isEmpty()) {
                TextView status = text(connectStatus, 13, amber);
                status.setGravity(Gravity.CENTER);
                add(status, -2, 10);
            }
        }

        // Destination for the next or finish button; -1 means this is the last step to visit, so
        // the button finishes.
        int next = nextStep(index);
        String nextLabel = next < 0 ? "Terminar" : "Siguiente";
        if (granted) {
            add(button(nextLabel, true, () -> {
                if (next < 0) {
                    step = -1;
                    review = false;
                } else {
                    step = next;
                }
                render(true);
            }), px(52), 24);
        } else {
            // Secondary button when the step is unmet. On the engine step it reads later,
            // otherwise it says the user already did it.
            add(button(index == 4 ? UiStrings.t(
                            "M\u00e1s tarde") : "Ya lo hice", false, () -> {
                        // Only the engine step or review mode advance here. In normal setup the
                        // forced render re-derives the step from firstMissing, so the user stays
                        // until the check really passes.
                        if (index == 4 || review) {
                            int after = nextStep(index);
                            if (after < 0) {
                                step = -1;
                                review = false;
                                skipped = true;
                            } else {
                                step = after;
                            }
                        }
                        render(true);
                    }), px(48), 10);
        }
        // Deferral is offered only in first-use setup; in review the user leaves with back or
        // finish.
        if (!review) {
            add(button(UiStrings.t("Configurar despu\u00e9s"),
                    false, () -> {
                        skipped = true;
                        render(true);
                    }), px(48), 10);
        }
    }

    /**
     * In review every later step is visited; otherwise unmet ones only, e.g. from step 1 with step
     * 2 done and step 3 missing it returns 3.
     */
    private int nextStep(int index) {
        for (int i = index + 1; i < STEPS; i += 1) {
            if (review || !done(i)) return i;
        }
        return -1;
    }

    /**
     * Fingerprint of account list, portraits and cooldown texts for render's change check. Any
     * failure returns a fixed marker so render still works.
     */
    private String accountSignature() {
        try {
            StringBuilder builder = new StringBuilder().append(AccountPortraits.revision());
            for (AccountCatalog.Entry account : AccountRegistry.list(this, "")) {
                builder.append(account.key).append(account.alias)
                        .append(account.loginMethod)
                        .append(cooldown(account.key));
            }
            return builder.toString();
        } catch (Exception error) {
            return "!";
        }
    }

    /**
     * Cooldown text for one account, from no record, no location, unconfirmed (negative remaining
     * time), none (zero), or CD plus a duration. renderHome matches these exact texts.
     */
    private String cooldown(String account) {
        CooldownReference reference = CooldownDb.get(this).read(account);
        Location user = NativeGpsService.lastLocation(this);
        if (reference == null) return "Sin cooldown registrado";
        if (user == null) return UiStrings.t("CD · sin ubicación");
        long wait = CooldownClock.remaining(this, reference, user);
        if (wait < 0) return UiStrings.t("CD · por confirmar");
        return wait == 0 ? UiStrings.t("Sin cooldown")
                : "CD " + TravelMath.duration(wait);
    }

    /**
     * Builds home: brand header, account picker with login badges, links, play and support
     * buttons, permission status and footer links.
     */
    private void renderHome(int missing) {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_ixtarex);
        brand.addView(logo, new LinearLayout.LayoutParams(px(48), px(48)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(px(14), 0, 0, 0);
        TextView title = text("Ixtarex", 26, ink);
        title.setTypeface(null, Typeface.BOLD);
        titles.addView(title);
        TextView versionView = text(version, 13, muted);
        // Taps on the version text are passed to PrivateEntry, which re-renders through the
        // callback.
        versionView.setOnClickListener(view -> PrivateEntry.tap(this, () -> render(false)));
        titles.addView(versionView);
        brand.addView(titles);
        root.addView(brand);

        // Stays empty if the registry throws, so home still draws with the no-accounts message.
        List<AccountCatalog.Entry> accounts = Collections.emptyList();
        try {
            accounts = AccountRegistry.list(this, "");
        } catch (Exception ignored) {}
        // selected starts from home_account, falling back to the last used account. It is replaced
        // when it is not in the list.
        String last = prefs().getString("account", "");
        String selected = prefs().getString("home_account", last);
        boolean selectedKnown = false;
        for (AccountCatalog.Entry account : accounts) {
            if (account.key.equals(selected)) {
                selectedKnown = true;
            }
        }
        // Fallback: first listed account, or an empty string when there are none, which makes the
        // play button use the plain label.
        if (!selectedKnown) {
            selected = accounts.isEmpty() ? "" : accounts.get(0).key;
        }
        // If the last used account is still listed, it wins over the first-entry fallback.
        for (AccountCatalog.Entry account : accounts) {
            if (account.key.equals(last) && !selectedKnown) {
                selected = last;
            }
        }
        LinearLayout accountPanel = panel(22);
        accountPanel.addView(text(UiStrings.t("Cuenta para jugar"), 13, muted));
        if (accounts.isEmpty()) {
            accountPanel.addView(text(UiStrings.t(
                    "Aún no hay cuentas guardadas. Abre el juego e inicia sesión; Ixtarex la detectará."),
                    15, ink));
        }
        String selectedName = "";
        for (AccountCatalog.Entry account : accounts) {
            boolean active = account.key.equals(selected);
            // The last used account counts as saved even when AccountAccess has no stored access
            // for it.
            boolean isSaved = AccountAccess.saved(this, account.key)
                    || account.key.equals(last);
            if (active) {
                selectedName = account.title();
            }
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(12), px(10), px(12), px(10));
            GradientDrawable rowBg = shape(active ? 0xFF183C35 : 0x00000000, 12);
            if (active) rowBg.setStroke(px(1), mint);
            row.setBackground(rowBg);
            String state = cooldown(account.key);
            // True only for the CD plus duration form, since every other CD text contains the dot
            // separator; that case is shown in amber.
            boolean coolingDown = state.startsWith("CD ") && !state.contains("·");
            row.addView(AccountPortraits.view(this, account.key,
                    account.trainer, active), new LinearLayout.LayoutParams(px(44), px(44)));
            LinearLayout names = new LinearLayout(this);
            names.setOrientation(LinearLayout.VERTICAL);
            names.setPadding(px(12), 0, 0, 0);
            TextView accountName = text(account.title()
                            + (account.key.equals(last) ? UiStrings.t("  · última") : ""),
                    16, isSaved ? ink : muted);
            if (active) accountName.setTypeface(null, Typeface.BOLD);
            names.addView(accountName);
            names.addView(text(isSaved ? state : UiStrings.t(
                            "Guarda su acceso desde Cuentas dentro del juego"),
                    12, coolingDown ? amber : muted));
            row.addView(names, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String loginLabel = account.loginMethod.equals("google")
                    ? "G · Google"
                    : (account.loginMethod.equals("ptc") ? "PTC"
                            : UiStrings.t("Elegir acceso"));
            int loginColor = account.loginMethod.equals("google") ? 0xFFA9C7FF
                    : (account.loginMethod.equals("ptc") ? amber : muted);
            TextView badge = text(loginLabel, 12, loginColor);
            badge.setGravity(Gravity.CENTER);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setPadding(px(9), px(7), px(9), px(7));
            badge.setBackground(shape(0xFF24384C, 10));
            badge.setContentDescription(UiStrings.t("Inicio de sesión · ") + loginLabel);
            badge.setFocusable(true);
            badge.setMinHeight(px(44));
            // The badge opens login-method selection unless an account operation is running, then
            // redraws when a method is chosen.
            badge.setOnClickListener(view -> {
                if (!AccountAccess.busy()) {
                    AccountLoginMethod.choose(this, account.key, () -> render(true));
                }
            });
            LinearLayout.LayoutParams badgeParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.leftMargin = px(8);
            row.addView(badge, badgeParams);
            // Only saved accounts can be chosen as the home account; unsaved rows show guidance
            // instead.
            if (isSaved) {
                row.setOnClickListener(view -> {
                    prefs().edit().putString("home_account", account.key).apply();
                    render(true);
                });
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = px(6);
            accountPanel.addView(row, rowParams);
        }
        TextView manage = text(UiStrings.t("Gestionar cuentas ›"), 14, mint);
        manage.setPadding(0, px(10), 0, 0);
        manage.setOnClickListener(view -> AccountManagerActivity.open(this));
        accountPanel.addView(manage);
        TextView pro = text(
                UiStrings.t("Suscripción Pro ›"),
                14, amber);
        pro.setPadding(0, px(8), 0, 0);
        pro.setOnClickListener(view -> startActivity(new Intent(this, ProActivity.class)));
        accountPanel.addView(pro);
        TextView languageLink = text(
                UiStrings.t("Idioma ›"), 14, mint);
        languageLink.setPadding(0, px(8), 0, 0);
        languageLink.setOnClickListener(view ->
                startActivity(new Intent(this, LanguageActivity.class)));
        accountPanel.addView(languageLink);
        TextView updates = text(
                UiStrings.t(
                UpdateDownloads.pending(this)
                        ? "Ver descarga de actualización ›"
                        : "Buscar actualizaciones ›"), 14, mint);
        updates.setPadding(0, px(8), 0, 0);
        updates.setOnClickListener(view -> AppUpdates.check(this, true));
        accountPanel.addView(updates);
        accountPanel.addView(text(EngineUpdates.status(), 12, muted));

        // selectedName stays empty when no row matched, so the button then has no account name.
        String selectedLabel = selectedName.isEmpty() ? UiStrings.t(
                "Jugar") : UiStrings.t(
                "Jugar con ") + selectedName;
        // Copied into an effectively final local for the lambda, because selected is reassigned
        // above.
        String accountToPlay = selected;
        Button play = button(selectedLabel, true, () -> play(accountToPlay));
        play.setTextSize(17);
        add(play, px(60), 18);
        Button discord = button(
                "Discord · " + UiStrings.t("Comunidad y soporte"), false, () -> CommunitySupport.open(this));
        discord.setBackgroundTintList(ColorStateList.valueOf(0xFF5865F2));
        discord.setTextColor(0xFFFFFFFF);
        add(discord, px(56), 10);
        add(button(UiStrings.t("Guía de funciones · español"), false, () -> UserGuide.open(this)), px(48), 8);
        // Inline progress text is shown only while an account operation is busy and the loading
        // overlay is not covering the screen.
        String accountStatus = AccountAccess.status(this);
        if (accountStatus != null && !accountStatus.isEmpty()
                && AccountAccess.busy() && !AccountLoadingOverlay.showing()) {
            root.addView(text(accountStatus, 16, mint));
        }

        LinearLayout status = panel(14);
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        View marker = new View(this);
        marker.setBackground(shape(missing < 0 ? mint : amber, 5));
        statusRow.addView(marker, new LinearLayout.LayoutParams(px(10), px(10)));
        // Counts unmet steps for the status text, e.g. only location missing gives the singular
        // message naming TITLES[2].
        int pending = 0;
        for (int i = 0; i < STEPS; i += 1) if (!done(i)) pending += 1;
        String statusText = missing < 0 ? UiStrings.t("Todo listo para jugar")
                : (pending == 1 ? "Falta 1 permiso \u00b7 " + TITLES[missing]
                : "Faltan " + pending + " permisos");
        TextView statusLabel = text(statusText, 15, ink);
        statusLabel.setPadding(px(12), 0, 0, 0);
        statusRow.addView(statusLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping the status card clears deferral and review, so render jumps to the first missing
        // step.
        if (missing >= 0) {
            statusRow.addView(text("Completar ›", 14, amber));
            status.setOnClickListener(view -> {
                skipped = false;
                review = false;
                render(true);
            });
        }
        status.addView(statusRow);

        View spacer = new View(this);
        root.addView(spacer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout links = new LinearLayout(this);
        TextView help = text(UiStrings.t("Ayuda y permisos"), 14, muted);
        TextView settings = text(UiStrings.t("Ajustes de Android"), 14, muted);
        settings.setGravity(Gravity.END);
        // Starts review at step 0 so every step can be revisited regardless of state.
        help.setOnClickListener(view -> {
            review = true;
            step = 0;
            render(true);
        });
        settings.setOnClickListener(view -> startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        links.addView(help, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        links.addView(settings, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(links, -2, 24);
        root.addView(text(UiStrings.t(
                "Los ajustes de juego, el feed y el mapa se abren desde la burbuja P dentro de Pok\u00e9mon GO."),
                12, muted));
    }

    /**
     * Launch path from home. It refuses while a background close runs, sends pending account
     * access to the manager, and forces setup when overlay or usage access are missing or
     * first-run GPS steps are unmet. It then prepares the installer and opens the game.
     */
    private void play(String account) {
        if (homeRestartBusy) {
            toast(UiStrings.t("Cerrando la sesi\u00f3n anterior de Pok\u00e9mon GO\u2026"));
            return;
        }
        if (AccountAccess.pending()) {
            AccountManagerActivity.open(this);
            return;
        }
        // A missing engine step alone does not block play; only these conditions send the user
        // back to the wizard.
        if (firstMissing() >= 0
                && (!Settings.canDrawOverlays(this) || !GameVisibility.permitted(this)
                || (WelcomeSetup.pending(this) && (!done(2) || !done(3))))) {
            skipped = false;
            review = false;
            render(true);
            toast(UiStrings.t("Completa los permisos para mostrar los controles en el juego."));
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo");
        if (launch == null) {
            toast(UiStrings.t("Pok\u00e9mon GO no est\u00e1 instalado."));
            return;
        }
        if (NativeCaptureInstaller.preparing()) {
            toast(UiStrings.t("La conexión se está preparando…"));
            return;
        }
        GameSessionLifecycle.launching(this);
        NativeGpsService.restore(this);
        startForegroundService(new Intent(this, OverlayService.class));
        // Registered before preparation, so the switch watcher's 3 s first check and 180 s limit
        // count from this tap.
        AccountSwitchAfterLaunch.watch(this, account);
        NativeCaptureInstaller.prepareForLaunch(this, message -> {
            // Store the installer's readiness as the engine setup result.
            prefs().edit().putBoolean("setup_engine_ok",
                    NativeCaptureInstaller.preparedOk()).apply();
            if (!NativeCaptureInstaller.preparedOk()) {
                toast(message);
                return;
            }
            openGameAfterInitialGps(launch, SystemClock.elapsedRealtime());
        });
    }

    /**
     * While WelcomeSetup is pending, the game opens only after the built-in GPS service runs. It
     * rechecks every 250 ms for up to 10 s, about 40 tries, then gives up with a toast and does
     * not launch.
     */
    private void openGameAfterInitialGps(Intent launch, long startedAt) {
        if (isFinishing() || isDestroyed()) return;
        if (WelcomeSetup.pending(this) && !NativeGpsService.running) {
            if (SystemClock.elapsedRealtime() - startedAt < 10_000L) {
                handler.postDelayed(() ->
                        openGameAfterInitialGps(launch, startedAt), 250L);
            } else {
                toast(UiStrings.t("No se pudo iniciar el GPS integrado. Revisa ubicación simulada y cierra otros GPS."));
            }
            return;
        }
        // Checked again because the launch intent was resolved earlier and the target may no
        // longer start.
        try {
            startActivity(launch);
        } catch (ActivityNotFoundException error) {
            toast(UiStrings.t("No se pudo abrir Pokémon GO."));
        }
    }

    /** Switches to the account chosen on the home screen once the game map is live. */
    static final class AccountSwitchAfterLaunch {
        /**
         * Static so a watcher survives the activity; it is always posted on the main looper.
         */
        private static final Handler main =
                new Handler(android.os.Looper.getMainLooper());
        /**
         * Shared token for watchers; each watch or cancel bumps it, and a running watcher stops
         * once its id no longer matches.
         */
        private static long generation;

        /**
         * Invalidates any pending watcher without touching the handler queue; the stale runnable
         * exits on its next run.
         */
        static void cancel() {
            generation += 1;
        }

        static void watch(Context context, String target) {
            final Context app = context.getApplicationContext();
            // Incremented before the empty-target check, so even a watch with no target cancels
            // earlier watchers.
            final long id = ++generation;
            final long started = SystemClock.elapsedRealtime();
            // No target means nothing to switch to; the generation bump above still takes effect.
            if (target.isEmpty()) return;
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    // Stale watcher: a newer watch or cancel happened since this one was posted.
                    if (id != generation) return;
                    AccountSession.Snapshot current = GameAccount.snapshot();
                    // Waits until the game reports an account, the map is visible and access is
                    // not blocked. It retries every second up to 180 s from the watch call, then
                    // tells the user to retry from the manager.
                    if (current.key.isEmpty()
                            || !CaptureBridge.mapVisible() || AccountAccess.blocked()) {
                        if (SystemClock.elapsedRealtime() - started < 180_000) {
                            main.postDelayed(this, 1_000L);
                        } else {
                            Toast.makeText(app, UiStrings.t(
                                            "No se confirmó la cuenta elegida. Abre el gestor de cuentas para reintentar."),
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // Switches only when the live account differs from the chosen one; a match
                    // ends the watcher with no action.
                    if (!current.key.equals(target)) {
                        AccountAccess.change(app, target);
                    }
                }
            }, 3_000L);
        }
    }

    /**
     * Static so it is shared by all instances; play refuses to launch while a background close is
     * in progress.
     */
    private static volatile boolean homeRestartBusy;
    /**
     * Read from the restart thread, hence volatile; true only between onResume and onPause.
     */
    private volatile boolean homeVisible;
    /**
     * Starts true so the first resume after launch closes a game left running; onStop sets it
     * again and onCreate clears it on recreation.
     */
    private boolean restartOnEntry = true;

    /**
     * Marks that the user left this screen, so the next onResume may close a running game session.
     */
    @Override protected void onStop() {
        restartOnEntry = true;
        super.onStop();
    }

    /** Stops a running Pokémon GO process while the home screen is shown. */
    private void closeBackgroundGame() {
        // Skips when a close is already running, an account operation or installer preparation is
        // active, or the engine was never set up.
        if (homeRestartBusy || AccountAccess.pending() || AccountAccess.busy()
                || NativeCaptureInstaller.preparing()
                || !prefs().getBoolean("setup_engine_ok", false)) return;
        // Prevents a pending account switch from acting on the game that is about to be stopped.
        AccountSwitchAfterLaunch.cancel();
        homeRestartBusy = true;
        // Stopping the game runs off the main thread. Conditions are checked again there, because
        // the user may have left home or started an account operation in the meantime.
        new Thread(() -> {
            String message = null;
            try {
                if (homeVisible && !GameSessionFiles.pid().isEmpty()
                        && homeVisible && !AccountAccess.busy()
                        && !AccountAccess.pending()) {
                    GameSessionFiles.stopGame();
                    GameAccount.disconnected(getApplicationContext());
                }
            } catch (Exception error) {
                message = UiStrings.t(
                        "No se pudo cerrar Pokémon GO. Ciérralo antes de pulsar Jugar.");
            }
            String finalMessage = message;
            // Back on the main thread the busy flag is cleared even if the activity was destroyed,
            // so a later play call is not blocked.
            handler.post(() -> {
                homeRestartBusy = false;
                if (isDestroyed()) return;
                if (finalMessage != null) toast(finalMessage);
                render(true);
            });
        }, "IxtarexHomeRestart").start();
    }

}
