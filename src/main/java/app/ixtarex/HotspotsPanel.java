/*
 * Shows a list of places from HotspotCatalog's cache, filtered by a free-text search and a tag
 * spinner, and paged forty rows at a time. render passes renderRows to the PanelViewport.
 * renderRows rebuilds every row and records each row's clock, distance and cooldown labels in
 * three maps. While the panel is attached, load asks the catalog for fresh data and re-renders
 * when it answers. A tick set for each minute boundary calls refreshDetails, which rebuilds
 * everything if the sort order changed and otherwise only rewrites the labels held in the maps.
 * The attached flag keeps late callbacks from touching a detached panel.
 */
package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

/**
 * Hotspots tab: a searchable, tag-filtered list of places with their local
 * clock, distance to the avatar and travel cooldown.
 */
final class HotspotsPanel extends JournalPanel {
    private final PanelViewport viewport = new PanelViewport();
    /**
     * Index-aligned with the spinner labels and with tagNames in renderRows. The empty entry at
     * index 0 means "no tag filter", which is why the label loop in renderRows starts at 1.
     */
    private final String[] tags = { "", "raids", "grind", "early", "late" };
    private final TextView status;
    private final EditText search;
    private final LinearLayout rows;
    private final Button refresh;
    private final Consumer<HotspotCatalog.Place> view;
    private final Consumer<HotspotCatalog.Place> fly;
    private final Consumer<HotspotCatalog.Place> favorite;
    private final TravelState travel;
    /**
     * Maps each visible clock label to its zone. These three maps are cleared on every rebuild, so
     * refreshDetails only touches labels that are currently in rows.
     */
    private final Map<TextView, String> clocks = new HashMap<>();
    private final Map<TextView, HotspotCatalog.Place> distances = new HashMap<>();
    private final Map<TextView, HotspotCatalog.Place> cooldowns = new HashMap<>();
    private List<HotspotCatalog.Place> places;
    private String filter = "";
    /**
     * Number of matching places that get a row. It resets to 40 when the search or tag changes and
     * grows by 40 with each "Cargar más" press.
     */
    private int shown = 40;
    private boolean attached;
    /**
     * Result of the last catalog refresh. It starts true, so a render before any refresh shows the
     * place count rather than an offline message.
     */
    private boolean online = true;

