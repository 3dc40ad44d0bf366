/*
 * Builds the auto-transfer settings screen in code and redraws it from stored preferences whenever
 * a choice changes. render() clears the panel, reads TransferSettings, TransferRules and
 * CaptureBridge afresh, then stacks sections top to bottom in call order, because card() and
 * ruleCard() attach themselves to the panel as they are made. Buttons, the switch and sliders
 * write straight to preferences; scope, species, add and delete actions then call render() again,
 * while the switch and sliders patch their own labels in place. The three Runnables passed in are
 * run for the species picker, the back button and the rules test, and the manual bulk-transfer
 * panel is always appended last.
 */
package app.ixtarex;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

/**
 * Vertical panel whose whole content is discarded and recreated by each render() call.
 */
final class TransferPanel extends LinearLayout {
  /**
   * Run when the user taps a chosen species cell or the choose/edit selection button.
   */
  private final Runnable picker;
  private final Runnable back;
  private final Runnable testRules;
  /**
   * Fixed ARGB palette for all text, fills and borders: ink is primary text, muted secondary text,
   * mint the accent and selected fill, navy the text on selected buttons, card the section fill
   * and line the border.
   */
  private final int ink = 0xffedf5fc;
  private final int muted = 0xffa4b9ca;
  private final int mint = 0xff5fe0b7;
  private final int navy = 0xff0a1421;
  private final int card = 0xff142436;
  private final int line = 0xff2b4358;

  TransferPanel(
      Context context,
      Runnable picker,
      Runnable back,
      Runnable testRules) {
    super(context);
    this.picker = picker;
    this.back = back;
    this.testRules = testRules;
    setOrientation(VERTICAL);
    setPadding(dp(4), dp(4), dp(4), dp(18));
    // Built at once, before the panel has a parent, so this first pass finds no ScrollView and
    // starts at the top.
    render();
  }

