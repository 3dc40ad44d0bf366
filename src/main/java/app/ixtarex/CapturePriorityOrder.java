package app.ixtarex;

final class CapturePriorityOrder {
    private final int maximum;
    private String order;
    private String beforeDrag;
    private char dragging;

    CapturePriorityOrder(String order, int maximum) {
        if (maximum < 1 || maximum > 9 || !CaptureLoadout.validOrder(order, maximum))
            throw new IllegalArgumentException("Invalid priority order");
        this.maximum = maximum;
        this.order = order;
    }

    String selected() { return order; }
    String unselected() {
        StringBuilder remaining = new StringBuilder();
        for (char slot = '1'; slot < '1' + maximum; slot++)
            if (order.indexOf(slot) < 0) remaining.append(slot);
        return remaining.toString();
    }
    boolean dragging() { return beforeDrag != null; }

    boolean select(char slot, boolean checked) {
        if (dragging() || slot < '1' || slot >= '1' + maximum) return false;
        String next = checked ? order.indexOf(slot) < 0 ? order + slot : order
                : order.replace(String.valueOf(slot), "");
        if (next.equals(order)) return false;
        order = next;
        return true;
    }

    boolean begin(char slot) {
        if (dragging() || order.indexOf(slot) < 0) return false;
        dragging = slot;
        beforeDrag = order;
        return true;
    }

    int moveToSlot(int target) {
        if (!dragging()) return -1;
        int from = order.indexOf(dragging);
        int insertion = Math.max(0, Math.min(order.length(), target));
        // Removing the dragged entry shifts later insertion points left by one.
        int index = insertion > from ? insertion - 1 : insertion;
        if (from != index) {
            String without = order.replace(String.valueOf(dragging), "");
            order = without.substring(0, index) + dragging + without.substring(index);
        }
        return index;
    }

    boolean moveBy(char slot, int direction) {
        if (dragging() || direction != -1 && direction != 1) return false;
        String next = CaptureLoadout.move(order, order.indexOf(slot), direction);
        if (next.equals(order)) return false;
        order = next;
        return true;
    }

    boolean finish(boolean saved) {
        if (!dragging()) return false;
        boolean changed = saved && !order.equals(beforeDrag);
        if (!saved) order = beforeDrag;
        beforeDrag = null;
        dragging = 0;
        return changed;
    }
}
