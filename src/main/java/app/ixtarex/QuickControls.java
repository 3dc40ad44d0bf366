/*
 * Builds and manages one floating overlay window in two forms: a grid minimenu of feature tiles
 * placed beside an anchor rectangle, and centered cards for speed, autospin and flying to
 * coordinates. Each show method first calls create(), which removes any window already open and
 * builds a fresh root. It then fills body through helpers such as item(), heading() and action(),
 * and finishes with attach(), which measures, places and adds the window. Most tiles close the
 * overlay and then pass control to a constructor callback, or to featureAction with a feature id.
 * While the menu is shown, the run and autocapture rows are kept as fields so updateRunState() and
 * captureStateChanged() can repaint them in place; close() clears those fields.
 */
package app.ixtarex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Control flotante rápido: minimenú, velocidad, autogiro y vuelo a coordenadas. */
final class QuickControls {
    /**
     * Palette shared by labels, badges and buttons in both layouts; navy also fills card
     * backgrounds and inactive badges.
     */
    private final int ink = 0xFFEDF5FC;
    private final int muted = 0xFFAAC0D0;
    private final int mint = 0xFF5FE0B7;
    private final int navy = 0xFF0D1B2A;

    private final Context c;
    private final WindowManager wm;
    /**
     * Used only by the coordinates card, to turn a parsed destination into the preview text shown
     * under the field.
     */
    private final TravelState travel;
    /**
     * Read on every position() and item() call rather than cached, so reposition() follows an
     * anchor that has moved since the window opened.
     */
    private final Supplier<Rect> anchor;
    /**
     * Each of these callbacks runs after close() in its tile action, so the overlay is already
     * gone when the target opens.
     */
    private final Runnable mapAction, panelAction, captureAction, transferAction, feedAction, activityAction;
    private final Runnable nestsAction;
    /**
     * Run right after each successful addView in attach().
     */
    private final Runnable raiseBubble;
    /**
     * Optional and set after construction; while it is null, feature ids only close the overlay.
     */
    private Consumer<String> featureAction;
    void setFeatureAction(Consumer<String> value) { featureAction = value; }
    /**
     * Closes first so the handler runs with no overlay on screen; with no handler set, the tap
     * only closes the menu.
     */
    private void feature(String id) {
        close();
        if (featureAction != null) featureAction.accept(id);
    }
    /**
     * root is non-null exactly while the window is added, which is what isOpen() reports; body is
     * the vertical list inside the scroll view that every builder appends to.
     */
    private LinearLayout root, body;
    /**
     * Created in create(), resized in attach() and gridMenu(), and placed in position().
     */
    private WindowManager.LayoutParams params;
    /**
     * Last toast shown, kept so feedback() can cancel it before showing the next one.
     */
    private Toast notice;
    /**
     * Chooses the placement rule in position(): centered for cards, beside the anchor for the
     * menu.
     */
    private boolean cardMode;
    /**
     * Set only while the menu shows a run or autocapture row and null otherwise, so the repaint
     * methods return early when those rows are absent.
     */
    private LinearLayout runRow, captureRow, captureLabels;
    private ImageView captureIcon;
    private TextView runCaption, captureCaption, runStatus, captureStatus;
    /**
     * Tri-state: null means not painted yet, which forces the next captureStateChanged() call to
     * repaint whatever value it gets.
     */
    private Boolean captureLit;
    /**
     * -1 never equals a real combined state (0 to 7), so the first updateRunState() after a
     * rebuild always paints.
     */
    private int runState = -1;

    QuickControls(Context c, TravelState t, Supplier<Rect> rect, Runnable map, Runnable settings,
                  Runnable capture, Runnable transfers, Runnable feed, Runnable activity, Runnable nests,
                  Runnable bubbleRaise) {
        this.c = c; wm = c.getSystemService(WindowManager.class);
        travel = t; anchor = rect; mapAction = map; panelAction = settings; captureAction = capture;
        transferAction = transfers;
        feedAction = feed;
        activityAction = activity;
        nestsAction = nests;
        raiseBubble = bubbleRaise;
    }

    boolean isOpen() { return root != null; }

