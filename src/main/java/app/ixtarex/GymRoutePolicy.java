package app.ixtarex;

final class GymRoutePolicy {
    static final int MAX_GYMS = 30;

    static QueueChange clearQueue(boolean currentAccount, boolean routeActive,
            boolean noPendingAction, boolean unchanged) {
        if (!currentAccount) return QueueChange.ACCOUNT_CHANGED;
        if (routeActive) return QueueChange.ROUTE_ACTIVE;
        if (!noPendingAction) return QueueChange.ACTION_PENDING;
        return unchanged ? QueueChange.ALLOWED : QueueChange.QUEUE_CHANGED;
    }

    static boolean candidate(int kind, int team, boolean hasRaid, boolean inBattle,
            long raidBegin, long raidEnd, boolean hatched, long nowMillis,
            boolean includeNeutral) {
        if (kind != 1 || team < 0 || team > 3 || hasRaid || inBattle) return false;
        if (team == 0 && !includeNeutral) return false;
        return hatched || raidBegin <= 0 || raidBegin > nowMillis || raidEnd <= nowMillis;
    }

    static int controlMode(boolean configured, boolean routeActive, boolean automationBusy,
            boolean duplicate, boolean saturated, boolean autoEnabled) {
        if (!configured) return 0;
        if (routeActive && !automationBusy) {
            if (duplicate) return 3;
            return saturated ? 1 : 2;
        }
        return autoEnabled ? 2 : 0;
    }

    static long eggPriority(long raidBegin, long raidEnd,
            boolean hatched, long nowMillis) {
        return hatched || raidBegin <= nowMillis || raidEnd <= raidBegin
                ? Long.MAX_VALUE : raidBegin;
    }

    static boolean mayAdvance(int compatibility) {
        return (compatibility & 0x11) == 0
                && ((compatibility & 2) == 0 || (compatibility & 4) != 0)
                && (compatibility & 8) != 0;
    }

    static boolean mayContinue(boolean configured, boolean active, boolean automationIdle,
            boolean noDuplicateCurrent, boolean noDuplicateNext) {
        return configured && active && automationIdle && noDuplicateCurrent && noDuplicateNext;
    }

    static boolean raidActive(long begin, long end, boolean cancelled, long nowMillis) {
        return !cancelled && begin > 0L && begin <= nowMillis && end > nowMillis;
    }

    static boolean resources(boolean loaded, boolean busy, boolean whiteReady, boolean hasBalls,
            boolean nearby) {
        return loaded && !busy && whiteReady && hasBalls && !nearby;
    }

    enum QueueChange { ALLOWED, ACCOUNT_CHANGED, ROUTE_ACTIVE, ACTION_PENDING, QUEUE_CHANGED }
}
