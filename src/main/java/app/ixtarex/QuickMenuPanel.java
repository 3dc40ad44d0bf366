/*
 * Edits the quick-menu tile list as two stacked lists. The first holds rows for the ids already
 * chosen, which can be reordered by long-press drag or by accessibility actions, and removed. The
 * second holds rows for every other known id, which can be added up to the grid capacity. The
 * shared `order` list is the working copy: most edits write it through QuickMenuSettings.save and
 * then rebuild both lists with render. A drag instead changes it live, persists it only on a
 * successful drop and restores a snapshot otherwise. The column and row controls write the grid
 * size to preferences and re-render, so the capacity label and the dimmed rows follow the new
 * size.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/** Editor del orden y tamaño del mosaico de accesos rápidos. */
final class QuickMenuPanel extends JournalPanel {
    /**
     * Working copy of the chosen ids, read once at construction and only ever changed in place, so
     * the listeners and accessibility delegates built in render always see its current contents.
     */
    private final List<String> order;
    private LinearLayout visible;
    private LinearLayout available;
    private TextView capacityLabel;
    /**
     * Drag state. dragging holds the id being dragged and is null when no drag is running.
     * draggedRow is the view moved between positions, beforeDrag is the snapshot restored when a
     * drag does not end in a successful drop, and dragScroll is the nearest enclosing ScrollView.
     */
    private String dragging;
    private LinearLayout draggedRow;
    private List<String> beforeDrag;
    private ScrollView dragScroll;
    /**
     * Finger position in the coordinates of visible; autoScroll shifts it by the distance actually
     * scrolled so the reorder target stays under the finger.
     */
    private float dragY;
    private boolean inside, dropped;
    /**
     * Repeats every 40 ms for the length of a drag and stops itself once dragging is null. While
     * the finger is inside the list and within 72 dp of the scroll view's top or bottom edge, it
     * scrolls 12 dp toward that edge.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override public void run() {
            if (dragging == null) return;
            if (inside && dragScroll != null) {
                int[] visibleLocation = new int[2], scrollLocation = new int[2];
                visible.getLocationOnScreen(visibleLocation);
                dragScroll.getLocationOnScreen(scrollLocation);
                // Converts dragY to screen coordinates so it can be compared with the scroll
                // view's edges. For example, with the list at screen y 150, the scroll view at 200
                // and dragY 100, current is 250, which falls inside the top band and scrolls up.
                float current = visibleLocation[1] + dragY;
                int direction = current < scrollLocation[1] + dp(72) ? -dp(12) :
                    current > scrollLocation[1] + dragScroll.getHeight() - dp(72) ? dp(12) : 0;
                if (direction != 0) {
                    int before = dragScroll.getScrollY();
                    dragScroll.scrollBy(0, direction);
                    // Adds the real scroll delta rather than direction because scrollBy stops at
                    // the ends; at the top, a -12 request moves nothing and dragY stays unchanged.
                    dragY += dragScroll.getScrollY() - before;
                    moveAt(dragY);
                }
            }
            // Reposts even when nothing scrolled, so the edge check keeps running until clearDrag
            // removes the callback.
            postDelayed(this, 40);
        }
    };

    QuickMenuPanel(Context context) {
        super(context);
        // The column and row controls are built before visible exists, which is why their refresh
        // checks for null; the first refresh only sets the label text.
        order = QuickMenuSettings.read(context);
        heading(UiStrings.t("Tu minimenú"));
        text(UiStrings.t("Mantén pulsada una ficha y arrástrala para cambiar su orden. Se guarda al soltarla."), 14, 0xffaac0d0);
        layoutControl("Columnas", true);
        layoutControl("Filas", false);

        text(UiStrings.t("Orden de accesos"), 12, 0xff5fe0b7);
        capacityLabel = new TextView(context);
        capacityLabel.setTextColor(0xffaac0d0);
        capacityLabel.setTextSize(12);
        addView(capacityLabel);
        visible = new LinearLayout(context);
        visible.setOrientation(LinearLayout.VERTICAL);
        visible.setOnDragListener(this::drag);
        addView(visible);

        rule();
        text(UiStrings.t("AÑADIR ACCESOS"), 12, 0xff5fe0b7);
        available = new LinearLayout(context);
        available.setOrientation(LinearLayout.VERTICAL);
        addView(available);
        rule();
        // Replaces the contents rather than the list itself, because order is final and captured
        // by the row listeners.
        action("Restaurar orden original", () -> {
            order.clear();
            order.addAll(QuickMenuSettings.defaults());
            save();
        });
        render();
    }

    /**
     * Refuses once the order already holds capacity entries. With a 4×5 grid and the reserved
     * slot, capacity is 19, so a twentieth id only shows the toast. Otherwise the id is appended
     * at the end and the list is saved.
     */
    private void add(String id) {
        if (order.size() >= QuickMenuSettings.capacity(c)) {
            Toast.makeText(c, String.format(Locale.getDefault(), UiStrings.t("Máximo %d accesos · quita uno para añadir otro"), QuickMenuSettings.capacity(c)), Toast.LENGTH_SHORT).show();
            return;
        }
        order.add(id);
        save();
    }

