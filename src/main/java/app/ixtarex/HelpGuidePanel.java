/*
 * Builds an offline help browser: load reads a per-language JSON asset into a catalog, build
 * assembles a searchable index of category chips and result cards plus a hidden detail pane, and
 * showArticle and back swap between the two. Query, category, open article and list scroll all
 * live in the HelpGuideState passed in, so a new panel built from the same state reopens where the
 * old one stood. Access to private content is re-checked on attach, once per second while
 * attached, and before each render, and losing access closes an open article. Scroll restores
 * carry a token from the navigation counter so only the latest one applies.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

final class HelpGuidePanel extends LinearLayout {
    private static final String PREFIX = "help/";
    private static final String SUFFIX = ".json";
    /**
     * The search field gets a LengthFilter of this size, so the query handed to catalog search
     * never exceeds 160 characters.
     */
    private static final int MAX_QUERY = 160;
    private static final int INK = 0xffedf5fc;
    private static final int MUTED = 0xffb1c4d3;
    private static final int MINT = 0xff79e3c3;
    /**
     * The caller's instance is mutated in place, so filter, article and scroll choices made here
     * are visible to whoever keeps that object.
     */
    private final HelpGuideState state;
    /**
     * Run by the settings buttons and by a back press when no article is open.
     */
    private final Runnable leave;
    /**
     * Null before a successful load and after a failed one; renderResults, updateAccess and back
     * return early in that case.
     */
    private HelpGuideCatalog catalog;
    private LinearLayout index;
    private LinearLayout detail;
    private LinearLayout results;
    private EditText search;
    private Flow categories;
    private TextView count;
    /**
     * Last result of permitted(); updateAccess compares against it to report whether access
     * changed.
     */
    private boolean privateAllowed;
    /**
     * Scroll-restore token source: restore increments and captures it, and load and
     * onDetachedFromWindow also increment it so pending restores from an older view tree are
     * dropped.
     */
    private long navigation;
    // Re-checks access once per second while the panel is attached.
    private final Runnable accessCheck = new Runnable() {@Override public void run() {
        // A run that lands after detach stops here without reposting, which ends the loop;
        // onDetachedFromWindow also removes the callback.
        if (!isAttachedToWindow()) return;
        refreshAccess();
        postDelayed(this, 1000L);
    }};

    /**
     * state.language is updated before load because load builds the asset path from it; a
     * different UI language wipes the restored query, category and article.
     */
    HelpGuidePanel(Context context, HelpGuideState restored, Runnable back) {
        super(context);
        state = restored;
        leave = back;
        state.language(UiStrings.language());
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(12), dp(12), dp(24));
        setFocusableInTouchMode(true);
        load();
    }

    /**
     * Both checks must pass before private categories and articles are shown.
     */
    private boolean permitted() {
        return ProAccess.allowed(getContext()) && PrivateAccess.allowed(getContext());
    }

    /**
     * Everything is cleared first so a retry from the failure card starts from an empty panel. The
     * asset path is PREFIX + language + SUFFIX, so a language of en reads help/en.json.
     */
    private void load() {
        removeAllViews();
        catalog = null;
        index = null;
        detail = null;
        navigation++;
        String name = PREFIX + state.language + SUFFIX;
        try (InputStream input = getContext().getAssets().open(name)) {
            catalog = HelpGuideCatalog.read(input, state.language);
            privateAllowed = permitted();
            build();
        } catch (Exception ignored) {
            Log.e("IxtarexHelp", "Could not load packaged help catalogue");
            addView(button(UiStrings.t("‹ Ajustes"), leave));
            addView(hero());
            LinearLayout warn = surface(0xff302b33);
            warn.addView(label(UiStrings.t("Ayuda no disponible"), 19, INK, true));
            warn.addView(label(UiStrings.t("No se pudo leer la ayuda incluida en esta versión. Puedes reintentar o volver a Ajustes."), 15, MUTED, false));
            warn.addView(button(UiStrings.t("Reintentar"), this::load));
            addView(warn, spaced());
        }
    }

    /**
     * The gradient replaces the ripple background that surface set, giving the header its own
     * look.
     */
    private View hero() {
        LinearLayout content = surface(0xff18394a);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff163c43, 0xff202d4c});
        shape.setCornerRadius(dp(22));
        shape.setStroke(dp(1), 0xff426475);
        content.setBackground(shape);
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new PanelIcon(50, dp(36), MINT));
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LayoutParams(dp(44), dp(48)));
        TextView heading = label(UiStrings.t("Ayuda y guías"), 24, INK, true);
        heading(heading);
        LayoutParams title = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.leftMargin = dp(12);
        row.addView(heading, title);
        content.addView(row);
        content.addView(label(UiStrings.t("Aprende a tu ritmo"), 16, MINT, true));
        content.addView(label(UiStrings.t("Encuentra pasos, ajustes y respuestas para usar Ixtarex. Disponible sin conexión."), 14, MUTED, false));
        TextView source = label(UiStrings.t("GUÍAS DE ANDROID · SIN CONEXIÓN"), 11, MINT, true);
        source.setLetterSpacing(.06f);
        content.addView(source);
        return content;
    }

    /**
     * Order matters: every view that renderCategories and renderResults touch is created before
     * they run, and setText(state.query) runs before the text watcher is attached so restoring the
     * query does not call state.filter and reset the saved list scroll to 0.
     */
    private void build() {
        index = new LinearLayout(getContext());
        index.setOrientation(VERTICAL);
        addView(index);
        index.addView(button(UiStrings.t("‹ Ajustes"), leave));
        index.addView(hero(), spaced());
        LinearLayout controls = surface(0xff14283b);
        TextView searchLabel = label(UiStrings.t("Buscar en todas las guías"), 14, INK, true);
        controls.addView(searchLabel);
        search = new EditText(getContext());
        search.setId(generateViewId());
        // Ties the visible label to the field so accessibility services announce it.
        searchLabel.setLabelFor(search.getId());
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setTextSize(16);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_QUERY)});
        search.setHint(UiStrings.t("Buscar una función, ajuste o problema"));
        search.setContentDescription(UiStrings.t("Buscar en todas las guías"));
        search.setText(state.query);
        search.setPadding(dp(8), dp(8), dp(8), dp(8));
        search.setMinimumHeight(dp(48));
        controls.addView(search, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // state.filter runs first; the setText("") that follows fires the watcher, which filters
        // again with the now empty category, so both end up cleared.
        controls.addView(button(UiStrings.t("Limpiar búsqueda y filtros"), () -> {
            state.filter("", "");
            search.setText("");
            renderCategories();
            renderResults();
        }));
        index.addView(controls, spaced());
        TextView category = label(UiStrings.t("Explorar por categoría"), 14, MINT, true);
        heading(category);
        index.addView(category);
        categories = new Flow(getContext());
        index.addView(categories, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        count = label("", 13, MUTED, false);
        count.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        index.addView(count);
        results = new LinearLayout(getContext());
        results.setOrientation(VERTICAL);
        index.addView(results, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        detail = new LinearLayout(getContext());
        detail.setOrientation(VERTICAL);
        detail.setVisibility(GONE);
        addView(detail, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Consumes every editor action and only hides the keyboard, since results already update
        // on each keystroke.
        search.setOnEditorActionListener((field, actionId, event) -> {
            hideKeyboard();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int removed, int added) { }
            @Override
            public void onTextChanged(CharSequence value, int start, int removed, int added) {
                // Keeps the current category; filter also sets listScroll to 0 because the result
                // list changes.
                state.filter(value.toString(), state.category);
                renderResults();
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
        renderCategories();
        renderResults();
        // Reopens a restored article with remember false so the saved list scroll is not
        // overwritten by the current one.
        if (!state.article.isEmpty()) showArticle(state.article, false);
    }

    /**
     * Access is updated first so the chips match what is currently permitted. A selected category
     * that is no longer visible falls back to the empty id, which means all guides; the empty id
     * is always valid.
     */
    private void renderCategories() {
        updateAccess();
        categories.removeAllViews();
        List<HelpGuideCatalog.Category> visible = catalog.visibleCategories(privateAllowed);
        boolean valid = state.category.isEmpty();
        for (HelpGuideCatalog.Category item : visible) if (item.id.equals(state.category)) valid = true;
        if (!valid) state.category = "";
        categoryChip("", UiStrings.t("Todas las guías"), 50);
        for (HelpGuideCatalog.Category item : visible) categoryChip(item.id, item.title, item.icon);
    }

    private void categoryChip(String id, String title, int icon) {
        boolean selected = id.equals(state.category);
        // A click re-checks access, keeps the query and switches category, then redraws the chips
        // so the selected styling moves.
        Button button = button(title, () -> {
            refreshAccess();
            state.filter(state.query, id);
            renderCategories();
            renderResults();
        });
        button.setTextSize(13);
        button.setTextColor(selected ? 0xff092a28 : INK);
        button.setPadding(dp(12), dp(9), dp(12), dp(9));
        button.setBackground(background(selected ? MINT : 0xff213549, 18,
                selected ? MINT : 0xff385168));
        button.setCompoundDrawablesWithIntrinsicBounds(new PanelIcon(icon, dp(18),
                selected ? 0xff164b40 : MINT), null, null, null);
        button.setCompoundDrawablePadding(dp(6));
        button.setSelected(selected);
        categories.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The guard covers calls before build finishes and after a failed load. When access changed
     * since the last check the chips are redrawn too. An empty match list shows a message card in
     * place of the grid.
     */
    private void renderResults() {
        if (catalog == null || results == null) return;
        if (updateAccess()) renderCategories();
        List<HelpGuideCatalog.Article> matches = catalog.search(state.query, state.category, privateAllowed);
        results.removeAllViews();
        // The count uses the default locale for the number inside the translated pattern.
        count.setText(String.format(Locale.getDefault(), UiStrings.t("%d guías encontradas"), matches.size()));
        if (matches.isEmpty()) {
            LinearLayout empty = surface(0xff172b3d);
            empty.addView(label(UiStrings.t("No encontramos esa búsqueda"), 18, INK, true));
            empty.addView(label(UiStrings.t("Prueba otras palabras o quita los filtros. También se busca dentro de los artículos."), 15, MUTED, false));
            results.addView(empty, spaced());
            return;
        }
        Cards cards = new Cards(getContext());
        results.addView(cards, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (HelpGuideCatalog.Article content : matches) {
            HelpGuideCatalog.Category category = catalog.category(content.category);
            LinearLayout card = surface(0xff14283a);
            card.setBackground(background(0xff14283a, 18, 0xff365165));
            card.setMinimumHeight(dp(138));
            LinearLayout head = new LinearLayout(getContext());
            head.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new PanelIcon(category.icon, dp(22), MINT));
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            head.addView(icon, new LayoutParams(dp(28), dp(28)));
            TextView categoryLabel = label(category.title, 12, MUTED, true);
            LayoutParams categoryParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            categoryParams.leftMargin = dp(7);
            head.addView(categoryLabel, categoryParams);
            card.addView(head);
            card.addView(label(content.title, 18, INK, true));
            card.addView(label(content.summary, 14, MUTED, false));
            card.addView(label(UiStrings.t("Leer guía") + "  ›", 13, MINT, true));
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription(content.title + ". " + content.summary + ". " +
                    UiStrings.t("Leer guía"));
            // Opened with remember true so the current list scroll is saved for back.
            card.setOnClickListener(view -> showArticle(content.id, true));
            cards.addView(card);
        }
    }

    /**
     * An id that is missing or no longer permitted returns to the index with the article cleared.
     * Otherwise, when remember is set, the list scroll is saved (0 when no host ScrollView is
     * found), the detail pane is rebuilt with a back button at both ends, the index is hidden, and
     * the view scrolls to the top after layout.
     */
    private void showArticle(String id, boolean remember) {
        updateAccess();
        HelpGuideCatalog.Article content = catalog.article(id, privateAllowed);
        if (content == null) {
            state.article = "";
            index.setVisibility(VISIBLE);
            detail.removeAllViews();
            detail.setVisibility(GONE);
            renderCategories();
            renderResults();
            return;
        }
        ScrollView viewport = PanelViewport.host(this);
        if (remember) state.open(id, viewport == null ? 0 : viewport.getScrollY());
        hideKeyboard();
        // Focus leaves the search field, and requestFocus below moves it to the panel, which is
        // focusable in touch mode.
        search.clearFocus();
        detail.removeAllViews();
        detail.addView(button(UiStrings.t("‹ Volver a las guías"), this::back));
        HelpGuideCatalog.Category category = catalog.category(content.category);
        TextView top = label(category.title, 13, MINT, true);
        top.setCompoundDrawablesWithIntrinsicBounds(new PanelIcon(category.icon, dp(20), MINT), null, null, null);
        top.setCompoundDrawablePadding(dp(8));
        detail.addView(top);
        TextView heading = label(content.title, 26, INK, true);
        heading(heading);
        detail.addView(heading);
        detail.addView(label(content.summary, 16, MUTED, false));
        for (HelpGuideCatalog.Section section : content.sections) {
            LinearLayout body = surface(0xff14283a);
            TextView title = label(section.title, 19, MINT, true);
            heading(title);
            body.addView(title);
            TextView copy = label(section.body, 16, INK, false);
            copy.setLineSpacing(dp(3), 1.08f);
            copy.setTextIsSelectable(true);
            body.addView(copy);
            detail.addView(body, spaced());
        }
        detail.addView(button(UiStrings.t("‹ Volver a las guías"), this::back));
        index.setVisibility(GONE);
        detail.setVisibility(VISIBLE);
        requestFocus();
        restore(0);
    }

    /**
     * Returns false when nothing is loaded or no article is open, which lets dispatchKeyEvent run
     * leave; otherwise it closes the detail pane, redraws the index and restores the saved list
     * scroll.
     */
    boolean back() {
        if (catalog == null || !state.back()) return false;
        updateAccess();
        detail.removeAllViews();
        detail.setVisibility(GONE);
        index.setVisibility(VISIBLE);
        renderCategories();
        renderResults();
        restore(state.listScroll);
        return true;
    }

    /**
     * Returns whether access changed and leaves redrawing to the caller. If the open article is no
     * longer permitted, it is closed and the list scroll restored here so the detail pane never
     * shows content that is now blocked.
     */
    private boolean updateAccess() {
        if (catalog == null) return false;
        boolean allowed = permitted();
        boolean changed = allowed != privateAllowed;
        privateAllowed = allowed;
        if (detail != null && !state.article.isEmpty() &&
                catalog.article(state.article, allowed) == null) {
            state.back();
            detail.removeAllViews();
            detail.setVisibility(GONE);
            index.setVisibility(VISIBLE);
            restore(state.listScroll);
        }
        return changed;
    }

    /**
     * Redraws chips and results only when access actually changed, so the one-second check is
     * cheap otherwise.
     */
    private void refreshAccess() {
        if (updateAccess()) {
            renderCategories();
            renderResults();
        }
    }

    /**
     * Example: navigation is 4, so this restore takes token 5; if another navigation raises it to
     * 6 before layout runs, this callback finds 5 != 6 and does nothing.
     */
    private void restore(int top) {
        // Only the latest navigation may apply its scroll position.
        long token = ++navigation;
        PanelViewport.afterLayout(this, () -> {
            if (token != navigation) return;
            ScrollView viewport = PanelViewport.host(this);
            if (viewport != null) viewport.scrollTo(0, top);
        });
    }

    private void hideKeyboard() {
        InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Records scroll only while the list is showing; while an article is open, the list scroll was
     * already saved by open.
     */
    void rememberViewport() {
        ScrollView viewport = PanelViewport.host(this);
        if (state.article.isEmpty() && viewport != null) state.listScroll = viewport.getScrollY();
    }

    /**
     * Both the down and up events of BACK are consumed, but only an uncanceled up acts, so one
     * press closes one article or, with none open, leaves the panel.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && !back()) leave.run();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An immediate check so access changes made while detached apply before the one-second
        // loop starts.
        refreshAccess();
        post(accessCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the access loop and bumps navigation so a scroll restore queued before detach is
        // ignored.
        removeCallbacks(accessCheck);
        navigation++;
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels, rounded; at density 2.0, dp(12) gives 24.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView label(String text, int spSize, int color, boolean bold) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(spSize);
        item.setTextColor(color);
        item.setPadding(0, dp(5), 0, dp(5));
        if (bold) item.setTypeface(null, Typeface.BOLD);
        return item;
    }

    private void heading(TextView item) {
        // Heading semantics exist only from API 28, so older devices just get plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) item.setAccessibilityHeading(true);
    }

    private LinearLayout surface(int fill) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setPadding(dp(16), dp(12), dp(16), dp(14));
        item.setBackground(background(fill, 18, 0xff314d61));
        return item;
    }

    private LayoutParams spaced() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        params.bottomMargin = dp(10);
        return params;
    }

    /**
     * The radius is in dp, and the one-dp stroke is skipped when its colour is transparent.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The white shape is the ripple mask, so the pressed ripple is clipped to the same rounded
     * corners as the content.
     */
    private android.graphics.drawable.RippleDrawable background(int color, int radius, int stroke) {
        return new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(0x285fdccf), shape(color, radius, stroke),
                shape(Color.WHITE, radius, Color.TRANSPARENT));
    }

    /**
     * Minimum widths are zeroed so short labels are not padded out, while the 48 dp minimum height
     * keeps a usable touch target.
     */
    private Button button(String text, Runnable action) {
        Button item = new Button(getContext());
        item.setText(text);
        item.setTextSize(14);
        item.setTextColor(MINT);
        item.setAllCaps(false);
        item.setMinWidth(0);
        item.setMinimumWidth(0);
        item.setMinimumHeight(dp(48));
        item.setPadding(dp(12), dp(10), dp(12), dp(10));
        item.setBackground(background(0xff1b3044, 14, Color.TRANSPARENT));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * Wraps chips left to right onto new lines; measure and layout apply the same wrap rule so the
     * measured height matches the placed rows.
     */
    private final class Flow extends ViewGroup {
        Flow(Context context) { super(context); }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int gap = dp(8);
            int line = 0;
            int lineHeight = 0;
            int total = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // A child wraps only when the line already holds something, so a child wider than
                // the row still gets a line of its own. Example: width 300, gap 8, chips of 120:
                // after two chips line is 256, and 256 + 120 > 300 sends the third to a new line.
                if (line > 0 && line + childWidth > width) {
                    total += lineHeight + gap;
                    line = 0;
                    lineHeight = 0;
                }
                line += childWidth + gap;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // Adds the last line plus a trailing gap; with no children the height is one gap.
            total += lineHeight + gap;
            setMeasuredDimension(width, resolveSize(total, heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int gap = dp(8);
            int line = 0;
            int y = 0;
            int lineHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (line > 0 && line + childWidth > width) {
                    y += lineHeight + gap;
                    line = 0;
                    lineHeight = 0;
                }
                child.layout(line, y, line + childWidth, y + childHeight);
                line += childWidth + gap;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
    }

    /**
     * Grid of equal-width cards whose column count comes from SettingsNavigationPolicy, given the
     * width in dp and the font scale; measure stores columns, cell and gap for onLayout to reuse.
     */
    private final class Cards extends ViewGroup {
        private int columns = 1;
        private int cell;
        private int gap;

        Cards(Context context) { super(context); }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            gap = dp(10);
            columns = SettingsNavigationPolicy.columns(width /
                    getResources().getDisplayMetrics().density,
                    getResources().getConfiguration().fontScale);
            // Example: width 700 px, gap 10 px and 2 columns give cells of (700 - 10) / 2 = 345
            // px.
            cell = (width - gap * (columns - 1)) / columns;
            int total = 0;
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cell), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                // A row closes at its last column or at the last child; with 3 columns and 5
                // cards, rows close at i = 2 and i = 4.
                if (i % columns == columns - 1 || i == getChildCount() - 1) {
                    total += rowHeight + gap;
                    rowHeight = 0;
                }
            }
            setMeasuredDimension(width, resolveSize(total, heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int y = 0;
            for (int start = 0; start < getChildCount(); start += columns) {
                int rowHeight = 0;
                for (int i = start; i < Math.min(start + columns, getChildCount()); i++) {
                    rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
                }
                for (int i = start; i < Math.min(start + columns, getChildCount()); i++) {
                    int x = (i - start) * (cell + gap);
                    // Every card in a row is laid out at the row's tallest height so cards line
                    // up.
                    getChildAt(i).layout(x, y, x + cell, y + rowHeight);
                }
                y += rowHeight + gap;
            }
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
