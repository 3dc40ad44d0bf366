/*
 * Priority list for Poké Balls (slots 1-3) or berries (slots 1-5: Razz, Nanab, Pinap, Golden Razz,
 * Silver Pinap). Checked items come first, in the order they are used; unchecked ones follow in
 * slot order. The order is a string of distinct slot digits ("" = none) kept in a
 * CapturePriorityOrder and persisted through the caller's Storage after every change. Checked
 * rows are reordered by long-pressing the handle and dragging, or with the up/down buttons. A
 * drag that is not dropped on the list is undone. tr picks one of four texts by UI language.
 */
package app.ixtarex;

import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Drag-to-order ball or berry priority list. */
final class CapturePriorityPicker extends LinearLayout {
    interface Storage { String read(); void write(String order); }

    private final boolean ball;
    private final Storage storage;
    private final CapturePriorityOrder order;
    /** Row being dragged, or null; dropped records an ACTION_DROP inside the list. */
    private View draggedRow;
    private boolean dropped;

    CapturePriorityPicker(Context context, boolean ball, Storage storage) {
        super(context);
        this.ball = ball;
        this.storage = storage;
        order = new CapturePriorityOrder(storage.read(), ball ? 3 : 5);
        setOrientation(VERTICAL);
        setPadding(0, dp(4), 0, dp(4));
        setOnDragListener(this::drag);
        render();
    }

    static String tr(String es, String en, String pt, String fr) {
        switch (UiStrings.language()) {
            case "en": return en;
            case "pt": return pt;
            case "fr": return fr;
            default: return es;
        }
    }

    /** Checked rows (the order) first, then the unchecked ones; every row is a direct child. */
    private void render() {
        removeAllViews();
        String selected = order.selected();
        for (int i = 0; i < selected.length(); i++) row(selected.charAt(i), true);
        String rest = order.unselected();
        for (int i = 0; i < rest.length(); i++) row(rest.charAt(i), false);
    }

    private void row(char slot, boolean checked) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(2), dp(4), dp(2));
        GradientDrawable background = new GradientDrawable();
        background.setColor(checked ? 0xff182c3e : 0xff122233);
        background.setCornerRadius(dp(12));
        if (checked) background.setStroke(dp(1), 0x555fe0b7);
        row.setBackground(background);

        CheckBox box = new CheckBox(getContext());
        box.setText(name(slot));
        box.setTextColor(checked ? 0xffedf5fc : 0xffaac0d0);
        box.setTextSize(15);
        box.setButtonTintList(ColorStateList.valueOf(0xff5fe0b7));
        box.setChecked(checked);
        box.setOnCheckedChangeListener((view, value) -> {
            if (order.select(slot, value)) { save(); render(); }
        });
        row.addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (checked) {
            int position = order.selected().indexOf(slot);
            Button up = step("▲", tr("Subir", "Move up", "Subir", "Monter") + " · " + name(slot),
                    position > 0, () -> { if (order.moveBy(slot, -1)) { save(); render(); } });
            Button down = step("▼", tr("Bajar", "Move down", "Descer", "Descendre") + " · " + name(slot),
                    position < order.selected().length() - 1,
                    () -> { if (order.moveBy(slot, 1)) { save(); render(); } });
            row.addView(up, new LayoutParams(dp(40), dp(44)));
            row.addView(down, new LayoutParams(dp(40), dp(44)));
            ImageView handle = new ImageView(getContext());
            handle.setImageDrawable(new PanelIcon(42, dp(20), 0xff5fe0b7));
            handle.setPadding(dp(10), dp(12), dp(10), dp(12));
            handle.setContentDescription(tr("Arrastrar para ordenar", "Drag to reorder",
                    "Arraste para ordenar", "Faire glisser pour trier") + " · " + name(slot));
            handle.setOnLongClickListener(view -> begin(slot, row));
            row.addView(handle, new LayoutParams(dp(42), dp(44)));
            row.setOnLongClickListener(view -> begin(slot, row));
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(3), 0, dp(3));
        addView(row, params);
    }

    private Button step(String label, String description, boolean enabled, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(0xff5fe0b7);
        button.setBackgroundColor(0);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(description);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.3f);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private String name(char slot) {
        int id = slot - '0';
        return ball ? MightyCaptureNotice.item(id) : MightyCaptureNotice.berry(id);
    }

    private void save() {
        storage.write(order.selected());
    }

    private boolean begin(char slot, View row) {
        if (draggedRow != null || !order.begin(slot)) return false;
        draggedRow = row;
        dropped = false;
        if (!row.startDragAndDrop(ClipData.newPlainText("Ixtarex", ""),
                new View.DragShadowBuilder(row), slot, 0)) {
            // The system refused the drag: nothing moved, so the order is simply restored.
            order.finish(false);
            draggedRow = null;
            return false;
        }
        row.setAlpha(0.5f);
        return true;
    }

    private boolean drag(View target, DragEvent event) {
        if (draggedRow == null || !(event.getLocalState() instanceof Character)) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION: moveAt(event.getY()); return true;
            case DragEvent.ACTION_DROP: moveAt(event.getY()); dropped = true; return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Saved only after a drop on this list; otherwise finish(false) restores the
                // order from before the drag. Either way the rows are rebuilt from the order.
                if (order.finish(dropped && event.getResult())) save();
                draggedRow = null;
                render();
                return true;
        }
        return true;
    }

    /**
     * The target slot is the first checked row whose midpoint lies below y, or the end of the
     * checked rows. The dragged view follows the index CapturePriorityOrder reports.
     */
    private void moveAt(float y) {
        int selected = order.selected().length(), target = selected;
        for (int i = 0; i < selected && i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y < child.getTop() + child.getHeight() / 2f) { target = i; break; }
        }
        int from = indexOfChild(draggedRow), index = order.moveToSlot(target);
        if (index < 0 || index == from) return;
        removeView(draggedRow);
        addView(draggedRow, index);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