    /**
     * Converts dp to pixels with rounding; at a density of 2.75, dp(8) = round(22.0) = 22 px.
     */
    private int dp(int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    /**
     * On API 30 and above it uses the current window bounds; older versions fall back to the
     * default display size as a rectangle anchored at 0,0.
     */
    private Rect screen() {
        if (Build.VERSION.SDK_INT >= 30) return wm.getCurrentWindowMetrics().getBounds();
        Point p = new Point(); wm.getDefaultDisplay().getSize(p); return new Rect(0, 0, p.x, p.y);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    private TextView text(String value, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(UiStrings.t(value)); t.setTextSize(sp); t.setTextColor(color); return t;
    }

    /**
     * Any earlier toast is cancelled first, so fast repeated actions show only the newest message.
     */
    private void feedback(String message) {
        if (notice != null) notice.cancel();
        // Con el panel cerrado se intenta primero el aviso del puente de captura.
        if (!isOpen() && CaptureBridge.notice("status", 0, 3500, "Ixtarex", message, "")) return;
        notice = Toast.makeText(c, message, Toast.LENGTH_SHORT);
        notice.show();
    }

    /**
     * Row references are cleared before the open check, so a later repaint never touches rows from
     * a layout that is gone, even when nothing was open.
     */
    void close() {
        runRow = null; runCaption = null; runStatus = null; runState = -1;
        captureRow = null; captureLabels = null; captureIcon = null;
        captureCaption = null; captureStatus = null; captureLit = null;
        if (root == null) return;
        // Hides any keyboard tied to this window before it is removed; the coordinates card is the
        // one that can raise it.
        c.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(root.getWindowToken(), 0);
        // removeView throws IllegalArgumentException when the view is not attached; that case is
        // ignored so close() can be called repeatedly.
        try { wm.removeView(root); } catch (IllegalArgumentException ignored) {}
        root = null; body = null; params = null; OverlayService.panelOpen = false;
    }

    /**
     * Menu toggle: closes whatever overlay is open, card or menu, or else opens the menu.
     */
    void toggle() { if (isOpen()) close(); else showMenu(); }
    void openSpeed() { showSpeed(); }

    /**
     * Always closes the current window first, so only one overlay exists at a time.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the app below. Cards omit
     * FLAG_NOT_FOCUSABLE so they can take focus for text input and key events; the menu stays
     * non-focusable, so keys and the keyboard keep going to the app underneath.
     */
    private void create(boolean card) {
        close(); cardMode = card;
        // Back closes the overlay on key release. Key events only arrive while the window has
        // focus, which only card windows can take.
        root = new LinearLayout(c) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    close(); return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (!card) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Card width is 328dp and menu width 200dp, both capped at the screen width minus 24dp; on
        // a 300dp-wide screen a card gets 276dp. gridMenu() later replaces the menu width.
        params = new WindowManager.LayoutParams(Math.min(dp(card ? 328 : 200), screen().width() - dp(24)),
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // ADJUST_RESIZE lets the card shrink above the keyboard; ALWAYS_HIDDEN keeps the keyboard
        // closed until the coordinates field is tapped.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        if (card) {
            GradientDrawable panelShape = shape(navy, 24);
            panelShape.setStroke(dp(1), 0xFF456079);
            root.setBackground(panelShape);
            root.setElevation(dp(14));
            root.setPadding(dp(18), dp(14), dp(18), dp(18));
            // Both layouts wrap body in a ScrollView, so content taller than the height cap set in
            // attach() scrolls instead of being clipped.
            ScrollView scroll = new ScrollView(c);
            scroll.setFillViewport(false);
            body = new LinearLayout(c);
            body.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(body);
            root.addView(scroll);
        } else {
            root.setPadding(dp(4), dp(4), dp(4), dp(4));
            ScrollView scroll = new ScrollView(c); scroll.setFillViewport(false);
            body = new LinearLayout(c); body.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(body); root.addView(scroll);
        }
    }

    /**
     * Measures at the final width with height at most the screen minus 120dp, then fixes
     * params.height to that result. position() needs this final height to center or clamp the
     * window, so measuring must come before it.
     */
    private void attach() {
        root.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen().height() - dp(120), View.MeasureSpec.AT_MOST));
        params.height = Math.min(root.getMeasuredHeight(), screen().height() - dp(120));
        position();
        try {
            // panelOpen is set only after addView succeeds, so the flag never claims an overlay
            // that failed to appear.
            wm.addView(root, params); OverlayService.panelOpen = true;
            raiseBubble.run();
            root.setAlpha(0f); root.animate().alpha(1f).setDuration(120).start();
        }
        catch (RuntimeException e) {
            // Any RuntimeException from adding the window resets the state, so isOpen() reports
            // closed and feedback() takes its closed-panel path.
            root = null; body = null; params = null; OverlayService.panelOpen = false;
            feedback(UiStrings.t("No se pudo abrir el control flotante."));
        }
    }

    /**
     * Cards are centered horizontally, with y kept between 12dp and 96dp. The menu goes on the
     * side of the anchor facing the larger half of the screen, clamped 8dp inside the left and
     * right edges and above a 64dp bottom margin.
     */
    private void position() {
        Rect r = anchor.get(), s = screen();
        if (cardMode) {
            params.x = (s.width() - params.width) / 2;
            // Example with a 2000px-high screen, a 900px card and density 2: 2000 − 900 − 176 =
            // 924, which is then capped at dp(96) = 192.
            params.y = Math.min(dp(96), Math.max(dp(12), s.height() - params.height - dp(88)));
        } else {
            // Example with a 1080px-wide screen: an anchor centered at x=900 is on the right half,
            // so a 600px menu starts at anchor.left − 600 − 8dp, then line below clamps it into
            // [8dp, 1080 − 600 − 8dp].
            params.x = r.centerX() > s.width() / 2 ? r.left - params.width - dp(8) : r.right + dp(8);
            params.x = Math.max(dp(8), Math.min(params.x, s.width() - params.width - dp(8)));
            params.y = Math.max(dp(8), Math.min(r.centerY() - params.height / 2, s.height() - params.height - dp(64)));
        }
    }

    /**
     * Recomputes placement, for example after the anchor moves; does nothing while closed.
     */
    void reposition() {
        if (root == null) return;
        position(); wm.updateViewLayout(root, params);
    }

