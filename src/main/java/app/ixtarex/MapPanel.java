/*
 * Builds an interactive map screen: a place search bar, a strip of layer chips with live counts,
 * and a map canvas with floating buttons, status pills and a selection card for walking or flying
 * to a tapped point. Map taps go through selected(). While a route is being drawn, selected() adds
 * the tap to the draft; otherwise it records the destination used by the card. Route-editing state
 * (the draft points held by RouteEditModel, mode, laps, profile and editId) is shared by editor(),
 * showDraft(), streets() and the save and start actions. Each change to the points first calls
 * cancelCalculation(), so a street calculation still running is thrown away. A one-second tick
 * starts on attach and stops on detach, keeping the card, live status, walk pill and chip counts
 * up to date.
 */
package app.ixtarex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class MapPanel extends JournalPanel {
    /**
     * Parallel to LAYER_NAMES: index i of both describes chip i, and updateChips fills its counts
     * array in the same order. The bits are in display order, not ascending. layers() walks the
     * same seven flags as 1 << index with its own ascending name list (1 stops, 2 gyms, 4 raids, 8
     * Rocket, 16 Max, 32 nearby, 64 feed), so both lists must describe the same set.
     */
    private static final int[] LAYER_BITS = {MapLayers.POKEMON, MapLayers.RAIDS, MapLayers.MAX,
            MapLayers.FEED, MapLayers.STOPS, MapLayers.GYMS, MapLayers.ROCKET};
    private static final String[] LAYER_NAMES = {"Pokémon", "Incursiones",
            "Max", "Feed", "Paradas", "Gimnasios", "Rocket"};
    private final TravelState travel;
    private final VectorEncounterMap map;
    private final RouteJourneyCard journeyCard;
    private final FrameLayout canvas;
    private final EditText search;
    private final LinearLayout chips;
    private final TextView live, status, walkPill;
    private final Button walk, fly;
    private final View centerFab;
    /**
     * The single bottom sheet attached to the canvas, or null. sheet() replaces it, closeSheet()
     * removes it, and editor() resizes it after building.
     */
    private ScrollView dock;
    /**
     * The single dialog window shown at a time. window() dismisses any earlier one before creating
     * the next, and dismissPopup() nulls it.
     */
    private Dialog popup;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow. Search results and
     * street-calculation callbacks check it before touching views, and the tick stops reposting
     * once it is false.
     */
    private boolean attached;
    /**
     * Token for discarding stale searches. It rises for each new search, on the search sheet's
     * cancel and on detach. A result callback carrying an older value returns without building
     * anything.
     */
    private int searchVersion;
    /**
     * Counts tick runs, so the chips are rebuilt on every fifth tick rather than every second.
     */
    private int ticks;
    /**
     * True while the name sheet for saving a route is open. Map taps are then not added to the
     * draft, the map's route editor reports itself inactive, and searchPlace returns early.
     */
    private boolean naming;
    /**
     * Destination chosen for the walk/fly card. NaN means no destination; newRoute resets both to
     * NaN.
     */
    private double lat = Double.NaN, lon = Double.NaN;
    private RouteWalker shownRoute;
    /**
     * Route-drawing mode. It switches map taps to adding draft points, disables the card buttons,
     * makes editing() block the other menus, and hides the journey card.
     */
    private boolean drawing;
    /**
     * Street calculation in progress, or null. calculationOwner is the account snapshot taken when
     * it started, and updateLive cancels the calculation once GameAccount no longer accepts that
     * owner.
     */
    private StreetRoute.Calculation calculation;
    private AccountSession.Snapshot calculationOwner;
    /**
     * Filter for the saved-routes list. It lives only in this panel instance, and flipping it
     * rebuilds the window through routes().
     */
    private boolean onlyFavoriteRoutes;
    private final RouteEditModel edit = new RouteEditModel();
    /**
     * Alias taken once at construction: it always points to the list object edit.points held at
     * that moment, and every draft read in this class goes through it.
     */
    private final List<double[]> draft = edit.points;
    /**
     * Zero means the editor saves a new route with saveRoute; any other value is the id passed to
     * updateRoute. Copying a saved route sets it to zero.
     */
    private long editId;
    private String editName = "";
    /**
     * Speed 0 in the profile means the global speed setting is used for time estimates.
     */
    private RouteProfile editProfile = RouteProfile.INHERIT;
    /**
     * Index into the editor's labels: 0 one-way (A → B), 1 round trip, 2 circuit. Mode 2 draws the
     * route closed and makes streets() append the first point again.
     */
    private int routeMode;
    /**
     * Lap count for modes 1 and 2; 0 is shown as endless. Starting an A → B route from the editor
     * always passes 1.
     */
    private int routeLaps = 1;
    /**
     * Nonzero while a saved route is shown in the preview sheet. updateLive then hides the journey
     * card and leaves the previewed route on the map. closeSheet() resets it to zero.
     */
    private long previewRouteId;

    /**
     * Builds the views top to bottom: search bar, chip strip, then the canvas, which takes all
     * remaining height. The canvas holds the map, journey card, floating buttons, pills and the
     * card extras. The three update calls at the end fill the labels before the first tick runs.
     */
    MapPanel(Context context, TravelState travel) {
        super(context);
        this.travel = travel;
        setPadding(dp(8), dp(4), dp(8), dp(4));

        LinearLayout searchBar = new LinearLayout(context);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(dp(14), 0, dp(4), 0);
        searchBar.setBackground(surface(0xFF152B3F, 23));
        ImageView searchMark = new ImageView(context);
        searchMark.setImageDrawable(new PanelIcon(23, dp(18),
                0xFF5FE0B7));
        searchBar.addView(searchMark, new LinearLayout.LayoutParams(
                dp(18), dp(18)));
        search = new EditText(context);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(0xFFEDF5FC);
        search.setHintTextColor(0xFFAAC0D0);
        search.setHint(UiStrings.t("Buscar ciudad, parque o dirección"));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(dp(10), 0, dp(6), 0);
        searchBar.addView(search, new LinearLayout.LayoutParams(
                0, dp(46), 1));
        Button findButton = button(UiStrings.t("Buscar"), this::searchPlace);
        findButton.setBackground(surface(0xFF213B50, 19));
        searchBar.addView(findButton, new LinearLayout.LayoutParams(
                dp(76), dp(38)));
        addView(searchBar, new LinearLayout.LayoutParams(-1, dp(46)));
        // The keyboard's search action does the same as the Buscar button; returning true consumes
        // that action so the keyboard does not handle it as well.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPlace();
                return true;
            }
            return false;
        });

        HorizontalScrollView chipScroll = new HorizontalScrollView(context);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(context);
        chipScroll.addView(chips);
        // Chips are created without text. updateChips later finds each one by child index, so the
        // order here must stay the same as LAYER_BITS.
        for (int index = 0; index < LAYER_BITS.length; index++) {
            int bit = LAYER_BITS[index];
            TextView chip = new TextView(context);
            chip.setTextSize(13);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(14), 0, dp(14), 0);
            chip.setOnClickListener(view -> toggleLayer(bit));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    -2, dp(34));
            params.setMargins(0, 0, dp(6), 0);
            chips.addView(chip, params);
        }
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                -1, -2);
        chipParams.setMargins(0, dp(8), 0, dp(8));
        addView(chipScroll, chipParams);

        canvas = new FrameLayout(context);
        // Height 0 with weight 1 makes the canvas take whatever vertical space the search bar and
        // chip strip leave.
        addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
        // The callback receives each tapped coordinate and sends it to selected(), which decides
        // between choosing a destination and adding a draft point.
        map = new VectorEncounterMap(context, travel, this::selected);
        map.nearby(true);
        canvas.setClipToOutline(true);
        canvas.setBackground(surface(0xFF152B3F, 18));
        canvas.addView(map, new FrameLayout.LayoutParams(-1, -1));
        map.favoriteAction(this::favorite);
        journeyCard = new RouteJourneyCard(context);
        FrameLayout.LayoutParams journeyParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.TOP | Gravity.START);
        journeyParams.setMargins(dp(10), dp(48), dp(66), 0);
        canvas.addView(journeyCard, journeyParams);
        // Hooks through which the map reports point gestures while editing. active() gates them,
        // so dragging and tapping points only counts while drawing and not naming.
        map.routeEditor(new VectorEncounterMap.RouteEditor() {
            @Override public boolean active() {
                return drawing && !naming;
            }

            @Override public void add(double latitude, double longitude) {
                selected(latitude, longitude);
            }

            // Choosing a point only records its index; the rebuilt editor then shows the point's
            // number and the insert and delete buttons for it.
            @Override public void select(int index) {
                edit.selected = index;
                editor();
            }

            // A drag start cancels any calculation and bumps the draft revision, so a street
            // result that arrives mid-drag cannot replace the points being moved.
            @Override public void begin() {
                cancelCalculation();
            }

            @Override public void move(int index, double latitude,
                                       double longitude) {
                cancelCalculation();
                edit.move(index, latitude, longitude);
                showDraft();
                editor();
            }
        });

        LinearLayout fabs = new LinearLayout(context);
        fabs.setOrientation(LinearLayout.VERTICAL);
        fabs.addView(fab(24, UiStrings.t("Capas del mapa"), false, this::layers));
        fabs.addView(fab(11, UiStrings.t("Autorutas"), false, this::autoRoutes));
        fabs.addView(fab(25, UiStrings.t("Favoritos"), false, this::favorites));
        fabs.addView(fab(21, "Crear ruta", false, this::newRoute));
        fabs.addView(fab(41, "Lugares calientes", false,
                this::hotspots));
        // Checked once at construction. privateGyms() checks it again before opening the window.
        if (PrivateAccess.allowed(context)) {
            fabs.addView(fab(15, "Ruta de gimnasios", false,
                    this::privateGyms));
        }
        FrameLayout.LayoutParams fabsParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.END);
        fabsParams.setMargins(0, dp(10), dp(10), 0);
        canvas.addView(fabs, fabsParams);

        // El botón de centrar se desplaza con la tarjeta de selección.
        centerFab = fab(26, UiStrings.t("Centrar en el avatar"), true, map::recenter);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                dp(46), dp(46), Gravity.BOTTOM | Gravity.END);
        centerParams.setMargins(0, 0, dp(10), dp(12));
        canvas.addView(centerFab, centerParams);

        LinearLayout overlays = new LinearLayout(context);
        overlays.setOrientation(LinearLayout.VERTICAL);
        live = pill(0xFFAAC0D0);
        walkPill = pill(0xFFEDF5FC);
        walkPill.setVisibility(View.GONE);
        // Tapping the walk pill pauses the GPS service and hides the pill at once; the next tick
        // shows it again if NativeGpsService.walking still reports a walk.
        walkPill.setOnClickListener(view -> {
            NativeGpsService.pause(context);
            walkPill.setVisibility(View.GONE);
        });
        overlays.addView(live, new LinearLayout.LayoutParams(
                -2, -2));
        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                -2, -2);
        pillParams.setMargins(0, dp(6), 0, 0);
        overlays.addView(walkPill, pillParams);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.START);
        overlayParams.setMargins(dp(10), dp(10), dp(66), 0);
        canvas.addView(overlays, overlayParams);

        status = new TextView(context);
        status.setTextSize(12);
        status.setTextColor(0xFFAAC0D0);
        status.setPadding(dp(14), 0, dp(8), dp(8));
        LinearLayout cardActions = new LinearLayout(context);
        cardActions.setPadding(dp(12), 0, 0, dp(12));
        // The lambda reads travel.current(), lat and lon when clicked, so it always uses the
        // latest selection rather than values from construction.
        walk = cardButton(UiStrings.t("Caminar"), true,
                () -> NativeGpsService.walkTo(context, travel.current(),
                lat, lon));
        fly = cardButton(UiStrings.t("Volar"), false,
                () -> confirmFlight(map.selectedName(), lat, lon,
                        MapPanel.this::dismissPopup));
        cardActions.addView(walk, new LinearLayout.LayoutParams(0, dp(42), 1.3f));
        LinearLayout.LayoutParams flyParams = new LinearLayout.LayoutParams(0,
                dp(42), 1);
        flyParams.setMargins(dp(8), 0, 0, 0);
        cardActions.addView(fly, flyParams);
        // The status line and the walk/fly row are handed to the map, which shows them inside its
        // own selection card.
        map.cardExtras(status, cardActions);
        // Lifts the centre button by the card's height each time the card changes, so the button
        // stays above the card.
        map.onCardChanged(() ->
                centerFab.setTranslationY(-map.cardHeight()));

        updateActions();
        updateChips();
        updateLive();
    }

    /**
     * Cancels and forgets any running calculation. It always bumps edit.revision, even when
     * nothing was running, and the streets() callback and timeout compare their captured revision
     * with it. For example, streets() captures revision 7, the user drags a point, begin() moves
     * it to 8, and the result callback sees 7 != 8 and drops the result.
     */
    private void cancelCalculation() {
        if (calculation != null) {
            calculation.cancel();
            calculation = null;
        }
        edit.revision++;
    }

    /**
     * Base factory for every text button here: the label goes through UiStrings.t, minimum widths
     * are cleared so narrow rows fit, and a click runs the given action.
     */
    private Button button(String label, Runnable action) {
        Button view = new Button(c);
        view.setText(UiStrings.t(label));
        view.setAllCaps(false);
        view.setTextSize(12);
        view.setTextColor(0xFFEDF5FC);
        view.setBackground(surface(0xFF213B50, 14));
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(5), 0, dp(5), 0);
        view.setOnClickListener(item -> action.run());
        return view;
    }

    /**
     * Adds an equal-weight button (weight 1, width 0) to a row, so all buttons in the row share
     * its width evenly.
     */
    private Button rowButton(LinearLayout row, String label, Runnable action) {
        Button view = button(label, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                dp(44), 1);
        params.setMargins(dp(3), dp(4), dp(3), dp(4));
        row.addView(view, params);
        return view;
    }

    /**
     * Primary buttons get a filled accent background with dark bold text; the others are
     * transparent with an accent outline and accent text.
     */
    private Button cardButton(String label, boolean primary,
                              Runnable action) {
        Button view = button(label, action);
        view.setTextSize(14);
        view.setTypeface(null,
                primary ? android.graphics.Typeface.BOLD
                        : android.graphics.Typeface.NORMAL);
        view.setTextColor(primary ? 0xFF06352A : 0xFF5FE0B7);
        GradientDrawable fill = surface(primary ? 0xFF5FE0B7
                : Color.TRANSPARENT, 12);
        if (!primary) {
            fill.setStroke(dp(1), 0xFF5FE0B7);
        }
        view.setBackground(fill);
        return view;
    }

    /**
     * Builds a round icon button. It sets its own layout params, so the floating column can add it
     * without passing any and still get fabLp's size and bottom gap.
     */
    private View fab(int iconKind, String description, boolean primary,
                     Runnable action) {
        ImageView view = new ImageView(c);
        view.setImageDrawable(new PanelIcon(iconKind, dp(22),
                primary ? 0xFF06352A : iconKind == 41
                        ? 0xFFFFB570 : 0xFF5FE0B7));
        view.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable fill = surface(
                primary ? 0xFF5FE0B7 : 0xF00F2233, 23);
        if (!primary) {
            fill.setStroke(dp(1), 0xFF24425A);
        }
        view.setBackground(fill);
        view.setContentDescription(UiStrings.t(description));
        view.setOnClickListener(item -> action.run());
        view.setLayoutParams(fabLp());
        return view;
    }

    private LinearLayout.LayoutParams fabLp() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(46), dp(46));
        params.setMargins(0, 0, 0, dp(8));
        return params;
    }

    /** Píldora informativa sobre el mapa. */
    private TextView pill(int color) {
        TextView view = new TextView(c);
        view.setTextSize(12);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        view.setPadding(dp(11), dp(6), dp(11), dp(6));
        view.setBackground(surface(0xF00F2233, 14));
        return view;
    }

    private void hideKeyboard() {
        android.view.inputmethod.InputMethodManager manager = c
                .getSystemService(android.view.inputmethod.InputMethodManager.class);
        manager.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    /**
     * Keeps at most one sheet: any existing dock is removed before the new one is added. Height is
     * two-thirds of the canvas, clamped between 160 and 300 dp; a canvas of 600 dp gives 400,
     * which is clamped to 300. A canvas not yet laid out (height 0) gives the 160 dp minimum. The
     * centre button is hidden while a sheet covers the bottom.
     */
    private JournalPanel sheet(String title) {
        if (dock != null) {
            canvas.removeView(dock);
        }
        dock = new ScrollView(c);
        dock.setBackground(MiniWindowPanel.surface(c, 0xFF0E1E2D, 22));
        dock.setClipToOutline(true);
        dock.setElevation(dp(14));
        MiniWindowPanel content = new MiniWindowPanel(c);
        dock.addView(content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,
                Math.max(dp(160), Math.min(dp(300), canvas.getHeight() * 2 / 3)),
                Gravity.BOTTOM);
        params.setMargins(dp(5), dp(4), dp(5), dp(4));
        canvas.addView(dock, params);
        centerFab.setVisibility(View.GONE);
        if (title != null) {
            content.heading(title);
        }
        return content;
    }

    /**
     * Safe to call with no sheet open. Resetting previewRouteId lets updateLive go back to showing
     * or clearing the active journey on the next tick.
     */
    private void closeSheet() {
        previewRouteId = 0L;
        if (dock != null) {
            canvas.removeView(dock);
            dock = null;
        }
        centerFab.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    private void message(String value) {
        Toast.makeText(c, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Guard used by the menus. While drawing it shows a toast and returns true, so the caller
     * stops instead of opening a window over the editor.
     */
    private boolean editing() {
        if (!drawing) {
            return false;
        }
        message(UiStrings.t("Guarda o cancela la ruta que estás creando."));
        return true;
    }

    /**
     * Tap handler with two modes. When drawing and not naming, the tap becomes a new draft point,
     * capped at 10,000 points; at the cap the tap is rejected with a message. Otherwise the tap
     * becomes the walk/fly destination and the card buttons are re-evaluated.
     */
    private void selected(double selectedLatitude, double selectedLongitude) {
        if (drawing && !naming) {
            if (draft.size() >= RoutePath.MAX_POINTS) {
                message("La ruta admite hasta 10,000 puntos.");
                return;
            }
            cancelCalculation();
            // After a point is added, the map's own selection is cleared so its card does not
            // appear for a tap that was used as a route point.
            edit.add(selectedLatitude, selectedLongitude);
            map.clearSelection();
            showDraft();
            editor();
            return;
        }
        lat = selectedLatitude;
        lon = selectedLongitude;
        updateActions();
    }

    /**
     * Flips one bit in the stored layer flags. With flags 5 (1|4), toggling 4 gives 1 and toggling
     * 2 gives 7. The map then reloads its layers and the chips are redrawn.
     */
    private void toggleLayer(int bit) {
        int flags = MapLayers.flags(c);
        MapLayers.flags(c, (flags & bit) != 0 ? flags & ~bit
                : flags | bit);
        map.refreshLayers();
        updateChips();
    }

    /**
     * Counts items per chip index from the nearby snapshot. Row expiry checks use wall-clock time,
     * while the snapshot itself is taken with elapsed realtime. A Max row with end 0 counts as
     * having no end. Index 3 (Feed) is not in the snapshot and comes from FeedStore's match count
     * instead.
     */
    private void updateChips() {
        long now = System.currentTimeMillis();
        int[] counts = new int[LAYER_BITS.length];
        for (NearbyMapData.Row row : NearbyMapData.snapshot(SystemClock.elapsedRealtime())) {
            if (row.kind == 3) counts[0]++;
            if (row.raid(now)) counts[1]++;
            if (row.kind == 2 && (row.end == 0 || row.end > now)) counts[2]++;
            if (row.kind == 0) counts[4]++;
            if (row.kind == 1) counts[5]++;
            if (row.rocket(now)) counts[6]++;
        }
        counts[3] = FeedStore.matches(c).size();
        int flags = MapLayers.flags(c);
        for (int index = 0; index < LAYER_BITS.length; index++) {
            TextView chip = (TextView) chips.getChildAt(index);
            boolean on = (flags & LAYER_BITS[index]) != 0;
            // A count is appended only when it is above zero, so an empty layer shows just its
            // name.
            String suffix = counts[index] > 0 ? "  " + counts[index] : "";
            chip.setText(UiStrings.t(LAYER_NAMES[index]) + suffix);
            chip.setTextColor(on ? 0xFF06352A : 0xFFAAC0D0);
            chip.setBackground(surface(on ? 0xFF5FE0B7 : 0xFF172B3D, 17));
            chip.setContentDescription(UiStrings.t(LAYER_NAMES[index])
                    + UiStrings.t(on ? ", visible" : ", oculta"));
        }
    }

    /**
     * Runs every tick. It sets the live or waiting label, cancels a street calculation whose
     * account is no longer accepted (and rebuilds the editor so its button label updates),
     * refreshes the journey card and the map's journey line, and decides whether the walk pill is
     * shown.
     */
    private void updateLive() {
        boolean active = NearbyMapData.fresh(SystemClock.elapsedRealtime());
        live.setText(UiStrings.t(UiStrings.t(active ? "● En vivo"
                : "Esperando datos del juego…")));
        live.setTextColor(active ? 0xFF5FE0B7 : 0xFFAAC0D0);
        if (calculation != null
                && !GameAccount.accepts(calculationOwner)) {
            cancelCalculation();
            if (drawing) {
                editor();
            }
        }
        journeyCard.refresh();
        // While drawing or previewing, the card is forced hidden; otherwise it keeps whatever
        // visibility refresh() gave it.
        journeyCard.setVisibility(drawing || previewRouteId != 0L
                ? View.GONE : journeyCard.getVisibility());
        RouteJourneyCard.Snapshot journey = RouteJourneyCard.snapshot(c);
        if (!drawing && previewRouteId == 0L) {
            // Fuera de la edición y la vista previa, el mapa muestra el
            // recorrido activo o lo limpia si no hay ninguno.
            if (journey != null) map.showJourney(journey.points, journey.along);
            else map.clearJourney();
        }
        // The pill appears only when there is no journey snapshot and a walk is running. With
        // route name Parque: a goal of 3 at lap 2 reads Parque · vuelta 2 de 3, a goal of 0
        // (endless) reads Parque · vuelta 2, and a goal of 1 reads just Parque.
        if (journey == null && NativeGpsService.walking) {
            String routeName = NativeGpsService.walkingRoute;
            int lap = NativeGpsService.walkingLap;
            int goal = NativeGpsService.walkingLaps;
            String state = routeName == null
                    ? (NativeGpsService.streetWalk
                            ? UiStrings.t("Caminando por calles")
                            : "Caminando")
                    : routeName + (goal == 1 ? ""
                            : " · vuelta " + lap
                                    + (goal == 0 ? "" : " de " + goal));
            walkPill.setText(UiStrings.t(state + UiStrings.t("  ·  Detener")));
            walkPill.setVisibility(View.VISIBLE);
        } else {
            walkPill.setVisibility(View.GONE);
        }
    }

    /**
     * Enables Walk only when a destination is set, no route is being drawn, the current location
     * is known and RoutePath.canWalkDirect accepts the distance. Fly needs only a destination and
     * no drawing. Disabled buttons are faded to 40%. The status line then gives either a walking
     * estimate or the fly-only notice.
     */
    private void updateActions() {
        boolean selected = TravelMath.valid(lat, lon);
        Location current = travel.current();
        walk.setEnabled(selected && !drawing && current != null
                && RoutePath.canWalkDirect(current.getLatitude(),
                current.getLongitude(), lat, lon));
        fly.setEnabled(selected && !drawing);
        walk.setAlpha(walk.isEnabled() ? 1f : .4f);
        fly.setAlpha(fly.isEnabled() ? 1f : .4f);
        if (!selected) {
            return;
        }
        if (current == null) {
            status.setText(UiStrings.t("Ubicación actual pendiente · puedes volar"));
            return;
        }
        double meters = TravelMath.metres(current.getLatitude(),
                current.getLongitude(), lat, lon);
        // A profile speed of 0 falls back to the global setting in tenths of km/h, with a floor of
        // one tenth. A setting of 50 gives 5 km/h, and 1500 m at 83.3 m per minute rounds to 18
        // min.
        double kmh = editProfile.speed == 0 ? Math.max(1,
                FeatureSettings.speedTenths(c)) / 10d : editProfile.speed;
        long minutes = Math.max(1, Math.round(meters / (kmh * 1000d / 60d)));
        String distance = meters < 1000 ? String.format(Locale.getDefault(),
                "%.0f m", meters) : String.format(Locale.getDefault(),
                "%.2f km", meters / 1000d);
        // Times under 120 minutes are shown in minutes; otherwise in hours with one decimal, so
        // 150 minutes reads 2.5 h.
        status.setText(UiStrings.t(walk.isEnabled()
                ? distance + " · " + (minutes < 120
                        ? minutes + " min" : String.format(Locale.getDefault(),
                                "%.1f h", minutes / 60d))
                + " caminando" + (StreetRoute.enabled(c)
                        ? UiStrings.t(" por calles") : "")
                : distance + UiStrings.t(" · más de 20 km: solo volar")));
    }


    /**
     * Opens a naming sheet in the dock. The length filter only limits typing, so an initial value
     * longer than 100 characters is cut explicitly. An IllegalArgumentException from cleanName
     * appears as the field's error; any other runtime failure becomes a toast. In both cases the
     * sheet stays open, and closing it on success is left to done.
     */
    private void name(String title, String initial,
                      Consumer<String> done, Runnable cancel) {
        JournalPanel content = sheet(title);
        EditText field = new EditText(c);
        field.setTextColor(0xFFEDF5FC);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        field.setText(initial.length() > 100 ? initial.substring(0, 100) : initial);
        content.addView(field, new LinearLayout.LayoutParams(-1, dp(48)));
        content.action(UiStrings.t("Guardar"), () -> {
            try {
                done.accept(RoutePath.cleanName(field.getText().toString()));
                hideKeyboard();
            } catch (IllegalArgumentException error) {
                field.setError(error.getMessage());
            } catch (RuntimeException error) {
                message(UiStrings.t("No se pudo guardar. Inténtalo de nuevo."));
            }
        });
        content.action(UiStrings.t("Cancelar"), () -> {
            hideKeyboard();
            cancel.run();
        });
        field.requestFocus();
    }

    /**
     * Destructive confirmation in the dock. A failure inside done is reported by a toast and
     * leaves the sheet open; cancel is whatever the caller passes to go back.
     */
    private void confirm(String question, Runnable done, Runnable cancel) {
        JournalPanel content = sheet(question);
        content.text(UiStrings.t("Esta acción no se puede deshacer."), 14, 0xFFAAC0D0);
        content.action(UiStrings.t("Sí, eliminar"), () -> {
            try {
                done.run();
            } catch (RuntimeException error) {
                message(UiStrings.t("No se pudo eliminar."));
            }
        });
        content.action(UiStrings.t("Cancelar"), cancel);
    }

    /**
     * Copies the destination into locals so later map taps cannot change what the sheet's
     * callbacks save. If a favorite already exists at that spot, the sheet offers rename and
     * delete; otherwise it opens a naming sheet prefilled with the map's selected name.
     */
    private void favorite() {
        if (editing() || !TravelMath.valid(lat, lon)) {
            return;
        }
        double favoriteLat = lat;
        double favoriteLon = lon;
        MapLibrary.Favorite current = MapLibrary.get(c).at(
                favoriteLat, favoriteLon);
        if (current != null) {
            JournalPanel panel = sheet(current.name);
            panel.text(UiStrings.t("Esta ubicación ya está guardada."), 14,
                    0xFFAAC0D0);
            panel.action(UiStrings.t("Cambiar nombre"), () -> name(
                    UiStrings.t("Nombre del favorito"), current.name, newName -> {
                MapLibrary.get(c).favorite(newName, favoriteLat, favoriteLon);
                        closeSheet();
                    }, this::closeSheet));
            panel.action("Eliminar favorito", () -> confirm(UiStrings.t("¿Eliminar este favorito?"),
                    () -> {
                MapLibrary.get(c).deleteFavorite(current.id);
                        closeSheet();
                    }, this::closeSheet));
            panel.action(UiStrings.t("Cerrar"), this::closeSheet);
            return;
        }
        name(UiStrings.t("Guardar favorito"), map.selectedName(), newName -> {
            MapLibrary.get(c).favorite(newName, favoriteLat, favoriteLon);
            closeSheet();
            message("Favorito guardado");
        }, this::closeSheet);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setCornerRadius(dp(radius));
        return fill;
    }

    private void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    private JournalPanel window(String title) {
        return window(title, 6, 0xFF9BCDFF, -1);
    }

    /**
     * Only one dialog exists at a time, because any earlier popup is dismissed first. The overlay
     * window type lets the dialog appear above other apps. The header's close control, and every
     * path that calls dismissPopup, clears the popup field.
     */
    private JournalPanel window(String title, int iconKind, int iconColor,
                                int count) {
        dismissPopup();
        popup = new Dialog(c);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = popup.getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.setBackgroundDrawable(MiniWindowPanel.surface(c, 0xFF0E1E2D, 23));
        LinearLayout outer = new LinearLayout(c);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setClipToOutline(true);
        outer.addView(MiniWindowPanel.header(c, title, iconKind,
                iconColor, this::dismissPopup, count));
        View divider = new View(c);
        divider.setBackgroundColor(0xFF243C50);
        outer.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        // Limita la altura del contenido desplazable a la pantalla.
        int maxHeight = Math.max(dp(140), Math.min(dp(520),
                getResources().getDisplayMetrics().heightPixels - dp(180)));
        ScrollView scroll = new ScrollView(c) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(maxHeight,
                                MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        MiniWindowPanel content = new MiniWindowPanel(c);
        scroll.addView(content);
        outer.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        popup.setContentView(outer);
        popup.show();
        // Width is the screen minus 24 dp, capped at 420 dp, and the height wraps the content.
        // Dimming behind is then turned on at 0.24.
        window.setLayout(Math.min(
                getResources().getDisplayMetrics().widthPixels - dp(24),
                dp(420)), WindowManager.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = .24f;
        window.setAttributes(params);
        return content;
    }

    /**
     * Returns without opening anything for invalid coordinates. The cooldown line turns red while
     * travel.remaining reports time left. Coordinates use Locale.US so the decimal separator is
     * always a dot. The cancel runnable comes from the caller and returns to wherever the flight
     * was requested.
     */
    private void confirmFlight(String title, double flightLat, double flightLon,
                               Runnable cancel) {
        if (!TravelMath.valid(flightLat, flightLon)) {
            return;
        }
        JournalPanel panel = window(UiStrings.t("¿Volar a este lugar?"));
        panel.text(title == null || title.isEmpty() ? UiStrings.t("Destino seleccionado")
                : title, 20, 0xFFEDF5FC);
        Location current = travel.current();
        if (current != null) {
            double distance = TravelMath.metres(current.getLatitude(),
                    current.getLongitude(), flightLat, flightLon);
            panel.text(String.format(Locale.getDefault(), UiStrings.t("A %.2f km del avatar"),
                    distance / 1000d), 14, 0xFFAAC0D0);
        }
        panel.text(travel.mapCooldown(flightLat, flightLon), 15,
                travel.remaining(flightLat, flightLon) > 0 ? 0xFFFF8790 : 0xFF5FE0B7);
        panel.text(String.format(Locale.US, "%.6f, %.6f", flightLat, flightLon),
                12, 0xFFAAC0D0);
        panel.action(UiStrings.t("Volar"), () -> {
            dismissPopup();
            NativeGpsService.teleport(c, flightLat, flightLon);
        });
        panel.action(UiStrings.t("Cancelar"), cancel);
    }

    /**
     * Checks access again, because the floating button's presence was decided only at
     * construction. routeReturn() gives the gym panel a way back to the menu that works only if
     * this panel's popup and sheet are still the same ones.
     */
    void privateGyms() {
        if (!PrivateAccess.allowed(c) || editing()) return;
        closeSheet();
        JournalPanel panel = window(UiStrings.t("Ruta de gimnasios"),
                15, 0xFFB7A8FF, -1);
        panel.addView(new PrivateGymPanel(c, travel, this::routeReturn));
    }

    /**
     * Each entry closes the popup and asks OverlayService to open a numbered route section; the
     * section numbers are passed straight through.
     */
    void autoRoutes() {
        if (editing()) return;
        closeSheet();
        JournalPanel panel = window(UiStrings.t("Autorutas"), 11,
                0xFF9BCDFF, -1);
        panel.text(UiStrings.t("Recorre y combate en automático. Abre una para ajustarla e iniciarla."),
                13, 0xFFAAC0D0);
        routeChoice(panel, "Ruta GO Rocket", "Reclutas · líderes · Giovanni",
                29, 0xFFC7B0FF, 28);
        routeChoice(panel, "Combates Max", "Nodos Dinamax y Gigamax",
                28, 0xFFB7A8FF, 29);
        routeChoice(panel, "Ruta de incursiones", "Jefes por nivel, incluido Mega",
                8, 0xFFFFB570, 30);
        routeChoice(panel, "Ruta de feed", "Pokémon cercanos con tus filtros",
                24, 0xFF5FE0B7, 32);
    }

    private void routeChoice(JournalPanel panel, String title, String detail,
                             int iconKind, int iconColor, int section) {
        MiniWindowPanel.Entry row = new MiniWindowPanel.Entry(c,
                UiStrings.t(title), iconKind, iconColor);
        row.detail(UiStrings.t(detail));
        // Only a primary action is given; the empty arrays mean the row has no secondary buttons.
        row.actions(UiStrings.t("Abrir"), () -> {
            dismissPopup();
            OverlayService.openRouteSection(section);
        }, new String[0], new int[0], new Runnable[0]);
        panel.addView(row);
    }

    void showDestination(double destinationLat, double destinationLon) {
        map.showLocation(destinationLat, destinationLon);
    }

    void hotspots() {
        if (editing()) {
            return;
        }
        closeSheet();
        JournalPanel panel = window(UiStrings.t("Lugares calientes"),
                41, 0xFFFFB570, -1);
        // Three callbacks for a hotspot: view it on the map, confirm a flight (whose cancel
        // reopens this list), and save it as a favorite. Saving is skipped if a favorite already
        // exists at those coordinates, and the place's zone is cached before the favorite is
        // stored.
        panel.addView(new HotspotsPanel(c, travel, place -> {
            dismissPopup();
            map.showLocation(place.lat, place.lon);
        }, place -> confirmFlight(place.name, place.lat, place.lon,
                MapPanel.this::hotspots), place -> {
            if (MapLibrary.get(c).at(place.lat, place.lon) != null) {
                message(UiStrings.t("Este lugar ya está en favoritos."));
                return;
            }
            PlaceTimeCache.remember(c, place.lat, place.lon, place.zone);
            MapLibrary.get(c).favorite(place.name, place.lat, place.lon);
            message(UiStrings.t("Favorito guardado"));
        }));
    }

    /**
     * Rebuilds the whole favorites window. The header count is the full list size. Every secondary
     * path (rename, delete, cancel a flight) ends by calling favorites() again, so the list
     * reopens up to date.
     */
    void favorites() {
        if (editing()) {
            return;
        }
        closeSheet();
        List<MapLibrary.Favorite> favorites = MapLibrary.get(c).favorites();
        JournalPanel content = window(UiStrings.t("Favoritos"),
                25, 0xFFFFCE79, favorites.size());
        content.text(UiStrings.t("Selecciona un lugar para confirmar el vuelo"), 13, 0xFFAAC0D0);
        if (favorites.isEmpty()) {
            content.text(UiStrings.t("Toca el mapa y pulsa ☆ para guardar tu primer lugar."),
                    15, 0xFFAAC0D0);
        }
        Location current = travel.current();
        for (MapLibrary.Favorite favorite : favorites) {
            MiniWindowPanel.Entry row = new MiniWindowPanel.Entry(c,
                    favorite.name, 25, 0xFFFFCE79);
            row.addDetail(new LocalPlaceClock(c, favorite.lat,
                    favorite.lon));
            row.detail(current == null ? UiStrings.t("Ubicación guardada")
                    : String.format(Locale.getDefault(),
                    UiStrings.t("A %.2f km del avatar"), TravelMath.metres(current.getLatitude(),
                    current.getLongitude(), favorite.lat,
                    favorite.lon) / 1000d));
            row.detail(travel.mapCooldown(favorite.lat, favorite.lon));
            row.actions("Volar", () -> confirmFlight(favorite.name, favorite.lat,
                            favorite.lon, MapPanel.this::favorites),
                    new String[]{"Ver", "Renombrar", "Eliminar"},
                    new int[]{0, 39, 38},
                    new Runnable[]{() -> {
                        dismissPopup();
                        map.showLocation(favorite.lat, favorite.lon);
                    }, () -> renameFavorite(favorite),
                    () -> deleteFavorites(favorite)});
            content.addView(row);
        }
        if (!favorites.isEmpty()) {
            // Passing null to deleteFavorites means delete all favorites.
            content.action(UiStrings.t("Eliminar todos"), () -> deleteFavorites(null));
        }
    }

    /**
     * Saves the cleaned name at the favorite's existing coordinates and reopens the list. A name
     * that cleanName rejects shows as an error on the field and keeps the window open.
     */
    private void renameFavorite(MapLibrary.Favorite favorite) {
        JournalPanel panel = window("Renombrar favorito");
        EditText input = new EditText(c);
        input.setTextColor(0xFFEDF5FC);
        input.setSingleLine(true);
        input.setText(favorite.name);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        panel.addView(input);
        panel.action(UiStrings.t("Guardar"), () -> {
            try {
                MapLibrary.get(c).favorite(
                        RoutePath.cleanName(input.getText().toString()),
                        favorite.lat, favorite.lon);
                favorites();
            } catch (IllegalArgumentException error) {
                input.setError(error.getMessage());
            }
        });
        panel.action(UiStrings.t("Cancelar"), this::favorites);
    }

    /**
     * A null favorite means clear every favorite; otherwise only the one with that id is deleted.
     * Both confirm and cancel reopen the favorites list.
     */
    private void deleteFavorites(MapLibrary.Favorite favorite) {
        JournalPanel panel = window(UiStrings.t(favorite == null
                ? "¿Eliminar todos los favoritos?" : "¿Eliminar este favorito?"));
        if (favorite != null) {
            panel.text(favorite.name, 17, 0xFFEDF5FC);
        }
        panel.text(UiStrings.t("Esta acción no se puede deshacer."), 13, 0xFFAAC0D0);
        panel.action("Eliminar", () -> {
            if (favorite == null) {
                MapLibrary.get(c).clearFavorites();
            } else {
                MapLibrary.get(c).deleteFavorite(favorite.id);
            }
            favorites();
        });
        panel.action(UiStrings.t("Cancelar"), this::favorites);
    }

    private void layers() {
        JournalPanel content = window(UiStrings.t("☷ Capas del mapa"));
        content.text(UiStrings.t("Datos cercanos cargados por Pokémon GO"), 13, 0xFFAAC0D0);
        String[] names = {UiStrings.t("Poképaradas"), UiStrings.t("Gimnasios"), UiStrings.t("Incursiones"),
                UiStrings.t("Equipo GO Rocket"), UiStrings.t("Combates Max"), UiStrings.t("Pokémon cercanos"),
                UiStrings.t("Pokémon del feed")};
        // Switch index i controls bit 1 << i, so names must stay in ascending bit order. Each
        // change reads the flags again at that moment, so a chip toggled since the window opened
        // is not overwritten.
        for (int index = 0; index < 7; index++) {
            int bit = 1 << index;
            Switch toggle = new Switch(c);
            toggle.setText(UiStrings.t(names[index]));
            toggle.setTextSize(16);
            toggle.setTextColor(0xFFEDF5FC);
            toggle.setPadding(0, dp(10), 0, dp(10));
            toggle.setChecked((MapLayers.flags(c) & bit) != 0);
            toggle.setOnCheckedChangeListener((button, checked) -> {
                int flags = MapLayers.flags(c);
                MapLayers.flags(c, checked ? flags | bit
                        : flags & ~bit);
                map.refreshLayers();
                updateChips();
            });
            content.addView(toggle, new LinearLayout.LayoutParams(
                    -1, dp(48)));
        }
        content.rule();
        filter(content, UiStrings.t("Poképaradas"), "stops", new String[]{UiStrings.t("Todas"),
                UiStrings.t("Sin visitar"), UiStrings.t("Con cebo"), UiStrings.t("Giro disponible")});
        filter(content, UiStrings.t("Gimnasios"), "gyms", new String[]{UiStrings.t("Todos"),
                UiStrings.t("Vacíos"), UiStrings.t("De mi equipo con huecos")});
        content.text(UiStrings.t("Las incursiones y Rocket se muestran también al activar sus propias capas."),
                12, 0xFFAAC0D0);
        content.action(UiStrings.t("Listo"), this::dismissPopup);
    }

    private void filter(JournalPanel content, String title, String key,
                        String[] values) {
        content.text(title, 14, 0xFF5FE0B7);
        Spinner spinner = new Spinner(c);
        spinner.setAdapter(new ArrayAdapter<>(c,
                android.R.layout.simple_spinner_dropdown_item, values));
        // The stored filter index is clamped into the list: a stored 5 with three values selects
        // 2, and a negative value selects 0.
        spinner.setSelection(Math.max(0, Math.min(values.length - 1,
                MapLayers.filter(c, key))));
        // Spinner also reports the initial selection once it is laid out, which writes the same
        // stored value back and reloads the layers.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,
                                                 View view, int position, long id) {
                if (view instanceof TextView) ((TextView) view).setTextColor(0xFFEDF5FC);
                MapLayers.filter(c, key, position);
                map.refreshLayers();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        content.addView(spinner, new LinearLayout.LayoutParams(
                -1, dp(48)));
    }

    /**
     * Checks Pro access first, then blocks while drawing. Flipping the favorites-only switch
     * rebuilds the whole window. The header count is the unfiltered total, while the filter only
     * skips rows.
     */
    void routes() {
        if (!ProAccess.require(c)) return;
        if (editing()) {
            return;
        }
        closeSheet();
        List<MapLibrary.SavedRoute> routes = MapLibrary.get(c).routes();
        JournalPanel panel = window(UiStrings.t("Rutas guardadas"),
                21, 0xFF5FE0B7, routes.size());
        panel.text(UiStrings.t("Inicia una ruta o mírala en el mapa"), 13, 0xFFAAC0D0);
        LinearLayout actions = new LinearLayout(c);
        rowButton(actions, UiStrings.t("Crear en el mapa"), this::newRoute);
        rowButton(actions, "Importar GPX", () -> {
            dismissPopup();
            file(false, 0L);
        });
        panel.addView(actions);
        Switch favoritesOnly = new Switch(c);
        favoritesOnly.setText(UiStrings.t("Solo favoritas"));
        favoritesOnly.setTextColor(0xFFEDF5FC);
        favoritesOnly.setChecked(onlyFavoriteRoutes);
        favoritesOnly.setOnCheckedChangeListener((button, checked) -> {
            onlyFavoriteRoutes = checked;
            routes();
        });
        panel.addView(favoritesOnly);
        if (routes.isEmpty()) {
            panel.text(UiStrings.t("Crea una ruta tocando sus puntos o importa un archivo GPX."),
                    15, 0xFFAAC0D0);
        }
        Location current = travel.current();
        for (MapLibrary.SavedRoute route : routes) {
            if (onlyFavoriteRoutes && !route.favorite) continue;
            // Reads the first point without checking the list is empty, so every saved route is
            // taken to have at least one point.
            double[] start = route.path.points.get(0);
            MiniWindowPanel.Entry row = new MiniWindowPanel.Entry(c,
                    route.path.name, 21, 0xFF5FE0B7);
            row.addView(new RouteThumbnail(c, route.path, route.mode),
                    new LinearLayout.LayoutParams(-1, dp(96)));
            // Lap length divided by speed in metres per second (km/h divided by 3.6), then by 60.
            // For example, 3000 m at 5 km/h is 1.389 m/s, about 2160 s, so 36 min.
            double ownMinutes = RouteWalker.lapMetres(route.path.points,
                    route.mode) / ((route.path.profile.speed == 0
                    ? FeatureSettings.speedTenths(c) / 10d
                    : route.path.profile.speed) / 3.6d) / 60d;
            row.detail(String.format(Locale.getDefault(),
                    UiStrings.t("Duración por vuelta: %d min"),
                    Math.max(1L, Math.round(ownMinutes))));
            row.detail(RouteWalker.describe(route.mode, route.laps) + String.format(Locale.getDefault(),
                    UiStrings.t(" · %.2f km por vuelta · %d puntos"),
                    RouteWalker.lapMetres(route.path.points, route.mode) / 1000.0,
                    route.path.points.size()));
            if (current != null) {
                double meters = TravelMath.metres(current.getLatitude(),
                        current.getLongitude(), start[0], start[1]);
                row.detail(String.format(Locale.getDefault(), UiStrings.t("A %.2f km del avatar"),
                        meters / 1000.0));
            }
            row.actions("Iniciar ruta", () -> startRoute(route),
                    new String[]{"Ver", "Editar ruta", "Más opciones"},
                    new int[]{0, 39, 24},
                    new Runnable[]{() -> {
                        dismissPopup();
                        preview(route);
                    }, () -> editRoute(route, false),
                    () -> routeOptions(route)});
            panel.addView(row);
        }
        if (!routes.isEmpty()) {
            panel.action("Eliminar todas", () -> deleteRoutes(null));
        }
    }

    /**
     * Each option either changes the route and reloads the list, or moves on to another flow (copy
     * editor, GPX export, delete confirmation). Volver returns to the list unchanged.
     */
    private void routeOptions(MapLibrary.SavedRoute route) {
        JournalPanel panel = window(route.path.name);
        panel.action(UiStrings.t(route.favorite
                ? "Quitar de favoritas" : "Marcar favorita"), () -> {
            MapLibrary.get(c).favoriteRoute(route.id, !route.favorite);
            routes();
        });
        panel.action(UiStrings.t("Crear una copia"),
                () -> editRoute(route, true));
        panel.action(UiStrings.t("Exportar GPX"), () -> {
            dismissPopup();
            file(true, route.id);
        });
        panel.action(UiStrings.t("Eliminar"), () -> deleteRoutes(route));
        panel.action(UiStrings.t("Volver"), this::routes);
    }

    /** Vuelve al menú solo si el panel conserva el mismo popup y la misma hoja. */
    private Runnable routeReturn() {
        Runnable target = OverlayService.routeReturn(this);
        WeakReference<MapPanel> panelRef = new WeakReference<>(this);
        WeakReference<Dialog> popupRef = new WeakReference<>(popup);
        WeakReference<ScrollView> dockRef = new WeakReference<>(dock);
        boolean hadPopup = popup != null;
        boolean hadDock = dock != null;
        return () -> {
            MapPanel panel = panelRef.get();
            Dialog dialog = popupRef.get();
            ScrollView view = dockRef.get();
            if (panel != null && panel.popup == dialog && (!hadPopup || dialog != null)
                    && panel.dock == view && (!hadDock || view != null)) {
                target.run();
            }
        };
    }

    private void startRoute(MapLibrary.SavedRoute route) {
        if (!ProAccess.require(c)) return;
        startRoute(route.path, route.mode, route.laps, this::routes);
    }

    /**
     * Walks the route directly when its start is within 10 km of the avatar. An unknown position
     * counts as 0 m, so it also walks directly. Farther starts get a dialog offering to fly there
     * and then start; 12,500 m reads 12.5 km. Both paths hand the service a receiver built from
     * routeReturn() and a check on NativeGpsService.walking.
     */
    private void startRoute(RoutePath path, int mode, int laps,
                            Runnable cancel) {
        Location current = travel.current();
        double[] start = path.points.get(0);
        double meters = current == null ? 0 : TravelMath.metres(
                current.getLatitude(), current.getLongitude(), start[0], start[1]);
        if (meters <= RouteSettings.FLY_WARNING_METRES) {
            NativeGpsService.walkRoute(c, current, path, mode, laps,
                    RouteMenuReturn.receiver(routeReturn(),
                            () -> NativeGpsService.walking));
            return;
        }
        JournalPanel panel = window(UiStrings.t("La ruta está a más de 10 km"));
        panel.text(path.name, 20, 0xFFEDF5FC);
        panel.text(String.format(Locale.getDefault(), UiStrings.t(
                        "El inicio está a %.1f km del avatar. " + "Para iniciarla tienes que volar hasta allí."),
                meters / 1000d), 14, 0xFFAAC0D0);
        panel.text(travel.mapCooldown(start[0], start[1]), 15,
                travel.remaining(start[0], start[1]) > 0 ? 0xFFFF8790 : 0xFF5FE0B7);
        panel.action(UiStrings.t("Volar e iniciar"), () -> NativeGpsService
                .flyRoute(c, path, mode, laps,
                        RouteMenuReturn.receiver(routeReturn(),
                                () -> NativeGpsService.walking)));
        panel.action(UiStrings.t("Cancelar"), cancel);
    }

    /**
     * A null route means clear all routes. After deletion the map's route line is cleared, since
     * it may have been showing a deleted route, and the list is rebuilt.
     */
    private void deleteRoutes(MapLibrary.SavedRoute route) {
        JournalPanel panel = window(UiStrings.t(route == null
                ? "¿Eliminar todas las rutas?" : "¿Eliminar esta ruta?"));
        if (route != null) {
            panel.text(route.path.name, 17, 0xFFEDF5FC);
        }
        panel.text(UiStrings.t("Esta acción no se puede deshacer."), 13, 0xFFAAC0D0);
        panel.action("Eliminar", () -> {
            if (route == null) {
                MapLibrary.get(c).clearRoutes();
            } else {
                MapLibrary.get(c).deleteRoute(route.id);
            }
            map.showRoute(Collections.emptyList());
            routes();
        });
        panel.action(UiStrings.t("Cancelar"), this::routes);
    }

    /**
     * Draws the route (closed when the mode is 2), centres the map on its first point and opens a
     * sheet. previewRouteId is set after sheet() so updateLive leaves this route on the map.
     * Cerrar clears the line; Volver a Rutas goes through closeSheet, and the next tick then
     * restores the journey view.
     */
    private void preview(MapLibrary.SavedRoute route) {
        map.showRoute(route.path.points, route.mode == RouteWalker.LOOP);
        double[] start = route.path.points.get(0);
        map.focus(start[0], start[1]);
        JournalPanel panel = sheet(route.path.name);
        previewRouteId = route.id;
        Location current = travel.current();
        panel.text(RouteWalker.describe(route.mode, route.laps) + String.format(Locale.getDefault(),
                UiStrings.t(" · %.2f km por vuelta · %d puntos"),
                RouteWalker.lapMetres(route.path.points, route.mode) / 1000.0,
                route.path.points.size()), 15, 0xFFEDF5FC);
        if (current != null) {
            double meters = TravelMath.metres(current.getLatitude(),
                    current.getLongitude(), start[0], start[1]);
            panel.text(String.format(Locale.getDefault(), UiStrings.t(
                    "Inicio a %.2f km del avatar. " + "Caminarás primero hasta el inicio y luego seguirás los puntos en orden."),
                    meters / 1000d), 13, 0xFFAAC0D0);
        }
        panel.text(travel.mapCooldown(start[0], start[1]), 13, 0xFFAAC0D0);
        panel.action(UiStrings.t("Iniciar ruta"), () -> startRoute(route));
        panel.action(UiStrings.t("Volver a Rutas"), this::routes);
        panel.action(UiStrings.t("Cerrar"), () -> {
            map.showRoute(Collections.emptyList());
            closeSheet();
        });
    }

    /**
     * If a route is already being drawn, this only shows the editor again. Otherwise it closes any
     * popup and sheet, cancels calculations and resets every piece of edit state to a fresh
     * one-way, one-lap route with the inherited profile. The destination is set to NaN so the card
     * buttons turn off.
     */
    void newRoute() {
        if (!ProAccess.require(c)) return;
        if (drawing) {
            editor();
            return;
        }
        dismissPopup();
        closeSheet();
        cancelCalculation();
        edit.load(Collections.emptyList());
        editId = 0L;
        editName = "";
        editProfile = RouteProfile.INHERIT;
        routeMode = RouteWalker.ONCE;
        routeLaps = 1;
        drawing = true;
        naming = false;
        map.clearSelection();
        lat = lon = Double.NaN;
        showDraft();
        editor();
        updateActions();
    }

    /**
     * Loads a saved route into the editor. With copy set, editId is 0, so saving creates a new
     * route instead of overwriting this one. Focusing on the draft's first point relies on the
     * saved route having at least one point.
     */
    private void editRoute(MapLibrary.SavedRoute route, boolean copy) {
        dismissPopup();
        closeSheet();
        cancelCalculation();
        edit.load(route.path.points);
        editId = copy ? 0L : route.id;
        editName = route.path.name;
        editProfile = route.path.profile;
        routeMode = route.mode;
        routeLaps = route.laps;
        drawing = true;
        naming = false;
        map.clearSelection();
        showDraft();
        double[] start = draft.get(0);
        map.focus(start[0], start[1]);
        editor();
    }

    /**
     * Callers use the result of RouteEditModel.copy instead of the live draft list when drawing,
     * measuring, saving or starting.
     */
    private List<double[]> routePoints() {
        return RouteEditModel.copy(draft);
    }

    private void showDraft() {
        // The closed-loop flag follows circuit mode, and the last argument is true only while the
        // draft has 100 points or fewer.
        map.showRoute(routePoints(), routeMode == RouteWalker.LOOP,
                draft.size() <= 100);
    }

    /**
     * Leaves drawing mode: cancel any calculation, empty the draft, clear both flags and the map
     * line, close the sheet, and then re-enable the destination card.
     */
    private void endDrawing() {
        cancelCalculation();
        edit.load(Collections.emptyList());
        drawing = false;
        naming = false;
        map.showRoute(Collections.emptyList());
        closeSheet();
        updateActions();
    }

    /**
     * Replaces the drawn line with a street-following path. It needs at least two points and a
     * confirmed account key. The draft is reduced to control points (at most 32 passed as the
     * limit), and in circuit mode the first control is appended again to close the loop. The
     * revision, start time and owner are captured so late or invalid results can be rejected.
     */
    private void streets() {
        if (draft.size() < 2) {
            message(UiStrings.t("Marca al menos dos puntos."));
            return;
        }
        cancelCalculation();
        calculationOwner = GameAccount.snapshot();
        if (calculationOwner.key.isEmpty()) {
            message(UiStrings.t("Espera a que se confirme la cuenta del juego"));
            return;
        }
        long observed = edit.revision;
        long started = SystemClock.elapsedRealtime();
        AccountSession.Snapshot owner = calculationOwner;
        List<double[]> controls = RouteJourneyPolicy.controls(routePoints(), 32);
        if (routeMode == RouteWalker.LOOP) {
            controls.add(controls.get(0));
        }
        // The first lambda lets StreetRoute ask whether to continue. The result callback drops the
        // result if the draft changed, the panel detached, drawing ended or the account changed.
        // Otherwise it clears calculation and checks the result with RouteJourneyPolicy. A valid
        // result replaces the draft; an invalid or null one leaves the earlier points and shows a
        // message. Either way the editor is rebuilt.
        calculation = StreetRoute.calculate(controls,
                () -> attached && drawing && observed == edit.revision
                        && GameAccount.accepts(owner), points -> {
            if (observed != edit.revision || !attached || !drawing
                    || !GameAccount.accepts(owner)) {
                return;
            }
            calculation = null;
                    if (points == null || !RouteJourneyPolicy.calculationValid(observed,
                            edit.revision, attached && drawing,
                            GameAccount.accepts(owner),
                            SystemClock.elapsedRealtime() - started,
                            points.size())) {
                message(UiStrings.t("No se pudo calcular el camino. Tu trazado anterior se conserva."));
            } else {
                edit.replace(points);
                showDraft();
            }
            editor();
        });
        // After 90 seconds, a calculation still running for the same revision is cancelled and
        // reported as failed. Any edit since then has already bumped the revision, so this check
        // no longer matches.
        postDelayed(() -> {
            if (calculation != null && observed == edit.revision) {
                cancelCalculation();
                        message(UiStrings.t("No se pudo calcular el camino. Tu trazado anterior se conserva."));
                        if (attached && drawing) editor();
            }
                }, 90_000);
        // Rebuilds the editor so its tool button now reads Cancelar cálculo.
        editor();
    }

    /**
     * Edits a per-route profile without touching global settings. The speed accepts a comma as the
     * decimal mark, so 4,5 becomes 4.5. The spinner positions 0 to 2 become -1 to 1 (inherit, off,
     * on). Double.parseDouble throws NumberFormatException, which is an IllegalArgumentException,
     * so unreadable text lands in the same catch as values RouteProfile rejects.
     */
    private void profile() {
        cancelCalculation();
        JournalPanel panel = sheet(UiStrings.t("Perfil de esta ruta"));
        panel.text(UiStrings.t("Hereda tus ajustes o elige un perfil temporal. " + "No cambia los ajustes globales."),
                13, 0xFFAAC0D0);
        EditText speed = new EditText(c);
        speed.setTextColor(0xFFEDF5FC);
        speed.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        speed.setText(String.valueOf(editProfile.speed));
        panel.text(UiStrings.t("Velocidad: 0 hereda; de 0.5 a 120 km/h"), 13, 0xFFAAC0D0);
        panel.addView(speed);
        Spinner capture = profileChoice(panel, "Autocaptura", editProfile.capture);
        Spinner spin = profileChoice(panel, "Autogiro", editProfile.spin);
        panel.action(UiStrings.t("Aplicar"), () -> {
            try {
                editProfile = new RouteProfile(Double.parseDouble(
                        speed.getText().toString().replace(',', '.')),
                        capture.getSelectedItemPosition() - 1,
                        spin.getSelectedItemPosition() - 1);
                hideKeyboard();
                editor();
            } catch (IllegalArgumentException error) {
                speed.setError(UiStrings.t("Escribe 0 o una velocidad entre 0.5 y 120 km/h"));
            }
        });
        panel.action(UiStrings.t("Cancelar"), this::editor);
    }

    private Spinner profileChoice(JournalPanel panel, String title,
                                  int value) {
        panel.text(UiStrings.t(title), 14, 0xFF5FE0B7);
        Spinner spinner = new Spinner(c);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(c,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{UiStrings.t("Heredar"), UiStrings.t("Desactivar"), UiStrings.t("Activar")});
        spinner.setAdapter(adapter);
        // The stored value -1, 0 or 1 maps to position 0, 1 or 2, matching Heredar, Desactivar,
        // Activar.
        spinner.setSelection(value + 1);
        panel.addView(spinner);
        return spinner;
    }

    private TextView choice(LinearLayout row, String label, boolean selected,
                            Runnable action) {
        TextView view = new TextView(c);
        view.setText(UiStrings.t(label));
        view.setTextSize(13);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setTextColor(selected ? 0xFF06352A : 0xFFAAC0D0);
        view.setBackground(surface(selected ? 0xFF5FE0B7 : 0xFF172B3D, 16));
        view.setOnClickListener(item -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -2, dp(32));
        params.setMargins(0, 0, dp(6), 0);
        row.addView(view, params);
        return view;
    }

    /**
     * Rebuilds the whole editor sheet from the fields on every call; each control changes state
     * and then calls editor() again. The sheet holds a header, mode and lap pickers, point tools,
     * a distance and time summary, and undo, save and start buttons. The dock height is reset at
     * the end to half the canvas, clamped between 190 and 360 dp.
     */
    private void editor() {
        JournalPanel panel = sheet(null);
        panel.setPadding(dp(12), dp(8), dp(12), dp(10));
        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(c);
        title.setText(UiStrings.t(editId == 0 ? "Nueva ruta" : "Editar ruta"));
        title.setTextSize(18);
        title.setTextColor(0xFF5FE0B7);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setCompoundDrawables(new PanelIcon(21, dp(20),
                0xFF5FE0B7), null, null, null);
        title.setCompoundDrawablePadding(dp(8));
        header.addView(title, new LinearLayout.LayoutParams(
                0, -2, 1));
        // The shortcut to saved routes appears only while the draft is empty, so it can never
        // throw away drawn points.
        if (draft.isEmpty()) {
            header.addView(button("Mis rutas", () -> {
                endDrawing();
                routes();
            }), new LinearLayout.LayoutParams(dp(92), dp(36)));
        }
        // With no points, closing ends drawing at once; otherwise the user must confirm
        // discarding, and cancelling the confirmation rebuilds the editor.
        Button cancel = button("✕", () -> {
            if (draft.isEmpty()) {
                endDrawing();
            } else {
                confirm(UiStrings.t("¿Descartar esta ruta sin guardar?"),
                        this::endDrawing, this::editor);
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                dp(40), dp(36));
        closeParams.setMargins(dp(6), 0, 0, 0);
        header.addView(cancel, closeParams);
        panel.addView(header);

        HorizontalScrollView modeScroll = new HorizontalScrollView(c);
        modeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout modes = new LinearLayout(c);
        modeScroll.addView(modes);
        String[] labels = {"A → B", UiStrings.t("Ida y vuelta"), "Circuito"};
        for (int mode = 0; mode < labels.length; mode++) {
            int selectedMode = mode;
            choice(modes, labels[mode], routeMode == mode, () -> {
                cancelCalculation();
                routeMode = selectedMode;
                showDraft();
                editor();
            });
        }
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(
                -1, -2);
        modeParams.setMargins(0, dp(8), 0, 0);
        panel.addView(modeScroll, modeParams);
        // The lap row is shown only for round trip and circuit. Option 0 is shown as Sin fin
        // (endless).
        if (routeMode != RouteWalker.ONCE) {
            LinearLayout laps = new LinearLayout(c);
            laps.setGravity(Gravity.CENTER_VERTICAL);
            TextView lapLabel = new TextView(c);
            lapLabel.setText(UiStrings.t("Vueltas"));
            lapLabel.setTextSize(13);
            lapLabel.setTextColor(0xFFAAC0D0);
            lapLabel.setPadding(0, 0, dp(10), 0);
            laps.addView(lapLabel);
            for (int lap : new int[]{1, 3, 10, 0}) {
                choice(laps, lap == 0 ? "Sin fin" : String.valueOf(lap),
                        routeLaps == lap, () -> {
                            routeLaps = lap;
                            editor();
                        });
            }
            HorizontalScrollView lapScroll = new HorizontalScrollView(c);
            lapScroll.setHorizontalScrollBarEnabled(false);
            lapScroll.addView(laps);
            LinearLayout.LayoutParams lapParams = new LinearLayout.LayoutParams(
                    -1, -2);
            lapParams.setMargins(0, dp(8), 0, 0);
            panel.addView(lapScroll, lapParams);
        }
        // Puts the avatar's current position at the front of the draft. If the position is
        // unknown, it does nothing and shows a message.
        panel.action(UiStrings.t("Empezar desde mi posición"), () -> {
            Location current = travel.current();
            if (current == null) {
                message(UiStrings.t("Espera la ubicación actual."));
                return;
            }
            cancelCalculation();
            edit.prepend(current.getLatitude(), current.getLongitude());
            showDraft();
            editor();
        });
        panel.text(UiStrings.t("Arrastra un punto para moverlo. Tócalo para insertar o eliminar."),
                12, 0xFFAAC0D0);
        if (edit.selected >= 0) {
            // The selected index is 0-based, so it is shown plus one: index 2 of 5 points reads
            // Punto 3 de 5.
            panel.text(String.format(Locale.getDefault(), UiStrings.t("Punto %d de %d"),
                    edit.selected + 1, draft.size()), 13, 0xFF5FE0B7);
            LinearLayout selected = new LinearLayout(c);
            rowButton(selected, edit.insert
                    ? "Toca el nuevo punto" : "Insertar después", () -> {
                        cancelCalculation();
                        // Sets insert mode on the model; the button label then asks the user to
                        // tap where the new point goes.
                        edit.insert = true;
                        editor();
                    });
            rowButton(selected, "Eliminar punto", () -> {
                cancelCalculation();
                edit.remove();
                showDraft();
                editor();
            });
            panel.addView(selected);
        }
        LinearLayout tools = new LinearLayout(c);
        rowButton(tools, "Invertir", () -> {
            cancelCalculation();
            edit.reverse();
            showDraft();
            editor();
        });
        rowButton(tools, calculation == null ? "Caminos" : "Cancelar cálculo", () -> {
            if (calculation == null) {
                confirm(UiStrings.t("Recalcular por caminos peatonales sustituirá el trazado." + " Puedes deshacerlo."),
                        this::streets, this::editor);
            } else {
                cancelCalculation();
                editor();
            }
        });
        rowButton(tools, "Perfil", this::profile);
        panel.addView(tools);

        List<double[]> snapshot = routePoints();
        // Uses the same speed fallback as updateActions. For example, 2400 m at 6 km/h is 100 m
        // per minute, so 24 min, with at least 1 min shown. Fewer than two points shows a tapping
        // hint instead of numbers.
        double meters = RouteWalker.lapMetres(snapshot, routeMode);
        double editKmh = editProfile.speed == 0
                ? Math.max(1, FeatureSettings.speedTenths(c)) / 10d
                : editProfile.speed;
        long minutes = Math.max(1, Math.round(meters / (editKmh * 1000d / 60d)));
        String summary = snapshot.size() < 2
                ? UiStrings.t(snapshot.isEmpty() ? "Toca el mapa para marcar el punto A"
                : "Toca el mapa para marcar el siguiente punto")
                : String.format(Locale.getDefault(), UiStrings.t("%d puntos · %.2f km · ≈ %d min %s"),
                snapshot.size(), meters / 1000d, minutes,
                routeMode == RouteWalker.ONCE ? "" : UiStrings.t("por vuelta"));
        TextView metrics = new TextView(c);
        metrics.setText(UiStrings.t(summary));
        metrics.setTextSize(13);
        metrics.setTextColor(snapshot.size() >= 2 ? 0xFFEDF5FC
                : 0xFFAAC0D0);
        metrics.setPadding(0, dp(2), 0, dp(8));
        panel.addView(metrics);

        LinearLayout footer = new LinearLayout(c);
        footer.addView(button("Deshacer", () -> {
            cancelCalculation();
            edit.undo();
            showDraft();
            editor();
        }), new LinearLayout.LayoutParams(0, dp(42), 1));
        // Takes the points, mode and laps before the naming sheet opens, so changes made while
        // naming do not affect what is saved. naming is set so map taps are ignored meanwhile.
        // Cancelling the name returns to the editor. A successful save ends drawing.
        Button saveButton = cardButton(UiStrings.t("Guardar"), false, () -> {
            List<double[]> saved = routePoints();
            if (saved.size() < 2) {
                message(UiStrings.t("Marca al menos dos puntos."));
                return;
            }
            cancelCalculation();
            naming = true;
            int savedMode = routeMode;
            int savedLaps = routeLaps;
            name(UiStrings.t("Nombre de la ruta"), editName, value -> {
                RoutePath path = new RoutePath(value, saved);
                path.profile = editProfile;
                if (editId == 0) {
                    MapLibrary.get(c).saveRoute(path, savedMode, savedLaps);
                } else {
                    MapLibrary.get(c).updateRoute(editId, path,
                            savedMode, savedLaps);
                }
                naming = false;
                endDrawing();
                message(UiStrings.t("Ruta guardada"));
            }, () -> {
                naming = false;
                editor();
            });
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                0, dp(42), 1);
        saveParams.setMargins(dp(8), 0, 0, 0);
        footer.addView(saveButton, saveParams);
        // Starts the current draft without saving it. An unnamed draft gets a default name,
        // one-way mode always runs one lap, and cancelling the far-start dialog returns to the
        // editor.
        Button startButton = cardButton(UiStrings.t("Iniciar"), true, () -> {
            List<double[]> selectedPoints = routePoints();
            if (selectedPoints.size() < 2) {
                message(UiStrings.t("Marca al menos dos puntos."));
                return;
            }
            cancelCalculation();
            RoutePath path = new RoutePath(editName.isEmpty()
                    ? UiStrings.t("Ruta rápida") : editName, selectedPoints);
            path.profile = editProfile;
            int startMode = routeMode;
            startRoute(path, startMode, startMode == RouteWalker.ONCE
                    ? 1 : routeLaps, () -> {
                dismissPopup();
                editor();
            });
        });
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(
                0, dp(42), 1.3f);
        startParams.setMargins(dp(8), 0, 0, 0);
        footer.addView(startButton, startParams);
        panel.addView(footer);
        dock.getLayoutParams().height = Math.min(dp(360),
                Math.max(dp(190), canvas.getHeight() / 2));
        dock.requestLayout();
    }

    /**
     * Closes the overlay before opening the GPX screen. The extras say whether to export and which
     * route; import passes route id 0. The new-task flag is added when the activity is started.
     */
    private void file(boolean export, long routeId) {
        hideKeyboard();
        OverlayService.closeForDocument();
        c.startActivity(new Intent(c, GpxFileActivity.class)
                .putExtra("export", export).putExtra("route", routeId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Any search cancels a running calculation first. Queries shorter than two characters after
     * trimming only set a field error. A new version token is taken, and the callback drops
     * results if the panel detached or a newer search or cancel has moved the token. A non-empty
     * detail string from MapSearch is shown in place of the empty-results hint.
     */
    private void searchPlace() {
        cancelCalculation();
        String query = search.getText().toString().trim();
        if (query.length() < 2) {
            search.setError(UiStrings.t("Escribe al menos dos caracteres."));
            return;
        }
        if (naming) {
            return;
        }
        hideKeyboard();
        int requested = ++searchVersion;
        JournalPanel panel = sheet("Buscando…");
        panel.action(UiStrings.t("Cancelar"), () -> {
            searchVersion++;
            if (drawing) {
                editor();
            } else {
                closeSheet();
            }
        });
        MapSearch.find(c, query, (places, detail) -> {
            if (!attached || requested != searchVersion) return;
            JournalPanel found = sheet(UiStrings.t("Resultados de búsqueda"));
            if (!detail.isEmpty()) {
                found.text(detail, 14, 0xFFAAC0D0);
            } else if (places.isEmpty()) {
                found.text(UiStrings.t("No se encontraron lugares. Prueba con ciudad y país."),
                        14, 0xFFAAC0D0);
            }
            for (Address place : places) {
                // Addresses without both coordinates are skipped. A missing first address line
                // falls back to the query text.
                if (!place.hasLatitude() || !place.hasLongitude()) continue;
                String name = place.getAddressLine(0);
                if (name == null) name = query;
                found.action(name, () -> {
                    map.focus(place.getLatitude(), place.getLongitude());
                    // After a pick the user goes back to the editor if drawing; otherwise the
                    // sheet closes and the user taps the exact point on the focused map.
                    if (drawing) editor(); else closeSheet();
                    Toast.makeText(c, UiStrings.t(
                            "Lugar encontrado · toca el punto exacto"),
                            Toast.LENGTH_SHORT).show();
                });
            }
            found.action(UiStrings.t("Cerrar"), () -> {
                if (drawing) editor();
                else closeSheet();
            });
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Posting the tick runs it once right away, and it then reposts itself every second.
        post(tick);
    }

    /** Refresca el panel cada segundo mientras está adjunto a la ventana. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateActions();
            updateLive();
            // Post-increment makes the first tick (0) refresh the chips, then ticks 5, 10 and so
            // on, so the chips refresh about every five seconds.
            if (ticks++ % 5 == 0) {
                updateChips();
            }
            if (attached) {
                postDelayed(this, 1_000);
            }
        }
    };

    /**
     * Tears down in this order: cancel the calculation, close the popup, clear attached so pending
     * callbacks stop, invalidate any search in progress, and remove the pending tick.
     */
    @Override protected void onDetachedFromWindow() {
        cancelCalculation();
        dismissPopup();
        attached = false;
        searchVersion++;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
