package app.ixtarex;

final class RaidRoutePolicy {
	static final int MAX = 30;

	static boolean eligible(int kind, int flags, int species, String incident,
			long start, long end, long now) {
		return kind == 1 && (flags & 0x82) == 0 && species > 0 && incident != null
				&& incident.matches("[0-9a-f]{2,40}") && (incident.length() & 1) == 0
				&& start > 0 && start <= now && end > now + 60_000;
	}

	static boolean advance(int state, int flags) {
		return (state == 8 && (flags & 7) == 7)
				|| (state == 9 && (flags & 1) != 0);
	}

	static boolean recoverReward(boolean paused, boolean reconciliationPause,
			boolean stopping, boolean raid, boolean acting,
			int state, int flags) {
		return paused && reconciliationPause && !stopping && raid && acting
				&& ((state == 7 && (flags & 2) != 0)
				|| (state == 8 && (flags & 7) == 7));
	}

	static boolean shouldPause(boolean needsObserver, boolean raid,
			boolean selected, boolean editable) {
		return !needsObserver || !raid || !selected || !editable;
	}
}
