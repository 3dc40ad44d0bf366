/*
 * Shows a card that summarizes the current route journey for the game account that is signed in.
 * The card is built in code as a vertical layout with text lines, a progress bar and a row of
 * three buttons. The static snapshot method gathers state from the GPS service, the official-route
 * tracker and the saved recovery record into a Snapshot. It prefers an active official route, then
 * a live or completed native route, then a recovered one. refresh draws that snapshot, or hides
 * the card when it is null, and each button handler calls refresh after it acts.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

final class RouteJourneyCard extends LinearLayout {
    /**
     * Mutable holder filled by snapshot(). Distances are in metres and speed is in km/h. progress
     * is a fraction that is clamped to 0..1 only when it is drawn on the bar.
     */
    static final class Snapshot {
        String name;
        boolean official;
        /**
         * Each entry is a latitude/longitude pair, with latitude at index 0 and longitude at index
         * 1.
         */
        List<double[]> points;
        double along;
        double left;
        double progress;
        double speed;
        /**
         * Set when the walker has zero laps. The card then shows "Sin fin" instead of a time and
         * measures progress against a single lap.
         */
        boolean infinite;
        boolean done;
        boolean paused;
        String status;
        // -1 por defecto, 1 confirmado por el juego
        int rewards = -1;
        // 1 esperando respuesta, 2 confirmado, 3 sin confirmar; otro valor: no disponible
        int mateo;
    }

    private final ProgressBar bar; private final TextView name;
    private final TextView metrics; private final TextView details;
    private final TextView state; private final Button pause;
    private final Button stop; private final Button expand;
    /**
     * Toggled by the Detalles button and used only to show or hide the details line. It is kept
     * while the card is hidden.
     */
    private boolean expanded;

    RouteJourneyCard(Context context) {
        super(context); setOrientation(VERTICAL);
        setPadding(dp(12), dp(8), dp(12), dp(8));
        setBackground(MiniWindowPanel.surface(context, 0xF50E2233, 18));
        // label adds each view as it is created, so these calls set the vertical order: name,
        // state, bar, metrics, details, then the button row.
        name = label(15, 0xFFECF6FF);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setMaxLines(2);
        state = label(12, 0xFF9BB4C9);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenth-of-a-percent steps, and refresh scales its clamped
        // fraction by the same 1000.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF5FE0B7));
        addView(bar, new LayoutParams(-1, dp(8)));
        metrics = label(12, 0xFFD4E7F2); details = label(12, 0xFF9BB4C9);
        LinearLayout row = new LinearLayout(context); addView(row);
        // Takes a fresh snapshot instead of the one on screen. A paused journey is resumed;
        // otherwise an official route stops the auto driver and a native route pauses the GPS
        // service.
        pause = button(row, "Pausar", () -> { Snapshot snapshot = snapshot(context); if (snapshot == null) return;
            if (snapshot.paused) {
                if (snapshot.official) {
                    OfficialRoute route = OfficialRoute.current(); RouteRecovery.Saved recovered =
                        RouteRecovery.read(context, GameAccount.snapshot().key);
                    // Resuming an official route needs a route to be open. If the recovery record
                    // names an official key, that key must also match the open route, or the user
                    // is asked to open the same route.
                    if (route == null || (recovered != null && !recovered.official.isEmpty()
                        && !recovered.official.equals(route.key()))) {
                        OverlayService.feedback(context, "Abre la misma ruta oficial en Pokémon GO para continuar");
                        return;
                    }
                    // The game must be visible, its map shown and the route location fresh before
                    // an official route resumes.
                    if (!GameVisibility.visible(context) || !CaptureBridge.mapVisible()
                            || !OfficialRoute.locationFresh()) {
                        OverlayService.feedback(context, "Espera a que el juego informe tu ubicación");
                        return;
                    }
                    // For an official route the return callback runs right after the driver
                    // resumes. For a native route it is wrapped so that it runs only on
                    // acceptance, and only if walking is then true.
                    Runnable completion = OverlayService.routeReturn(this);
                    AutoRouteDriver.resume(context); completion.run();
                } else NativeGpsService.resumeJourney(context,
                    RouteMenuReturn.receiver(OverlayService.routeReturn(this), () -> NativeGpsService.walking));
            }
            else if (snapshot.official) AutoRouteDriver.stop(context); else NativeGpsService.pause(context);
            // Every branch ends with refresh except the early returns, so a refused resume leaves
            // the card unchanged.
            refresh(); });
        // Stopping always goes through the native service, for official routes as well.
        stop = button(row, "Detener", () -> { NativeGpsService.stopJourney(context); refresh(); });
        expand = button(row, "Detalles", () -> { expanded = !expanded; refresh(); });
    }

    /**
     * Converts dp to pixels and rounds. For example, 12 dp at density 2.0 gives 24 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(int size, int color) {
        TextView view = new TextView(getContext()); view.setTextSize(size);
        view.setTextColor(color); view.setPadding(0, dp(2), 0, dp(2)); addView(view); return view;
    }
    /**
     * A zero width with weight 1 makes the three buttons share the row equally.
     */
    private Button button(LinearLayout row, String text, Runnable action) {
        Button button = new Button(getContext()); button.setText(UiStrings.t(text));
        button.setAllCaps(false); button.setTextSize(12); button.setTextColor(0xFF5FE0B7);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0, 0, 0, 0);
        button.setBackground(MiniWindowPanel.surface(getContext(), 0xFF21394B, 12));
        button.setOnClickListener(v -> action.run());
        LayoutParams params = new LayoutParams(0, dp(38), 1);
        params.setMargins(dp(2), dp(5), dp(2), 0); row.addView(button, params); return button;
    }

    void refresh() {
        Snapshot snapshot = snapshot(getContext()); setVisibility(snapshot == null ? GONE : VISIBLE);
        if (snapshot == null) return; name.setText(snapshot.name);
        // The fraction is clamped and then truncated. For example, 0.4567 becomes 456 of 1000.
        state.setText(UiStrings.t(snapshot.status)); bar.setProgress((int)(Math.max(0, Math.min(1, snapshot.progress)) * 1000));
        // Metres divided by speed in m/s gives seconds, and then minutes. For example, 2500 m at 5
        // km/h (about 1.389 m/s) is 1800 s, or 30 min. snapshot keeps speed at 0.5 or above, so
        // the divisor is never zero.
        metrics.setText(String.format(Locale.getDefault(), UiStrings.t("%.2f km pendientes · %s"), snapshot.left / 1000,
            snapshot.infinite ? UiStrings.t("Sin fin") : String.format(Locale.getDefault(),
                UiStrings.t("%d min"), Math.max(0, Math.round(snapshot.left / (snapshot.speed / 3.6) / 60)))));
        String basicDetails = String.format(Locale.getDefault(), UiStrings.t("%.0f%% recorrido · %.1f km/h"), snapshot.progress * 100, snapshot.speed);
        // Official routes append a rewards line and a Mateo line below the basic line; native
        // routes show the basic line alone.
        details.setText(snapshot.official ? basicDetails + "\n" + UiStrings.t(snapshot.rewards == 1
            ? "Recompensas confirmadas por el juego" : "Bonificaciones: sin confirmar") + "\n"
            + UiStrings.t(snapshot.mateo == 2 ? "Mateo: intercambio confirmado"
                : snapshot.mateo == 1 ? "Mateo: esperando respuesta" : snapshot.mateo == 3
                ? "Mateo: resultado sin confirmar; continúa manualmente" : "Mateo y células: sin confirmación disponible") : basicDetails);
        details.setVisibility(expanded ? VISIBLE : GONE); expand.setText(UiStrings.t(expanded ? "Menos" : "Detalles"));
        // The pause button is hidden once the journey is done.
        pause.setText(UiStrings.t(snapshot.paused ? "Reanudar" : "Pausar")); pause.setVisibility(snapshot.done ? GONE : VISIBLE);
    }

    /**
     * Returns null when the account key is empty, or when no official, native or recovered route
     * applies.
     */
    static Snapshot snapshot(Context context) {
        String account = GameAccount.snapshot().key;
        if (account.isEmpty()) return null;
        OfficialRoute official = OfficialRoute.current();
        // A completed route counts only for the account that owned it. It stands in for the active
        // route when nothing is running.
        RouteWalker active = NativeGpsService.activeRoute; boolean locallyDone =
            NativeGpsService.completedRoute != null && account.equals(NativeGpsService.completedOwner);
        if (active == null && locallyDone) active = NativeGpsService.completedRoute;
        RouteRecovery.Saved recovered = RouteRecovery.read(context, account);
        // A native route must not be a street walk. It must belong to this account or be locally
        // completed, and the service's official route key must not be closed for this account.
        boolean nativeRoute = active != null && !active.street && (account.equals(NativeGpsService.journeyOwner)
            || locallyDone) && !OfficialRoute.closed(account, NativeGpsService.officialRouteKey);
        // Uses the journey speed when it is positive, otherwise the stored setting in tenths, with
        // a floor of 0.5 km/h. For example, a setting of 45 gives 4.5 km/h.
        Snapshot state = new Snapshot(); state.speed = Math.max(0.5, NativeGpsService.journeySpeed
            > 0 ? NativeGpsService.journeySpeed : FeatureSettings.speedTenths(context) / 10.0);
        // An active official route takes precedence when it has no owner or is owned by this
        // account.
        if (official != null && official.active() && (official.owner.isEmpty() || official.owner.equals(account))) {
            state.official = true; state.name = official.name; state.points = official.ordered();
            double length = RouteJourneyPolicy.length(state.points);
            state.along = Math.max(0, Math.min(length, official.travelled));
            state.left = Math.max(0, length - state.along);
            state.progress = length > 0 ? state.along / length : 0;
            // While official.state is 1, the distance from the current position to the route's
            // first point is added to what is left.
            if (official.state == 1 && !state.points.isEmpty())
                state.left += TravelMath.metres(NativeGpsService.latitude,
                    NativeGpsService.longitude, state.points.get(0)[0], state.points.get(0)[1]);
            // The route counts as done only when rewards equals 1.
            state.paused = AutoRouteDriver.stopped(); state.done = official.rewards == 1;
            state.rewards = official.rewards; state.mateo = official.mateo; state.status = AutoRouteDriver.status;
            // The service's reason replaces the driver status only while paused and only for the
            // journey's own account.
            if (!NativeGpsService.journeyReason.isEmpty() && account.equals(NativeGpsService.journeyOwner)
                    && state.paused) state.status = NativeGpsService.journeyReason;
            return state;
        }
        if (!nativeRoute && recovered == null) return null;
        RouteWalker walker = nativeRoute ? active : recovered.walker;
        // A recovered route is marked official when its record holds an official key, and it is
        // always shown as paused.
        state.official = !nativeRoute && recovered != null && !recovered.official.isEmpty();
        state.paused = nativeRoute ? (NativeGpsService.savedRoutePaused || !NativeGpsService.walking) : true;
        state.status = nativeRoute
            ? (NativeGpsService.journeyReason.isEmpty()
            ? (state.paused ? "Ruta pausada · pulsa Reanudar" : "Recorriendo tu ruta")
            : NativeGpsService.journeyReason)
            : "Ruta recuperada · pulsa Reanudar"; state.name = walker.path.name; state.points = walker.leg();
        // A live route reads its position from the service, and a recovered one reads the saved
        // coordinates.
        double latitude = nativeRoute ? NativeGpsService.latitude : recovered.lat;
        double longitude = nativeRoute ? NativeGpsService.longitude : recovered.lon;
        state.along = walker.along(latitude, longitude); state.left = walker.remaining(latitude, longitude);
        // The total is one lap times laps, or a single lap when the route is endless. For example,
        // a 1200 m lap with 3 laps gives 3600 m.
        state.infinite = walker.laps == 0; double routeLength = RouteWalker.lapMetres(walker.path.points,
            walker.mode) * (state.infinite ? 1 : walker.laps);
        // A completed route is forced to zero metres left, not paused, with a finished status.
        state.done = locallyDone; if (locallyDone) { state.left = 0; state.paused = false;
            state.status = "Recorrido terminado"; }
        // Endless routes measure the distance along the current lap, plus the full path length
        // while returning. Finite routes use the walker's travelled total. With a zero length,
        // progress stays 0.
        if (routeLength > 0)
            state.progress = (state.infinite ? (walker.returning()
                ? walker.path.metres() : 0) + state.along
                : walker.travelled(latitude, longitude)) / routeLength;
        return state;
    }
}