    /** Control de columnas o filas con botones − / + y un selector al pulsar el valor. */
    private void layoutControl(String label, boolean columns) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = new TextView(c);
        value.setTextColor(0xffedf5fc);
        value.setTextSize(16);
        Runnable refresh = () -> {
            value.setText(UiStrings.t(label) + " · " + (columns ? QuickMenuSettings.columns(c) : QuickMenuSettings.rows(c)));
            if (visible != null && available != null) render();
        };
        // Clamps the request to 1..6 columns or 1..8 rows before storing, so pressing − at 1
        // stores 1 again and + at 6 columns stores 6. The same clamps are applied when reading.
        IntConsumer apply = size -> {
            FeedStore.prefs(c).edit().putInt(
                columns ? "quick_menu_columns" : "quick_menu_rows",
                Math.max(1, Math.min(columns ? 6 : 8, size))).apply();
            refresh.run();
        };
        row.addView(small("−", UiStrings.t(label), () ->
            apply.accept((columns ? QuickMenuSettings.columns(c) : QuickMenuSettings.rows(c)) - 1)),
            new LinearLayout.LayoutParams(dp(48), dp(48)));
        row.addView(value, new LinearLayout.LayoutParams(0, dp(48), 1));
        value.setGravity(Gravity.CENTER);
        row.addView(small("+", UiStrings.t(label), () ->
            apply.accept((columns ? QuickMenuSettings.columns(c) : QuickMenuSettings.rows(c)) + 1)),
            new LinearLayout.LayoutParams(dp(48), dp(48)));
        value.setOnClickListener(view -> {
            // The dialog offers the values 1..max, so the stored value minus one is the checked
            // index; picking index 2 stores 3.
            int max = columns ? 6 : 8, selected = (columns ? QuickMenuSettings.columns(c) : QuickMenuSettings.rows(c)) - 1;
            String[] choices = new String[max];
            for (int i = 0; i < max; i++) choices[i] = Integer.toString(i + 1);
            AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle(UiStrings.t(label))
                .setSingleChoiceItems(choices, selected, (choice, which) -> {apply.accept(which + 1); choice.dismiss();})
                .setNegativeButton(UiStrings.t("Cancelar"), null).create();
            // Gives the dialog an application-overlay window type instead of the default window
            // type of the builder's context.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
        });
        addView(row);
        refresh.run();
    }

    /**
     * Persists the whole order and rebuilds both lists. Every edit except dragging goes through
     * here; a drag saves only when it ends.
     */
    private void save() {
        QuickMenuSettings.save(c, order);
        render();
    }

    private Button small(String label, String description, Runnable click) {
        Button button = new Button(c);
        button.setAllCaps(false);
        button.setText(UiStrings.t(label));
        button.setTextSize(20);
        button.setTextColor(0xffedf5fc);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(0xff213549);
        button.setContentDescription(description);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Builds the part shared by both lists: the badge, then the title in bold, which takes the
     * remaining width and wraps to at most two lines. Callers append their own buttons.
     */
    private LinearLayout row(String id) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(7), dp(4), dp(7));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff182c3e);
        background.setCornerRadius(dp(16));
        // Keeps the accent's RGB and forces alpha to 0x33, giving a faint outline in the tile's
        // colour.
        background.setStroke(dp(1), (0x33000000 | (QuickMenuAppearance.accent(id) & 0x00ffffff)));
        row.setBackground(background);
        row.addView(QuickMenuAppearance.badge(c, id), new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView name = new TextView(c);
        name.setText(UiStrings.t(QuickMenuSettings.title(id)));
        name.setTextColor(0xffedf5fc);
        name.setTextSize(15);
        name.setTypeface(null, Typeface.BOLD);
        name.setMaxLines(2);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        text.leftMargin = dp(12);
        row.addView(name, text);
        return row;
    }

    /**
     * Starts a drag only when none is running and the id is still in the order; returning true
     * consumes the long click. The order is snapshotted first so a cancelled drag can be undone.
     */
    private boolean begin(String id, LinearLayout shape) {
        if (dragging != null || !order.contains(id)) return false;
        dragging = id;
        draggedRow = shape;
        beforeDrag = new ArrayList<>(order);
        dropped = false;
        inside = true;
        // Starts from the row's vertical centre in visible's coordinates, the same space
        // DragEvent.getY reports to the listener attached to visible.
        dragY = shape.getTop() + shape.getHeight() / 2f;
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
        dragScroll = parent instanceof ScrollView ? (ScrollView) parent : null;
        // The id is passed as the local state that drag checks to ignore foreign drags; the clip
        // data itself is empty.
        if (!shape.startDragAndDrop(ClipData.newPlainText("Ixtarex", ""),
            new View.DragShadowBuilder(shape), id, 0)) {
            // If the system refuses to start the drag, all state is cleared and false lets the
            // long press go unconsumed.
            clearDrag();
            return false;
        }
        shape.setAlpha(0.35f);
        shape.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        post(autoScroll);
        return true;
    }

    /**
     * The target is the first row whose vertical midpoint lies below y, or the end if there is
     * none. For example, with midpoints 30, 90 and 150 and y = 100, the target is 2. The view
     * moves only when the index reported by QuickMenuOrder.move is non-negative and differs from
     * the old one, keeping the views in step with order.
     */
    private void moveAt(float y) {
        if (dragging == null || draggedRow == null) return;
        int target = visible.getChildCount();
        for (int i = 0; i < visible.getChildCount(); i++) {
            View child = visible.getChildAt(i);
            if (y < child.getTop() + child.getHeight() / 2f) {
                target = i;
                break;
            }
        }
        int from = order.indexOf(dragging), applied = QuickMenuOrder.move(order, dragging, target);
        if (applied < 0 || applied == from) return;
        visible.removeView(draggedRow);
        visible.addView(draggedRow, applied);
    }

    private boolean drag(View target, DragEvent event) {
        // Ignores any drag whose local state is not the current id; returning false then declines
        // further events from that drag.
        if (dragging == null || !dragging.equals(event.getLocalState())) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED: inside = true; return true;
            // Stores the position so autoScroll can keep working from it between location events.
            case DragEvent.ACTION_DRAG_LOCATION: inside = true; moveAt(dragY = event.getY()); return true;
            case DragEvent.ACTION_DRAG_EXITED: inside = false; return true;
            // dropped is set only here, so a drag released outside the list or cancelled reaches
            // ACTION_DRAG_ENDED with dropped still false.
            case DragEvent.ACTION_DROP: moveAt(event.getY()); dropped = true; return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Saves only when the drop landed in this list and was reported successful;
                // otherwise the live reordering is undone from the snapshot. In both cases render
                // rebuilds the rows so the opacity and positions match the order.
                boolean saved = dropped && event.getResult();
                if (saved) QuickMenuSettings.save(c, order);
                else { order.clear(); order.addAll(beforeDrag); }
                clearDrag();
                render();
                return true;
        }
        return true;
    }

    /**
     * Stops autoScroll and restores the dragged row's opacity before clearing the references,
     * because the opacity reset needs draggedRow.
     */
    private void clearDrag() {
        removeCallbacks(autoScroll);
        if (draggedRow != null) draggedRow.setAlpha(1f);
        dragging = null; draggedRow = null; beforeDrag = null; dragScroll = null; inside = dropped = false;
    }

    /**
     * Exposes move up and move down as scroll-backward and scroll-forward actions. Each swaps the
     * id with its neighbour, saves and re-renders.
     */
    private void accessibility(LinearLayout row, String id) {
        row.setFocusable(true);
        row.setContentDescription(UiStrings.t(QuickMenuSettings.title(id)));
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Looks the index up at query time, because the order changes after the delegate
                // is created. The first item offers no "up" and the last offers no "down".
                int index = order.indexOf(id);
                if (index > 0) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                    UiStrings.t("Subir")));
                if (index < order.size() - 1) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                    UiStrings.t("Bajar")));
            }

            @Override public boolean performAccessibilityAction(View host, int actionId, Bundle args) {
                int index = order.indexOf(id);
                if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && index > 0) {
                    Collections.swap(order, index, index - 1); save(); return true;
                }
                if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && index >= 0 && index < order.size() - 1) {
                    Collections.swap(order, index, index + 1); save(); return true;
                }
                return super.performAccessibilityAction(host, actionId, args);
            }
        });
    }
    /**
     * Rebuilds both lists from scratch on every change. Chosen rows beyond capacity stay listed
     * but at 45% opacity; with a capacity of 19, the twentieth entry onward is dimmed.
     */
    private void render() {
        capacityLabel.setText(String.format(Locale.getDefault(), UiStrings.t("Se muestran los primeros %d accesos. Arrastra tus favoritos al principio."), QuickMenuSettings.capacity(c)));
        visible.removeAllViews();
        available.removeAllViews();
        if (order.isEmpty()) {
            TextView empty = new TextView(c);
            empty.setText(UiStrings.t("Sin accesos. Podrás seguir abriendo este editor desde P."));
            empty.setTextColor(0xffaac0d0);
            visible.addView(empty);
        }
        for (String id : new ArrayList<>(order)) {
            LinearLayout row = row(id);
            row.setAlpha(order.indexOf(id) < QuickMenuSettings.capacity(c) ? 1f : 0.45f);
            // Both the row and its handle start the same drag on long press.
            row.setOnLongClickListener(value -> begin(id, row));
            accessibility(row, id);
            ImageView handle = new ImageView(c);
            handle.setImageDrawable(new PanelIcon(42, dp(20), QuickMenuAppearance.accent(id)));
            handle.setPadding(dp(11), dp(12), dp(11), dp(12));
            handle.setContentDescription(UiStrings.t("Arrastrar para ordenar") + " · " + UiStrings.t(QuickMenuSettings.title(id)));
            handle.setOnLongClickListener(value -> begin(id, row));
            row.addView(handle, new LinearLayout.LayoutParams(dp(44), dp(46)));
            row.addView(small("−", UiStrings.t("Quitar ") + UiStrings.t(QuickMenuSettings.title(id)), () -> {order.remove(id); save();}), new LinearLayout.LayoutParams(dp(44), dp(46)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, 0, 0, dp(8));
            visible.addView(row, params);
        }
        // The available list shows every known id not yet chosen, in IDS order; tapping the row or
        // its + button adds it.
        for (String id : QuickMenuSettings.IDS) {
            if (order.contains(id)) continue;
            LinearLayout row = row(id);
            row.addView(small("+", UiStrings.t("Añadir ") + UiStrings.t(QuickMenuSettings.title(id)), () -> add(id)), new LinearLayout.LayoutParams(dp(52), dp(46)));
            row.setOnClickListener(view -> add(id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, 0, 0, dp(8));
            available.addView(row, params);
        }
    }

    /**
     * Leaving the window mid-drag restores the snapshot without saving, so an unfinished reorder
     * is discarded.
     */
    @Override protected void onDetachedFromWindow() {
        if (dragging != null) {
            order.clear();
            order.addAll(beforeDrag);
            clearDrag();
        }
        super.onDetachedFromWindow();
    }
}
