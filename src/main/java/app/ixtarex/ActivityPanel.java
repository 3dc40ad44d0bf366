/*
 * Shows activity totals and the latest journal rows, reloading every two seconds while attached to
 * a window. refresh() takes a JournalDb snapshot on a background executor and posts it back to the
 * main thread. A generation counter drops stale results, busy stops loads from overlapping, and
 * the shown revision and scope skip reloads when nothing has changed. render() rebuilds every
 * view: a three-way scope selector, totals, a clear-history confirmation flow and the rows, then
 * restores the scroll position.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActivityPanel extends JournalPanel {
    /**
     * Static, so every panel shares one background thread. Snapshots and the clear action
     * therefore run one at a time, in submission order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while attached. Detaching removes all callbacks, which ends the
     * loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (attached) main.postDelayed(this, 2000);
        }
    };
    private boolean attached, busy, confirming;
    /**
     * A load is rendered only if generation still equals the value taken when it started. Mode 0,
     * 1 and 2 select session, account and full-history scope.
     */
    private int generation, mode;
    /**
     * -1 never matches a real revision, so setting it forces the next refresh to reload.
     */
    private long shown = -1;
    private String shownScope = "";

    ActivityPanel(Context context) {
        super(context);
        heading("Actividad");
        text("Cargando resumen…", 14, muted);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        refresh();
        main.postDelayed(tick, 2000);
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Bumping generation makes any in-flight load be ignored. busy is cleared so the next
        // attach can load again.
        generation++;
        busy = false;
        main.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        // While the delete confirmation is shown or a load is running, ticks do nothing.
        if (confirming || busy) return;
        JournalDb db = JournalDb.get(c);
        // Full history uses the literal scope "all". The other modes ask JournalDb for a scope,
        // passing true for session mode.
        String scope = mode == 2 ? "all" : db.scope(mode == 0);
        // Skips the load when both the database revision and the scope match what is already
        // shown.
        if (db.revision() == shown && scope.equals(shownScope)) return;
        busy = true;
        int wanted = ++generation;
        worker.execute(() -> {
            try {
                JournalDb.Snapshot snapshot = db.snapshot(scope);
                main.post(() -> {
                    // Results for an older generation or a detached panel are discarded and leave
                    // busy unchanged.
                    if (wanted != generation || !attached) return;
                    busy = false;
                    shown = snapshot.revision;
                    shownScope = scope;
                    if (!confirming) render(snapshot.totals, snapshot.rows);
                });
            } catch (RuntimeException ignore) {
                // On failure only busy is cleared. shown is unchanged, so the next tick retries.
                main.post(() -> { if (wanted == generation) busy = false; });
            }
        });
    }

    private void render(JSONObject totals, JSONArray rows) {
        // Finds the nearest ScrollView ancestor, if any, so its offset survives the rebuild.
        ViewParent parent = getParent();
        ScrollView scroll = null;
        while (parent != null && scroll == null) {
            if (parent instanceof ScrollView) scroll = (ScrollView) parent;
            else parent = parent.getParent();
        }
        int position = scroll == null ? 0 : scroll.getScrollY();
        removeAllViews();
        heading("Tu sesión");
        text(GameAccount.label(), 14, muted);
        LinearLayout segmented = new LinearLayout(c);
        String[] labels = {"Esta sesión", "Esta cuenta", "Todo el historial"};
        for (int i = 0; i < 3; i++) {
            Button button = new Button(c);
            button.setText(UiStrings.t(labels[i]));
            button.setAllCaps(false);
            button.setTextSize(12);
            button.setTextColor(i == mode ? mint : ink);
            // A copy of the loop index, so each listener keeps its own mode.
            int selected = i;
            button.setOnClickListener(view -> {
                // Switching scope drops any load in progress and starts a fresh one at once.
                mode = selected;
                shown = -1;
                generation++;
                busy = false;
                refresh();
            });
            GradientDrawable chip = new GradientDrawable();
            chip.setColor(i == mode ? -15188938 : -15258563);
            chip.setCornerRadius(dp(12));
            chip.setStroke(dp(1), i == mode ? mint : -13612964);
            button.setBackground(chip);
            button.setPadding(dp(5), 0, dp(5), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    dp(44), 1f);
            params.setMargins(i == 0 ? 0 : dp(5), dp(6), 0, dp(6));
            segmented.addView(button, params);
        }
        addView(segmented);
        text(UiStrings.t("Capturados") + "  " + totals.optLong("captured") + "    \u2728 "
                + totals.optLong("shiny"), 23, mint);
        text(UiStrings.t("Huyeron") + "  " + totals.optLong("fled") + " \u00b7 " + UiStrings.t("Transferidos") + "  "
                + totals.optLong("transferred"), 16, ink);
        // org.json's optLong returns 0 for a missing key, so absent counters show as zero and
        // these optional lines stay hidden.
        if (totals.optLong("uncertain") > 0) text(UiStrings.t("Transferencias sin confirmar") + "  "
                + totals.optLong("uncertain"), 14, muted);
        text(UiStrings.t("Giros confirmados") + "  " + totals.optLong("spins"), 17, ink);
        text(UiStrings.t("Partículas Max") + "  " + totals.optLong("particles"), 17, ink);
        text(UiStrings.t("Polvos Estelares") + "  " + totals.optLong("dust"), 21, mint);
        if (totals.optLong("unknownDust") > 0) text(
                "Solo se suman recompensas confirmadas; los datos ausentes no se estiman.",
                12, muted);
        if (!totals.optString("stopReason").isEmpty()) {
            rule();
            text("Última pausa o detención", 13, muted);
            text(totals.optString("stopReason"), 16, ink);
        }
        text("Las acciones antiguas sin cuenta o sesión identificada permanecen en "
                + "Todo el historial.", 12, muted);
        action("Borrar estadísticas e historial de actividad", () -> {
            // Setting confirming stops ticks and late loads from drawing over the confirmation
            // screen.
            confirming = true;
            removeAllViews();
            heading("Borrar actividad");
            text("Se pondrán a cero los contadores y se borrarán las fichas de actividad. "
                    + "Tus nidos y la referencia de cooldown se conservan.", 16, ink);
            // Clearing runs on the shared worker, so it is ordered after any snapshot already
            // queued. The reload is posted to the main thread afterwards.
            action("Sí, borrar actividad", () -> worker.execute(() -> {
                JournalDb.get(c).clear();
                main.post(() -> { confirming = false; shown = -1; if (attached) refresh(); });
            }));
            action("Cancelar", () -> { confirming = false; shown = -1; refresh(); });
        });
        rule();
        text("Últimas 100 acciones", 14, mint);
        if (rows.length() == 0) text("Todavía no hay acciones registradas.", 16, muted);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Rows without a title fall back to their kind.
            text(date(row.optLong("time")) + " · " + row.optString("title",
                    row.optString("kind")), 16, ink);
            if (!row.optString("detail").isEmpty()) text(row.optString("detail"), 13,
                    muted);
            rule();
        }
        if (scroll != null) {
            // Restore the previous scroll position once the rebuilt views are laid out.
            ScrollView target = scroll;
            post(() -> {
                if (attached) target.scrollTo(0, position);
            });
        }
    }
}