  /* Rebuilds the whole panel from the stored settings. */
  private void render() {
    // Captured before removeAllViews(), because once the children are gone the scroller's content
    // shrinks and the old position cannot be read back.
    ScrollView scroller = scrollParent();
    int scroll = scroller != null ? scroller.getScrollY() : 0;
    removeAllViews();
    Context context = getContext();
    // One snapshot for the header and switch; enabled in it is true only when ProAccess allows it
    // and the stored flag is on.
    TransferSettings settings = TransferSettings.read(context);

    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    addView(header);
    // Runs the back Runnable; the panel itself does no navigation.
    header.addView(
        button(UiStrings.t("‹ Ajustes"), false, back), new LayoutParams(WRAP_CONTENT, dp(40)));
    TextView title = text(
        UiStrings.t("Autotransferencia"), 22, mint);
    title.setTypeface(null, Typeface.BOLD);
    title.setPadding(dp(14), 0, 0, 0);
    header.addView(
        title,
        new LayoutParams(0, WRAP_CONTENT, 1));

    LinearLayout master = card();
    LinearLayout top = new LinearLayout(context);
    top.setGravity(Gravity.CENTER_VERTICAL);
    master.addView(top);
    LinearLayout labels = new LinearLayout(context);
    labels.setOrientation(VERTICAL);
    top.addView(
        labels,
        new LayoutParams(
            0,
            WRAP_CONTENT,
            1));
    TextView state = text(
        UiStrings.t(settings.enabled ? "Encendida" : "Apagada"),
        19,
        settings.enabled ? mint : ink);
    state.setTypeface(null, Typeface.BOLD);
    labels.addView(state);
    labels.addView(
        text(
            UiStrings.t(TransferSettings.inventoryScope(context)
                ? "Todo el inventario con Autocaptura activa"
                : "Solo nuevas capturas confirmadas"),
            13,
            muted));
    Switch toggle = new Switch(context);
    toggle.setContentDescription(
        UiStrings.t("Autotransferencia"));
    toggle.setChecked(settings.enabled);
    tint(toggle);
    top.addView(toggle);
    // Writes the flag and updates only the state label instead of calling render(), so the switch
    // keeps its view and the scroll position is untouched.
    toggle.setOnCheckedChangeListener((view, checked) -> {
      TransferSettings.enabled(context, checked);
      state.setText(
          UiStrings.t(checked ? "Encendida" : "Apagada"));
      state.setTextColor(checked ? mint : ink);
    });
    TextView warning = text(
        UiStrings.t("La transferencia es irreversible. Cada Pokémon debe cumplir todos tus filtros."),
        13,
        0xffffc37d);
    warning.setPadding(0, dp(12), 0, 0);
    master.addView(warning);

    LinearLayout scopeCard = card();
    heading(
        scopeCard,
        UiStrings.t("Qué Pokémon revisar"));
    // Read directly from preferences; the matching button is drawn selected, and both buttons
    // write the scope and re-render so the highlight moves.
    boolean inventory = TransferSettings.inventoryScope(context);
    LinearLayout scopeButtons = new LinearLayout(context);
    scopeButtons.setOrientation(VERTICAL);
    scopeCard.addView(scopeButtons);
    scopeButtons.addView(
        button(
            UiStrings.t("Todo el inventario"),
            inventory,
            () -> {
              TransferSettings.inventoryScope(
                  context, true);
              render();
            }),
        new LayoutParams(MATCH_PARENT, dp(48)));
    scopeButtons.addView(
        button(
            UiStrings.t("Solo capturas nuevas"),
            !inventory,
            () -> {
              TransferSettings.inventoryScope(
                  context, false);
              render();
            }),
        new LayoutParams(MATCH_PARENT, dp(48)));
    scopeCard.addView(
        text(
            UiStrings.t("Con Autocaptura activa, revisa los Pokémon guardados y aplica tus reglas. No se ejecuta por abrir el juego ni enciende la autotransferencia."),
            13,
            muted));

    LinearLayout species = card();
    heading(species, UiStrings.t("Pokémon"));
    // filtered and chosen are independent: the filter can be on with no ids, or off with ids still
    // stored.
    boolean filtered = TransferSettings.filtered(context);
    Set<Integer> chosen = TransferSettings.species(context);
    LinearLayout speciesButtons = new LinearLayout(context);
    LayoutParams speciesButtonsParams = new LayoutParams(
        MATCH_PARENT, dp(42));
    speciesButtonsParams.setMargins(0, dp(10), 0, dp(10));
    species.addView(speciesButtons, speciesButtonsParams);
    speciesButtons.addView(
        button(
            UiStrings.t("Todas las especies"),
            !filtered,
            () -> {
              TransferSettings.filtered(context, false);
              render();
            }),
        weighted(0, 5));
    speciesButtons.addView(
        button(
            UiStrings.t("Solo elegidos"),
            filtered,
            () -> {
              TransferSettings.filtered(context, true);
              render();
            }),
        weighted(5, 0));
    // Three messages: filter on with no ids, filter on with ids (7 ids give "7 especies
    // elegidas…"), or filter off.
    species.addView(text(filtered
        ? (chosen.isEmpty() ? UiStrings.t("Sin selección: se conservarán todas las especies.") : chosen.size() + UiStrings.t(" especies elegidas · solo se evaluarán estas"))
        : UiStrings.t("Se aplican el límite de IV y las categorías a cualquier especie."),
        13,
        muted));
    if (filtered && !chosen.isEmpty()) {
      GridLayout picked = new GridLayout(context);
      // Two columns below 600dp of screen width, four at or above it.
      picked.setColumnCount(
          getResources().getConfiguration()
              .screenWidthDp < 600 ? 2 : 4);
      species.addView(picked);
      int shown = 0;
      // TreeSet orders the ids ascending so the preview is stable; shown is compared before it is
      // incremented, so the first 12 ids are drawn and the 13th reaches break.
      for (int id : new TreeSet<>(chosen)) {
        if (shown++ == 12) break;
        LinearLayout cell = new LinearLayout(context);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(dp(5), dp(6), dp(5), dp(6));
        cell.setBackground(shape(0xff1d3247, 12, line));
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(
            icon,
            new LayoutParams(dp(38), dp(38)));
        PokemonIcons.load(icon, id);
        TextView name = text(
            SpeciesNames.get(context, id), 12, ink);
        name.setMaxLines(1);
        name.setEllipsize(
            TextUtils.TruncateAt.END);
        cell.addView(
            name,
            new LayoutParams(0, WRAP_CONTENT, 1));
        GridLayout.LayoutParams params =
            new GridLayout.LayoutParams();
        // Zero width plus a column weight of 1 makes every column share the grid width equally
        // instead of sizing to the longest name.
        params.width = 0;
        params.columnSpec =
            GridLayout.spec(
                GridLayout.UNDEFINED, 1f);
        params.setMargins(
            dp(3), dp(3), dp(3), dp(3));
        picked.addView(cell, params);
        cell.setOnClickListener(
            view -> picker.run());
      }
      // For example 15 chosen ids draw 12 cells and add the line "y 3 más".
      if (chosen.size() > 12) {
        species.addView(
            text(
                (UiStrings.t("y ") + (chosen.size() - 12)) + UiStrings.t(" más"),
                12,
                muted));
      }
    }
    LayoutParams chooseParams = new LayoutParams(
        MATCH_PARENT, dp(44));
    chooseParams.setMargins(0, dp(12), 0, 0);
    // Always drawn in the selected style; the label switches to editing once any id is stored,
    // even while the filter is off.
    species.addView(
        button(
            UiStrings.t(chosen.isEmpty() ? "Elegir Pokémon" : "Editar selección"),
            true,
            picker),
        chooseParams);
    // Shown only when the species filter is on and CaptureBridge reports that its species data is
    // not ready.
    if (filtered && !CaptureBridge.transferSpeciesReady()) {
      TextView warn = text(
          UiStrings.t("Reabre Pokémon GO desde Ixtarex para cargar este filtro. Hasta entonces, la autotransferencia por especies queda bloqueada."),
          12,
          0xffffc37d);
      warn.setPadding(0, dp(10), 0, 0);
      species.addView(warn);
    }

    TransferRules rules = TransferRules.read(context);
    LinearLayout ivCard = card();
    heading(
        ivCard, UiStrings.t("Tus reglas de transferencia"));
    ivCard.addView(
        text(
            UiStrings.t("Cada tipo con su propia regla de IV. Un tipo sin regla se conserva siempre. Si un Pokémon tiene varios tipos, se conserva salvo que su IV cumpla todas sus reglas."),
            13,
            muted));
    // An invalid rule set takes priority over the empty-rules message, so at most one of the two
    // is shown.
    if (!rules.valid) {
      ivCard.addView(
          text(
              UiStrings.t("Reglas no válidas · se conserva todo"),
              14,
              0xffffc37d));
    } else if (rules.count() == 0) {
      ivCard.addView(
          text(
              UiStrings.t("Sin reglas todavía · ahora mismo no se transfiere nada. Añade una regla abajo."),
              13,
              0xffffc37d));
    }
    if (!CaptureBridge.transferOriginReady()) {
      ivCard.addView(
          text(
              UiStrings.t("Reabre Pokémon GO desde Ixtarex para cargar el filtro de origen. Hasta entonces, la autotransferencia queda en espera."),
              12,
              0xffffc37d));
    }

    // Slots 0 to 14 are checked in order, so rule cards always appear in slot order whatever order
    // they were added in; they are added to the panel itself, below the rules card, not inside it.
    for (int slot = 0; slot < TransferRules.COUNT; slot++) {
      if (rules.has(slot)) ruleCard(slot, rules);
    }
    // The add button is hidden once all 15 slots hold rules, the same case in which addRuleDialog
    // would have nothing to offer.
    if (rules.count() < TransferRules.COUNT) {
      Button add = button(
          UiStrings.t("＋ Añadir regla"),
          true,
          () -> addRuleDialog(context));
      LayoutParams params = new LayoutParams(
          MATCH_PARENT, dp(50));
      params.topMargin = dp(12);
      addView(add, params);
    }

    LinearLayout test = card();
    heading(
        test, UiStrings.t("Antes de transferir"));
    test.addView(
        text(
            UiStrings.t("Prueba tus reglas sobre el inventario. Verás qué se conservaría y por qué, sin transferir nada."),
            13,
            muted));
    LayoutParams testParams = new LayoutParams(
        MATCH_PARENT, dp(48));
    testParams.topMargin = dp(10);
    test.addView(
        button(
            UiStrings.t("Probar mis reglas"),
            true,
            testRules),
        testParams);

    LinearLayout safety = card();
    heading(
        safety, UiStrings.t("Siempre protegidos"));
    TextView protectedCopy = text(
        UiStrings.t("Favoritos, compañero, defensores reservados o desplegados y Pokémon con datos incompletos o protegidos por el juego. El botón manual conserva su revisión y confirmación."),
        13,
        muted);
    protectedCopy.setPadding(0, dp(6), 0, 0);
    safety.addView(protectedCopy);

    LayoutParams manual = new LayoutParams(
        MATCH_PARENT, WRAP_CONTENT);
    manual.topMargin = dp(12);
    // Appended after every other section, so the manual bulk-transfer panel is always last.
    addView(
        new BulkTransferPanel(context), manual);

    /* Restore the previous scroll position once the rebuilt views are laid out. */
    if (scroller != null && scroll > 0) {
      // Posting waits until the new children are laid out, since scrollTo on the still-empty
      // content would be clamped to the top.
      scroller.post(
          () -> scroller.scrollTo(0, scroll));
    }
  }

