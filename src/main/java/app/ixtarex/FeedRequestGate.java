/*
 * Serialises feed requests so that only one runs at a time, in arrival order, at most once per
 * policy interval, and never during a rate-limit backoff. Callers enter through execute. It takes
 * a ticket in a bounded FIFO queue and waits on this object's monitor until the ticket is at the
 * head and the policy delay is zero. It then runs the task outside the lock. Each send and outcome
 * updates the shared policy and persists it through Store. A rate-limit response bumps epoch, so
 * every queued caller gives up with Deferred.
 */
package app.ixtarex;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

final class FeedRequestGate {
  interface Clock { long now(); long wall(); }
  interface Store { boolean save(long lastSend, long blockedUntil, int failures); }
  interface Task<T> { T run() throws IOException; }
  static class Deferred extends IOException { Deferred() { super("feed_wait"); } }
  static final class RateLimited extends Deferred {}
  static final class Cancelled extends IOException { Cancelled() { super("feed_cancelled"); } }

  private final FeedRequestPolicy policy = new FeedRequestPolicy();
  private final ArrayDeque<Long> queue = new ArrayDeque<>();
  private final Clock clock;
  private final Store store;
  /**
   * epoch changes only on a rate-limit response, serial numbers the tickets, and sent and rejected
   * count outcomes for diagnostic and logging.
   */
  private long epoch, serial, lastWall, sent, rejected;
  private boolean inFlight;

  FeedRequestGate(Clock clock, Store store, long lastWall, long blockedUntil, int failures) {
    this.clock = clock; this.store = store; this.lastWall = lastWall;
    policy.restore(clock.now(), clock.wall(), lastWall, blockedUntil, failures);
  }

  synchronized int queued() { return queue.size(); }
  synchronized long events() { return sent + rejected; }

  synchronized long waitingMillis() {
    // When idle and unblocked this reports 0, even if the interval has not elapsed, because
    // nothing is waiting on it.
    if (queue.isEmpty() && policy.blocked <= clock.now()) return 0;
    return policy.delay(clock.now());
  }
  synchronized String diagnostic() {
    return "sent=" + sent + " rejected=" + rejected + " queued=" + queue.size() +
        " in_flight=" + inFlight + " wait_ms=" + waitingMillis();
  }

  private boolean save() {
    // The monotonic deadline is converted to wall time for storage. For example, a block ending 30
    // 000 ms ahead at wall time W stores W + 30 000, and restore converts it back.
    long blockedUntil = policy.blocked > clock.now() ? clock.wall() + policy.blocked - clock.now() : 0;
    return store.save(lastWall, blockedUntil, policy.failures);
  }

  <T> T execute(BooleanSupplier keep, Task<T> task) throws IOException {
    long ticket, generation;
    synchronized (this) {
      // Admission fails fast instead of waiting when 8 callers are already queued or a backoff is
      // running.
      if (queue.size() >= 8 || policy.blocked > clock.now())
        throw new Deferred();
      ticket = ++serial; generation = epoch; queue.addLast(ticket);
      notifyAll();
    }
    boolean sending = false;
    try {
      while (true) {
        if (Thread.currentThread().isInterrupted())
          throw new java.io.InterruptedIOException("Feed interrupted");
        if (!keep.getAsBoolean()) throw new Cancelled();
        long delay;
        synchronized (this) {
          // A rate limit since this caller queued has changed epoch, so the caller leaves instead
          // of waiting in a queue that was cleared.
          if (generation != epoch) throw new Deferred();
          delay = policy.delay(clock.now());
          // inFlight stays true until the finally block, so the next ticket cannot start while a
          // task is still running, even after the interval has passed.
          if (!inFlight && !queue.isEmpty() && queue.peekFirst() == ticket && delay == 0) {
            queue.removeFirst(); inFlight = sending = true;
            policy.sent(clock.now()); lastWall = clock.wall();
            // The send time is persisted before the request goes out, so a restart still honours
            // the interval. If it cannot be stored, the task never runs.
            if (!save()) throw new IOException("Feed budget could not be saved");
            sent++; break;
          }
          // Poll at most every 250 ms while waiting for the turn or the budget.
          try { wait(delay > 0 ? Math.min(250, delay) : 250); }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("Feed interrupted"); }
        }
      }
      if (!keep.getAsBoolean()) throw new Cancelled();
      T value = task.run();
      synchronized (this) { policy.success(); save(); }
      if (!keep.getAsBoolean()) throw new Cancelled();
      return value;
    } catch (RateLimited e) {
      synchronized (this) {
        // A 429 from the task arrives as RateLimited. The backoff starts, all waiting tickets are
        // dropped and woken, and the exception still reaches this caller.
        policy.rejected(clock.now()); rejected++; epoch++; queue.clear(); save(); notifyAll();
      }
      throw e;
    } finally {
      synchronized (this) {
        // Runs on every exit path: it removes a ticket that was never sent and frees the in-flight
        // slot so waiters re-check.
        queue.remove(ticket);
        if (sending) inFlight = false;
        notifyAll();
      }
    }
  }
}
