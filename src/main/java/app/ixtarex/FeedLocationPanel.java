/*
 * Builds the country picker: a back and map button row, a search field, the country rows and an
 * apply button. It edits a working copy of the stored selection and redraws the whole list on
 * every keystroke or tap. Only Aplicar selección saves through FeedCountries.save before running
 * back; Volver runs back without saving, so pending changes are dropped.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Selector de países del feed. */
final class FeedLocationPanel extends LinearLayout {
  private final Context context;
  private final Runnable back, map;
  private final Set<String> selected;
  private EditText search;
  private LinearLayout rows;
  /**
   * Holds the already folded search text; when empty, every country is shown.
   */
  private String query = "";

  FeedLocationPanel(Context context, Runnable back, Runnable map) {
    super(context);
    this.context = context;
    this.back = back;
    this.map = map;
    selected = FeedCountries.selected(context);
    setOrientation(VERTICAL);
    setPadding(dp(12), dp(8), dp(12), dp(16));

    LinearLayout nav = new LinearLayout(context);
    nav.addView(button("‹ Volver", back), new LayoutParams(0, dp(44), 1));
    nav.addView(button("Mapa", map), new LayoutParams(0, dp(44), 1));
    addView(nav);
    label("Países del feed", 22, true);
    label("Selecciona uno o varios países. Sin selección se muestran todos. Límites geográficos aproximados.", 13, false);
    search = new EditText(context);
    search.setSingleLine(true);
    search.setTextColor(0xffebf4fa);
    search.setHintTextColor(0xff9bb2c5);
    search.setHint(UiStrings.t("Buscar país"));
    addView(search);
    rows = new LinearLayout(context);
    rows.setOrientation(VERTICAL);
    addView(rows);
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Folding once per change lets match compare directly against folded names.
        query = fold(s.toString());
        render();
      }
      public void afterTextChanged(Editable s) {}
    });
    addView(button("Aplicar selección", () -> {
      FeedCountries.save(context, selected);
      back.run();
    }));
    render();
  }

  private void render() {
    // Rows are rebuilt from scratch, so the checkmarks always reflect the current selection.
    rows.removeAllViews();
    // This row clears the selection, which counts as no filter; its empty detail hides the second
    // line.
    row((selected.isEmpty() ? "✓  " : "") + UiStrings.t("Todos los países"), "", () -> {
      selected.clear();
      render();
    });
    // The list comes from the geometry asset, so only countries with boundaries can be picked, and
    // this call throws if the asset cannot be read.
    List<String> countries = new ArrayList<>(FeedCountries.geometry(context).countries.keySet());
    // Sorted by localized display name, ignoring case.
    countries.sort((left, right) -> FeedCountries.name(left).compareToIgnoreCase(FeedCountries.name(right)));
    for (String iso : countries) {
      String name = FeedCountries.name(iso);
      // Matching on name plus ISO code lets a search such as "mx" find a country by code as well
      // as by its accent-free name.
      if (!match(name + " " + iso)) continue;
      row((selected.contains(iso) ? "✓  " : "") + name, iso, () -> {
        // add returns false when the code is already present, so the same tap toggles it off.
        if (!selected.add(iso)) selected.remove(iso);
        render();
      });
    }
  }

  private boolean match(String value) {
    return query.isEmpty() || fold(value).contains(query);
  }

  private static String fold(String value) {
    // Decomposes accented letters and drops the combining marks, so "México" folds to "mexico".
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  private void row(String title, String detail, Runnable click) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(VERTICAL);
    row.setPadding(dp(14), dp(12), dp(14), dp(12));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xff152b3f);
    bg.setCornerRadius(dp(14));
    row.setBackground(bg);
    row.addView(text(title, 16, true));
    if (!detail.isEmpty()) row.addView(text(detail, 12, false));
    row.setOnClickListener(v -> click.run());
    row.setFocusable(true);
    // The content description joins name and code for accessibility services.
    row.setContentDescription(title + " " + detail);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    LayoutParams lp = new LayoutParams(-1, -2);
    lp.bottomMargin = dp(6);
    rows.addView(row, lp);
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(context);
    button.setText(UiStrings.t(label));
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTextColor(0xff5fe0b7);
    button.setBackgroundTintList(ColorStateList.valueOf(0xff1d3445));
    button.setOnClickListener(v -> action.run());
    return button;
  }

  private void label(String text, int sp, boolean bold) {
    TextView view = text(UiStrings.t(text), sp, bold);
    view.setPadding(0, dp(10), 0, dp(10));
    addView(view);
  }

  private TextView text(String value, int sp, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(bold ? 0xffebf4fa : 0xff9bb2c5);
    if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
    return view;
  }

  private int dp(int value) {
    // Converts dp to pixels with the display density: 12 dp at density 2.0 is 24 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