    void showMenu() {
        create(false);

        // Features are read in their saved order and truncated to the configured capacity; with 10
        // saved and a capacity of 6, only the first 6 become tiles.
        List<String> features = QuickMenuSettings.read(c);
        List<String> visibleFeatures = features.subList(0, Math.min(features.size(),
                QuickMenuSettings.capacity(c)));
        for (String feature : visibleFeatures) {
            Runnable action;
            String subtitle = null; Boolean active = null;
            int icon = QuickMenuSettings.icon(feature); int accent = QuickMenuAppearance.accent(feature);
            // Each case sets the tap action and, where it has state, an active flag and a
            // subtitle. active left null means lit() is never called and the row keeps item()'s
            // default colors.
            switch (feature) {
                case "map": action = () -> { close(); mapAction.run(); }; break;
                case "activity": action = () -> { close(); activityAction.run(); }; break;
                case "accounts": action = () -> { close(); AccountManagerActivity.open(c); }; break;
                case "feed": action = () -> { close(); feedAction.run(); }; break;
                case "routes": {
                    OfficialRoute route = OfficialRoute.current();
                    // Routes count as active when the current official route is running or a
                    // walking route exists; the subtitle checks the walking route first, then the
                    // official route, then the auto setting.
                    active = (route != null && route.active()) || NativeGpsService.walkingRoute != null;
                    subtitle = NativeGpsService.walkingRoute != null ? "Caminando" :
                            route != null && route.active() ? UiStrings.t("Ruta activa")
                            : RouteSettings.auto(c) ? UiStrings.t("Encendido") : UiStrings.t("Apagado");
                    action = this::showRoutes; break;
                }
                // Raids and max read separate bit masks from the same CaptureAssist flag word; any
                // set bit in the mask marks the tile active.
                case "raids": active = (CaptureAssist.flags(c) & CaptureAssist.RAID_FLAGS) != 0;
                    subtitle = active ? UiStrings.t("Ayudas activas") : "Apagadas";
                    action = () -> feature("raids"); break;
                case "max": active = (CaptureAssist.flags(c) & CaptureAssist.MAX_FLAGS) != 0;
                    subtitle = active ? UiStrings.t("Ayudas activas") : "Apagadas";
                    action = () -> feature("max"); break;
                case "gyms": active = (GymSettings.flags(c) & 1) != 0;
                    subtitle = active ? UiStrings.t("Auto combate activo") : UiStrings.t("Apagado");
                    action = () -> feature("gyms"); break;
                case "heal": active = (HealSettings.flags(c) & 1) != 0;
                    subtitle = active ? UiStrings.t("Encendido") : UiStrings.t("Apagado");
                    action = () -> feature("heal"); break;
                case "spin": active = CaptureBridge.spinRequested();
                    subtitle = active ? UiStrings.t("Encendido") : UiStrings.t("Apagado"); action = this::showSpin; break;
                case "transfer": active = TransferSettings.read(c).enabled;
                    subtitle = UiStrings.t(active ? "Encendida" : "Apagada");
                    action = () -> { close(); transferAction.run(); }; break;
                case "capture": action = () -> { close(); captureAction.run(); }; break;
                case "shiny": active = QuickMenuAppearance.active(c, feature);
                    subtitle = UiStrings.t(!ShinySearch.active() ? "En espera"
                            : ShinySearch.paused() ? "En pausa" : "En marcha");
                    action = () -> feature("shiny");
                    break;
                case "nests": action = () -> { close(); nestsAction.run(); }; break;
                case "incubate": active = IncubateSettings.enabled(c);
                    subtitle = active ? UiStrings.t("Encendido") : UiStrings.t("Apagado");
                    action = () -> feature("incubate"); break;
                case "gifts": active = GiftSettings.enabled(c);
                    subtitle = active ? UiStrings.t("Encendido") : UiStrings.t("Apagado");
                    action = () -> feature("gifts"); break;
                case "buddy": active = BuddySettings.enabled(c);
                    subtitle = active ? UiStrings.t("Encendido") : UiStrings.t("Apagado");
                    action = () -> feature("buddy"); break;
                case "tweaks": active = TweakSettings.level(c) > 0;
                    subtitle = active ? UiStrings.t("Carga nivel ") + TweakSettings.level(c)
                            : UiStrings.t("Carga normal");
                    action = () -> feature("tweaks"); break;
                case "minifeed": {
                    boolean enabled = MiniFeed.enabled(c);
                    active = enabled;
                    subtitle = enabled ? UiStrings.t("Encendido") : UiStrings.t("Apagado");
                    // enabled is captured when the menu is built, so the tap always writes its
                    // opposite; the menu is closed before the toast confirms the new state.
                    action = () -> { MiniFeed.setEnabled(c, !enabled); close();
                        Toast.makeText(c, UiStrings.t(enabled ? "Mini Feed apagado" :
                                "Mini Feed encendido"), Toast.LENGTH_SHORT).show(); }; break;
                }
                case "research": active = FeedStore.prefs(c).getBoolean("research_enabled", false);
                    subtitle = UiStrings.t(active ? "Encendida" : "Apagada");
                    action = () -> feature("research"); break;
                case "cooldown": active = CooldownSettings.enabled(c);
                    subtitle = UiStrings.t(active ? "Protección activa" : "Protección apagada");
                    action = () -> feature("cooldown"); break;
                case "hotspots": action = () -> feature("hotspots"); break;
                case "coords": action = this::showCoordinates; break;
                case "run": action = this::toggleGirosCapturas; break;
                case "rocketroute": active = RocketRoute.active() && !RocketRoute.paused();
                    subtitle = UiStrings.t(!RocketRoute.active() ? "En espera"
                            : RocketRoute.paused() ? "En pausa" : "En marcha");
                    action = () -> feature("rocketroute"); break;
                case "feedroute": active = FeedRoute.active() && !FeedRoute.paused();
                    subtitle = UiStrings.t(!FeedRoute.active() ? "En espera"
                            : FeedRoute.paused() ? "En pausa" : "En marcha");
                    action = () -> feature("feedroute"); break;
                case "raidroute": active = RaidRoute.active() && !RaidRoute.paused();
                    subtitle = UiStrings.t(!RaidRoute.active() ? "En espera"
                            : RaidRoute.paused() ? "En pausa" : "En marcha");
                    action = () -> feature("raidroute"); break;
                case "maxroute": active = MaxRoute.active() && !MaxRoute.paused();
                    subtitle = UiStrings.t(!MaxRoute.active() ? "En espera"
                            : MaxRoute.paused() ? "En pausa" : "En marcha");
                    action = () -> feature("maxroute"); break;
                case "speed": action = this::showSpeed;
                    // Shows the stored speed in tenths as km/h; 85 tenths is formatted as 8.5 km/h
                    // in the default locale.
                    subtitle = String.format(java.util.Locale.getDefault(), "%.1f km/h",
                            FeatureSettings.speedTenths(c) / 10.0);
                    break;
                case "raidfeed": action = () -> feature("raidfeed"); break;
                case "settings": action = () -> { close(); panelAction.run(); }; break;
                // Unknown ids still get a tile and are forwarded as-is to featureAction.
                default: action = () -> feature(feature); break;
            }
            // Sin acceso Pro estas entradas se muestran apagadas y llevan a la suscripción.
            if (!ProAccess.allowed(c)
                    && ("capture".equals(feature) || "transfer".equals(feature) || "routes".equals(feature)
                    || "research".equals(feature) || "buddy".equals(feature)
                    || "gifts".equals(feature) || "incubate".equals(feature)
                    || "raids".equals(feature) || "max".equals(feature)
                    || "gyms".equals(feature) || "nests".equals(feature) || "shiny".equals(feature)
                    || "rocketroute".equals(feature) || "maxroute".equals(feature)
                    || "raidroute".equals(feature) || "feedroute".equals(feature))) {
                // This override runs after the switch, so for gated ids it replaces the subtitle,
                // active state and action whatever the feature's real state is.
                subtitle = UiStrings.t("Requiere suscripción");
                active = false;
                action = () -> { close(); ProAccess.require(c); };
            }
            // item() already appends the row to body; the returned row is only used here to
            // repaint it or to wire up the run state.
            LinearLayout row = (LinearLayout) item(QuickMenuSettings.title(feature), subtitle, icon, accent, action);
            if (active != null) lit(row, icon, accent, active);
            // For the run tile, the labels column is found by type, its first child is kept as the
            // caption, and a status line is appended; updateRunState() then paints the initial
            // state.
            if ("run".equals(feature)) {
                runRow = row;
                for (int i = 0; i < runRow.getChildCount(); i++) {
                    if (!(runRow.getChildAt(i) instanceof LinearLayout)) continue;
                    LinearLayout labels = (LinearLayout) runRow.getChildAt(i);
                    runCaption = (TextView) labels.getChildAt(0);
                    runStatus = text("", 10, mint); labels.addView(runStatus);
                }
                updateRunState();
            }
        }
        // Entrada extra de la ruta de gimnasios, solo con acceso privado.
        if (PrivateAccess.allowed(c)) {
            // Added straight to body without a state repaint; it still joins the grid because
            // gridMenu() runs after it.
            item(UiStrings.t("Ruta de gimnasios"), null, 15, 0xFFB7A8FF,
                    () -> feature("gymroute"));
        }
        // gridMenu() must run after every tile is added and before the edit button, because it
        // casts each body child to LinearLayout and a Button would fail that cast.
        gridMenu();
        body.addView(action(UiStrings.t("Editar minimenú"), false, () -> feature("minimenu")),
                new LinearLayout.LayoutParams(-1, dp(42)));
        attach();
    }

