/*
 * Builds and drives a nest browsing panel that renders every view into `content`: own and
 * published lists, saved query history, an archive of earlier routes, a single nest's detail, and
 * forms for searching, exploring, generating a route and confirming a distant circuit. The string
 * `page` picks the view, and update() is the single render entry point. It rebuilds content only
 * when a key made from the page and the data changes; otherwise it refreshes the notice, the
 * re-search buttons and the detail metrics in place. All data comes from the shared NestWorkspace:
 * forms post jobs through api.create, the `tick` runnable polls every second while the panel is
 * attached, and workspace listener callbacks rerun update(). The selection is persisted so a
 * restored panel can reopen its detail page, and `circuitRequest` plus account snapshots stop late
 * callbacks from acting on a page that has since changed.
 */
package app.ixtarex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editorial async Nests workspace with persisted recovery and logical lifecycle ownership.
 */
final class NestsPanel extends JournalPanel {
    /**
     * Supplies the avatar location and the flight cooldown text used by offerCircuit; nothing else
     * reads it.
     */
    private final TravelState travel;
    /**
     * Shared workspace from NestWorkspace.get; its lists, job, error, pending, busy and prefs are
     * read on every update, so the panel keeps no copy of them.
     */
    private final NestWorkspace api;
    private final TextView subtitle;
    private final LinearLayout tabs;
    /**
     * Keyed by page name so update() can highlight the tab whose key equals `page`; LinkedHashMap
     * keeps the visual tab order.
     */
    private final Map<String, Button> tabButtons = new LinkedHashMap<>();
    /**
     * Every re-search button currently on screen. It is cleared whenever the views holding them
     * are removed, so updateResearchButtons never touches detached buttons.
     */
    private final List<Button> researchButtons = new ArrayList<>();
    private final LinearLayout toolbar;
    private final JournalPanel notice;
    private final ProgressBar progress;
    private final TextView status;
    private final LinearLayout noticeActions;
    private final Button retry;
    private final Button cancel;
    private final Button dismiss;
    private final JournalPanel content;
    private final int gold = 0xFFFFCC72;
    private final int purple = 0xFFC1ADFF;
    private final int blue = 0xFF95CDFF;
    /**
     * Posts and schedules `tick`; onDetachedFromWindow removes everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held in a field because api.unlisten must receive the same instance that api.listen
     * registered.
     */
    private final Runnable changed = this::update;
    /**
     * One of "own", "published", "history", "archive", "detail", "search", "generate", "explore"
     * or "circuit"; the last four are form pages that update() never overwrites.
     */
    private String page = "own";
    /**
     * Id of the nest shown on the detail page, empty when none. It is stored in prefs under
     * "selected" by persistSelection so a restored panel can reopen it.
     */
    private String selected = "";
    /**
     * List page that backToList returns to; set only when leaving a list for the detail page.
     */
    private String returnPage = "own";
    /**
     * Key of the last full render. An empty value forces the next update() to rebuild content, and
     * "locked" marks the access-denied view.
     */
    private String rendered = "";
    /**
     * job_id of the last completed job already handled, so a finished job is acted on only once.
     * The constructor seeds it so a job that finished before the panel existed is not replayed.
     */
    private String lastDone = "";
    /**
     * noticeKey() captured when the user dismissed the notice; the notice stays hidden only while
     * the key is unchanged.
     */
    private String dismissedNotice = "";
    private String filter = "";
    private String order = "near";
    /**
     * Page the header was last styled for, so tab backgrounds are rebuilt only when the page
     * changes, not every second.
     */
    private String headerPage = "";
    /**
     * Last applied notice state; updateNotice skips all view work while it matches.
     */
    private String noticeSignature = "";
    /**
     * Keys of the last counters and information content drawn by updateDetailMetrics; resetting
     * either to empty forces that section to redraw.
     */
    private String countersKey = "";
    private String informationKey = "";
    /**
     * Live views of the current detail page, kept so updateDetailMetrics can refresh them without
     * a rebuild; they are nulled whenever content is wiped.
     */
    private LinearLayout detailCounters;
    private JournalPanel detailInformation;
    private NestMapView detailMap;
    /**
     * When set, the next rebuild scrolls to the top instead of restoring the previous offset; it
     * is consumed by update().
     */
    private boolean resetScroll;
    /**
     * Record shown on the detail page, taken from api.cached; null while it is still loading,
     * which makes detail() show the loading state.
     */
    private NestRecord record;
    private boolean detailsExpanded;
    /**
     * Zero shows the history summary list; any other value is the id of the history entry being
     * viewed.
     */
    private long historyId;
    /**
     * Holder for list cards under the search and sort controls. While it is non-null on a list
     * page, update() redraws only the cards, so the search field and its focus survive.
     */
    private JournalPanel listResults;
    /**
     * elapsedRealtime in milliseconds of the last automatic list refresh started by `tick`.
     */
    private long lastListRefresh;
    /**
     * Generation counter for circuit requests. It is bumped by every invalidatePage and every
     * circuit start, so a callback holding an older value fails currentCircuit and does nothing.
     */
    private long circuitRequest;
    /**
     * True between attach and detach; `tick`, shareRoute and currentCircuit check it so work stops
     * once the panel leaves the window.
     */
    private boolean attached;
    /**
     * Once-per-second loop that runs while attached and stops itself once `attached` is false.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!attached) return;
            // The selected id is passed only on the detail page, so detail refreshes delivered
            // through acceptDetail happen only there.
            api.tick(page.equals("detail") ? selected : null, NestsPanel.this::acceptDetail);
            // Automatic list refresh runs on own and published pages only, never while busy or
            // before capabilities are known, at most once per 60 s, and only if some record in the
            // shown list is no longer fresh. Example: last refresh at 100000 ms; at 159999 the gap
            // is 59999 and nothing happens; at 160000 the refresh starts.
            if ((page.equals("own") || page.equals("published"))
                    && !api.busy
                    && api.capabilities != null
                    && SystemClock.elapsedRealtime() - lastListRefresh >= 60_000
                    && (page.equals("published") ? api.published : api.own).stream()
                    .anyMatch(record -> !record.fresh(api.now()))) {
                // The time is stamped before calling refresh, so the next ticks wait a full minute
                // even if this refresh is slow.
                lastListRefresh = SystemClock.elapsedRealtime();
                api.refresh();
            }
            // Runs every second so freshness-dependent content, such as the activity string in the
            // render key, is re-evaluated as records age.
            update();
            // Reschedules itself; the chain ends when onDetachedFromWindow clears the handler.
            main.postDelayed(this, 1000);
        }
    };

    /**
     * When `restore` is true, reopens the previously selected nest if it is still cached. It
     * renders once with cached data and then asks the workspace to refresh.
     */
    NestsPanel(Context context, TravelState travel, boolean restore) {
        super(context);
        this.travel = travel;
        api = NestWorkspace.get(context);
        // The sort order persisted under "list_order"; any value other than the three known orders
        // falls back to "near".
        order = api.prefs.getString("list_order", "near");
        if (!Arrays.asList("near", "active", "recent").contains(order)) order = "near";
        // Marks an existing job as already handled so update() does not redo its completion steps.
        if (api.job != null) lastDone = api.job.optString("job_id");
        setPadding(dp(12), dp(12), dp(12), dp(18));

        LinearLayout header = row(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setBackground(shape(0xFF3B3020, 16, 0));
        icon.setPadding(dp(7), dp(7), dp(7), dp(7));
        PokemonIcons.load(icon, 415);
        header.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = label("Nidos Combee", 23, 0xFFEDF5FC, true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
        titleLp.setMargins(dp(12), 0, dp(8), 0);
        header.addView(title, titleLp);
        header.addView(badge("PRO", gold, 0xFF3B3020));
        // Kept as a field because update() swaps this text per page.
        subtitle = copy(this, "Encuentra tu próximo lugar para jugar.",
                13, 0xFFAAC0D0);

        tabs = row(this);
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabs.setBackground(shape(0xFF111F2F, 16, 0));
        // Tabs go through navigate, which clears the selection, history drill-in and filter.
        tabButtons.put("own", button(tabs, "Mis nidos", -1, 0, () -> navigate("own")));
        tabButtons.put("published", button(tabs, "Publicados", -1, 0, () -> navigate("published")));
        tabButtons.put("history", button(tabs, "Historial", -1, 0, () -> navigate("history")));
        toolbar = row(this);
        button(toolbar, "Buscar nidos", 23, 1, this::searchForm);
        // Refresh keeps its natural text but gets a fixed 116 dp width with no weight, so the
        // search button takes the rest of the row.
        Button refresh = button(toolbar, "Actualizar", 10, 0, api::refresh);
        LinearLayout.LayoutParams refreshLp = (LinearLayout.LayoutParams) refresh.getLayoutParams();
        refreshLp.weight = 0;
        refreshLp.width = dp(116);
        refresh.setLayoutParams(refreshLp);

        // Built once; updateNotice only changes its text, visibility, colors and buttons.
        notice = card(this, 0xFF152D36);
        LinearLayout progressRow = row(notice);
        progress = new ProgressBar(context);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF5FE0B7));
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(dp(22), dp(22));
        progressLp.setMargins(0, 0, dp(10), 0);
        progressRow.addView(progress, progressLp);
        status = label("", 13, 0xFFEDF5FC, false);
        progressRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        noticeActions = row(notice);
        retry = button(noticeActions, "Reintentar", 10, 0, api::retry);
        cancel = button(noticeActions, "Cancelar", 7, 0, () -> api.poll(true));
        // Storing the current key hides this notice until the job id, status, error or pending
        // state changes, which brings it back.
        dismiss = button(noticeActions, "Cerrar aviso", 7, 0, () -> {
            dismissedNotice = noticeKey();
            update();
        });

        content = new JournalPanel(context);
        content.setPadding(0, dp(5), 0, 0);
        addView(content);

        // Opens the detail page only if the workspace still caches the stored id; otherwise the
        // selection is cleared in memory. returnPage follows the record's published flag.
        if (restore && !(selected = api.prefs.getString("selected", "")).isEmpty()) {
            record = api.cached(selected);
            if (record != null) {
                page = "detail";
                returnPage = record.published ? "published" : "own";
            } else selected = "";
        }
        // A job that ended without failing before the panel was built is treated as dismissed, so
        // reopening does not show an old success notice; failed jobs stay visible.
        if (api.job != null && !api.active()
                && !"failed".equals(api.job.optString("status")))
            dismissedNotice = noticeKey();
        update();
        api.refresh();
    }

