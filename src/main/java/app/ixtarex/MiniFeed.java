/*
 * Shows a floating overlay strip of up to MAX feed encounters, which a self-rescheduling
 * main-thread tick refreshes once a second. Each tick checks the enable preference and the
 * visibility conditions, and adds or removes the overlay window to match. It then refreshes the
 * distance labels in place. The rows are rebuilt only when the stored feed timestamp changes or
 * ten seconds pass, and then only if their content signature differs. Tapping a cell opens a
 * walk-or-fly chooser, and long-pressing it opens a detail card. The handle folds the list on a
 * tap or moves the strip on a drag, and FeedStore preferences keep the side, height and fold
 * state.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * All mutable state is touched only on the main thread, through the main-looper handler, view
 * listeners and dialog callbacks, so none of it is synchronized.
 */
final class MiniFeed {
    /**
     * top() truncates the sorted list to this many rows, so at most 15 cells exist at once.
     */
    static final int MAX = 15;
    private static final String ENABLED = "mini_feed_enabled";
    /**
     * Holds lp.y in raw pixels, saved after a drag and read back in show().
     */
    private static final String POSITION_KEY = "mini_feed_y";
    /**
     * Defaults to true in place(), so the strip starts on the right edge until a drag ends on the
     * left half.
     */
    private static final String RIGHT = "mini_feed_right";
    private static final String FOLDED = "mini_feed_folded";
    private final Context context;
    private final WindowManager windowManager;
    private final TravelState travel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout strip;
    private LinearLayout items;
    private ScrollView scroll;
    private TextView handle;
    private WindowManager.LayoutParams lp;
    private List<JSONObject> rows = Collections.emptyList();
    /**
     * Newline-joined JSON of the displayed rows; update() calls fill() only when a freshly
     * computed signature differs from this one.
     */
    private String signature = "";
    private final int ink = 0xffebf4fa, muted = 0xff9bb2c5, mint = 0xff5fe0b7, gold = 0xffffd27a, navy = 0xff0a1421;
    /**
     * feedUpdated starts at -1 so that the first comparison with the stored "updated" value, which
     * defaults to 0, always differs.
     */
    private long lastBuild, feedUpdated = -1;
    /**
     * Holds one entry per cell that fill() built; it is cleared whenever cells are discarded, so
     * refreshDistances never writes to detached views.
     */
    private final List<DistanceCell> distances = new ArrayList<>();
    /**
     * run() reposts itself only after update() returns, so removing the pending callback in stop()
     * ends the loop.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            update();
            handler.postDelayed(this, 1000);
        }
    };

    static boolean enabled(Context c) {
        return FeedStore.prefs(c).getBoolean(ENABLED, false);
    }

    static void setEnabled(Context c, boolean on) {
        FeedStore.prefs(c).edit().putBoolean(ENABLED, on).apply();
    }

    private static final class DistanceCell {
        final JSONObject row;
        final TextView label;
        final View cell;
        final String description;
        /**
         * Captured when the cell is built; refreshDistances shows no distance once
         * GameAccount.accepts rejects this snapshot.
         */
        final AccountSession.Snapshot owner;
        DistanceCell(JSONObject row, TextView label, View cell, String description) {
            this.row = row;
            this.label = label;
            this.cell = cell;
            this.description = description;
            owner = GameAccount.snapshot();
        }
    }

    /**
     * Does no view work; nothing appears until start() posts the first tick.
     */
    MiniFeed(Context c, WindowManager wm, TravelState travel) {
        context = c;
        windowManager = wm;
        this.travel = travel;
    }

    void start() {
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
        hide();
    }

    /**
     * Only drops the window; the next tick finds strip null and calls show(), which recreates
     * every view and forces a refill.
     */
    void rebuild() {
        hide();
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, dp(52) = round(143.0) = 143 px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private int screenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private int screenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Runs every second: it hides and returns if any condition fails, otherwise creates the window
     * if needed and always refreshes distances before deciding whether to rebuild the rows.
     */
    private void update() {
        if (!enabled(context) || !GameVisibility.visible(context) || !CaptureBridge.mapVisible()
                || OverlayService.panelOpen) {
            hide();
            return;
        }
        if (strip == null) show();
        refreshDistances();
        long now = System.currentTimeMillis();
        long updated = FeedStore.prefs(context).getLong("updated", 0);
        // Rebuild when the feed changed, or at least every 10 seconds so expired rows drop out.
        if (updated == feedUpdated && now - lastBuild < 10000L) return;
        feedUpdated = updated;
        lastBuild = now;
        // Rows are re-filtered and re-sorted even when the feed is unchanged, because expiry and
        // FeedOrder's use of travel can change the order over time.
        List<JSONObject> next = top();
        String sig = signature(next);
        if (!sig.equals(signature)) {
            rows = next;
            signature = sig;
            fill();
        }
    }

    private List<JSONObject> top() {
        // The rows are copied into a new list, so the removal and sort below never touch the list
        // FeedStore.matches returned.
        List<JSONObject> all = new ArrayList<>(FeedStore.matches(context));
        long now = System.currentTimeMillis() / 1000;
        // expires_at is in epoch seconds; a row without it reads as 0 through optLong and is
        // always dropped.
        all.removeIf(match -> match.optLong("expires_at") <= now);
        FeedOrder.sort(context, all, travel);
        // The sublist is copied so that rows never holds a view backed by the full list.
        if (all.size() > MAX) return new ArrayList<>(all.subList(0, MAX));
        return all;
    }

    private static String signature(List<JSONObject> rows) {
        StringBuilder value = new StringBuilder();
        // Any change to a row's fields, or to their order, yields a different string, which
        // triggers fill().
        for (JSONObject row : rows) value.append(row.toString()).append('\n');
        return value.toString();
    }

    /**
     * Builds the strip as a handle over a scrolling column of cells, then adds it as an overlay
     * window; if addView throws, strip stays null and the next tick tries again.
     */
    private void show() {
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.VERTICAL);
        strip.setGravity(Gravity.CENTER_HORIZONTAL);
        strip.setPadding(dp(4), dp(4), dp(4), dp(6));
        strip.setBackground(shape(0xe60f1d2c, 18, 0xff24425a));
        handle = new TextView(context);
        handle.setTextColor(mint);
        handle.setTextSize(11);
        handle.setTypeface(null, android.graphics.Typeface.BOLD);
        handle.setGravity(Gravity.CENTER);
        handle.setPadding(0, dp(4), 0, dp(6));
        handle.setContentDescription(UiStrings.t(
                "Mini Feed: toca para plegar o desplegar, arrastra para moverlo."));
        strip.addView(handle, new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(items);
        strip.addView(scroll);
        drag(handle);
        // NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets touches outside the strip reach
        // whatever is underneath, and never takes keyboard focus.
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // Only y is restored here; x is computed by place() from the saved side once the width is
        // known.
        lp.y = FeedStore.prefs(context).getInt(POSITION_KEY, dp(140));
        try {
            windowManager.addView(strip, lp);
        } catch (RuntimeException failure) {
            hide();
            return;
        }
        // The build state is reset so the next update() passes the timestamp check and fills the
        // fresh, empty items column.
        signature = "";
        lastBuild = 0;
        feedUpdated = -1;
        // This is posted so that place() runs after layout, when strip.getWidth() and getHeight()
        // are no longer 0.
        strip.post(this::place);
    }

    private void hide() {
        if (strip != null) {
            try {
                // removeView can throw if the window was never attached or was already removed, so
                // failures are ignored and the fields are still cleared.
                windowManager.removeView(strip);
            } catch (RuntimeException ignored) {
            }
        }
        strip = null;
        items = null;
        scroll = null;
        handle = null;
        distances.clear();
    }

    /**
     * Rebuilds every cell from rows and honours the fold flag. A folded strip shows only the
     * handle with its count, and the scroll area is gone.
     */
    private void fill() {
        if (items == null) return;
        boolean folded = FeedStore.prefs(context).getBoolean(FOLDED, false);
        handle.setText(UiStrings.t((folded ? "▸ " : "▾ ") + rows.size()));
        items.removeAllViews();
        distances.clear();
        scroll.setVisibility(folded ? View.GONE : View.VISIBLE);
        if (!folded) {
            if (rows.isEmpty()) {
                TextView empty = new TextView(context);
                empty.setText(UiStrings.t("Sin\nfeed"));
                empty.setTextSize(10);
                empty.setTextColor(muted);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, dp(6), 0, dp(6));
                items.addView(empty, new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            for (JSONObject row : rows) items.addView(cell(row));
            // 74 dp covers a cell's 72 dp height plus its 2 dp bottom margin.
            int cellHeight = dp(74);
            // Example at density 2.75 with a 2000 px screen: the cell is 204 px, and maxHeight =
            // max(612, 1240 - 110) = 1130. So 15 rows cap at 1130 px, 2 rows give 408 px, and the
            // empty label gets one cell height because of the max(1, ...).
            int maxHeight = Math.max(cellHeight * 3, Math.round(screenHeight() * 0.62F) - dp(40));
            scroll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.min(maxHeight, Math.max(1, rows.size()) * cellHeight)));
        }
        refreshDistances();
        // The strip's size changed, so it is re-snapped to its edge and its height is clamped
        // again.
        strip.post(this::place);
    }

    /**
     * Stacks a 48 dp circular icon, an IV badge overlapping its lower edge, an optional symbol at
     * the top right and a distance line under the badge inside a 52 x 72 dp frame.
     */
    private View cell(JSONObject row) {
        FrameLayout cell = new FrameLayout(context);

        FrameLayout circle = new FrameLayout(context);
        circle.setBackground(shape(0xff1b2e42, 24, 0));
        circle.setClipToOutline(true);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zooming the image past its frame crops the icon's margins, because the circle clips to
        // its rounded outline.
        image.setScaleX(1.45f);
        image.setScaleY(1.45f);
        PokemonIcons.load(image, row.optInt("species_id"));
        circle.addView(image, new FrameLayout.LayoutParams(-1, -1));
        cell.addView(circle, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        // A missing or JSON-null iv becomes NaN, which renders as "?" and compares false against
        // every threshold below.
        double iv = row.has("iv") && !row.isNull("iv") ? row.optDouble("iv") : Double.NaN;
        TextView ivLabel = new TextView(context);
        ivLabel.setText(UiStrings.t(Double.isNaN(iv) ? "?" : String.valueOf((int) Math.floor(iv))));
        ivLabel.setTextSize(9);
        ivLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        // An iv of 100 or more gets a gold badge and 90 to 99 a mint one, both with navy text.
        // Below 90 it gets a dark badge with ink text, and NaN gets the dark badge with muted
        // text.
        int ivColor = iv >= 100 ? gold : mint;
        ivLabel.setTextColor(iv >= 90 ? navy : Double.isNaN(iv) ? muted : ink);
        ivLabel.setBackground(shape(iv >= 90 ? ivColor : 0xff24384d, 8, 0));
        ivLabel.setPadding(dp(5), 0, dp(5), 0);
        ivLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(14), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        ivParams.topMargin = dp(41);
        cell.addView(ivLabel, ivParams);

        // The "name" field wins when present, and SpeciesNames supplies the fallback. The optional
        // symbol is appended, so the dialog title and accessibility text include it.
        String name = row.optString("name", SpeciesNames.get(context, row.optInt("species_id")))
                + FeedOptional.symbol(row);
        if (!FeedOptional.symbol(row).isEmpty()) {
            TextView optional = new TextView(context);
            optional.setText(FeedOptional.symbol(row).trim());
            optional.setTextSize(12);
            optional.setTextColor(ink);
            cell.addView(optional, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        }
        // Spoken as part of the cell's content description, e.g. iv 87.9 gives "<name>, IV 87",
        // floored the same way as the badge.
        String description = name + (Double.isNaN(iv) ? "" : ", IV " + (int) Math.floor(iv));
        TextView distance = new TextView(context);
        distance.setTextColor(0xffb9d3e2);
        distance.setGravity(Gravity.CENTER);
        distance.setSingleLine(true);
        distance.setIncludeFontPadding(false);
        // The text shrinks from 10 sp down to 8 sp in 1 sp steps, so long distance strings fit the
        // single 52 dp line.
        distance.setAutoSizeTextTypeUniformWithConfiguration(
                8, 10, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        FrameLayout.LayoutParams distanceParams = new FrameLayout.LayoutParams(
                -1, dp(15), Gravity.TOP);
        distanceParams.topMargin = dp(56);
        cell.addView(distance, distanceParams);
        // The distance text is left empty here; refreshDistances, called at the end of fill(),
        // sets it and then updates it every tick.
        distances.add(new DistanceCell(row, distance, cell, description));

        cell.setOnClickListener(view -> destination(row, name));
        cell.setOnLongClickListener(view -> {
            card(row, name, iv);
            return true;
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(72));
        params.bottomMargin = dp(2);
        cell.setLayoutParams(params);
        return cell;
    }

    /**
     * Recomputes each cell's distance from travel's display origin and writes the label and
     * content description only when they changed, avoiding a relayout every second.
     */
    private void refreshDistances() {
        FeedDistance.Origin origin = travel.displayOrigin();
        for (DistanceCell entry : distances) {
            // Missing coordinates reach FeedDistance.metres as NaN. A rejected owner snapshot
            // forces infinity, which selects the unavailable-location wording below.
            double metres = GameAccount.accepts(entry.owner)
                    ? FeedDistance.metres(origin,
                    entry.row.optDouble("latitude", Double.NaN),
                    entry.row.optDouble("longitude", Double.NaN))
                    : Double.POSITIVE_INFINITY;
            String label = FeedDistance.text(metres, Locale.getDefault());
            if (!label.contentEquals(entry.label.getText())) entry.label.setText(label);
            String text = entry.description + ". "
                    + (Double.isFinite(metres)
                    ? label + " " + UiStrings.t("de ti")
                    : UiStrings.t("Ubicación no disponible"))
                    + UiStrings.t(". Toca para elegir cómo llegar, mantén pulsado para ver la ficha.");
            CharSequence existingText = entry.cell.getContentDescription();
            if (!text.contentEquals(existingText == null ? "" : existingText)) {
                entry.cell.setContentDescription(text);
            }
        }
    }

    /**
     * Opens a walk-or-fly chooser. The account snapshot taken now is rechecked when a button is
     * pressed, so a switch made while the dialog is open just closes it.
     */
    private void destination(JSONObject row, String name) {
        AccountSession.Snapshot owner = GameAccount.snapshot();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(18), dp(22), dp(12));
        content.setBackground(shape(0xff0a1421, 22, 0));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        PokemonIcons.load(image, row.optInt("species_id"));
        content.addView(image, new LinearLayout.LayoutParams(-1, dp(84)));
        TextView title = new TextView(context);
        title.setText(name);
        title.setTextColor(ink);
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        content.addView(title);
        TextView subtitle = new TextView(context);
        subtitle.setText(travel.distance(row) + "\n" + UiStrings.t("¿Cómo quieres llegar?"));
        subtitle.setTextColor(muted);
        subtitle.setTextSize(15);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(8), 0, dp(12));
        content.addView(subtitle);

        AlertDialog dialog = new AlertDialog.Builder(context,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(content)
                .setNegativeButton(UiStrings.t("Cancelar"), null)
                .create();

        // true walks to the encounter, false teleports there.
        Consumer<Boolean> moveTo = walk -> {
            if (!GameAccount.accepts(owner)) {
                dialog.dismiss();
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            if (row.optLong("expires_at") <= now) {
                dialog.dismiss();
                Toast.makeText(context, UiStrings.t("Ese encuentro ya caducó."), Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog stays open here, so the user can pause the route and press a button
            // again.
            if (MapNavigation.routeBlocks()) {
                Toast.makeText(context,
                        UiStrings.t("Pausa la ruta antes de elegir otro destino."),
                        Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            // The row is not rechecked here because the expiry test above already ran; fly()
            // repeats it since the card dialog also calls fly().
            if (walk) NativeGpsService.walkTo(context, null, row.optDouble("latitude"), row.optDouble("longitude"), true);
            else fly(row);
        };
        LinearLayout buttons = new LinearLayout(context);
        content.addView(buttons);
        // Each iteration captures its own walk value, so the mint button walks and the gold one
        // flies.
        for (boolean walk : new boolean[]{true, false}) {
            Button button = new Button(context);
            button.setAllCaps(false);
            button.setText(UiStrings.t(walk ? "Caminar" : "Volar"));
            button.setTextColor(navy);
            button.setBackground(shape(walk ? mint : gold, 14, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            buttons.addView(button, params);
            button.setOnClickListener(view -> moveTo.accept(walk));
        }
        // The overlay window type lets the dialog appear above other apps, like the strip itself.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
    }

    private void fly(JSONObject row) {
        long now = System.currentTimeMillis() / 1000;
        if (row.optLong("expires_at") <= now) {
            Toast.makeText(context, UiStrings.t("Ese encuentro ya caducó."), Toast.LENGTH_SHORT).show();
            // The build state is reset so the next tick recomputes top() immediately and drops the
            // expired row, instead of waiting up to ten seconds.
            lastBuild = 0;
            feedUpdated = -1;
            return;
        }
        NativeGpsService.teleport(context, row);
    }

    private void card(JSONObject row, String name, double iv) {
        // Whole minutes are floored and clamped at 0, e.g. expiry 130 s ahead shows 2 min and an
        // already-passed expiry shows 0.
        long minutes = Math.max(0, (row.optLong("expires_at")
                - System.currentTimeMillis() / 1000) / 60);
        // Whole values drop the decimal: 100.0 gives "IV 100%", while 91.1 gives "IV 91.1%".
        String stats = (Double.isNaN(iv) ? "IV ?" : String.format(Locale.getDefault(),
                iv == Math.rint(iv) ? "IV %.0f%%" : "IV %.1f%%", iv))
                + " · PC "
                + (row.has("cp") && !row.isNull("cp") ? row.optInt("cp") : "?")
                + " · Nv " + FeedStore.levelText(row)
                + "\n" + travel.distance(row)
                .replace(UiStrings.t(" desde GPS actual"), "")
                .replace(UiStrings.t(" desde centro del feed · GPS sin lectura"), "")
                + UiStrings.t(" · caduca en ") + minutes + " min";
        AlertDialog dialog = new AlertDialog.Builder(context,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(name + " #" + row.optInt("species_id"))
                .setMessage(stats + (FeedOptional.labels(row).isEmpty()
                        ? "" : "\n" + FeedOptional.labels(row)))
                .setPositiveButton(UiStrings.t("Volar aquí"), (item, value) -> fly(row))
                .setNeutralButton(UiStrings.t("Copiar coordenadas"), (item, value) -> {
                    // Locale.US keeps '.' as the decimal mark, so the ", " separator stays
                    // unambiguous in any device locale.
                    String coordinates = String.format(Locale.US,
                            "%.6f, %.6f", row.optDouble("latitude"), row.optDouble("longitude"));
                    context.getSystemService(ClipboardManager.class).setPrimaryClip(
                            ClipData.newPlainText(UiStrings.t("Coordenadas del feed"), coordinates));
                    Toast.makeText(context, UiStrings.t("Coordenadas copiadas"), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(UiStrings.t("Cerrar"), null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    /**
     * Snaps the strip to the saved side and clamps y between dp(24) and screenHeight - height -
     * dp(48). For example, with a 2000 px screen, a 600 px strip and density 2.75, any y above
     * 1268 becomes 1268.
     */
    private void place() {
        if (strip == null) return;
        // Before the first layout the size reads 0, so 60 x 80 dp is used as an estimate until a
        // later place() call.
        int width = strip.getWidth() > 0 ? strip.getWidth() : dp(60);
        int height = strip.getHeight() > 0 ? strip.getHeight() : dp(80);
        lp.x = FeedStore.prefs(context).getBoolean(RIGHT, true) ? screenWidth() - width : 0;
        lp.y = Math.max(dp(24), Math.min(lp.y, screenHeight() - height - dp(48)));
        try {
            windowManager.updateViewLayout(strip, lp);
        } catch (RuntimeException ignored) {
        }
    }

    // A tap on the handle folds or unfolds the strip, a drag moves it and remembers the side.
    private void drag(View handle) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;
            int x, y;
            boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        x = lp.x;
                        y = lp.y;
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - downX;
                        float deltaY = event.getRawY() - downY;
                        // Movement within the touch slop still counts as a tap, so small jitter
                        // folds the list instead of moving it.
                        if (Math.hypot(deltaX, deltaY) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                            moved = true;
                        }
                        if (moved) {
                            // Only x is clamped during the drag; y may go off screen until
                            // release, when place() clamps it.
                            lp.x = Math.max(0, Math.min(x + Math.round(deltaX), screenWidth() - strip.getWidth()));
                            lp.y = y + Math.round(deltaY);
                            try {
                                windowManager.updateViewLayout(strip, lp);
                            } catch (RuntimeException ignored) {
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            FeedStore.prefs(context).edit()
                                    .putBoolean(RIGHT, lp.x + strip.getWidth() / 2 > screenWidth() / 2)
                                    .putInt(POSITION_KEY, lp.y)
                                    .apply();
                            place();
                        } else {
                            // performClick keeps accessibility click handling; the fold flag is
                            // then inverted and fill() redraws in the new state.
                            view.performClick();
                            FeedStore.prefs(context).edit()
                                    .putBoolean(FOLDED, !FeedStore.prefs(context).getBoolean(FOLDED, false))
                                    .apply();
                            fill();
                        }
                        return true;
                    // A cancelled gesture is consumed but saves nothing, leaving the strip
                    // wherever the last move put it.
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Returns a rounded rectangle with its radius in dp; a stroke color of 0 means no border,
     * otherwise a 1 dp outline is drawn.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radius));
        if (stroke != 0) background.setStroke(dp(1), stroke);
        return background;
    }
}