    HotspotsPanel(Context context, TravelState travel, Consumer<HotspotCatalog.Place> view,
            Consumer<HotspotCatalog.Place> fly, Consumer<HotspotCatalog.Place> favorite) {
        super(context);
        this.travel = travel;
        this.view = view;
        this.fly = fly;
        this.favorite = favorite;
        setPadding(0, 0, 0, 0);
        // Starts from the cached list, so rows appear before any network refresh finishes.
        places = HotspotCatalog.cached(context);
        status = text("", 12, 0xFFAAC0D0);
        refresh = action("Actualizar lugares", () -> load(true));
        search = new EditText(context);
        search.setSingleLine(true);
        search.setTextColor(0xFFEDF5FC);
        search.setHintTextColor(0xFFAAC0D0);
        search.setTextSize(14);
        search.setHint(UiStrings.t("Buscar lugar, ciudad o país"));
        addView(search, new LinearLayout.LayoutParams(-1, dp(48)));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new query starts again from the first page.
                shown = 40;
                render();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Spinner tag = new Spinner(context);
        String[] labels = { "Todos", "Incursiones", "Farmeo", "Primeros horarios", "Últimos horarios" };
        for (int i = 0; i < labels.length; i++)
            labels[i] = UiStrings.t(labels[i]);
        tag.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels));
        addView(tag, new LinearLayout.LayoutParams(-1, dp(44)));
        tag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof TextView)
                    ((TextView) view).setTextColor(0xFFEDF5FC);
                // position indexes tags directly, because labels are listed in the same order.
                filter = tags[position];
                shown = 40;
                render();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        // render returns early while rows is null, so listener calls that arrive during
        // construction before this point do nothing.
        render();
    }

    private static String normalized(String value) {
        // NFD splits accented letters into a base letter plus combining marks, and dropping \p{M}
        // removes the marks. For example, "País" becomes "pais". Both the query and the place text
        // pass through this, so matching ignores accents and case.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    private String country(HotspotCatalog.Place place) {
        // Builds a Locale with only a region from the two-letter code, then names that region in
        // the UI language.
        return new Locale("", place.country).getDisplayCountry(new Locale(UiStrings.language()));
    }

    private String flag(String code) {
        // Maps each letter onto the regional indicator block starting at U+1F1E6, and a pair of
        // indicators renders as a flag. For "MX": 'M'-'A' is 12, giving U+1F1F2, and 'X'-'A' is
        // 23, giving U+1F1FD. The code needs at least two uppercase A–Z letters.
        return new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
    }

    private void load(boolean force) {
        // The button stays disabled until the catalog callback runs, so refreshes do not overlap.
        refresh.setEnabled(false);
        status.setText(UiStrings.t("Actualizando lugares…"));
        HotspotCatalog.refresh(c, force, freshData -> {
            // The answer can arrive after the panel has left the window, and then it is ignored.
            if (!attached)
                return;
            online = freshData;
            places = HotspotCatalog.cached(c);
            refresh.setEnabled(true);
            render();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        load(false);
        // Waits until the next whole wall-clock minute, with a 500 ms floor. At 59 700 ms into a
        // minute the gap would be 300 ms, so it is raised to 500.
        postDelayed(tick, Math.max(500L, 60_000L - System.currentTimeMillis() % 60_000L));
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Cancels the pending tick, so no refresh runs against a detached view.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void render() {
        if (rows != null)
            viewport.rebuild(this, this::renderRows);
    }

    private void renderRows() {
        rows.removeAllViews();
        clocks.clear();
        distances.clear();
        cooldowns.clear();
        long now = System.currentTimeMillis();
        // Sorts in place with the same clock value used for the labels below; refreshDetails
        // repeats this sort to detect changes in order.
        HotspotCatalog.sort(places, now);
        String query = normalized(search.getText().toString());
        int matches = 0;
        for (HotspotCatalog.Place place : places) {
            if (!filter.isEmpty() && !place.tags.contains(filter))
                continue;
            // The search covers the name, the city and the localized country name, all normalized
            // the same way as the query.
            if (!normalized(place.name + " " + place.city + " " + country(place)).contains(query))
                continue;
            // Counts every match, including those past the page limit, so matches > shown tells
            // whether to offer "Cargar más". Only the first shown matches get a row.
            matches++;
            if (matches > shown)
                continue;
            MiniWindowPanel.Entry entry = new MiniWindowPanel.Entry(c, flag(place.country) + " " + place.name, 41,
                    0xFFFFB570);
            TextView clock = entry.detailView(HotspotTime.clock(place.zone, new Locale(UiStrings.language()), now),
                    0xFF63DFBE);
            clock.setTextSize(14);
            // Registers the label for the per-minute clock update.
            clocks.put(clock, place.zone);
            entry.detail(UiStrings.t(place.city) + " · " + country(place));
            StringJoiner tagLabels = new StringJoiner(" · ");
            // Spanish source labels, aligned with tags by index; index 0 is never read.
            String[] tagNames = { "", "Incursiones", "Farmeo", "Primeros horarios", "Últimos horarios" };
            for (int i = 1; i < tags.length; i++) {
                if (place.tags.contains(tags[i]))
                    tagLabels.add(UiStrings.t(tagNames[i]));
            }
            if (tagLabels.length() > 0)
                entry.detail(tagLabels.toString());
            if (!place.note().isEmpty())
                entry.detail(place.note());
            TextView distance = entry.detailView("", 0xFFAAC0D0);
            distances.put(distance, place);
            // Fills the label now; it stays hidden while the avatar has no location.
            updateDistance(distance, place, travel.current());
            TextView cooldown = entry.detailView(travel.mapCooldown(place.lat, place.lon), 0xFFAAC0D0);
            cooldowns.put(cooldown, place);
            entry.actions("Volar", () -> fly.accept(place),
                    new String[] { "Ver en el mapa", "Guardar favorito" }, new int[] { 0, 25 },
                    new Runnable[] { () -> view.accept(place), () -> favorite.accept(place) });
            rows.addView(entry);
        }
        // Offline with an empty list asks the user to connect, and offline with data says the
        // saved list is shown. Online shows the total number of places, not the number of matches.
        status.setText(!online ? UiStrings.t(places.isEmpty() ? "Conéctate para cargar los lugares."
                : "Sin conexión · mostrando la lista guardada")
                : String.format(Locale.getDefault(), UiStrings.t("%d lugares · ordenados por hora local"),
                        places.size()));
        if (matches == 0) {
            TextView empty = new TextView(c);
            // Tells an empty catalog apart from filters that exclude every place.
            empty.setText(UiStrings.t(places.isEmpty() ? "Todavía no hay lugares publicados."
                    : "No hay lugares con esos filtros."));
            empty.setTextColor(0xFFAAC0D0);
            empty.setPadding(0, dp(12), 0, dp(12));
            rows.addView(empty);
        }
        if (matches > shown) {
            Button more = new Button(c);
            more.setText(UiStrings.t("Cargar más"));
            more.setOnClickListener(button -> {
                shown += 40;
                render();
            });
            rows.addView(more);
        }
    }

    private static void setIfChanged(TextView label, String value) {
        // Skips setText when the text is unchanged, so per-minute passes don't change labels that
        // still read the same.
        if (!value.contentEquals(label.getText()))
            label.setText(value);
    }

    private void updateDistance(TextView label, HotspotCatalog.Place place, Location current) {
        label.setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current != null) {
            // Converts metres to kilometres and formats with two decimals in the default locale,
            // so 1534 m reads "A 1.53 km" or "A 1,53 km".
            double km = TravelMath.metres(current.getLatitude(), current.getLongitude(), place.lat, place.lon) / 1000.0;
            setIfChanged(label, String.format(Locale.getDefault(), UiStrings.t("A %.2f km del avatar"), km));
        }
    }

    private void refreshDetails() {
        long now = System.currentTimeMillis();
        // Copies the order before sorting, so a reorder at a new minute can be detected with
        // List.equals, which compares elements with Place.equals.
        ArrayList<HotspotCatalog.Place> before = new ArrayList<>(places);
        HotspotCatalog.sort(places, now);
        if (!before.equals(places)) {
            // A changed order means the rows on screen are out of sequence, so a full rebuild
            // replaces them; that rebuild also refreshes every label.
            render();
            return;
        }
        Locale locale = new Locale(UiStrings.language());
        for (Map.Entry<TextView, String> entry : clocks.entrySet()) {
            setIfChanged(entry.getKey(), HotspotTime.clock(entry.getValue(), locale, now));
        }
        Location current = travel.current();
        for (Map.Entry<TextView, HotspotCatalog.Place> entry : distances.entrySet())
            updateDistance(entry.getKey(), entry.getValue(), current);
        for (Map.Entry<TextView, HotspotCatalog.Place> entry : cooldowns.entrySet()) {
            HotspotCatalog.Place place = entry.getValue();
            setIfChanged(entry.getKey(), travel.mapCooldown(place.lat, place.lon));
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!attached)
                return;
            refreshDetails();
            // Re-arms itself for the next minute boundary, with the same 500 ms floor.
            postDelayed(this, Math.max(500L, 60_000L - System.currentTimeMillis() % 60_000L));
        }
    };
}
