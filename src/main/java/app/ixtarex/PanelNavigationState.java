package app.ixtarex;

import java.util.LinkedHashMap;
import java.util.Map;

final class PanelNavigationState {
    private String page;
    private boolean pending;
    private long revision;
    private String account = "";
    private final Map<String, PagePositions> accounts = new LinkedHashMap<String, PagePositions>(
            8, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, PagePositions> eldest) {
            return size() > 8;
        }
    };

    long begin(String nextAccount, String nextPage, int currentScroll) {
        remember(currentScroll);
        if (nextAccount != null && !nextAccount.isEmpty()
                && !nextAccount.equals(account)) {
            account = nextAccount;
            page = null;
        }
        page = nextPage;
        pending = nextPage != null;
        revision++;
        return revision;
    }

    void remember(int currentScroll) {
        if (page == null || pending || account.isEmpty()) return;
        PagePositions positions = accounts.get(account);
        if (positions == null) {
            positions = new PagePositions();
            accounts.put(account, positions);
        }
        positions.put(page, Math.max(0, currentScroll));
    }

    void leave(int currentScroll) {
        remember(currentScroll);
        page = null;
        pending = false;
        revision++;
    }

    boolean is(String nextPage) { return nextPage.equals(page); }
    long revision() { return revision; }
    boolean current(long candidate) { return candidate == revision; }

    int target() {
        PagePositions positions = accounts.get(account);
        return page == null || positions == null ? 0 : positions.getOrDefault(page, 0);
    }

    void restored(long candidate, int currentScroll) {
        if (!current(candidate)) return;
        pending = false;
        remember(currentScroll);
    }

    private static final class PagePositions extends LinkedHashMap<String, Integer> {
        PagePositions() { super(32, .75f, true); }
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > 64;
        }
    }
}
