/*
 * Lets at most one mock-location command be in flight: the caller asks next(now) for work and
 * reports its result to complete(). start and stop set whether mocking is wanted, and offer keeps
 * only the newest value, so rapid updates collapse into one publish. After a failure next()
 * returns nothing for 2000 units of the caller's clock.
 */
package app.ixtarex;

final class MockLocationQueue<T> {
    enum Kind { ENABLE, PUBLISH, DISABLE }

    static final class Command<T> {
        final Kind kind; final T value;
        Command(Kind kind, T value) { this.kind=kind; this.value=value; }
    }

    /**
     * mayBeEnabled is set as soon as ENABLE is handed out, before it succeeds, so stopping after
     * an enable of unknown outcome still sends DISABLE.
     */
    private boolean desired, enabled, mayBeEnabled; private long retryAt;
    private T latest; private Command<T> active;

    void start() { desired=true; latest=null; }
    void stop() { desired=false; latest=null; }
    void offer(T value) { if(desired) latest=value; }

    /**
     * Picks in priority order: enable first, then publish the newest value, then disable once
     * stopped. Returns null while a command is active, during the backoff or when nothing is due;
     * a returned command stays active until complete() is called.
     */
    Command<T> next(long now) {
        if(active!=null || now<retryAt) return null;
        if(desired && !enabled) { active=new Command<>(Kind.ENABLE,null); mayBeEnabled=true; }
        else if(desired && latest!=null) { active=new Command<>(Kind.PUBLISH,latest); latest=null; }
        else if(!desired && mayBeEnabled) active=new Command<>(Kind.DISABLE,null);
        return active;
    }

    void complete(boolean success, long now) {
        // Every complete() must match an earlier non-null next().
        if(active==null) throw new IllegalStateException("No mock command in flight");
        if(success) {
            if(active.kind==Kind.ENABLE) enabled=true;
            else if(active.kind==Kind.DISABLE) { enabled=false; mayBeEnabled=false; }
            retryAt=0;
        } else {
            // A failed publish forces a fresh ENABLE and keeps its value for replay.
            if(active.kind==Kind.PUBLISH) { enabled=false; if(desired && latest==null) latest=active.value; }
            // A failed ENABLE or DISABLE changes no flags, so the same command comes back after
            // the wait; e.g. failing at now=10000 blocks until 12000.
            retryAt=now+2_000;
        }
        active=null;
    }
}
