package app.ixtarex;

final class RaidRoutePolicy {
	static final int MAX = 30;

	static boolean eligible(int phase, int flags, int index, String id,
			long started, long ends, long now) {
		return phase == 1 && (flags & 0x82) == 0 && index > 0 && id != null
				&& id.matches("[0-9a-f]{2,40}") && (id.length() & 1) == 0
				&& started > 0 && started <= now && ends > now + 60_000;
	}

	static boolean advance(int scene, int gate) {
		return (scene == 8 && (gate & 7) == 7)
				|| (scene == 9 && (gate & 1) != 0);
	}

	static boolean recoverReward(boolean supported, boolean database,
			boolean stop, boolean captureBusy, boolean remoteBusy,
			int scene, int gate) {
		return supported && database && !stop && captureBusy && remoteBusy
				&& ((scene == 7 && (gate & 2) != 0)
				|| (scene == 8 && (gate & 7) == 7));
	}

	static boolean shouldPause(boolean needsObserver, boolean raid,
			boolean selected, boolean editable) {
		return !needsObserver || !raid || !selected || !editable;
	}
}