    /**
     * `radius` is in dp. A `stroke` of 0 means no border; any other value is the border color at a
     * fixed 1 dp width.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Ripple whose mask is an opaque rounded shape, so the touch highlight stays inside the 16 dp
     * corners.
     */
    private RippleDrawable touch(int color, int stroke) {
        return new RippleDrawable(ColorStateList.valueOf(0x225FE0B7), shape(color, 16, stroke),
                shape(0xFFFFFFFF, 16, 0));
    }

    /**
     * All visible text is passed through NestText.t; the size is in sp.
     */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(c);
        view.setText(NestText.t(text));
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Adds the label to `parent` with vertical padding and returns it so callers can keep or
     * restyle it.
     */
    private TextView copy(LinearLayout parent, String text, int sp, int color) {
        TextView view = label(text, sp, color, false);
        view.setPadding(0, dp(5), 0, dp(7));
        parent.addView(view);
        return view;
    }

    private TextView badge(String text, int color, int background) {
        TextView view = label(text, 11, color, true);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        view.setBackground(shape(background, 10, 0));
        return view;
    }

    /**
     * Full-width row using LinearLayout's default horizontal orientation; it is added to `parent`
     * immediately.
     */
    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * A negative `icon` means no icon. `kind` 1 gives the primary style, 2 the purple secondary
     * style, and anything else the neutral style. Every button gets weight 1 at zero width, so
     * buttons in one row share its width equally; the first child gets no left margin.
     */
    private Button button(LinearLayout parent, String text, int icon, int kind, Runnable action) {
        Button button = new Button(c);
        button.setAllCaps(false);
        button.setText(NestText.t(text));
        button.setTextSize(13);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(46));
        button.setPadding(dp(10), dp(9), dp(10), dp(9));
        int textColor = kind == 1 ? 0xFF0B2625 : kind == 2 ? purple : 0xFFEDF5FC;
        int background = kind == 1 ? 0xFF5FE0B7 : kind == 2 ? 0xFF302844 : 0xFF203449;
        button.setTextColor(textColor);
        button.setBackground(touch(background, 0));
        if (icon >= 0) {
            button.setCompoundDrawablesRelative(new PanelIcon(icon, dp(19), textColor),
                    null, null, null);
            button.setCompoundDrawablePadding(dp(7));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(parent.getChildCount() == 0 ? 0 : dp(6), dp(5), 0, dp(5));
        parent.addView(button, lp);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Puts the button alone on a new row, so it spans the full width.
     */
    private Button action(LinearLayout parent, String text, int icon, int kind, Runnable target) {
        return button(row(parent), text, icon, kind, target);
    }

    private JournalPanel card(LinearLayout parent, int background) {
        JournalPanel card = new JournalPanel(c);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(shape(background, 18, 0xFF294052));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(7), 0, dp(7));
        parent.addView(card, lp);
        return card;
    }

