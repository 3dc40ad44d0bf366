/*
 * Shows route settings and, unless built in integrated mode, the active route's status card and
 * the saved-route library. In integrated mode the constructor adds only toggles and returns, so
 * journeyCard stays null and the one-second refresh loop never starts. Otherwise a main-thread
 * handler refreshes the card every second while the panel is attached. The list is redrawn through
 * libraryViewport.rebuild. Detail screens (configure, delete, options, the far-start prompt)
 * replace the list's content and lead back through savedRoutes. start walks a route directly when
 * its first point is within 10 km, and otherwise asks the user to fly there.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** Lists saved routes and shows the live state of the active route. */
final class RoutesPanel extends JournalPanel {
    private static final long UPDATE_MS = 1000;
    private final TravelState travel;
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final LinearLayout status = new LinearLayout(getContext());
    private RouteJourneyCard journeyCard;
    private final LinearLayout list = new LinearLayout(getContext());
    /**
     * Either empty or "confirm"; confirmStop sets it while the stop prompt is showing, and the
     * prompt's buttons and start clear it.
     */
    private String shown = "";
    private boolean favoritesOnly;
    /**
     * Reschedules itself after each run, so once posted it keeps going until onDetachedFromWindow
     * removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            update();
            handler.postDelayed(this, UPDATE_MS);
        }
    };
    private final PanelViewport libraryViewport = new PanelViewport();


    RoutesPanel(Context context, TravelState travel) { this(context, travel, false); }
    RoutesPanel(Context context, TravelState travel, boolean integratedAuto) {
        super(context);
        this.travel = travel;
        status.setOrientation(LinearLayout.VERTICAL);
        list.setOrientation(LinearLayout.VERTICAL);

        if (integratedAuto) {
            heading(UiStrings.t("Auto rutas"));
            text(UiStrings.t("Cuando empiezas una ruta de Pokémon GO, el avatar la camina solo del inicio al final a tu velocidad de caminata. Las rutas guardadas se inician desde el mapa o el minimenú."),
                    14, 0xffaac0d0);
        } else {
            // Created only outside integrated mode; its null state later decides whether the
            // refresh loop runs.
            journeyCard = new RouteJourneyCard(context);
            status.addView(journeyCard);
            status.setPadding(dp(12), dp(10), dp(12), dp(10));
            status.setBackground(MiniWindowPanel.surface(context, 0xff162a3c, 16));
            addView(status);
        }

        toggle(UiStrings.t("Caminar sola la ruta de Pokémon GO que empieces"),
                RouteSettings.auto(context),
                enabled -> {
                    RouteSettings.auto(context, enabled);
                    // Turning the setting on also resumes the driver at once; turning it off only
                    // saves the setting.
                    if (enabled) AutoRouteDriver.resume(context);
                });
        if (integratedAuto) {
            toggle(UiStrings.t("Al terminar: recoger células de Zygarde"),
                    RouteSettings.cells(context),
                    enabled -> RouteSettings.cells(context, enabled));
            toggle(UiStrings.t("Al terminar: intercambiar regalo con Mateo (gasta un regalo de tu mochila)"),
                    RouteSettings.mateo(context),
                    enabled -> RouteSettings.mateo(context, enabled));
            text(UiStrings.t("Mateo intercambia el regalo seleccionado por el juego, sin pegatina. Solo se atiende al encuentro de la ruta actual."),
                    12, 0xffaac0d0);
            // Integrated mode ends here, so the saved-route list and favourites filter are never
            // built.
            return;
        }

        rule();
        text(UiStrings.t("Rutas personales"), 15, 0xff5fe0b7);
        // The filter starts off each time the panel is built and only changes what the list shows.
        toggle(UiStrings.t("Solo favoritas"), false, enabled -> {
            favoritesOnly = enabled;
            savedRoutes();
        });
        addView(list);
        savedRoutes();
        update();
    }

    private void toggle(String label, boolean checked, java.util.function.Consumer<Boolean> change) {
        Switch toggle = new Switch(getContext());
        toggle.setText(UiStrings.t(label));
        toggle.setTextColor(0xffedf5fc);
        toggle.setTextSize(14);
        toggle.setPadding(0, dp(8), 0, dp(8));
        toggle.setThumbTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xff5fe0b7, 0xffaac0d0}));
        // Set before the listener is attached, so applying the stored value does not call the
        // change callback.
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((button, enabled) -> change.accept(enabled));
        addView(toggle);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted rather than run directly, so the first refresh happens on the main looper after
        // attachment.
        if (journeyCard != null) handler.post(refresh);
    }

    @Override protected void onDetachedFromWindow() {
        // Removing the callback stops the self-rescheduling loop so it does not keep running after
        // the panel leaves the window.
        handler.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    private void update() {
        if (journeyCard != null) journeyCard.refresh();
    }


    private static String minutes(double seconds) {
        // Rounds to whole minutes: 59 s gives the under-one-minute text, 90 s gives "2 min".
        return seconds < 60
                ? UiStrings.t("menos de 1 min")
                : String.format(Locale.getDefault(), "%d min",
                Math.round(seconds / 60));
    }

    private String stateText(OfficialRoute route) {
        // A stop by the user takes priority over whatever state the route reports.
        if (AutoRouteDriver.stopped()) {
            return UiStrings.t("Detenida por ti · el juego la mantiene activa");
        }
        switch (route.state) {
            case 1:
                return UiStrings.t(AutoRouteDriver.walkingOfficial()
                        ? "Caminando hacia el inicio"
                        : "Esperando en el inicio");
            case 3:
                return UiStrings.t("En pausa en el juego");
            case 4:
                return UiStrings.t("Llegando al final");
            case 5:
                return UiStrings.t(RouteSettings.auto(getContext())
                        ? "Recorrida · terminando la ruta"
                        : "Recorrida · termínala en el menú de Rutas del juego");
            default:
                // Any state other than 1, 3, 4 or 5 shows walking, waiting or manual text
                // depending on whether the driver is walking and auto routes are on.
                return UiStrings.t(AutoRouteDriver.walkingOfficial()
                        ? "Caminando la ruta"
                        : RouteSettings.auto(getContext())
                        ? "Esperando para caminar"
                        : "Auto rutas apagado: camina tú");
        }
    }


    private void confirmStop() {
        // Replaces the status area's content with the prompt; both buttons clear shown and call
        // update so the card can rebuild it.
        status.removeAllViews();
        title(status, UiStrings.t("¿Detener la ruta?"));
        label(status, UiStrings.t("El avatar deja de caminar. En una ruta de Pokémon GO, la ruta sigue activa en el juego y puedes reanudarla después."),
                13, 0xffaac0d0);
        LinearLayout row = new LinearLayout(getContext());
        button(row, UiStrings.t("Detener"), () -> {
            AutoRouteDriver.stop(getContext());
            // The GPS service is paused only when it is walking a route; the driver is always
            // stopped.
            if (NativeGpsService.walkingRoute != null)
                NativeGpsService.pause(getContext());
            shown = "";
            update();
        });
        button(row, UiStrings.t("Cancelar"), () -> {
            shown = "";
            update();
        });
        status.addView(row);
        shown = "confirm";
    }

    private void savedRoutes() {
        // All list redraws go through the viewport with renderSavedRoutes as the builder,
        // including returns from detail screens.
        libraryViewport.rebuild(this, this::renderSavedRoutes);
    }

    private void renderSavedRoutes() {
        list.removeAllViews();
        List<MapLibrary.SavedRoute> routes = MapLibrary.get(getContext()).routes();
        if (routes.isEmpty()) {
            label(list, UiStrings.t("Aún no tienes rutas. Créalas en Mapa → ⌁ Rutas."),
                    13, 0xffaac0d0);
            return;
        }
        // When the filter is on but no route is a favourite, an explanatory message replaces the
        // list instead of leaving it empty.
        if (favoritesOnly && routes.stream().noneMatch(route -> route.favorite)) {
            label(list, UiStrings.t("No tienes rutas favoritas. Desactiva el filtro para ver todas."), 13,
                    0xffaac0d0);
            return;
        }
        Location avatar = travel.current();
        for (MapLibrary.SavedRoute route : routes) {
            if (favoritesOnly && !route.favorite) continue;
            // Every saved path has at least two points, so index 0 always exists.
            final double[] first = route.path.points.get(0);
            // −1 marks an unknown avatar position, and the distance line below is then left out.
            double distance = avatar == null
                    ? -1
                    : TravelMath.metres(avatar.getLatitude(), avatar.getLongitude(),
                    first[0], first[1]);
            MiniWindowPanel.Entry entry = new MiniWindowPanel.Entry(getContext(),
                    route.path.name, 21, 0xff5fe0b7);
            entry.addView(new RouteThumbnail(getContext(), route.path, route.mode),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(88)));
            entry.detail(String.format(Locale.getDefault(), UiStrings.t("%.2f km de ruta"),
                    route.path.metres() / 1_000));
            entry.detail(RouteWalker.describe(route.mode, route.laps));
            // A profile speed of 0 means the global walking speed, stored in tenths of km/h, so a
            // setting of 50 gives 5.0 km/h.
            double speed = route.path.profile.speed == 0 ? FeatureSettings.speedTenths(getContext()) / 10.0
                    : route.path.profile.speed;
            // km/h divided by 3.6 gives m/s; for example 3,000 m at 5 km/h is 3,000 / 1.389 ≈
            // 2,160 s, or 36 min, and never less than 1.
            long lapMinutes = Math.max(1, Math.round(RouteWalker.lapMetres(
                    route.path.points, route.mode) / (speed / 3.6) / 60));
            entry.detail(String.format(Locale.getDefault(), UiStrings.t("Duración por vuelta: %d min"), lapMinutes));
            if (distance >= 0) {
                entry.detail(String.format(Locale.getDefault(), UiStrings.t("A %.2f km del avatar"),
                        distance / 1_000));
            }
            if (route.favorite) entry.detail(UiStrings.t("★ Favorita"));
            RouteLibraryUi.actions(entry, () -> start(route),
                    () -> configure(route),
                    () -> options(route), () -> remove(route));
            list.addView(entry);
        }

    }

    private JournalPanel detail(String headingText) {
        // Clears the list so the detail panel takes its place, then scrolls the nearest ScrollView
        // ancestor to the list's top once layout has run.
        list.removeAllViews();
        JournalPanel panel = new JournalPanel(getContext());
        panel.heading(headingText);
        list.addView(panel);
        PanelViewport.afterLayout(this, () -> {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof ScrollView) {
                    ((ScrollView) parent).smoothScrollTo(0, list.getTop());
                    break;
                }
                parent = parent.getParent();
            }
        });
        return panel;
    }

    private void configure(MapLibrary.SavedRoute route) {
        RouteLibraryUi.configure(detail(UiStrings.t("Configurar ruta")),
                route, this::savedRoutes);
    }

    private void remove(MapLibrary.SavedRoute route) {
        RouteLibraryUi.delete(detail(UiStrings.t("¿Eliminar esta ruta?")), route, this::savedRoutes);
    }

    private void options(MapLibrary.SavedRoute route) {
        JournalPanel panel = detail(route.path.name);
        panel.action(route.favorite ? "Quitar de favoritas" : "Marcar favorita", () -> {
            // Flips the stored favourite flag and then redraws the list, which also leaves this
            // options screen.
            MapLibrary.get(getContext()).favoriteRoute(route.id, !route.favorite);
            savedRoutes();
        });
        panel.action("Exportar GPX", () -> {
            // The overlay is closed before the file activity starts; NEW_TASK is needed because
            // the activity is started from a non-activity context.
            OverlayService.closeForDocument();
            getContext().startActivity(new android.content.Intent(getContext(),
                    GpxFileActivity.class).putExtra("export", true)
                    .putExtra("route", route.id).addFlags(
                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        panel.action("Volver a Rutas", this::savedRoutes);
    }

    private void start(MapLibrary.SavedRoute route) {
        Location avatar = travel.current();
        double[] first = route.path.points.get(0);
        // With no known avatar position the distance counts as 0, so the route is walked directly
        // and walkRoute receives a null location.
        double distance = avatar == null ? 0
                : TravelMath.metres(avatar.getLatitude(), avatar.getLongitude(),
                first[0], first[1]);
        // Within 10 km the route starts at once; for example a start 12 km away shows the fly
        // prompt instead.
        if (distance <= 10_000.0) {
            NativeGpsService.walkRoute(getContext(), avatar, route.path, route.mode,
                    route.laps, RouteMenuReturn.receiver(
                            OverlayService.routeReturn(this),
                            () -> NativeGpsService.walking));
            shown = "";
            return;
        }
        list.removeAllViews();
        title(list, UiStrings.t("La ruta está a más de 10 km"));
        label(list, String.format(Locale.getDefault(),
                UiStrings.t("«%s» empieza a %.1f km de tu posición. Para iniciarla tienes que volar hasta allí."),
                route.path.name, distance / 1_000), 14, 0xffedf5fc);
        // Shows the cooldown text the travel state gives for the route's first point.
        label(list, travel.mapCooldown(first[0], first[1]), 14, 0xff5fe0b7);
        LinearLayout row = new LinearLayout(getContext());
        // The fly button only starts the route; the list keeps the prompt until something else
        // redraws it.
        button(row, UiStrings.t("Volar e iniciar"), () ->
                NativeGpsService.flyRoute(getContext(), route.path, route.mode,
                        route.laps, RouteMenuReturn.receiver(
                                OverlayService.routeReturn(this),
                                () -> NativeGpsService.walking)));
        button(row, UiStrings.t("Cancelar"), this::savedRoutes);
        list.addView(row);
    }


    private void title(LinearLayout parent, String text) {
        label(parent, text, 15, 0xff5fe0b7).setTypeface(null, Typeface.BOLD);
    }

    private void rule(LinearLayout parent) {
        View value = new View(getContext());
        value.setBackgroundColor(0xff30485c);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.setMargins(0, dp(10), 0, dp(4));
        parent.addView(value, params);
    }

    private TextView label(LinearLayout parent, String text, int sp, int color) {
        TextView value = new TextView(getContext());
        // Runs the text through UiStrings.t again even when the caller already translated it.
        value.setText(UiStrings.t(text));
        value.setTextColor(color);
        value.setTextSize(sp);
        value.setPadding(0, dp(3), 0, dp(3));
        parent.addView(value);
        return value;
    }

    private void button(LinearLayout parent, String text, Runnable click) {
        Button button = new Button(getContext());
        button.setText(UiStrings.t(text));
        button.setAllCaps(false);
        button.setTextColor(0xffedf5fc);
        button.setTextSize(13);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff213549);
        background.setCornerRadius(dp(12));
        button.setBackground(background);
        button.setOnClickListener(view -> click.run());
        // Zero width with weight 1 shares the row equally among its buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(40), 1);
        params.setMargins(0, dp(4), dp(6), dp(4));
        parent.addView(button, params);
    }

}
