/*
 * Builds a vertical Android view that lets the user toggle species ids 1 to 1025 in a caller-owned
 * set, browsing by generation tab, by a search query, or by the current selection. Every state
 * change (a tab click, a search edit, a bulk button or a tile tap) updates fields or the shared
 * set and then calls render. render rebuilds the count line, tabs, bulk buttons and grid from
 * scratch. The set passed in is modified in place, so the caller sees changes directly, while the
 * cancel and done runnables only signal closure. The static parse and wire methods convert between
 * such a set and a comma-separated string.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Picker over species 1-1025 with generation tabs plus name/number search. */
final class SpeciesPicker extends LinearLayout {
  /**
   * REGIONS, FIRST and LAST are parallel arrays indexed by generation; entry i covers ids FIRST[i]
   * to LAST[i] inclusive, and the ranges are contiguous, e.g. index 1 covers 152 to 251.
   */
  static final String[] REGIONS = {"Kanto", "Johto", "Hoenn", "Sinnoh", "Teselia", "Kalos", "Alola", "Galar", "Paldea"};
  static final int[] FIRST = {1, 152, 252, 387, 494, 650, 722, 810, 906};
  static final int[] LAST = {151, 251, 386, 493, 649, 721, 809, 905, 1025};
  private final int ink = 0xffebf4fa, muted = 0xff9bb2c5, mint = 0xff5fe0b7, navy = 0xff0a1421;
  private final int card = 0xff142436;
  /**
   * The caller's set, changed in place by tiles and bulk buttons and never copied.
   */
  private final Set<Integer> selected;
  private final Runnable done;
  private final TextView count;
  private final LinearLayout tabs = new LinearLayout(getContext()), bulk = new LinearLayout(getContext());
  private final GridLayout grid = new GridLayout(getContext());
  /**
   * Index into the parallel arrays; it is only assigned from tab clicks, so it stays in 0 to 8.
   */
  private int generation = 0;
  /**
   * Holds already-normalized text; empty means no search, and a non-empty query takes priority
   * over both the tab and onlySelected.
   */
  private String query = "";
  private boolean onlySelected;
  private String emptyMessage;

  /**
   * Convenience constructor that supplies the default back-button label and empty-selection
   * message.
   */
  SpeciesPicker(Context c, Set<Integer> selected, Runnable cancel, Runnable done) {
    this(c, selected, cancel, done, UiStrings.t("‹ Filtros"),
        UiStrings.t("Ninguno seleccionado · el feed mostrará todos los Pokémon"));
  }

  SpeciesPicker(Context c, Set<Integer> selected, Runnable cancel, Runnable done,
                String cancelLabel, String emptyMessage) {
    super(c);
    this.selected = selected;
    this.done = done;
    setOrientation(VERTICAL);
    this.emptyMessage = emptyMessage;
    LinearLayout top = new LinearLayout(c);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(4), dp(4), dp(4), dp(4));
    addView(top);
    // -2 is WRAP_CONTENT; the zero-width weighted spacer added next pushes the done button to the
    // right edge.
    top.addView(button(cancelLabel, false, cancel), new LayoutParams(-2, dp(38)));
    top.addView(new View(c), new LayoutParams(0, 1, 1));
    top.addView(button(UiStrings.t("Listo"), true, done), new LayoutParams(dp(110), dp(38)));

    TextView title = text(UiStrings.t("Elegir Pokémon"), 24, ink);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    title.setPadding(dp(8), dp(14), dp(8), dp(2));
    addView(title);
    count = text("", 13, muted); count.setPadding(dp(8), dp(6), dp(8), 0); addView(count);