    /**
     * Heading with a leading icon; used for card titles and form titles.
     */
    private void section(LinearLayout parent, String text, int icon, int iconColor) {
        TextView label = label(text, 16, 0xFFEDF5FC, true);
        label.setCompoundDrawablesRelative(new PanelIcon(icon, dp(21), iconColor),
                null, null, null);
        label.setCompoundDrawablePadding(dp(9));
        label.setPadding(0, dp(6), 0, dp(9));
        parent.addView(label, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Big value above a small caption, in a cell with equal weight beside its siblings.
     */
    private void metric(LinearLayout parent, String title, String value, int color) {
        LinearLayout cell = new LinearLayout(c);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(dp(9), dp(9), dp(6), dp(9));
        parent.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        cell.addView(label(value, 22, color, true));
        copy(cell, title, 12, 0xFFAAC0D0);
    }
    /**
     * Shows a special message only when the record is fresh and its current count is exactly 0.
     * Example: fresh with 0 gives the gold message; stale with 0 or fresh with 3 go through
     * metric(), where compactCount shows "—" or "3".
     */
    private void activeMetric(LinearLayout parent, NestRecord item) {
        Double current = item.metric("current_combee");
        if (!item.fresh(api.now()) || current == null || current != 0) {
            metric(parent, "Combee activos", compactCount(item, "current_combee"), 0xFF5FE0B7);
            return;
        }
        LinearLayout cell = new LinearLayout(c);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(dp(9), dp(9), dp(6), dp(9));
        parent.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        cell.addView(label("Sin apariciones vigentes registradas", 13, gold, true));
    }

    /**
     * Registers the button before applying the enabled state, so later updates keep it in sync.
     */
    private void researchButton(LinearLayout parent, NestRecord item) {
        Button search = action(parent, "Buscar de nuevo", 23, 0, () -> research(item));
        researchButtons.add(search);
        updateResearchButtons();
    }

    /**
     * Re-search is disabled while the workspace is busy, while a job is active, or when the server
     * lacks the "explore" feature; it is dimmed to half alpha.
     */
    private void updateResearchButtons() {
        boolean enabled = !api.busy && !api.active() && api.available("explore");
        for (Button search : researchButtons) {
            search.setEnabled(enabled);
            search.setAlpha(enabled ? 1 : 0.5f);
        }
    }

    /**
     * Starts an explore job on `item` with a fixed 1000 m radius and switches to its detail page,
     * so the result of the job arrives on that page. The page state is changed before api.create,
     * so the job's completion is handled on the detail page. A JSONException from building the
     * body shows the invalid-input toast.
     */
    private void research(NestRecord item) {
        if (!ready("explore")) return;
        try {
            JSONObject body = new JSONObject().put("id", item.id).put("revision", item.revision)
                    .put("radius_m", 1000);
            // returnPage is updated only when leaving a list, so re-searching from the detail page
            // keeps the original list as the back target.
            if (!page.equals("detail")) returnPage = page;
            selected = item.id;
            record = api.cached(item.id);
            page = "detail";
            detailsExpanded = false;
            persistSelection();
            rendered = "";
            resetScroll = true;
            listResults = null;
            researchButtons.clear();
            api.create("explore", body);
            update();
        } catch (JSONException ignored) {
            invalid();
        }
    }

    private void notifyUser(String text) {
        Toast.makeText(c, NestText.t(text), Toast.LENGTH_LONG).show();
    }

    /**
     * apply() writes asynchronously; an empty `selected` clears the restored selection.
     */
    private void persistSelection() {
        api.prefs.edit().putString("selected", selected).apply();
    }

    /**
     * Switches to a top-level page and drops all selection, history and filter state so the new
     * page starts clean.
     */
    private void navigate(String target) {
        page = target;
        selected = "";
        record = null;
        historyId = 0;
        filter = "";
        persistSelection();
        invalidatePage(true);
    }

    /**
     * Bumping circuitRequest voids pending circuit callbacks, and clearing `rendered` and the
     * cached views forces a full rebuild. The |= keeps a pending scroll reset even when called
     * with false.
     */
    private void invalidatePage(boolean resetList) {
        circuitRequest++;
        rendered = "";
        resetScroll |= resetList;
        listResults = null;
        detailCounters = null;
        detailInformation = null;
        detailMap = null;
        researchButtons.clear();
        update();
    }

    /**
     * The cached record may be null, in which case detail() shows the loading state until load()
     * delivers the record through acceptDetail.
     */
    private void open(NestRecord item) {
        returnPage = page;
        selected = item.id;
        record = api.cached(item.id);
        page = "detail";
        detailsExpanded = false;
        persistSelection();
        invalidatePage(true);
        load(selected);
    }

    private void backToList() {
        selected = "";
        record = null;
        persistSelection();
        page = returnPage;
        invalidatePage(true);
    }

    /**
     * Ignores a null or empty id; otherwise the loaded record comes back through acceptDetail.
     */
    private void load(String id) {
        if (id == null || id.isEmpty()) return;
        api.detail(id, this::acceptDetail);
    }

    /**
     * Drops the result unless the detail page is still shown and the workspace's cached record for
     * `selected` has the same id as `loaded`. This covers a user who opened another nest or left
     * the page before the load finished, and the case where nothing is cached.
     */
    private void acceptDetail(NestRecord loaded) {
        if (!page.equals("detail")) return;
        NestRecord current = api.cached(selected);
        if (current == null || !current.id.equals(loaded.id)) return;
        record = loaded;
        selected = loaded.id;
        persistSelection();
        update();
    }

    /**
     * Registers the change listener and starts the tick loop at once, so a reattached panel
     * catches up immediately.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        api.listen(changed);
        main.post(tick);
    }

    /**
     * removeCallbacksAndMessages(null) drops the tick and anything else queued on `main`; clearing
     * `attached` first makes in-flight callbacks bail out.
     */
    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        api.unlisten(changed);
        main.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Gate for starting a job. A failed ProAccess.require returns false with no toast of its own;
     * otherwise a busy or active workspace, then a missing server feature, produce a toast and
     * false.
     */
    private boolean ready(String feature) {
        String message = null;
        if (!ProAccess.require(c)) return false;
        if (api.busy || api.active()) message = "Espera a que termine la consulta actual.";
        else if (!api.available(feature))
            message = "Esta opción todavía no está disponible en el servidor.";
        if (message == null) return true;
        notifyUser(message);
        return false;
    }

    /**
     * Identity of the current notice. Example: job "j1" with status "done", empty error and
     * nothing pending gives "j1done::false".
     */
    private String noticeKey() {
        return (api.job == null ? "" : api.job.optString("job_id") + api.job.optString("status"))
                + ":" + api.error + ":" + (api.pending != null);
    }

    /**
     * Chooses the notice text by precedence: job stage text first, replaced by the result count
     * for a finished search, then by the pending message, then by any error, then by the updating
     * message when busy without an active job or error. A failed job with no workspace error uses
     * the job's own error, or "nest_job_failed" if it has none.
     */
    private void updateNotice() {
        String error = api.error;
        boolean active = api.active();
        String text = "";
        if (api.job != null) {
            String status = api.job.optString("status");
            JSONObject progress = api.job.optJSONObject("progress");
            text = progress == null ? "" : progress.optString("stage");
            text = NestText.job(status, text);
            if (error.isEmpty() && "failed".equals(status))
                error = api.job.optString("error", "nest_job_failed");
            // While active, appends progress counters. Stage "places" uses the places_* fields and
            // any other stage uses centers_*. Example: centers_done 3 and centers_total 10 append
            // " · 3 / 10".
            if (progress != null && active) {
                String stage = progress.optString("stage");
                String name = "places".equals(stage) ? "places" : "centers";
                if (progress.has(name + "_done") && progress.has(name + "_total"))
                    text += " · " + progress.optInt(name + "_done") + " / "
                            + progress.optInt(name + "_total");
            }
            if ("done".equals(status) && "search".equals(api.jobKind)) {
                JSONArray items = api.job.optJSONArray("nests");
                text = items == null || items.length() == 0
                        ? NestText.t("No encontramos nuevas concentraciones en esta búsqueda.")
                        : String.format(NestText.locale(), NestText.t("%d nidos actualizados"), items.length());
            }
        }
        if (api.pending != null)
            text = NestText.t("Confirmando la solicitud. Puedes reintentar sin duplicarla.");
        if (!error.isEmpty()) text = NestText.error(error);
        if (api.busy && !active && error.isEmpty()) text = NestText.t("Actualizando datos…");
        // Active or busy notices cannot be dismissed; otherwise the notice shows only while its
        // key differs from the dismissed one.
        boolean visible = !text.isEmpty() && (active || api.busy || !noticeKey().equals(dismissedNotice));
        // Everything that affects the views below is folded into one string, so the
        // once-per-second update does no view work while nothing changed.
        String signature = text + ":" + visible + ":" + active + ":" + api.busy + ":" + error
                + ":" + (api.pending != null);
        if (signature.equals(noticeSignature)) return;
        noticeSignature = signature;
        notice.setVisibility(visible ? VISIBLE : GONE);
        status.setText(text);
        status.setTextColor(error.isEmpty() ? 0xFFEDF5FC : gold);
        // && binds tighter than ||: the spinner shows while busy, or while a job is active and no
        // request is pending.
        progress.setVisibility(active && api.pending == null || api.busy ? VISIBLE : GONE);
        notice.setBackground(shape(error.isEmpty() ? 0xFF142D36 : 0xFF362C22, 16, 0));
        retry.setVisibility(api.pending != null || !error.isEmpty() ? VISIBLE : GONE);
        retry.setText(NestText.t(api.pending != null ? "Reintentar" : "Actualizar estado"));
        retry.setEnabled(!api.busy);
        cancel.setVisibility(active && api.pending == null ? VISIBLE : GONE);
        cancel.setEnabled(!api.busy);
        // Dismiss appears only when idle, matching the rule that active or busy notices cannot be
        // hidden.
        dismiss.setVisibility(!active && !api.busy ? VISIBLE : GONE);
        noticeActions.setVisibility(retry.getVisibility() == VISIBLE
                || cancel.getVisibility() == VISIBLE || dismiss.getVisibility() == VISIBLE
                ? VISIBLE : GONE);
    }

    /**
     * Refreshes the panel in a fixed order: re-search buttons, the header (only on page change),
     * the notice, the access lock, completed-job handling, the early exit for form pages, then the
     * keyed content render.
     */
    private void update() {
        updateResearchButtons();
        if (!headerPage.equals(page)) {
            headerPage = page;
            boolean list = page.equals("own") || page.equals("published") || page.equals("history");
            tabs.setVisibility(list ? VISIBLE : GONE);
            toolbar.setVisibility(list ? VISIBLE : GONE);
            subtitle.setText(NestText.t(page.equals("detail") ? "Conoce el lugar y prepara tu recorrido."
                    : page.equals("generate") ? "Diseña cómo quieres recorrer el terreno."
                    : page.equals("search") ? "Elige dónde buscar. Tu avatar no se mueve."
                    : page.equals("explore") ? "Amplía la búsqueda del nido seleccionado."
                    : "Encuentra tu próximo lugar para jugar."));
            for (Map.Entry<String, Button> entry : tabButtons.entrySet()) {
                boolean selectedTab = entry.getKey().equals(page);
                entry.getValue().setBackground(touch(selectedTab ? 0xFF36505D : 0xFF111F2F, 0));
                entry.getValue().setTextColor(selectedTab ? 0xFF5FE0B7 : 0xFFAAC0D0);
                entry.getValue().setSelected(selectedTab);
            }
        }
        updateNotice();

        // Without access, the lock view is drawn once and every later call returns here. Because
        // no data key can equal "locked", regaining access forces a full rebuild.
        if (!ProAccess.allowed(c)) {
            if (!"locked".equals(rendered)) {
                rendered = "locked";
                content.removeAllViews();
                copy(content, "Esta función requiere Ixtarex Pro.", 16, 0xFFEDF5FC);
                action(content, "Suscripción Pro", 48, 1, () -> ProAccess.open(c));
            }
            return;
        }

        // A newly finished job is handled once per job_id and deferred while busy. On the detail
        // page a non-search job moves the selection to the first returned nest, because a result
        // can be a copy with a new id, as the published-record note in detail() says. The page
        // then reloads and returns; rendering follows when acceptDetail calls update().
        if (api.job != null && "done".equals(api.job.optString("status"))
                && !lastDone.equals(api.job.optString("job_id")) && !api.busy) {
            lastDone = api.job.optString("job_id");
            if (page.equals("detail") && !selected.isEmpty()) {
                JSONArray items = api.job.optJSONArray("nests");
                if (!"search".equals(api.jobKind) && items != null && items.length() > 0) {
                    selected = items.optJSONObject(0).optString("id", selected);
                    record = api.cached(selected);
                    persistSelection();
                }
                load(selected);
                return;
            }
        }

        // Form pages build their own content, and rendering here would wipe what the user is
        // typing.
        if (page.equals("search") || page.equals("generate") || page.equals("explore")
                || page.equals("circuit")) return;

        // One character per record of the shown list. Example: fresh, stale, fresh gives "101". A
        // record aging out changes the key and forces a rebuild.
        String activity = "";
        for (NestRecord item : page.equals("published") ? api.published : api.own)
            activity += item.fresh(api.now()) ? '1' : '0';
        // List key combines the page, history drill-in and list hash codes. The detail key instead
        // uses the selected id plus the record's revision, review and route flags, so a changed
        // route redraws the detail page.
        String key = page + ":" + historyId + ":" + api.own.hashCode() + ":"
                + api.published.hashCode() + ":" + activity;
        if (page.equals("detail")) key = page + ":" + selected + ":"
                + (record == null ? "" : record.revision + ":" + record.routeReview + ":"
                        + record.routeAvailable);
        // An unchanged key skips the rebuild; only the detail counters and information are
        // refreshed in place.
        if (key.equals(rendered)) {
            updateDetailMetrics();
            return;
        }
        rendered = key;
        ScrollView scroll = scroll();
        // Saves the scroll offset before views are removed, unless a reset was requested or no
        // ScrollView ancestor exists.
        int position = resetScroll || scroll == null ? 0 : scroll.getScrollY();
        resetScroll = false;

        // List controls already exist, so only the cards are redrawn; the search field and its
        // focus survive.
        if ((page.equals("own") || page.equals("published")) && listResults != null) {
            renderList();
            return;
        }

        content.removeAllViews();
        researchButtons.clear();
        detailCounters = null;
        detailInformation = null;
        detailMap = null;
        countersKey = "";
        informationKey = "";

        if (page.equals("detail")) detail();
        else if (page.equals("history")) history();
        else if (page.equals("archive")) archive();
        else listing();

        // Posted so the restore runs after the new views are laid out; scrolling now would clamp
        // against the old height.
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, position));
    }