  /**
   * Walks up the ancestors to the first ScrollView, returning null when there is none, including
   * while the panel has no parent.
   */
  private ScrollView scrollParent() {
    ViewParent candidate = getParent();
    while (candidate != null
        && !(candidate instanceof ScrollView)) {
      candidate = candidate.getParent();
    }
    return candidate instanceof ScrollView
        ? (ScrollView) candidate : null;
  }

  /**
   * Adds one card for the rule in slot, with its name, current limit, a delete button and a 0–100
   * slider that edits the limit in place.
   */
  private void ruleCard(int slot, TransferRules rules) {
    Context context = getContext();
    int value = rules.iv[slot];
    // Slot 1 gets an amber accent, slots 0 and 10 mint, every other slot a third colour; the
    // accent tints the limit text and the slider.
    int rim = slot == 1 ? 0xffffcf79
        : slot == 0 || slot == 10
            ? mint : 0xffc4a0ff;
    LinearLayout item = new LinearLayout(context);
    item.setOrientation(VERTICAL);
    item.setPadding(
        dp(13), dp(9), dp(13), dp(9));
    item.setBackground(shape(card, 12, line));
    LayoutParams itemParams = new LayoutParams(
        MATCH_PARENT, WRAP_CONTENT);
    itemParams.topMargin = dp(8);
    addView(item, itemParams);
    LinearLayout head = new LinearLayout(context);
    head.setGravity(Gravity.CENTER_VERTICAL);
    item.addView(head);
    TextView name = text(
        UiStrings.t(TransferRules.NAMES[slot]), 15, ink);
    name.setTypeface(null, Typeface.BOLD);
    head.addView(
        name,
        new LayoutParams(0, WRAP_CONTENT, 1));
    TextView number = text(
        "IV < " + value + "%", 14, rim);
    number.setTypeface(null, Typeface.BOLD);
    head.addView(number);
    Button delete = button("✕", false, () -> {
      // Deletes the stored rule and rebuilds, which also brings back the add button if all 15
      // slots were full.
      TransferRules.removeRule(context, slot);
      render();
    });
    LayoutParams deleteParams = new LayoutParams(
        dp(36), dp(32));
    deleteParams.leftMargin = dp(6);
    head.addView(delete, deleteParams);
    SeekBar seek = new SeekBar(context);
    seek.setMax(100);
    seek.setProgress(value);
    seek.setContentDescription(
        UiStrings.t(TransferRules.NAMES[slot]));
    seek.setProgressTintList(
        ColorStateList.valueOf(rim));
    seek.setThumbTintList(
        ColorStateList.valueOf(rim));
    item.addView(
        seek,
        new LayoutParams(
            MATCH_PARENT, dp(32)));
    seek.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(
              SeekBar bar,
              int progress,
              boolean user) {
            number.setText("IV < " + progress + "%");
            // Only user drags are stored, so programmatic progress changes update the label
            // without writing; while dragging, every step is written through setIv.
            if (user) {
              TransferRules.setIv(
                  context, slot, progress);
            }
          }

          @Override
          public void onStartTrackingTouch(
              SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(
              SeekBar bar) {
          }
        });
  }

  /* Only the categories that do not already have a rule are offered. */
  private void addRuleDialog(Context context) {
    TransferRules rules =
        TransferRules.read(context);
    // available and names are filled together so the index the dialog reports maps back to a slot
    // through available.
    java.util.List<Integer> available =
        new java.util.ArrayList<>();
    java.util.List<String> names =
        new java.util.ArrayList<>();
    for (int slot = 0;
        slot < TransferRules.COUNT;
        slot++) {
      if (rules.has(slot)) continue;
      available.add(slot);
      names.add(
          UiStrings.t(TransferRules.NAMES[slot]));
    }
    // No dialog when all 15 slots already hold rules.
    if (available.isEmpty()) return;

    AlertDialog dialog =
        new AlertDialog.Builder(context)
            .setTitle(UiStrings.t("Añadir regla"))
            .setItems(
                names.toArray(new String[0]),
                (current, which) -> {
                  // A new rule starts with an IV limit of 90; the rebuild then shows its card.
                  TransferRules.addRule(
                      context,
                      available.get(which),
                      90);
                  render();
                })
            .create();
    // A dialog from a non-Activity context has no window token, so it is shown as an application
    // overlay window instead, a window type that needs the overlay permission.
    if (!(context instanceof Activity)
        && dialog.getWindow() != null) {
      dialog.getWindow().setType(
          WindowManager.LayoutParams
              .TYPE_APPLICATION_OVERLAY);
    }
    dialog.show();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(4) gives 11.
   */
  private int dp(int value) {
    return Math.round(
        value
            * getResources().getDisplayMetrics()
                .density);
  }

  /**
   * radius is in dp; a stroke of 0 means no border, and a fill of 0 is fully transparent, which
   * button() uses for unselected buttons.
   */
  private GradientDrawable shape(
      int color, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke != 0) {
      drawable.setStroke(dp(1), stroke);
    }
    return drawable;
  }

  /**
   * Creates a padded, rounded section and attaches it to the panel at once, so sections stack in
   * the order render() creates them.
   */
  private LinearLayout card() {
    LinearLayout item = new LinearLayout(getContext());
    item.setOrientation(VERTICAL);
    item.setPadding(
        dp(16), dp(15), dp(16), dp(16));
    item.setBackground(shape(card, 18, line));
    LayoutParams params = new LayoutParams(
        MATCH_PARENT, WRAP_CONTENT);
    params.setMargins(0, dp(12), 0, 0);
    addView(item, params);
    return item;
  }

  private void heading(
      LinearLayout container, String value) {
    TextView title = text(value, 17, ink);
    title.setTypeface(null, Typeface.BOLD);
    container.addView(title);
  }

  /**
   * Every string goes through UiStrings.t here before display.
   */
  private TextView text(
      String value, int size, int color) {
    TextView item = new TextView(getContext());
    item.setText(UiStrings.t(value));
    item.setTextSize(size);
    item.setTextColor(color);
    return item;
  }

  /**
   * Equal-width weight with dp side margins; render() passes (0, 5) and (5, 0) to leave a 10dp gap
   * between the two species buttons.
   */
  private LayoutParams weighted(
      int left, int right) {
    LayoutParams params = new LayoutParams(
        0, MATCH_PARENT, 1);
    params.setMargins(dp(left), 0, dp(right), 0);
    return params;
  }

  /**
   * ColorStateList uses the first matching state set, so the checked entry must come first; the
   * empty set matches every other state and supplies the unchecked colours.
   */
  private void tint(Switch item) {
    int[][] states = {
        {android.R.attr.state_checked}, {}
    };
    item.setThumbTintList(
        new ColorStateList(
            states,
            new int[] {
                mint, muted
            }));
    item.setTrackTintList(
        new ColorStateList(
            states,
            new int[] {
                0xff337f71, 0xff30485a
            }));
  }

  /**
   * Selected buttons are filled mint with navy text; others are transparent with an outline and
   * mint text.
   */
  private Button button(
      String label,
      boolean selected,
      Runnable action) {
    Button item = new Button(getContext());
    item.setText(UiStrings.t(label));
    item.setAllCaps(false);
    item.setTextSize(13);
    // Zeroing the minimums lets the LayoutParams sizes, such as 36 by 32dp for delete, apply
    // instead of the theme's minimum button size.
    item.setMinWidth(0);
    item.setMinimumWidth(0);
    item.setMinHeight(0);
    item.setMinimumHeight(0);
    item.setPadding(
        dp(12), 0, dp(12), 0);
    item.setTextColor(
        selected ? navy : mint);
    // Cleared so the theme's background tint does not recolour the custom shape.
    item.setBackgroundTintList(null);
    item.setBackground(
        shape(
            selected ? mint : 0,
            12,
            selected ? 0 : 0xff3f6a72));
    item.setOnClickListener(
        view -> action.run());
    return item;
  }
}