    EditText search = new EditText(c);
    search.setHint(UiStrings.t("Buscar por nombre o número")); search.setHintTextColor(0xff5f7487);
    search.setTextColor(ink); search.setSingleLine(true); search.setTextSize(15);
    search.setPadding(dp(14), dp(10), dp(14), dp(10)); search.setBackground(shape(card, 14));
    LayoutParams searchParams = new LayoutParams(-1, -2); searchParams.setMargins(dp(4), dp(8), dp(4), 0);
    addView(search, searchParams);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int first, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int first, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        // The query is trimmed and normalized once here so render can compare it directly with
        // normalized names; every keystroke triggers a full rebuild.
        query = normal(s.toString().trim()); render();
      }
    });

    HorizontalScrollView regions = new HorizontalScrollView(c); regions.setHorizontalScrollBarEnabled(false); regions.addView(tabs);
    LayoutParams regionParams = new LayoutParams(-1, -2); regionParams.setMargins(dp(4), dp(10), dp(4), 0); addView(regions, regionParams);
    LayoutParams bulkParams = new LayoutParams(-1, dp(40)); bulkParams.setMargins(dp(4), dp(8), dp(4), 0); addView(bulk, bulkParams);

    // Width in dp: a 1080 px screen at density 2.75 is about 393 dp, so 3 columns, while 600 dp or
    // more gives 6.
    boolean wide = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density >= 600;
    grid.setColumnCount(wide ? 6 : 3);
    LayoutParams gridParams = new LayoutParams(-1, -2); gridParams.setMargins(0, dp(8), 0, dp(16)); addView(grid, gridParams);
    // First render happens before layout, so the grid width is still 0 and render takes its
    // estimate branch.
    render();
  }

  /**
   * Tiles bake their look from the set when created, so the whole view must be regenerated after
   * any change to show the new selection.
   */
  private void render() {
    count.setText(UiStrings.t(selected.isEmpty() ? emptyMessage : selected.size() + UiStrings.t(selected.size() == 1 ? " Pokémon seleccionado" : " Pokémon seleccionados")));
    tabs.removeAllViews();
    for (int generationIndex = 0; generationIndex < REGIONS.length; generationIndex++) {
      final int tabIndex = generationIndex;
      String label = UiStrings.t("Gen ") + (generationIndex + 1) + " · " + UiStrings.t(REGIONS[generationIndex]);
      // A generation tab is highlighted only when there is no search and selected-only mode is
      // off; clicking a tab leaves that mode but keeps the query, so an active search still
      // overrides the tab.
      boolean active = !onlySelected && query.isEmpty() && generation == generationIndex;
      tabs.addView(tab(label, active, () -> { generation = tabIndex; onlySelected = false; render(); }));
    }
    tabs.addView(tab(UiStrings.t("✓ Seleccionados (") + selected.size() + ")", onlySelected && query.isEmpty(), () -> {
      onlySelected = true; render();
    }));

    List<Integer> shown = new ArrayList<>();
    // Search scans all 1025 ids, matching either the exact number or a substring of the
    // accent-stripped lowercase name, so query "25" matches id 25 by number but 250 only if its
    // name contains "25".
    if (!query.isEmpty()) {
      for (int id = 1; id <= 1025; id++)
        if (String.valueOf(id).equals(query) || normal(SpeciesNames.get(getContext(), id)).contains(query)) shown.add(id);
    } else if (onlySelected) {
      // Copying into a TreeSet lists the selection in ascending order whatever the set's own
      // iteration order is.
      shown.addAll(new TreeSet<>(selected));
    } else {
      for (int id = FIRST[generation]; id <= LAST[generation]; id++) shown.add(id);
    }

    bulk.removeAllViews();
    // Whole-generation add and remove appear only in plain tab view, where the grid shows exactly
    // FIRST[generation] to LAST[generation].
    if (query.isEmpty() && !onlySelected) {
      bulk.addView(button(UiStrings.t("Toda la generación"), false, () -> {
        for (int id = FIRST[generation]; id <= LAST[generation]; id++) selected.add(id); render();
      }), weight(0, dp(5)));
      bulk.addView(button(UiStrings.t("Quitar generación"), false, () -> {
        for (int id = FIRST[generation]; id <= LAST[generation]; id++) selected.remove(id); render();
      }), weight(dp(5), 0));
    } else if (onlySelected && !selected.isEmpty()) {
      // In selected-only mode a single clear-all button fills the row; with an empty selection the
      // row stays empty.
      bulk.addView(button(UiStrings.t("Quitar todos"), false, () -> { selected.clear(); render(); }), weight(0, 0));
    }

    grid.removeAllViews();
    int availableWidth = grid.getWidth();
    if (availableWidth == 0) {
      // Estimated width before the first layout pass; re-render once the grid is measured.
      availableWidth = getResources().getDisplayMetrics().widthPixels - dp(40);
      // The width check keeps the posted callback from re-rendering while the grid is still
      // unmeasured; once measured, render no longer enters this branch.
      grid.post(() -> { if (grid.getWidth() > 0) render(); });
    }
    // Integer division: 1080 px over 3 columns gives 360 px per tile, and the dp(8) subtracted
    // below makes room for the 4 dp margin on each side.
    int tileWidth = availableWidth / grid.getColumnCount();
    for (final int id : shown) {
      GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
      layout.width = tileWidth - dp(8);
      layout.height = -2;
      layout.setMargins(dp(4), dp(4), dp(4), dp(4));
      grid.addView(tile(id), layout);
    }
    // The message is added as a grid child, so it occupies the grid's first cell.
    if (shown.isEmpty()) {
      TextView none = text(UiStrings.t(onlySelected && query.isEmpty()
          ? "Aún no has elegido ningún Pokémon."
          : "No hay Pokémon con ese nombre o número."), 14, muted);
      none.setPadding(dp(10), dp(20), dp(10), dp(20)); grid.addView(none);
    }
  }

  /**
   * Background, stroke, check mark and content description are fixed at creation from membership
   * in the set, which is why the click handler calls render instead of restyling this view.
   */
  private View tile(final int id) {
    final boolean chosen = selected.contains(id);
    LinearLayout tile = new LinearLayout(getContext()); tile.setOrientation(VERTICAL); tile.setGravity(Gravity.CENTER_HORIZONTAL);
    tile.setPadding(dp(4), dp(8), dp(4), dp(8));
    GradientDrawable background = shape(chosen ? 0xff183c40 : card, 14);
    background.setStroke(dp(chosen ? 2 : 1), chosen ? mint : 0xff26394d); tile.setBackground(background);
    ImageView image = new ImageView(getContext()); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    tile.addView(image, new LayoutParams(dp(64), dp(64))); PokemonIcons.load(image, id);
    TextView number = text((chosen ? "✓ " : "") + "#" + id, 11, chosen ? mint : muted); number.setGravity(Gravity.CENTER); tile.addView(number);
    TextView name = text(SpeciesNames.get(getContext(), id), 13, ink); name.setGravity(Gravity.CENTER); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); tile.addView(name, new LayoutParams(-1, -2));
    tile.setContentDescription(UiStrings.t(UiStrings.t(chosen ? "Quitar " : "Elegir ") + SpeciesNames.get(getContext(), id)));
    tile.setSelected(chosen);
    // Set.remove returns false when the id was absent, so one call both removes the id and detects
    // that it must be added instead.
    tile.setOnClickListener(v -> { if (!selected.remove(id)) selected.add(id); render(); });
    return tile;
  }

  /** Parses comma-separated ids, skipping non-numeric tokens and ids outside 1-1025. */
  static Set<Integer> parse(String s) {
    // split keeps empty and blank tokens, which fail parseInt and are skipped; the LinkedHashSet
    // drops duplicates and keeps first-seen order, e.g. " 3, x,3,2000,1" gives {3, 1}, and an
    // empty string gives an empty set.
    Set<Integer> out = new LinkedHashSet<>();
    for (String token : s.split(",")) {
      try { int id = Integer.parseInt(token.trim()); if (id >= 1 && id <= 1025) out.add(id); }
      catch (NumberFormatException ignored) {}
    }
    return out;
  }

  /** Sorted comma-separated wire form. */
  static String wire(Set<Integer> ids) {
    // Sorting through a TreeSet makes the output independent of set order, e.g. {25, 4, 1} gives
    // "1,4,25"; an empty set gives an empty string, which parse turns back into an empty set.
    StringBuilder sb = new StringBuilder();
    for (int id : new TreeSet<>(ids)) { if (sb.length() > 0) sb.append(','); sb.append(id); }
    return sb.toString();
  }

  private static String normal(String s) {
    // Lowercases with the ROOT locale, decomposes to NFD and removes combining marks, so "Pokémon"
    // becomes "pokemon" and queries match regardless of accents.
    return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
  }
  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(4) is 11.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private GradientDrawable shape(int color, int radius) {
    GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
  }
  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(getContext()); view.setText(UiStrings.t(value)); view.setTextSize(sp); view.setTextColor(color); return view;
  }
  private TextView tab(String label, boolean active, Runnable action) {
    TextView view = text(label, 13, active ? navy : ink); view.setPadding(dp(12), dp(7), dp(12), dp(7));
    view.setBackground(shape(active ? mint : 0xff1d3247, 16)); view.setOnClickListener(v -> action.run());
    LayoutParams p = new LayoutParams(-2, -2); p.setMargins(0, 0, dp(8), 0); view.setLayoutParams(p); return view;
  }
  /**
   * Zero width with weight 1 makes the bulk buttons share the row equally; the dp(5) inner margins
   * add up to a 10 dp gap between them.
   */
  private LayoutParams weight(int left, int right) { LayoutParams p = new LayoutParams(0, -1, 1); p.setMargins(left, 0, right, 0); return p; }
  /**
   * Clears the platform minimum sizes, state animator and tint so the drawable alone defines the
   * look; primary buttons get a filled background, others a transparent fill (color 0) with a thin
   * outline.
   */
  private Button button(String label, boolean primary, Runnable action) {
    Button b = new Button(getContext()); b.setText(UiStrings.t(label)); b.setTextSize(12); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0);
    b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(12), 0, dp(12), 0); b.setStateListAnimator(null);
    b.setTextColor(primary ? navy : mint); b.setBackgroundTintList(null);
    GradientDrawable d = shape(primary ? mint : 0, 12); if (!primary) d.setStroke(dp(1), 0xff3f6a72); b.setBackground(d);
    b.setOnClickListener(v -> action.run()); return b;
  }
}