    /**
     * Walks up the view parents to the nearest ScrollView; returns null if none.
     */
    private ScrollView scroll() {
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent())
            if (parent instanceof ScrollView) return (ScrollView) parent;
        return null;
    }

    /**
     * NFD splits accented letters into base plus mark, the marks are removed, then the text is
     * lowercased with the root locale. Example: "País" becomes "pais", so searches ignore accents
     * and case.
     */
    private static String normalized(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the static list controls once and then fills `listResults` through renderList.
     * Setting `listResults` makes later updates reuse these controls.
     */
    private void listing() {
        copy(content, page.equals("published")
                ? "Lugares revisados y publicados. Puedes crear tu propio recorrido."
                : "Tus resultados se guardan aquí, incluso cuando cierras el juego.",
                13, 0xFFAAC0D0);
        if (page.equals("own") && MapLibrary.get(c).hasPreviousNestRoutes())
            action(content, "Recorridos anteriores", 21, 0, () -> navigate("archive"));
        copy(content, "Buscar de nuevo consulta apariciones nuevas en 1 km alrededor del nido.",
                12, 0xFFAAC0D0);
        // input() sets a numeric type, so it is reset to plain text here. The saved filter is set
        // before watch() is attached, so it does not trigger a redraw.
        EditText search = input(content, "Buscar por nombre, ciudad o país", filter, false);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setCompoundDrawablesRelative(new PanelIcon(23, dp(19), 0xFFAAC0D0),
                null, null, null);
        search.setCompoundDrawablePadding(dp(8));
        LinearLayout order = row(content);
        String[] values = {"near", "active", "recent"};
        String[] names = {"Cercanos", "Más activos", "Recientes"};
        Map<String, Button> buttons = new LinkedHashMap<>();
        // Restyles the sort buttons from this.order; the local `order` row shadows the field,
        // hence the explicit `this`.
        Runnable updateSort = () -> {
            for (Map.Entry<String, Button> entry : buttons.entrySet()) {
                boolean selectedOrder = entry.getKey().equals(this.order);
                entry.getValue().setTextColor(selectedOrder ? gold : 0xFFAAC0D0);
                entry.getValue().setBackground(touch(selectedOrder ? 0xFF3B3020 : 0xFF111F2F, 0));
            }
        };
        for (int index = 0; index < names.length; index++) {
            String value = values[index];
            // Each choice is persisted and redraws only the cards, not the controls.
            buttons.put(value, button(order, names[index], -1, 0, () -> {
                this.order = value;
                api.prefs.edit().putString("list_order", value).apply();
                updateSort.run();
                renderList();
            }));
        }
        updateSort.run();
        listResults = new JournalPanel(c);
        listResults.setPadding(0, 0, 0, 0);
        content.addView(listResults);
        // Every edit redraws the cards; the field survives because only listResults is cleared.
        watch(search, () -> {
            filter = search.getText().toString();
            renderList();
        });
        renderList();
    }

    /**
     * Filters the shown list by substring on the normalized title and address; an empty filter
     * matches all. Sort rules: "active" puts fresh records with a count first, highest count
     * first, and others last; "recent" puts the newest last_observed_at first and missing values
     * last; "near" sorts by distance from the feed position, or treats every key as 0 when there
     * is none. Ties and the no-position case fall back to title. Example for "active": counts 12
     * and 5 and one stale record sort as 12, 5, stale.
     */
    private void renderList() {
        if (listResults == null) return;
        listResults.removeAllViews();
        researchButtons.clear();
        List<NestRecord> items = page.equals("published") ? api.published : api.own;
        List<NestRecord> visible = new ArrayList<>();
        String needle = normalized(filter.trim());
        for (NestRecord item : items)
            if (normalized(item.title() + " " + item.address()).contains(needle)) visible.add(item);
        // Two-element latitude and longitude array, or null when no position is known; the same
        // value drives both sorting and the distance labels.
        double[] position = NativeGpsService.feedPosition();
        visible.sort(Comparator.<NestRecord>comparingDouble(item -> order.equals("active")
                ? (item.fresh(api.now()) && item.metric("current_combee") != null
                ? -item.metric("current_combee") : Double.POSITIVE_INFINITY)
                : order.equals("recent")
                ? (item.metric("last_observed_at") == null ? Double.POSITIVE_INFINITY
                : -item.metric("last_observed_at"))
                : position == null ? 0
                : TravelMath.metres(position[0], position[1], item.lat, item.lon))
                .thenComparing(NestRecord::title));
        copy(listResults, String.format(NestText.locale(), NestText.t(visible.size() == 1
                ? "%d lugar" : "%d lugares"), visible.size()), 12, 0xFFAAC0D0);
        // With an active filter the empty card suggests another name; with no filter it offers a
        // search button instead.
        if (visible.isEmpty()) {
            JournalPanel empty = card(listResults, 0xFF142637);
            section(empty, needle.isEmpty() ? "Tu próximo nido empieza aquí"
                    : "No hay coincidencias", 23, gold);
            copy(empty, needle.isEmpty()
                    ? "Busca cerca de ti o elige un lugar caliente para empezar."
                    : "Prueba otro nombre, ciudad o país.", 14, 0xFFAAC0D0);
            if (needle.isEmpty()) action(empty, "Buscar nidos", 23, 1, this::searchForm);
            return;
        }
        // NestGrid picks one or two columns from the available width.
        NestGrid grid = new NestGrid(c);
        listResults.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        for (NestRecord item : visible) {
            JournalPanel card = new JournalPanel(c);
            card.setPadding(dp(13), dp(12), dp(13), dp(12));
            card.setBackground(touch(0xFF142637, 0xFF294052));
            grid.addView(card);
            LinearLayout top = row(card);
            top.addView(label(item.title(), 17, 0xFFEDF5FC, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView chevron = label("›", 23, gold, true);
            chevron.setPadding(dp(8), 0, 0, 0);
            top.addView(chevron);
            copy(card, item.address(), 12, 0xFFAAC0D0);
            // Published records without a live count show the published location count, or a note
            // when that field is null, instead of the live metrics.
            if (item.published && item.metric("current_combee") == null) {
                copy(card, item.json.isNull("published_locations")
                        ? NestText.t("Sin lectura de apariciones actuales")
                        : String.format(NestText.locale(), NestText.t("%d ubicaciones publicadas"),
                        item.json.optInt("published_locations")), 16, gold);
                copy(card, "Sin lectura de apariciones actuales", 11, 0xFFAAC0D0);
            } else {
                LinearLayout metricsRow = row(card);
                activeMetric(metricsRow, item);
                metric(metricsRow, "Ubicaciones · 24 h",
                        compactCount(item, "unique_locations_24h"), gold);
                // Stale records show "—" counts through compactCount, and this hint explains why.
                if (!item.fresh(api.now()))
                    copy(card, "Actualiza para confirmar los conteos", 11, 0xFFAAC0D0);
            }
            LinearLayout bottom = row(card);
            bottom.addView(badge(item.routeAvailable ? "Con recorrido" : "Sin recorrido",
                    item.routeAvailable ? purple : 0xFFAAC0D0, item.routeAvailable
                    ? 0xFF302844 : 0xFF203449));
            if (position != null) {
                TextView distance = label(NestText.distance(TravelMath.metres(
                        position[0], position[1], item.lat, item.lon)), 11, 0xFFAAC0D0, false);
                distance.setGravity(Gravity.END);
                bottom.addView(distance, new LinearLayout.LayoutParams(0, -2, 1));
            }
            copy(card, NestText.t("Observado") + " · "
                    + NestText.date(item.metric("last_observed_at")), 11, 0xFFAAC0D0);
            // Each card gets a re-search button registered in researchButtons, so it follows the
            // busy state.
            researchButton(card, item);
            // The whole card opens the detail page; the content description gives accessibility
            // services the title, address and action.
            card.setFocusable(true);
            card.setOnClickListener(v -> open(item));
            card.setContentDescription(item.title() + ". " + item.address() + ". "
                    + NestText.t("Abrir nido"));
        }
        // The help body is built only when the user first expands it.
        disclosure(listResults, "Cómo leer los datos", () -> {
            JournalPanel help = new JournalPanel(c);
            copy(help, "Combee activos: apariciones observadas que todavía no han caducado.", 12, 0xFFAAC0D0);
            copy(help, "Ubicaciones · 24 h: puntos diferentes donde se observaron Combee. Una misma coordenada cuenta una vez.", 12, 0xFFAAC0D0);
            copy(help, "Muestra parcial · no confirma un nido del juego", 12, 0xFFAAC0D0);
            return help;
        }, false, null);
    }

    /**
     * Stale records always show "—" whatever value is stored; fresh ones are formatted with 0
     * decimals.
     */
    private String compactCount(NestRecord item, String key) {
        return item.fresh(api.now()) ? NestText.metric(item.metric(key), 0) : "—";
    }

    /**
     * Builds the detail page. With no record yet it shows a loading message and a retry button.
     * The counters row, information panel and map are kept in fields so updateDetailMetrics can
     * refresh them without a rebuild.
     */
    private void detail() {
        LinearLayout top = row(content);
        button(top, "Volver a la lista", -1, 0, this::backToList);
        button(top, "Actualizar", 10, 0, () -> load(selected));
        NestRecord item = record;
        if (item == null) {
            copy(content, "Cargando nido…", 16, 0xFFAAC0D0);
            action(content, "Reintentar", 10, 0, () -> load(selected));
            return;
        }
        LinearLayout title = row(content);
        TextView heading = label(item.title(), 22, 0xFFEDF5FC, true);
        heading.setPadding(0, dp(12), 0, dp(4));
        title.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // Icon-only button with a fixed 48 dp width beside the heading; the content description
        // names the action for accessibility.
        Button favorite = button(title, "", 25, 0,
                () -> favorite(item.title(), item.lat, item.lon));
        favorite.setContentDescription(NestText.t("Guardar favorito"));
        LinearLayout.LayoutParams favoriteLp = (LinearLayout.LayoutParams) favorite.getLayoutParams();
        favoriteLp.weight = 0;
        favoriteLp.width = dp(48);
        favorite.setLayoutParams(favoriteLp);
        copy(content, item.address(), 13, 0xFFAAC0D0);
        detailCounters = row(content);
        researchButton(content, item);
        copy(content, "Consulta apariciones nuevas en 1 km. No mueve al avatar.", 12, 0xFFAAC0D0);
        if (item.published)
            copy(content, "Se creará una copia en Mis nidos. El original publicado se conserva.", 11, 0xFFAAC0D0);

        // Clipping to the outline keeps the map inside the rounded background.
        FrameLayout map = new FrameLayout(c);
        map.setBackground(shape(0xFF142637, 18, 0));
        map.setClipToOutline(true);
        detailMap = new NestMapView(c, item);
        map.addView(detailMap, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams mapLp = new LinearLayout.LayoutParams(-1, dp(220));
        mapLp.setMargins(0, dp(8), 0, dp(4));
        content.addView(map, mapLp);
        action(content, "Ver mapa completo", 0, 1, () -> openMap(item));
        copy(content, "Combee: lugares observados · línea: recorrido", 11, 0xFFAAC0D0);

        JournalPanel route = card(content, 0xFF1E2339);
        section(route, "Recorrido del nido", 21, purple);
        // With a route, the card offers a circuit start plus edit and GPX share; without one it
        // offers only route creation.
        if (item.routeAvailable) {
            circuitInfo(route, nestPath(item), item.routeReview, () -> startCurrentCircuit(item));
            LinearLayout routeActions = row(route);
            button(routeActions, "Editar recorrido", 4, 0, () -> generateForm(item));
            button(routeActions, "Compartir GPX", 40, 0, () -> shareRoute(item));
        } else {
            copy(route, "Prepara un recorrido para caminar por este nido.", 13, 0xFFAAC0D0);
            action(route, "Crear recorrido", 21, 2, () -> generateForm(item));
        }
        action(content, "Explorar alrededor", 23, 0, () -> exploreForm(item));
        // The information body is built lazily. informationKey is reset so the new panel gets
        // filled, and the expanded state is saved in detailsExpanded so a rebuild reopens it.
        disclosure(content, "Información del nido", () -> {
            detailInformation = new JournalPanel(c);
            detailInformation.setPadding(0, 0, 0, 0);
            informationKey = "";
            updateDetailMetrics();
            return detailInformation;
        }, detailsExpanded, expanded -> detailsExpanded = expanded);
        LinearLayout utilities = row(content);
        button(utilities, "Copiar coordenadas", 6, 0, () -> copy(item.lat, item.lon));
        button(utilities, "Compartir imagen", 40, 0, () -> openMap(item));
        // Fills the counters row now that detailCounters exists.
        updateDetailMetrics();
    }

    /**
     * Refreshes two independent sections. Counters are keyed by asOf and freshness; information is
     * keyed by asOf, freshness and fort freshness. The map's forts update on every call. Example:
     * a record going stale at the same asOf changes "T:true" to "T:false", so the counters redraw
     * with "—".
     */
    private void updateDetailMetrics() {
        if (!page.equals("detail") || record == null || detailCounters == null) return;
        String counters = record.asOf + ":" + record.fresh(api.now());
        if (!counters.equals(countersKey)) {
            countersKey = counters;
            detailCounters.removeAllViews();
            if (record.published && record.metric("current_combee") == null) {
                metric(detailCounters, "Ubicaciones publicadas", record.json.isNull("published_locations")
                        ? "—" : String.valueOf(record.json.optInt("published_locations")), gold);
                TextView note = label("Sin lectura de apariciones actuales", 12, 0xFFAAC0D0, false);
                detailCounters.addView(note, new LinearLayout.LayoutParams(0, -2, 1));
            } else {
                activeMetric(detailCounters, record);
                metric(detailCounters, "Ubicaciones · 24 h",
                        compactCount(record, "unique_locations_24h"), gold);
            }
        }
        if (detailMap != null) detailMap.updateForts();
        String information = record.asOf + ":" + record.fresh(api.now())
                + ":" + record.fortsFresh(api.now());
        if (detailInformation == null || information.equals(informationKey)) return;
        informationKey = information;
        detailInformation.removeAllViews();
        copy(detailInformation, record.fresh(api.now())
                ? "Combee activos: apariciones observadas que todavía no han caducado."
                : "Los conteos necesitan actualizarse; no se muestran como vigentes.", 12, 0xFFAAC0D0);
        copy(detailInformation, "Ubicaciones · 24 h: puntos diferentes donde se observaron Combee. Una misma coordenada cuenta una vez.", 12, 0xFFAAC0D0);
        LinearLayout detailMetrics = row(detailInformation);
        metric(detailMetrics, "Superficie aproximada", NestText.area(record.metric("area_m2")), 0xFFEDF5FC);
        metric(detailMetrics, "Ubicaciones / km²", record.fresh(api.now())
                ? NestText.metric(record.metric("density_per_km2"), 2) : "—", 0xFFEDF5FC);
        copy(detailInformation, NestText.t("Actualizado") + ": "
                + NestText.date(record.asOf), 12, 0xFFAAC0D0);
        copy(detailInformation, NestText.t("Última observación") + ": "
                + NestText.date(record.metric("last_observed_at")), 12, 0xFFAAC0D0);
        // A validity time is shown only while it is still after api.now(); otherwise
        // review-pending text is shown.
        Double validUntil = record.metric("estimated_valid_until");
        copy(detailInformation, NestText.t("Vigencia estimada") + ": "
                + (validUntil != null && validUntil > api.now()
                ? NestText.date(validUntil) : NestText.t("Revisión pendiente")), 12, 0xFFAAC0D0);
        // Only shown when more than one entry was merged into this record.
        if (record.merged > 1)
            copy(detailInformation, String.format(NestText.locale(),
                    NestText.t("%d fichas unidas"), record.merged), 12, 0xFF5FE0B7);
        // Stop and gym counts appear only while the fort data is fresh.
        if (record.fortsFresh(api.now()))
            copy(detailInformation, NestText.t("Poképaradas") + ": "
                    + record.forts.optInt("pokestops") + " · " + NestText.t("Gimnasios")
                    + ": " + record.forts.optInt("gyms"), 13, blue);
        copy(detailInformation, "Estimación comunitaria. Los eventos pueden cambiar las apariciones.",
                12, 0xFFAAC0D0);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when `c` is not an Activity context; the
     * overlay is closed first.
     */
    private void openMap(NestRecord item) {
        if (!ProAccess.require(c)) return;
        OverlayService.closeForDocument();
        c.startActivity(new Intent(c, NestMapActivity.class)
                .putExtra("nest", item.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Locale.US forces a dot decimal separator with six decimals. Example: 1.5 and -2.25 become
     * "1.500000, -2.250000".
     */
    private void copy(double lat, double lon) {
        ClipboardManager clipboard = c.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("Combee",
                String.format(Locale.US, "%.6f, %.6f", lat, lon)));
        notifyUser("Coordenadas copiadas");
    }

    /**
     * Refuses a location MapLibrary already holds; otherwise saves it with the title cut to at
     * most 100 characters.
     */
    private void favorite(String title, double lat, double lon) {
        String message;
        if (MapLibrary.get(c).at(lat, lon) != null)
            message = "Esta ubicación ya está en favoritos.";
        else {
            MapLibrary.get(c).favorite(title.substring(0, Math.min(100, title.length())), lat, lon);
            message = "Favorito guardado";
        }
        notifyUser(message);
    }

    /**
     * The GPX result is ignored if the panel was detached, the page or nest changed, or access was
     * lost meanwhile; any failure while sharing shows a toast.
     */
    private void shareRoute(NestRecord item) {
        api.gpx(item, data -> {
            if (!attached || !page.equals("detail") || !selected.equals(item.id)
                    || !ProAccess.allowed(c))
                return;
            try {
                OverlayService.closeForDocument();
                NestShare.gpx(c, data);
            } catch (Exception ignored) {
                notifyUser("No se pudo compartir el archivo.");
            }
        });
    }

    /**
     * A blank title falls back to the default route name; names are cut to 100 characters.
     */
    private RoutePath nestPath(NestRecord item) {
        String name = item.title().trim();
        if (name.isEmpty()) name = NestText.t("Recorrido del nido");
        return new RoutePath(name.substring(0, Math.min(name.length(), 100)), item.route, true);
    }

    /**
     * NestCircuit.from throws IllegalArgumentException when the path has no usable points, and a
     * message replaces the info. The length shows with two decimals. Example: 2345 m gives "2.35
     * km". A route under review disables the start button and dims it.
     */
    private void circuitInfo(JournalPanel parent, RoutePath path, boolean review, Runnable action) {
        try {
            RoutePath circuit = NestCircuit.from(path);
            copy(parent, String.format(NestText.locale(), NestText.t("%.2f km por vuelta"),
                    circuit.metres() / 1000.0), 22, 0xFFEDF5FC).setTypeface(null, Typeface.BOLD);
            copy(parent, review
                    ? "El terreno cambió. Revisa el recorrido antes de usarlo."
                    : "Circuito sin fin. Puedes pausarlo o detenerlo en Rutas.", 13,
                    review ? gold : 0xFFAAC0D0);
            Button start = action(parent, "Iniciar circuito", 21, 1, action);
            start.setEnabled(!review);
            if (review) start.setAlpha(.5f);
        } catch (IllegalArgumentException invalidCircuit) {
            copy(parent, "El recorrido no tiene puntos válidos para iniciar.", 13, gold);
        }
    }

    /**
     * Review is needed if the saved route is flagged itself, or if its origin nest is flagged in
     * the cache or in the list chosen by the id prefix ("p_" means published). A route with no
     * origin does not need review unless flagged.
     */
    private boolean archiveNeedsReview(MapLibrary.SavedRoute saved) {
        if (saved.nestReview) return true;
        if (saved.nestOrigin == null) return false;
        String id = saved.nestOrigin.id;
        NestRecord cached = api.cached(id);
        if (cached != null && cached.routeReview) return true;
        for (NestRecord item : id.startsWith("p_") ? api.published : api.own)
            if (item.id.equals(id) && item.routeReview) return true;
        return false;
    }

    /**
     * Each saved route can start a circuit. A fresh request number is taken per tap, and
     * stillValid rechecks review when the circuit is confirmed.
     */
    private void archive() {
        action(content, "Volver a la lista", -1, 0, () -> navigate("own"));
        section(content, "Recorridos anteriores", 21, purple);
        copy(content, "Copias de nidos que antes estaban en Rutas personales.", 13, 0xFFAAC0D0);
        for (MapLibrary.SavedRoute saved : MapLibrary.get(c).previousNestRoutes()) {
            JournalPanel row = card(content, 0xFF1E2339);
            section(row, saved.path.name, 21, purple);
            circuitInfo(row, saved.path, archiveNeedsReview(saved), () -> {
                long request = ++circuitRequest;
                offerCircuit(saved.path, "archive", GameAccount.snapshot(), request,
                        () -> !archiveNeedsReview(saved));
            });
            action(row, "Compartir GPX", 40, 0, () -> sharePrevious(saved.path));
        }
    }

    /**
     * Characters other than letters, digits, space, dot, underscore and hyphen become "_".
     * Example: "Ruta/Norte" gives "Ruta_Norte.gpx". Any failure shows a toast.
     */
    private void sharePrevious(RoutePath path) {
        if (!ProAccess.require(c)) return;
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            GpxCodec.write(data, path);
            String name = path.name.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + ".gpx";
            OverlayService.closeForDocument();
            NestShare.share(c, data.toByteArray(), name, "application/gpx+xml");
        } catch (Exception ignored) {
            notifyUser("No se pudo compartir el archivo.");
        }
    }

    /**
     * True only while attached, with no newer circuit request or page invalidation, with the same
     * account generation and a non-empty matching key, and with access still allowed.
     */
    private boolean currentCircuit(AccountSession.Snapshot account, long request) {
        AccountSession.Snapshot current = GameAccount.snapshot();
        return attached
                && request == circuitRequest
                && account.generation == current.generation
                && !account.key.isEmpty()
                && account.key.equals(current.key)
                && ProAccess.allowed(c);
    }

    /**
     * Starts the detail page's circuit only after fetching the latest record. This confirms the
     * route is still the one shown: same id, same revision, route available and not under review.
     * The game account is snapshotted up front so an account change during the fetch cancels the
     * start.
     */
    private void startCurrentCircuit(NestRecord item) {
        if (!ProAccess.require(c) || item.routeReview || !item.id.equals(selected)) return;
        AccountSession.Snapshot account = GameAccount.snapshot();
        if (account.key.isEmpty()) {
            notifyUser("Espera a que se confirme la cuenta del juego");
            return;
        }
        if (api.busy) {
            notifyUser("Espera a que termine la consulta actual.");
            return;
        }
        // The captured request is voided by any navigation, since invalidatePage bumps the
        // counter.
        long request = ++circuitRequest;
        api.detail(item.id, loaded -> {
            if (!currentCircuit(account, request) || !page.equals("detail")
                    || !item.id.equals(selected)) return;
            acceptDetail(loaded);
            if (loaded.routeReview) {
                notifyUser("El terreno cambió. Revisa el recorrido antes de usarlo.");
                return;
            }
            // A revision mismatch means the route changed after the page was drawn, so the user
            // must review it first.
            if (!loaded.id.equals(item.id) || loaded.revision != item.revision
                    || !loaded.routeAvailable) {
                notifyUser("El recorrido cambió. Revisa la ficha antes de iniciarlo.");
                return;
            }
            // The supplier reads the cache again at start time, because a confirmation step may
            // come between this check and the actual start.
            offerCircuit(nestPath(loaded), "detail", account, request, () -> {
                NestRecord cached = api.cached(loaded.id);
                return cached != null
                        && loaded.id.equals(selected)
                        && cached.id.equals(loaded.id)
                        && cached.revision == loaded.revision
                        && cached.routeAvailable
                        && !cached.routeReview;
            });
        });
    }

    /**
     * Walks the circuit right away when its first point is within 10 km of the avatar, or when no
     * location is known (distance 0). Farther starts switch to the "circuit" confirmation page.
     * Example: a start 12.4 km away exceeds 10000 m, and the page says "12.4 km".
     */
    private void offerCircuit(RoutePath original, String back, AccountSession.Snapshot account,
            long request, BooleanSupplier stillValid) {
        if (account.key.isEmpty()) {
            notifyUser("Espera a que se confirme la cuenta del juego");
            return;
        }
        if (!currentCircuit(account, request) || !stillValid.getAsBoolean()) return;
        RoutePath circuit;
        try {
            circuit = NestCircuit.from(original);
        } catch (IllegalArgumentException invalidCircuit) {
            notifyUser("El recorrido no tiene puntos válidos para iniciar.");
            return;
        }

        Location current = travel.current();
        double[] start = circuit.points.get(0);
        double metres = current == null ? 0 : TravelMath.metres(current.getLatitude(),
                current.getLongitude(), start[0], start[1]);
        if (metres <= RouteSettings.FLY_WARNING_METRES) {
            NativeGpsService.walkRoute(c, current, circuit, NestCircuit.MODE, NestCircuit.LAPS, RouteMenuReturn.receiver(
                    OverlayService.routeReturn(this), () -> NativeGpsService.walking));
            return;
        }

        // A start farther than 10 km needs a confirmed flight first.
        page = "circuit";
        JournalPanel confirm = form("La ruta está a más de 10 km", back);
        copy(confirm, String.format(NestText.locale(),
                NestText.t("El inicio está a %.1f km del avatar. Para iniciarla tienes que volar hasta allí."),
                metres / 1000), 14, 0xFFAAC0D0);
        copy(confirm, travel.mapCooldown(start[0], start[1]), 14, 0xFF5FE0B7);
        action(confirm, "Volar e iniciar", 21, 1, () -> {
            // Re-evaluated on tap and passed into flyRoute, so the flight can check again that the
            // page, request, account and route are still current.
            BooleanSupplier stillCircuit = () -> page.equals("circuit")
                    && currentCircuit(account, request) && stillValid.getAsBoolean();
            // A stale confirmation goes back to the page it came from instead of flying.
            if (!stillCircuit.getAsBoolean()) {
                page = back;
                invalidatePage(true);
                return;
            }
            NativeGpsService.flyRoute(c, circuit, 2, 0, RouteMenuReturn.receiver(
                    OverlayService.routeReturn(this), () -> page.equals("circuit")
                            && NativeGpsService.walking), stillCircuit);
        });
    }

    /**
     * Only onTextChanged runs the action, once per edit; a setText made after this listener is
     * attached also triggers it.
     */
    private void watch(EditText field, Runnable action) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                action.run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Fields are numeric by default; `decimal` adds the decimal point and sign, which coordinates
     * need. Callers wanting free text change the input type afterwards.
     */
    private EditText input(LinearLayout parent, String hint, String value, boolean decimal) {
        EditText field = new EditText(c);
        field.setTextColor(0xFFEDF5FC);
        field.setHintTextColor(0xFFAAC0D0);
        field.setTextSize(15);
        field.setSingleLine(true);
        field.setHint(NestText.t(hint));
        field.setContentDescription(NestText.t(hint));
        field.setText(value);
        field.setPadding(dp(13), dp(12), dp(13), dp(12));
        field.setMinHeight(dp(48));
        field.setBackground(shape(0xFF101E2D, 12, 0xFF355064));
        field.setInputType(InputType.TYPE_CLASS_NUMBER
                | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(4), 0, dp(7));
        parent.addView(field, lp);
        return field;
    }

    /**
     * Adds a caption above the input; the same text also serves as hint and content description.
     */
    private EditText field(LinearLayout parent, String hint, String value, boolean decimal) {
        copy(parent, hint, 12, 0xFFAAC0D0);
        return input(parent, hint, value, decimal);
    }

    /**
     * The body supplier is called at most once, at creation if startExpanded, otherwise on the
     * first expand. The open state lives in a one-element array because the click lambda must
     * change it. The optional consumer hears every toggle.
     */
    private LinearLayout disclosure(LinearLayout parent, String label, Supplier<View> body,
            boolean startExpanded, Consumer<Boolean> expanded) {
        LinearLayout group = new LinearLayout(c);
        group.setOrientation(LinearLayout.VERTICAL);
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
        // Placeholder action; the real click listener is set below, once the panel exists.
        Button toggle = action(group, label, -1, 0, () -> {});
        FrameLayout panel = new FrameLayout(c);
        group.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        boolean[] open = {startExpanded};
        if (startExpanded) panel.addView(body.get());
        panel.setVisibility(startExpanded ? VISIBLE : GONE);
        toggle.setOnClickListener(v -> {
            open[0] = !open[0];
            if (open[0] && panel.getChildCount() == 0) panel.addView(body.get());
            panel.setVisibility(open[0] ? VISIBLE : GONE);
            toggle.setText(NestText.t(label) + (open[0] ? "  −" : "  +"));
            if (expanded != null) expanded.accept(open[0]);
        });
        toggle.setText(NestText.t(label) + (startExpanded ? "  −" : "  +"));
        return group;
    }

    /**
     * Wipes content for a form and drops every reference to list and detail views that no longer
     * exist. Callers set `page` first, so the update() here refreshes the header and notice and
     * then stops at the form-page exit. The back button returns to `back` with a full rebuild.
     */
    private JournalPanel form(String title, String back) {
        researchButtons.clear();
        listResults = null;
        detailMap = null;
        detailCounters = null;
        detailInformation = null;
        content.removeAllViews();
        action(content, "Volver", -1, 0, () -> {
            page = back;
            invalidatePage(true);
        });
        JournalPanel form = card(content, 0xFF142637);
        section(form, title, title.equals("Preparar recorrido") ? 21 : 23,
                title.equals("Preparar recorrido") ? purple : gold);
        update();
        ScrollView scroll = scroll();
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, 0));
        return form;
    }

    /**
     * Inclusive range check on the trimmed text. Non-numeric text throws NumberFormatException, a
     * subclass of IllegalArgumentException. Example: "0" with a 1 to 1500 range throws. Callers
     * catch it and show invalid().
     */
    private int integer(EditText field, int min, int max) {
        int value = Integer.parseInt(field.getText().toString().trim());
        if (value < min || value > max) throw new IllegalArgumentException();
        return value;
    }

    private void invalid() {
        notifyUser("Revisa las coordenadas y los límites de los ajustes.");
    }

    /**
     * Returns the live selection array, so forms read the current choice when submitted; `action`
     * may be null.
     */
    private int[] segmented(LinearLayout parent, String[] labels, int initial, IntConsumer action) {
        LinearLayout row = row(parent);
        int[] selected = {initial};
        List<Button> buttons = new ArrayList<>();
        Runnable refresh = () -> {
            for (int index = 0; index < buttons.size(); index++) {
                Button button = buttons.get(index);
                button.setTextSize(12);
                button.setPadding(dp(5), dp(9), dp(5), dp(9));
                button.setTextColor(index == selected[0] ? gold : 0xFFAAC0D0);
                button.setBackground(touch(index == selected[0] ? 0xFF3B3020 : 0xFF101E2D, 0));
                button.setSelected(index == selected[0]);
            }
        };
        for (int index = 0; index < labels.length; index++) {
            int value = index;
            buttons.add(button(row, labels[index], -1, 0, () -> {
                selected[0] = value;
                refresh.run();
                if (action != null) action.accept(value);
            }));
        }
        refresh.run();
        return selected;
    }

    /**
     * Three ways to choose the search center: index 0 is the avatar feed position, 1 a picked
     * hotspot, 2 typed coordinates. Modes 0 and 1 keep the center in position[0]; mode 2 parses
     * the fields on submit. The cluster size defaults to 500 if the advanced panel was never
     * opened.
     */
    private void searchForm() {
        page = "search";
        JournalPanel form = form("¿Dónde quieres buscar?", "own");
        int[] mode = {0};
        // Read once when the form opens and read again whenever the user reselects mode 0.
        double[][] position = {NativeGpsService.feedPosition()};
        TextView source = copy(form, position[0] == null
                        ? "Elige un lugar o escribe sus coordenadas."
                        : "Ubicación del avatar", 14, 0xFF5FE0B7);
        LinearLayout coordinates = new LinearLayout(c);
        coordinates.setOrientation(LinearLayout.VERTICAL);
        EditText latitude = field(coordinates, "Latitud", position[0] == null ? ""
                : String.format(Locale.US, "%.6f", position[0][0]), true);
        EditText longitude = field(coordinates, "Longitud", position[0] == null ? ""
                : String.format(Locale.US, "%.6f", position[0][1]), true);
        JournalPanel[] hotspotPanel = {null};
        segmented(form, new String[]{"Mi ubicación", "Lugar caliente", "Coordenadas"}, 0,
                value -> {
                    mode[0] = value;
                    coordinates.setVisibility(value == 2 ? VISIBLE : GONE);
                    if (hotspotPanel[0] != null) {
                        form.removeView(hotspotPanel[0]);
                        hotspotPanel[0] = null;
                    }
                    if (value == 0) {
                        position[0] = NativeGpsService.feedPosition();
                        source.setText(NestText.t(position[0] == null
                                ? "Elige un lugar o escribe sus coordenadas."
                                : "Ubicación del avatar"));
                    }
                    if (value == 1) {
                        // Clears the center so submitting before picking a place fails validation.
                        position[0] = null;
                        source.setText(NestText.t("Elige un lugar caliente"));
                        hotspotPanel[0] = hotspots(form, place -> {
                            position[0] = new double[]{place.lat, place.lon};
                            source.setText(place.name + " · " + place.city);
                            if (hotspotPanel[0] != null) {
                                form.removeView(hotspotPanel[0]);
                                hotspotPanel[0] = null;
                            }
                        });
                    }
                    if (value == 2) source.setText(NestText.t("Escribe el centro de búsqueda"));
                });
        // Added after the selector row and hidden until mode 2 is chosen.
        form.addView(coordinates);
        coordinates.setVisibility(GONE);
        EditText radius = field(form, "Radio de búsqueda · km", "5", false);
        LinearLayout presets = row(form);
        for (int preset : new int[]{1, 5, 10, 25})
            button(presets, preset + " km", -1, 0, () -> radius.setText(String.valueOf(preset)));
        EditText[] cluster = {null};
        disclosure(form, "Opciones avanzadas", () -> {
            JournalPanel advanced = new JournalPanel(c);
            copy(advanced, "Radio permitido: 1 a 1500 km.", 12, 0xFFAAC0D0);
            cluster[0] = field(advanced, "Agrupación · 50 a 2000 m", "500", false);
            copy(advanced, "Une apariciones cercanas dentro de la zona consultada.", 12, 0xFFAAC0D0);
            return advanced;
        }, false, null);
        copy(form, "Buscar no mueve al avatar. Los resultados son una muestra de la zona.", 12, 0xFFAAC0D0);
        action(form, "Buscar nidos", 23, 1, () -> {
            if (!ready("search")) return;
            try {
                // Commas are accepted as decimal separators. Example: "40,5" parses as 40.5.
                double[] center = mode[0] == 2
                        ? new double[]{Double.parseDouble(latitude.getText().toString().replace(',', '.')),
                        Double.parseDouble(longitude.getText().toString().replace(',', '.'))}
                        : position[0];
                if (center == null || !NestRecord.valid(center[0], center[1]))
                    throw new IllegalArgumentException();
                JSONObject body = new JSONObject().put("lat", center[0])
                        .put("lon", center[1]).put("radius_km", integer(radius, 1, 1500))
                        .put("cluster_m", cluster[0] == null ? 500
                                : integer(cluster[0], 50, 2000));
                // Switches to the own list first, so the job's notice shows there; navigate also
                // clears the filter.
                navigate("own");
                api.create("search", body);
            } catch (Exception ignored) {
                invalid();
            }
        });
    }

    /**
     * Inserts a hotspot picker at index min(3, child count), which puts it right below the mode
     * selector and above the coordinate fields. The catalog is sorted against the current time on
     * every redraw. A background catalog refresh redraws it only while the panel is still
     * attached.
     */
    private JournalPanel hotspots(JournalPanel form, Consumer<HotspotCatalog.Place> picked) {
        JournalPanel panel = new JournalPanel(c);
        panel.setPadding(0, dp(4), 0, dp(4));
        form.addView(panel, Math.min(3, form.getChildCount()));
        EditText search = input(panel, "Buscar lugar", "", false);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        ScrollView scroll = new ScrollView(c);
        JournalPanel results = new JournalPanel(c);
        results.setPadding(0, 0, 0, 0);
        scroll.addView(results);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, dp(230)));
        Runnable refresh = () -> {
            results.removeAllViews();
            String needle = normalized(search.getText().toString());
            List<HotspotCatalog.Place> places = HotspotCatalog.cached(c);
            HotspotCatalog.sort(places, System.currentTimeMillis());
            int count = 0;
            for (HotspotCatalog.Place place : places)
                if (normalized(place.name + " " + place.city + " " + place.country).contains(needle)) {
                    count++;
                    action(results, place.name + " · " + place.city, 6, 0,
                            () -> picked.accept(place));
                }
            if (count == 0) copy(results, "No hay coincidencias", 13, 0xFFAAC0D0);
        };
        watch(search, refresh);
        refresh.run();
        HotspotCatalog.refresh(c, false, state -> {
            if (panel.isAttachedToWindow()) refresh.run();
        });
        return panel;
    }

    /**
     * Radius must be 300 to 3000 m. On submit the form switches to the detail page with a forced
     * rebuild, but does not call update() itself; the next tick or workspace change draws it.
     */
    private void exploreForm(NestRecord item) {
        page = "explore";
        JournalPanel form = form("Explorar alrededor", "detail");
        copy(form, item.title(), 17, gold);
        copy(form, "Busca nuevas apariciones y amplía el terreno conectado a este nido.", 14, 0xFFAAC0D0);
        EditText radius = field(form, "Radio de exploración · metros", "1000", false);
        LinearLayout presets = row(form);
        for (int preset : new int[]{300, 1000, 3000})
            button(presets, preset + " m", -1, 0, () -> radius.setText(String.valueOf(preset)));
        copy(form, "El recorrido actual se conserva. Si cambia el terreno, te avisaremos para revisarlo.",
                12, 0xFFAAC0D0);
        action(form, "Explorar nido", 23, 1, () -> {
            if (!ready("explore")) return;
            try {
                JSONObject body = new JSONObject().put("id", item.id).put("revision", item.revision)
                        .put("radius_m", integer(radius, 300, 3000));
                page = "detail";
                rendered = "";
                resetScroll = true;
                api.create("explore", body);
            } catch (Exception ignored) {
                invalid();
            }
        });
    }

    /**
     * Builds the route generation form. Spacing and direction apply to zigzag only, yet spacing is
     * always parsed and validated, using its default of 60 when the group is hidden. Direction
     * index 0, 1 or 2 maps to "auto", "ns" or "ew".
     */
    private void generateForm(NestRecord item) {
        page = "generate";
        JournalPanel form = form("Preparar recorrido", "detail");
        copy(form, item.title(), 17, purple);
        TextView method = copy(form, "Zigzag recorre el interior del contorno con líneas separadas.",
                13, 0xFFAAC0D0);
        LinearLayout spacingGroup = new LinearLayout(c);
        spacingGroup.setOrientation(LinearLayout.VERTICAL);
        int[] mode = segmented(form, new String[]{"Zigzag", "Por caminos"}, 0, value -> {
            spacingGroup.setVisibility(value == 0 ? VISIBLE : GONE);
            method.setText(NestText.t(value == 0
                    ? "Zigzag recorre el interior del contorno con líneas separadas."
                    : "Por caminos utiliza los senderos disponibles. Si no hay un trazado válido, conserva tu ruta anterior."));
        });
        form.addView(spacingGroup);
        EditText spacing = field(spacingGroup, "Separación entre líneas · metros", "60", false);
        LinearLayout presets = row(spacingGroup);
        for (int preset : new int[]{40, 60, 100})
            button(presets, preset + " m", -1, 0, () -> spacing.setText(String.valueOf(preset)));
        copy(spacingGroup, "De 20 a 160 m. Menor separación crea un recorrido más largo.", 12, 0xFFAAC0D0);
        copy(spacingGroup, "Dirección", 12, 0xFFAAC0D0);
        int[] orientation = segmented(spacingGroup, new String[]{"Automática", "Norte–sur", "Este–oeste"}, 0, null);
        copy(form, "Hasta 100 km. Revisa el terreno antes de caminar.", 12, 0xFFAAC0D0);
        if (item.published)
            copy(form, "Se creará una copia en Mis nidos. El original publicado se conserva.", 12, 0xFFAAC0D0);
        action(form, "Generar recorrido", 21, 2, () -> {
            if (!ready("generate")) return;
            try {
                JSONObject body = new JSONObject().put("id", item.id).put("revision", item.revision)
                        .put("mode", mode[0] == 0 ? "zigzag" : "paths")
                        .put("spacing_m", integer(spacing, 20, 160))
                        .put("orientation", new String[]{"auto", "ns", "ew"}[orientation[0]]);
                page = "detail";
                rendered = "";
                resetScroll = true;
                api.create("generate", body);
            } catch (Exception ignored) {
                invalid();
            }
        });
    }

    /**
     * With historyId 0 it lists one summary card per saved calculation; otherwise it shows the
     * nests of the entry whose id matches. Entries that are not JSON objects are skipped.
     */
    private void history() {
        JSONArray entries = JournalDb.get(c).calculations();
        copy(content, "Consultas guardadas. Abre un resultado para revisar sus datos actuales.", 13, 0xFFAAC0D0);
        if (historyId == 0) {
            if (entries.length() == 0) {
                copy(content, "El historial está vacío.", 14, 0xFFAAC0D0);
                return;
            }
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry == null) continue;
                JournalPanel card = card(content, 0xFF142637);
                String kind = entry.optString("kind", "");
                section(card, kind.equals("generate") ? "Recorrido creado"
                        : kind.equals("explore") ? "Nido explorado" : "Búsqueda de nidos",
                        kind.equals("generate") ? 21 : 23, kind.equals("generate") ? purple : gold);
                copy(card, NestText.date(entry.optLong("time") / 1000d), 12, 0xFFAAC0D0);
                JSONArray items = entry.optJSONArray("nests");
                copy(card, String.format(NestText.locale(), NestText.t(items != null
                                && items.length() == 1 ? "%d lugar" : "%d lugares"),
                        items == null ? 0 : items.length()), 15, 0xFFEDF5FC);
                action(card, "Ver resultados", 31, 0, () -> {
                    historyId = entry.optLong("id");
                    invalidatePage(true);
                });
            }
            return;
        }
        action(content, "Volver al historial", -1, 0, () -> {
            historyId = 0;
            invalidatePage(true);
        });
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || entry.optLong("id") != historyId) continue;
            JSONArray items = entry.optJSONArray("nests");
            if (items == null || items.length() == 0) {
                copy(content, "Esta consulta no encontró nuevas concentraciones.", 14, 0xFFAAC0D0);
                continue;
            }
            for (int nestIndex = 0; nestIndex < items.length(); nestIndex++) {
                JSONObject nest = items.optJSONObject(nestIndex);
                if (nest == null) continue;
                JournalPanel card = card(content, 0xFF142637);
                // Entries with nest_apps 1 store full records that can be opened as nests; other
                // entries store place summaries with a count and optional coordinates. A record
                // that fails to parse leaves its card empty.
                if (entry.optInt("nest_apps") == 1) {
                    try {
                        NestRecord oldRecord = new NestRecord(nest, false);
                        copy(card, oldRecord.title(), 17, 0xFFEDF5FC);
                        copy(card, oldRecord.address(), 12, 0xFFAAC0D0);
                        copy(card, "Histórico · sin conteo vigente", 12, 0xFFAAC0D0);
                        action(card, "Abrir nido", 0, 0, () -> open(oldRecord));
                    } catch (JSONException ignored) {
                    }
                } else {
                    String name = NestPlace.title(nest);
                    copy(card, name, 17, 0xFFEDF5FC);
                    copy(card, NestText.t("Encuentros guardados") + ": "
                            + nest.optInt("count"), 13, 0xFFAAC0D0);
                    double lat = nest.optDouble("lat");
                    double lon = nest.optDouble("lon");
                    // Coordinate and favorite actions are offered only for a valid coordinate
                    // pair.
                    if (NestRecord.valid(lat, lon)) {
                        LinearLayout actions = row(card);
                        button(actions, "Copiar coordenadas", 6, 0, () -> copy(lat, lon));
                        button(actions, "Guardar favorito", 25, 0, () -> favorite(name, lat, lon));
                    }
                }
            }
        }
    }

    /**
     * Grid for list cards that uses two columns when the width in dp divided by the font scale is
     * at least 640, otherwise one. Example: 1800 px at density 2 is 900 dp; with font scale 1.3
     * that is about 692, so two columns of (1800 − 20) / 2 = 890 px.
     */
    private final class NestGrid extends GridLayout {
        private int columns = -1;
        private int width = -1;

        NestGrid(Context context) {
            super(context);
            setUseDefaultMargins(false);
            setAlignmentMode(ALIGN_BOUNDS);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int available = View.MeasureSpec.getSize(widthSpec);
            float widthDp = available / getResources().getDisplayMetrics().density;
            int next = widthDp / getResources().getConfiguration().fontScale >= 640 ? 2 : 1;
            int cellWidth = (available - dp(10) * (next - 1)) / next;
            // Layout params are rebuilt only when the column count or cell width changes, since
            // each setLayoutParams call requests another layout.
            if (columns != next || width != cellWidth) {
                columns = next;
                width = cellWidth;
                // Specs are cleared before setColumnCount so no child keeps a column index outside
                // the new count.
                for (int child = 0; child < getChildCount(); child++)
                    getChildAt(child).setLayoutParams(new LayoutParams());
                setColumnCount(next);
                for (int child = 0; child < getChildCount(); child++) {
                    // Row-major placement. Example: with two columns, child 3 goes to row 1,
                    // column 1.
                    int column = child % next;
                    LayoutParams lp = new LayoutParams(GridLayout.spec(child / next,
                            GridLayout.FILL), GridLayout.spec(column));
                    lp.width = width;
                    lp.height = -2;
                    // 10 dp gap before every column after the first and below every card.
                    lp.setMargins(column == 0 ? 0 : dp(10), 0, 0, dp(10));
                    getChildAt(child).setLayoutParams(lp);
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
