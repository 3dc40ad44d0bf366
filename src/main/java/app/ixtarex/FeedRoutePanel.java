/*
 * Builds the scrolling panel that starts, pauses, resumes and stops the feed route and shows its
 * progress. The constructor reads the batch size, search radius and follow mode from preferences
 * and builds a status card, a collapsible options card and a per-target list. A Runnable calls
 * update every 750 ms while the view is attached. Each update pulls status, counters and targets
 * from FeedRoute and rebuilds the list only when the targets change. The full-screen map dialog,
 * when open, gets the same target list on every tick.
 */
package app.ixtarex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

final class FeedRoutePanel extends JournalPanel {
    private final TravelState travel;
    private final LinearLayout hero;
    private final LinearLayout list;
    /**
     * Reschedules itself only while attached, so posting it in onAttachedToWindow starts the loop
     * and detaching ends it; removeCallbacks in onDetachedFromWindow also drops a tick that is
     * already queued.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            update();
            if (isAttachedToWindow()) postDelayed(this, 750);
        }
    };
    private TextView state;
    private ImageView image;
    private TextView targetTitle;
    private TextView targetDetail;
    private TextView counters;
    private ProgressBar progress;
    private Button start;
    private Button stop;
    private TextView settingsSummary;
    private LinearLayout options;
    private Dialog dialog;
    private FeedRouteMap map;
    private int quantity;
    private double radius;
    private boolean follow;
    private long signature;

    FeedRoutePanel(Context context, TravelState travel) {
        super(context); this.travel = travel;
        // Stored values pass through FeedRoutePolicy clamps, so quantity is always 3..10 and
        // radius 0.5..30 before any spinner index is derived from them.
        quantity = FeedRoutePolicy.quantity(FeedStore.prefs(context).getInt("feed_route_quantity", 3));
        radius = FeedRoutePolicy.radius(FeedStore.prefs(context).getFloat("feed_route_radius", 5f));
        follow = FeedStore.prefs(context).getBoolean("feed_route_follow", false);
        LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(-1, -2); title.setMargins(0, dp(8), 0, dp(2));
        addView(RouteDecor.header(context, "Ruta de feed", 0xFF5FE0B7, 0xFF123C3B, 24), title);
        text("Recorre Pokémon cercanos con tus filtros y continúa con una nueva tanda.", 14, 0xFFAAC0D0);

        hero = card(this, 0xFF123C3B); label(hero, "PRO · FEED", 11, 0xFF5FE0B7);
        state = label(hero, "", 20, 0xFFEDF5FC); state.setTypeface(null, Typeface.BOLD);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout targetRow = row(hero); image = new ImageView(context); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        targetRow.addView(image, new LinearLayout.LayoutParams(dp(84), dp(84)));
        LinearLayout labels = new LinearLayout(context); labels.setOrientation(LinearLayout.VERTICAL);
        targetRow.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
        targetTitle = label(labels, "Tu próximo destino", 20, 0xFFEDF5FC); targetDetail = label(labels, "", 13, 0xFFAAC0D0);
        counters = label(hero, "", 13, 0xFF5FE0B7);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressDrawable(RouteDecor.progress(context, 0xFF5FE0B7)); hero.addView(progress, new LinearLayout.LayoutParams(-1, dp(14)));
        LinearLayout controls = row(hero);
        start = button(controls, "Iniciar recorrido", 0xFF5FE0B7, () -> {
            // Computed before the route changes state, so the return decision below knows whether
            // this tap was meant to start or resume rather than pause.
            boolean startable = !FeedRoute.active() || FeedRoute.paused();
            // Fetched before the route action runs; it is only invoked once RouteMenuPolicy
            // accepts the outcome.
            Runnable returnToPlay = OverlayService.routeReturn(this);
            String message;
            // One button cycles the states: it starts when idle, resumes when paused and otherwise
            // pauses. A pause produces no message, so no toast is shown.
            if (!FeedRoute.active()) message = FeedRoute.start(context, quantity, radius, follow);
            else if (FeedRoute.paused()) message = FeedRoute.resume();
            else { FeedRoute.pause("Ruta en pausa"); message = null; }
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            update();
            if (RouteMenuPolicy.accepted(startable, message, FeedRoute.active(), FeedRoute.paused())) returnToPlay.run();
        });
        stop = button(controls, "Detener", 0xFFFFB0B8, () -> { FeedRoute.stop(); update(); });
        action("Abrir mapa a pantalla completa", this::openMap);

        LinearLayout settings = card(this, 0xFF142537);
        // Toggles only the visibility of the options block; the summary line under the button
        // stays visible either way.
        button(row(settings), "Opciones del recorrido", 0xFF5FE0B7, () -> options.setVisibility(options.getVisibility() == GONE ? VISIBLE : GONE));
        settingsSummary = label(settings, "", 13, 0xFFAAC0D0);
        options = new LinearLayout(context); options.setOrientation(LinearLayout.VERTICAL); settings.addView(options); options.setVisibility(GONE);
        label(options, "Objetivos por tanda", 13, 0xFFEDF5FC);
        // Quantity is clamped to 3..10, so this index is 0..7 and matches the eight entries below;
        // for example quantity 5 selects index 2, "5".
        int quantitySelection = quantity - 3;
        selector(options, new String[]{"3", "4", "5", "6", "7", "8", "9", "10"}, quantitySelection, index -> { quantity = index + 3; save(); });
        label(options, "Radio de búsqueda", 13, 0xFFEDF5FC);
        final double[] choices = {0.5, 1, 2, 5, 10, 20, 30}; int radiusIndex = 3;
        // Needs an exact match; a stored radius that is not one of these choices, such as 3,
        // leaves the spinner on index 3, "5 km".
        for (int i = 0; i < choices.length; i++) if (choices[i] == radius) radiusIndex = i;
        selector(options, new String[]{"0.5 km", "1 km", "2 km", "5 km", "10 km", "20 km", "30 km"}, radiusIndex, index -> { radius = choices[index]; save(); });
        // This selector has no heading label; index 0 keeps the zone and index 1 follows the
        // player's position.
        selector(options, new String[]{UiStrings.t("Mantener zona"), UiStrings.t("Seguir mi posición")}, follow ? 1 : 0, index -> { follow = index == 1; save(); });
        label(options, "Usa la velocidad de Movimiento y tus filtros actuales. Solo inicia captura y giro si estaban apagados; respeta tus cambios manuales.", 12, 0xFFAAC0D0);
        label(options, "Cada tanda se ordena desde tu posición. Las consultas esperan al menos 30 segundos; una captura sin confirmar detiene el avance.", 12, 0xFFAAC0D0);
        label(this, "En esta tanda", 18, 0xFFEDF5FC).setTypeface(null, Typeface.BOLD);
        list = new LinearLayout(context); list.setOrientation(LinearLayout.VERTICAL); addView(list); update();
    }

    /**
     * Writes all three settings together, so each spinner change also rewrites the other two
     * current values.
     */
    private void save() { FeedStore.prefs(c).edit().putInt("feed_route_quantity", quantity)
            .putFloat("feed_route_radius", (float) radius).putBoolean("feed_route_follow", follow).apply(); }
    private LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2)); return row; }
    private LinearLayout card(LinearLayout parent, int fill) { LinearLayout card = new LinearLayout(c); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable round = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{fill, 0xFF112331}); round.setCornerRadius(dp(22)); round.setStroke(dp(1), 0xFF2C555B); card.setBackground(round);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(8), 0, dp(8)); parent.addView(card, params); return card; }
    private TextView label(LinearLayout parent, String value, int size, int color) { TextView view = new TextView(c); view.setText(UiStrings.t(value)); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(5)); parent.addView(view); return view; }
    /**
     * Zero width with weight 1 makes every button in the same row share its width equally.
     */
    private Button button(LinearLayout parent, String label, int fill, Runnable action) { Button button = new Button(c); button.setText(UiStrings.t(label)); button.setAllCaps(false); button.setTextColor(0xFF09242C);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(14)); button.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1); params.setMargins(dp(3), dp(8), dp(3), dp(5)); parent.addView(button, params); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * The adapter subclass recolours and pads both the closed view and the dropdown rows so the
     * text stays readable on the dark popup background.
     */
    private void selector(LinearLayout parent, String[] values, int selected, IntConsumer action) { Spinner spinner = new Spinner(c); ArrayAdapter<String> adapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item, values) {
        private TextView readable(View view) { TextView text = (TextView) view; text.setTextColor(0xFFEDF5FC); text.setTextSize(15); text.setPadding(dp(12), dp(10), dp(12), dp(10)); return text; }
        @Override public View getDropDownView(int position, View view, ViewGroup parentGroup) { return readable(super.getDropDownView(position, view, parentGroup)); }
        @Override public View getView(int position, View view, ViewGroup parentGroup) { return readable(super.getView(position, view, parentGroup)); } };
        spinner.setPopupBackgroundDrawable(new ColorDrawable(0xFF203548)); spinner.setBackgroundTintList(ColorStateList.valueOf(0xFF5FE0B7));
        spinner.setAdapter(adapter); spinner.setSelection(selected); parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parentView, View view, int index, long id) { action.accept(index); } @Override public void onNothingSelected(AdapterView<?> parentView) {} }); }

    /**
     * Returns two lines: distance and travel time, then minutes until expiry, with a marker for
     * estimated targets.
     */
    private String detail(FeedRoute.Target target) {
        // eta returns seconds; for 1500 m at 20 km/h that is 1500 × 3.6 / 20 = 270 s, shown as
        // ceil(4.5) = "~5 min", and an infinite ETA is shown as "—".
        double meters = FeedRoute.distance(target); double seconds = FeedRoutePolicy.eta(meters, FeedRoute.speed(c));
        // Expiry is in epoch seconds and rounds up to whole minutes: 125 s left gives (125 + 59) /
        // 60 = 3; a target that has already expired shows 0.
        long minutes = Math.max(0, (target.expires - System.currentTimeMillis() / 1000 + 59) / 60);
        return FeedDistance.text(meters, Locale.getDefault()) + " · "
                + (Double.isFinite(seconds) ? String.format(Locale.getDefault(), "~%.0f min", Math.ceil(seconds / 60)) : "—")
                + "\n" + String.format(Locale.getDefault(), UiStrings.t("Caduca en %d min"), minutes) + (target.estimated ? " · " + UiStrings.t("Estimado") : ""); }
    /**
     * Runs on every refresh tick and after each button action. Cheap fields are set every time,
     * while the icon and the list are rebuilt only when their key changes.
     */
    private void update() {
        state.setText(FeedRoute.status()); int[] numbers = FeedRoute.counts();
        counters.setText(String.format(Locale.getDefault(), UiStrings.t("Capturas: %d · Huidas: %d · Omitidos: %d\nEn el camino: %d · Tandas: %d"),
                numbers[0], numbers[1], numbers[2], numbers[3], numbers[4]));
        start.setText(UiStrings.t(!FeedRoute.active() ? "Iniciar recorrido" : FeedRoute.paused() ? "Reanudar" : "Pausar"));
        stop.setEnabled(FeedRoute.active()); stop.setAlpha(FeedRoute.active() ? 1f : .4f);
        settingsSummary.setText(quantity + " · " + radius + " km · " + UiStrings.t(follow ? "Seguir mi posición" : "Mantener zona") + " · " + FeedRoute.speed(c) + " km/h");
        // Disables every option while a route is active, so settings only change between routes.
        for (int i = 0; i < options.getChildCount(); i++) options.getChildAt(i).setEnabled(!FeedRoute.active());
        FeedRoute.Target target = FeedRoute.target(); String key = target == null ? "" : target.key;
        // The image tag holds the current target key; an empty key stands for no target, so the
        // icon reloads only when the target changes.
        if (!key.equals(image.getTag())) { image.setTag(key); image.setImageDrawable(null); if (target != null) PokemonIcons.load(image, target.species); }
        image.setVisibility(target == null ? GONE : VISIBLE);
        targetTitle.setText(target == null ? UiStrings.t("Tu próximo destino") : SpeciesNames.get(c, target.species));
        targetDetail.setText(target == null ? UiStrings.t("Se elegirán objetivos vigentes y alcanzables.") : detail(target));
        List<FeedRoute.Target> targets = FeedRoute.targets(); int processed = 0;
        for (FeedRoute.Target item : targets) if (!item.result.isEmpty()) processed++;
        // Max is at least 1 so an empty batch never sets a zero maximum; the bar is hidden in that
        // case anyway.
        progress.setMax(Math.max(1, targets.size())); progress.setProgress(processed); progress.setVisibility(targets.isEmpty() ? GONE : VISIBLE);
        // Rebuild the list only when targets or their results change
        long digest = 1; for (FeedRoute.Target item : targets) digest = digest * 31 + item.key.hashCode() + item.result.hashCode();
        // The field starts at 0 and an empty list hashes to 1, so the first update always builds
        // the list.
        if (signature != digest) { signature = digest; list.removeAllViews(); if (targets.isEmpty()) { LinearLayout empty = card(list, 0xFF142537);
                label(empty, "El recorrido se prepara al iniciar", 18, 0xFFEDF5FC); label(empty, "Elige tus filtros en Feed. Verás aquí los objetivos y sus resultados confirmados.", 14, 0xFFAAC0D0); }
            else { int index = 0; for (FeedRoute.Target item : targets) { LinearLayout targetRow = row(card(list, 0xFF142537)); ImageView icon = new ImageView(c);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER); targetRow.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60))); PokemonIcons.load(icon, item.species);
                LinearLayout details = new LinearLayout(c); details.setOrientation(LinearLayout.VERTICAL); targetRow.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                label(details, ++index + " · " + SpeciesNames.get(c, item.species), 17, 0xFFEDF5FC);
                // The empty middle label carries its Target as tag; refreshDetails fills it on
                // every tick, so distances and expiry stay current without a rebuild.
                label(details, "", 12, 0xFFAAC0D0).setTag(item); label(details, item.result.isEmpty() ? "Pendiente" : item.result, 12, item.result.equals("Capturado") ? 0xFF5FE0B7 : 0xFFAAC0D0); } } }
        refreshDetails(list); if (map != null) map.update(targets); }
    /**
     * Walks the view tree depth-first and rewrites only TextViews tagged with a Target.
     */
    private void refreshDetails(ViewGroup parent) { for (int i = 0; i < parent.getChildCount(); i++) { View child = parent.getChildAt(i);
        if (child instanceof TextView && child.getTag() instanceof FeedRoute.Target) ((TextView) child).setText(detail((FeedRoute.Target) child.getTag()));
        else if (child instanceof ViewGroup) refreshDetails((ViewGroup) child); } }
    /**
     * Returns early if a map dialog is already open, so only one exists at a time.
     */
    private void openMap() { if (dialog != null) return; dialog = new Dialog(c); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The overlay window type lets the dialog appear from a non-activity context, such as one
        // that draws over other apps.
        Window window = dialog.getWindow(); window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY); window.setBackgroundDrawable(new ColorDrawable(0xFF0B1926));
        LinearLayout page = new LinearLayout(c); page.setOrientation(LinearLayout.VERTICAL); button(row(page), "‹ Volver a la lista", 0xFF5FE0B7, () -> dialog.dismiss());
        label(page, "Ruta de feed", 21, 0xFFEDF5FC); map = new FeedRouteMap(c, travel); page.addView(map, new LinearLayout.LayoutParams(-1, 0, 1));
        // The layout is set after show so the window fills the screen. The dismiss listener clears
        // dialog and map, which stops update from feeding the closed map and allows it to be
        // reopened.
        dialog.setContentView(page); dialog.setOnDismissListener(done -> { dialog = null; map = null; }); dialog.show(); window.setLayout(-1, -1); map.update(FeedRoute.targets()); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(refresh); }
    /**
     * Dismisses an open map so its overlay window does not outlive the panel.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(refresh); if (dialog != null) dialog.dismiss(); super.onDetachedFromWindow(); }
}