    /**
     * Moves every row already in body into a GridLayout and restyles each one as a vertical tile
     * with the icon above a short title.
     */
    private void gridMenu() {
        int rows = QuickMenuSettings.rows(c);
        int columns = QuickMenuSettings.columns(c);
        // Width allows 88dp per configured column plus 8dp, at least 220dp, capped at the screen
        // width minus 24dp; 3 columns give max(220, 272) = 272dp.
        params.width = Math.min(dp(Math.max(220, columns * 88 + 8)), screen().width() - dp(24));
        // The column count is limited to how many 64dp cells fit in the usable width, and is never
        // below 1; with 272dp and 3 configured columns, 264/64 gives 4, so 3 are used.
        int gridColumns = Math.max(1, Math.min(columns, (params.width - dp(8)) / dp(64)));
        List<View> items = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) items.add(body.getChildAt(i));
        body.removeAllViews();
        GridLayout grid = new GridLayout(c);
        grid.setColumnCount(gridColumns);
        body.addView(grid);
        int usable = params.width - dp(8);
        int column = usable / gridColumns;
        // Row height divides the screen height minus 160dp by the configured rows, clamped to 72
        // to 112dp; 640dp and 4 rows give 120, which is cut to 112dp.
        int rowHeight = Math.max(dp(72), Math.min(dp(112), (screen().height() - dp(160)) / rows));
        for (int i = 0; i < items.size(); i++) {
            LinearLayout row = (LinearLayout) items.get(i);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER);
            row.setBackground(shape(0xF0102030, 14));
            ImageView icon = null; LinearLayout labels = null;
            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);
                if (child instanceof ImageView) icon = (ImageView) child;
                else if (child instanceof LinearLayout) labels = (LinearLayout) child;
            }
            // Children are detached and re-added so the icon sits above the labels, whichever side
            // item() placed it on.
            row.removeAllViews();
            if (icon != null) {
                icon.setPadding(dp(8), dp(8), dp(8), dp(8));
                row.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
            }
            if (labels != null) {
                labels.setGravity(Gravity.CENTER); labels.setPadding(dp(2), dp(2), dp(2), 0);
                // The title keeps up to two lines and every later label is hidden, including
                // subtitles and the run status; captureStateChanged() can later make the
                // autocapture status visible again.
                for (int j = 0; j < labels.getChildCount(); j++) {
                    TextView label = (TextView) labels.getChildAt(j);
                    label.setGravity(Gravity.CENTER); label.setMaxLines(j == 0 ? 2 : 1);
                    label.setTextSize(j == 0 ? 11 : 9); if (j > 0) label.setVisibility(View.GONE);
                }
                row.addView(labels, new LinearLayout.LayoutParams(-1, -2));
            }
            // Cells are filled row by row: with 3 columns, the item at index 4 lands in row 1,
            // column 1.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                    GridLayout.spec(i / gridColumns), GridLayout.spec(i % gridColumns));
            cell.width = column - dp(4); cell.height = rowHeight - dp(4); cell.setMargins(dp(2), dp(2), dp(2), dp(2));
            grid.addView(row, cell);
        }
    }

    /**
     * A running session is stopped and the row repainted in place with the menu left open. A start
     * closes the menu on success; on failure it shows the returned error and the menu stays open.
     */
    private void toggleGirosCapturas() {
        if (CaptureBridge.girosCapturasRequested()) {
            CaptureBridge.stopGirosCapturas(); updateRunState(); feedback(UiStrings.t("Giros y capturas detenidos"));
        } else {
            String error = CaptureBridge.startGirosCapturas();
            if (error != null) feedback(error);
            else { close(); OverlayService.movementStarted(c, UiStrings.t("Giros y capturas iniciados")); }
        }
    }

    /**
     * Repaints the run tile from the live autocapture, autospin and protection flags; returns
     * early when the tile is not on screen.
     */
    private void updateRunState() {
        if (runRow == null) return;
        boolean capture = CaptureBridge.requested();
        boolean spin = CaptureBridge.spinRequested();
        boolean run = capture || spin;
        // Solo se repinta la fila cuando cambia el estado combinado.
        int state = (capture ? 1 : 0) | (spin ? 2 : 0) |
                (CaptureBridge.protectionBlocked() ? 4 : 0);
        if (state == runState) return;
        runState = state;
        String caption = UiStrings.t(run ? "Detener giros y capturas" : "Iniciar giros y capturas");
        // The pause text is chosen whenever bit 4 is set, ahead of the capture and spin
        // combinations; that check is reached only while something is running.
        String status = UiStrings.t(run ? state >= 4 ? "En pausa · cooldown" :
                capture && spin ? "Sesión activa" : capture ? "Solo autocaptura activa" :
                "Solo autogiro activo" : "Usa tus ajustes actuales");
        runCaption.setText(caption); runStatus.setText(status);
        // Switches the tile icon id and the lit style with the running state.
        lit(runRow, run ? 45 : 44, QuickMenuAppearance.accent("run"), run);
        runRow.setContentDescription(caption + ", " + status);
        runRow.setTooltipText(caption);
    }

    private void showRoutes() {
        feature("routes");
    }

    /**
     * Opens the autospin card, whose content comes entirely from SpinPanel.
     */
    private void showSpin() {
        create(true); heading(UiStrings.t("Autogiro"), 11); body.addView(new SpinPanel(c, true)); attach();
    }

    /**
     * Builds one horizontal row with a circular badge and a labels column, adds it to body at 62dp
     * height and returns it. The badge goes on the side nearer the anchor: labels then badge when
     * the anchor is on the right half, badge then labels otherwise.
     */
    private View item(String title, String subtitle, int icon, int color, Runnable action) {
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = new LinearLayout(c); labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); labels.setPadding(dp(8), dp(6), dp(8), dp(6));
        labels.setBackground(shape(0xE8102030, 12));
        TextView name = text(title, 12, ink); name.setTypeface(null, Typeface.BOLD); labels.addView(name);
        if (subtitle != null) labels.addView(text(subtitle, 10, color));
        ImageView badge = new ImageView(c);
        badge.setImageDrawable(new PanelIcon(icon, dp(25), color));
        badge.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable badgeShape = shape(navy, 25);
        badgeShape.setStroke(dp(1), color); badge.setBackground(badgeShape);
        boolean right = anchor.get().centerX() > screen().width() / 2;
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
        labelParams.setMargins(right ? 0 : dp(8), 0, right ? dp(8) : 0, 0);
        if (right) { row.addView(labels, labelParams); row.addView(badge, new LinearLayout.LayoutParams(dp(50), dp(50))); }
        else { row.addView(badge, new LinearLayout.LayoutParams(dp(50), dp(50))); row.addView(labels, labelParams); }
        // The accessibility description joins title and subtitle so screen readers announce the
        // state along with the name.
        row.setContentDescription(UiStrings.t(title + (subtitle == null ? "" : ", " + subtitle)));
        row.setFocusable(true);
        row.setOnClickListener(v -> action.run());
        // The settings tile gets a longer tooltip; it is detected by comparing with the translated
        // title.
        row.setTooltipText(title.equals(UiStrings.t("Ajustes")) ?
                UiStrings.t("Abrir panel completo: feed, mapa y ajustes") : title);
        body.addView(row, new LinearLayout.LayoutParams(-1, dp(62)));
        // The autocapture row is recognised by its translated title and kept for
        // captureStateChanged(). captureLit is reset so the first call always paints, using live
        // requested and connected flags.
        if (UiStrings.t("Autocaptura").equals(title)) {
            captureRow = row; captureLabels = labels; captureIcon = badge; captureCaption = name;
            captureStatus = text("Activa", 10, mint); labels.addView(captureStatus);
            captureLit = null; captureStateChanged(CaptureBridge.requested() && CaptureBridge.connected());
        }
        return row;
    }

    // Pinta el badge y las etiquetas de una fila según esté encendida o apagada.
    private void paint(ImageView badge, LinearLayout labels, TextView name, int icon, int accent, boolean active) {
        GradientDrawable circle = active ? new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF64DF9F, 0xFF36CBC5}) : shape(navy, 25);
        circle.setCornerRadius(dp(25)); circle.setStroke(dp(active ? 2 : 1), active ? 0xFFD8FFF4 : accent);
        badge.setBackground(circle);
        badge.setImageDrawable(new PanelIcon(icon, dp(25), active ? navy : accent));
        GradientDrawable tag = shape(active ? 0xF0163C36 : 0xE8102030, 12);
        if (active) tag.setStroke(dp(1), 0xFF448B79);
        labels.setBackground(tag); name.setTextColor(active ? 0xFFB4FFE1 : ink);
    }

    /**
     * Finds the badge and labels by type. It silently does nothing if either is missing or the
     * labels column is empty, then recolors the subtitle when there is one.
     */
    private void lit(LinearLayout row, int icon, int idle, boolean active) {
        ImageView badge = null; LinearLayout labels = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof ImageView) badge = (ImageView) child;
            else if (child instanceof LinearLayout) labels = (LinearLayout) child;
        }
        if (badge == null || labels == null || labels.getChildCount() == 0) return;
        paint(badge, labels, (TextView) labels.getChildAt(0), icon, idle, active);
        if (labels.getChildCount() > 1) ((TextView) labels.getChildAt(1)).setTextColor(
                active ? 0xFF88F3C7 : 0xFF8EA3B5);
        if (Build.VERSION.SDK_INT >= 30) row.setStateDescription(UiStrings.t(active ? "Encendido" : "Apagado"));
    }

    /**
     * Always refreshes the run tile first, then repaints the autocapture row only when it is on
     * screen and its lit state actually changed.
     */
    void captureStateChanged(boolean active) {
        updateRunState();
        if (captureRow == null || (captureLit != null && captureLit == active)) return;
        // The idle color doubles as the accent passed to paint(), so the inactive stroke and icon
        // also depend on the state.
        captureLit = active; int idle = active ? 0xFF88F3C7 : 0xFFFFB8CF;
        paint(captureIcon, captureLabels, captureCaption, 9, idle, active);
        captureStatus.setVisibility(active ? View.VISIBLE : View.GONE);
        captureRow.setContentDescription(UiStrings.t("Autocaptura, " +
                (active ? "activa" : "detenida") + UiStrings.t(". Abrir ajustes.")));
        captureRow.setTooltipText(UiStrings.t(active ? "Autocaptura activa · abrir ajustes" :
                "Autocaptura · abrir ajustes"));
        if (Build.VERSION.SDK_INT >= 30) captureRow.setStateDescription(active ? "Activa" : "Detenida");
    }

    /**
     * Card title row with an icon and a close button that calls close().
     */
    private void heading(String title, int icon) {
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(title, 19, ink); label.setTypeface(null, Typeface.BOLD);
        label.setCompoundDrawables(new PanelIcon(icon, dp(22), mint), null, null, null);
        label.setCompoundDrawablePadding(dp(8));
        row.addView(label, new LinearLayout.LayoutParams(0, dp(44), 1));
        ImageButton close = new ImageButton(c);
        close.setImageDrawable(new PanelIcon(7, dp(22), muted));
        close.setBackground(shape(0xFF213549, 22)); close.setContentDescription(UiStrings.t("Cerrar control rápido"));
        close.setOnClickListener(v -> close());
        row.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44))); body.addView(row);
    }

    /**
     * The primary button uses the mint fill with navy text; the others use a dark fill. Tinting is
     * cleared so the custom background shows as is, and the minimum width is dropped so two
     * buttons can share a row.
     */
    private Button action(String label, boolean primary, Runnable callback) {
        Button b = new Button(c); b.setText(UiStrings.t(label)); b.setAllCaps(false);
        b.setTextSize(13); b.setTextColor(primary ? navy : ink); b.setBackgroundTintList(null);
        b.setBackground(shape(primary ? mint : 0xFF213549, 14)); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        b.setOnClickListener(v -> callback.run()); return b;
    }

    /**
     * Spacer view of the given height in dp, appended to body.
     */
    private void gap(int height) { body.addView(new View(c), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Tenths of km/h to one decimal in the default locale: 125 becomes 12.5 km/h.
     */
    private String speedText(int tenths) { return String.format(java.util.Locale.getDefault(), "%.1f km/h", tenths / 10.0); }
    /**
     * A labeled switch bound to a boolean in FeedStore prefs; each change is saved at once and
     * confirmed through feedback().
     */
    private LinearLayout gestureRow(String title, String key) {
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(8), dp(8));
        row.setBackground(shape(0xFF172B3D, 12));
        row.addView(text(title, 15, ink), new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new Switch(c);
        toggle.setChecked(FeedStore.prefs(c).getBoolean(key, false));
        toggle.setThumbTintList(new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{mint, muted}));
        toggle.setOnCheckedChangeListener((b, on) -> {
            FeedStore.prefs(c).edit().putBoolean(key, on).apply();
            feedback(UiStrings.t(title) + (on ? " · activado" : " · desactivado"));
        });
        row.addView(toggle);
        // Tapping anywhere on the row flips the switch, which fires the same listener that saves
        // the value.
        row.setOnClickListener(v -> toggle.toggle());
        return row;
    }

    /**
     * Speed card: a slider and a preset both store gps_speed_tenths, plus switches for street
     * following and the two map gestures. Done only closes the card, since every change is saved
     * as it is made.
     */
    private void showSpeed() {
        create(true); heading(UiStrings.t("Velocidad"), 5); gap(8);
        TextView value = text(speedText(FeatureSettings.speedTenths(c)), 32, ink); value.setGravity(Gravity.CENTER); body.addView(value);
        TextView effect = text(UiStrings.t("Se aplica al joystick y a la caminata."), 12, muted); effect.setGravity(Gravity.CENTER); body.addView(effect);
        // Progress 0 to 490 maps to 10 to 500 tenths, that is 1.0 to 50.0 km/h, by adding 10. A
        // stored 85 shows as progress 75.
        gap(10); SeekBar seek = new SeekBar(c); seek.setMax(490); seek.setProgress(FeatureSettings.speedTenths(c) - 10);
        seek.setProgressTintList(ColorStateList.valueOf(mint)); seek.setThumbTintList(ColorStateList.valueOf(mint));
        seek.setContentDescription(UiStrings.t("Velocidad de caminata, de 1 a 50 kilómetros por hora"));
        body.addView(seek, new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout marks = new LinearLayout(c); marks.addView(text("1 km/h", 12, muted), new LinearLayout.LayoutParams(0, -2, 1));
        marks.addView(text("50 km/h", 12, muted)); body.addView(marks);
        gap(12);
        LinearLayout streets = new LinearLayout(c); streets.setGravity(Gravity.CENTER_VERTICAL);
        streets.setPadding(dp(12), dp(8), dp(8), dp(8));
        streets.setBackground(shape(0xFF172B3D, 12));
        LinearLayout streetText = new LinearLayout(c); streetText.setOrientation(LinearLayout.VERTICAL);
        streetText.addView(text("Seguir calles", 15, ink));
        streetText.addView(text(UiStrings.t("Al caminar a un punto del mapa"), 12, muted));
        streets.addView(streetText, new LinearLayout.LayoutParams(0, -2, 1));
        Switch streetSwitch = new Switch(c);
        streetSwitch.setChecked(StreetRoute.enabled(c));
        streetSwitch.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},
                {}}, new int[]{mint, muted}));
        streetSwitch.setContentDescription(UiStrings.t(
                "Seguir calles al caminar a un punto del mapa"));
        streetSwitch.setOnCheckedChangeListener((b, on) -> {
            StreetRoute.enabled(c, on);
            feedback(on ? "Seguir calles · activado" : "Seguir calles · desactivado");
        });
        streets.addView(streetSwitch); streets.setOnClickListener(v -> streetSwitch.toggle());
        body.addView(streets, new LinearLayout.LayoutParams(-1, -2));
        gap(10);
        body.addView(gestureRow("Toque para caminar", "map_tap_walk"),
                new LinearLayout.LayoutParams(-1, -2));
        gap(8);
        body.addView(gestureRow("Doble toque para volar", "map_double_fly"),
                new LinearLayout.LayoutParams(-1, -2));
        gap(14);
        // The listener is attached after the initial setProgress, so opening the card writes
        // nothing; later it writes only for user drags.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                FeedStore.prefs(c).edit().putInt("gps_speed_tenths", progress + 10).apply();
                value.setText(UiStrings.t(speedText(progress + 10)));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            // The toast reads the stored value back after the drag ends, rather than showing each
            // intermediate step.
            @Override public void onStopTrackingTouch(SeekBar bar) { feedback(UiStrings.t("Velocidad · ") + speedText(FeatureSettings.speedTenths(c))); }
        });
        LinearLayout quick = new LinearLayout(c);
        // The preset stores 85 tenths directly. setProgress(75) then fires onProgressChanged with
        // user false, so the value is not written a second time.
        quick.addView(action("8,5 km/h", false, () -> { FeedStore.prefs(c).edit().putInt("gps_speed_tenths", 85).apply();
            seek.setProgress(75); value.setText(UiStrings.t(speedText(85))); feedback(UiStrings.t("Velocidad · ") + speedText(85)); }), new LinearLayout.LayoutParams(0, dp(46), 1));
        // close() runs before feedback(), so the message takes the closed-panel path that tries
        // the capture bridge notice first.
        Button done = action(UiStrings.t("Listo"), true, () -> { close(); feedback(UiStrings.t("Velocidad guardada")); });
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        doneParams.setMargins(dp(10), 0, 0, 0); quick.addView(done, doneParams); body.addView(quick); attach();
    }

    /**
     * Coordinates card: paste fills the field, a text watcher validates each edit and previews the
     * result, and Fly teleports only while the input parses.
     */
    private void showCoordinates() {
        create(true); heading(UiStrings.t("Volar a coordenadas"), 6); gap(12);
        body.addView(text("Pega latitud, longitud", 13, muted)); gap(8);
        EditText edit = new EditText(c); edit.setTextColor(ink); edit.setHintTextColor(muted);
        edit.setTextSize(16); edit.setSingleLine(true); edit.setHint(UiStrings.t("19.4326, -99.1332"));
        edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setPadding(dp(12), dp(8), dp(12), dp(8));
        edit.setBackground(shape(0xFF213549, 12));
        edit.setContentDescription(UiStrings.t("Latitud y longitud del destino"));
        body.addView(edit, new LinearLayout.LayoutParams(-1, dp(54))); gap(10);
        TextView preview = text(UiStrings.t("Pegar no mueve al personaje."), 12, muted);
        preview.setMinLines(2); body.addView(preview); gap(12);
        LinearLayout buttons = new LinearLayout(c);
        buttons.addView(action(UiStrings.t("Pegar"), false, () -> {
            ClipboardManager clipboard = c.getSystemService(ClipboardManager.class);
            ClipData data = clipboard.getPrimaryClip();
            // A missing clip, an empty clip or a first item without text gives a message instead
            // of touching the field.
            if (data == null || data.getItemCount() == 0 || data.getItemAt(0).getText() == null) {
                feedback(UiStrings.t("No hay coordenadas de texto en el portapapeles.")); return;
            }
            CharSequence pasted = data.getItemAt(0).getText();
            // Text longer than 512 characters is refused, so only a short coordinate pair gets
            // into the field.
            if (pasted.length() > 512) {
                feedback(UiStrings.t("Copia solo la latitud y longitud.")); return;
            }
            // Pasting only fills the field and puts the cursor at the end; the text watcher then
            // validates it and updates the preview and the Fly button.
            edit.setText(pasted); edit.setSelection(edit.length());
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        // Parses again at tap time and teleports to latitude then longitude. The card stays open,
        // and a parse failure shows its message as the field error.
        Button fly = action(UiStrings.t("Volar"), true, () -> {
            try {
                double[] coordinates = CoordinateInput.parse(edit.getText().toString());
                NativeGpsService.teleport(c, coordinates[0], coordinates[1]);
            } catch (IllegalArgumentException invalid) { edit.setError(invalid.getMessage()); }
        });
        // Starts disabled and dimmed; only a successful parse in the text watcher enables it.
        fly.setEnabled(false); fly.setAlpha(.4f);
        LinearLayout.LayoutParams flyParams = new LinearLayout.LayoutParams(0, dp(48), 1.6f);
        flyParams.setMargins(dp(10), 0, 0, 0); buttons.addView(fly, flyParams); body.addView(buttons);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // On success it shows the cooldown text for the destination and enables Fly. An empty
            // field restores the neutral hint, while any other parse failure shows the parser's
            // message in a warning color and disables Fly.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    double[] parsed = CoordinateInput.parse(s.toString());
                    preview.setText(UiStrings.t(travel.mapCooldown(parsed[0], parsed[1])));
                    preview.setTextColor(muted); fly.setEnabled(true); fly.setAlpha(1);
                } catch (IllegalArgumentException invalid) {
                    preview.setText(UiStrings.t(s.length() == 0
                            ? UiStrings.t("Pegar no mueve al personaje.") : invalid.getMessage()));
                    preview.setTextColor(s.length() == 0 ? muted : 0xFFFFBA91);
                    fly.setEnabled(false); fly.setAlpha(.4f);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The Done key only hides the keyboard and consumes the event; it never triggers the
        // flight.
        edit.setOnEditorActionListener((v, action, event) -> { c.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(edit.getWindowToken(), 0); return true; });
        attach();
    }
}
