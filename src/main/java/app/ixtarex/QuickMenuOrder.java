/*
 * Moves one quick-menu id to a new slot while dragging. target counts slots before the drag
 * (0..size), so a later slot shifts left by one once the id is taken out, as in
 * CapturePriorityOrder.moveToSlot: moving "a" of [a, b, c] to target 2 gives [b, a, c].
 */
package app.ixtarex;

import java.util.List;

final class QuickMenuOrder {
    /** Returns the new index of id, or -1 when id is not in the order. */
    static int move(List<String> order, String id, int target) {
        int from = order.indexOf(id);
        if (from < 0) return -1;
        int insertion = Math.max(0, Math.min(order.size(), target));
        int index = insertion > from ? insertion - 1 : insertion;
        if (index != from) {
            order.remove(from);
            order.add(index, id);
        }
        return index;
    }
}
