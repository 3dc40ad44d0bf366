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

    static boolean candidate(int kind, int team, boolean ownTeam, boolean inBattle,
            long raidBegin, long raidEnd, boolean hatched, long nowMillis,
            boolean includeNeutral) {
        if (kind != 1 || team < 0 || team > 3 || ownTeam || inBattle) return false;
        if (team == 0 && !includeNeutral) return false;
        return hatched || raidBegin <= 0 || raidBegin > nowMillis || raidEnd <= nowMillis;
    }

    static int controlMode(boolean configured, boolean routeActive, boolean paused,
            boolean returning, boolean acting, boolean watching) {
        if (!configured) return 0;
        if (routeActive && !paused) {
            if (returning) return 3;
            return acting ? 1 : 2;
        }
        return watching ? 2 : 0;
    }

    static long eggPriority(long raidBegin, long raidEnd,
            boolean hatched, long nowMillis) {
        return hatched || raidBegin <= nowMillis || raidEnd <= raidBegin
                ? Long.MAX_VALUE : raidBegin;
    }

    static boolean mayAdvance(int flowFlags) {
        return (flowFlags & 0x11) == 0
                && ((flowFlags & 2) == 0 || (flowFlags & 4) != 0)
                && (flowFlags & 8) != 0;
    }

    static boolean mayContinue(boolean configured, boolean active, boolean automationIdle,
            boolean noDuplicateCurrent, boolean noDuplicateNext) {
        return configured && active && automationIdle && noDuplicateCurrent && noDuplicateNext;
    }

    static boolean raidActive(long begin, long end, boolean cancelled, long nowMillis) {
        return !cancelled && begin > 0L && begin <= nowMillis && end > nowMillis;
    }

    static boolean resources(boolean running, boolean paused, boolean walking, boolean mapVisible,
            boolean protectionBlocked) {
        return running && !paused && walking && mapVisible && !protectionBlocked;
    }

    enum QueueChange { ALLOWED, ACCOUNT_CHANGED, ROUTE_ACTIVE, ACTION_PENDING, QUEUE_CHANGED }
}
