/*
 * Gives the app one process-wide request gate. It builds the gate lazily, backed by
 * SharedPreferences so the last send, the backoff deadline and the failure count survive restarts,
 * and routes feed POSTs through it. query copies the body, runs the signed call under the gate,
 * maps HTTP 429 to RateLimited and logs the gate counters when they change. The remaining helpers
 * turn the gate's wait into user-facing text.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class FeedRequests {
  private static FeedRequestGate gate;
  private static long logged = -1;

  private static synchronized FeedRequestGate gate(Context c) {
    if (gate == null) {
      SharedPreferences p = c.getApplicationContext()
          .getSharedPreferences("feed_budget", Context.MODE_PRIVATE);
      gate = new FeedRequestGate(new FeedRequestGate.Clock() {
        @Override public long now() { return SystemClock.elapsedRealtime(); }
        @Override public long wall() { return System.currentTimeMillis(); }
      }, (last, blocked, failures) -> p.edit()
          .putLong("last_send", last).putLong("blocked_until", blocked)
          .putInt("failures", failures).commit(),
          p.getLong("last_send", 0), p.getLong("blocked_until", 0), p.getInt("failures", 0));
    }
    return gate;
  }

  static JSONObject query(Context c, JSONObject body, java.util.function.BooleanSupplier keep)
      throws java.io.IOException {
    // execute can block for the whole interval or backoff, so a call on the main thread is refused
    // outright.
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
      throw new java.io.IOException("Feed request on main thread");
    final JSONObject frozen;
    // Copying through the string form keeps later edits to the caller's object out of a request
    // that may run after a long wait.
    try { frozen = new JSONObject(body.toString()); }
    catch (JSONException e) { throw new java.io.IOException(e); }
    FeedRequestGate q = gate(c);
    try {
      return q.execute(keep, () -> {
        try { return ApiClient.signed(c, "POST", "/v1/feed", frozen); }
        catch (ApiClient.ApiException e) {
          if (e.status == 429) throw new FeedRequestGate.RateLimited();
          throw e;
        }
      });
    } finally { log(q); }
  }

  private static synchronized void log(FeedRequestGate q) {
    long events = q.events();
    // Logs once per new send or rejection instead of on every call.
    if (events == logged) return;
    logged = events;
    Log.i("IxtarexFeed", "FEED_BUDGET " + q.diagnostic());
  }

  static boolean sameCenter(Context c, double latitude, double longitude) {
    try {
      double[] center = FeedStore.center(c);
      return TravelMath.metres(latitude, longitude, center[0], center[1]) <= 100.0;
    } catch (Exception e) { return false; }
  }

  static String waiting(Context c) {
    long millis = gate(c).waitingMillis();
    return millis > 0 ? String.format(Locale.getDefault(),
        UiStrings.t("Próxima consulta del feed en %d s"), (millis + 999) / 1000) : "";
  }
  static String failure(Context c, Exception error) {
    String waiting = waiting(c);
    // A pending wait takes priority over the error text, so the user sees when the next query can
    // run.
    return waiting.isEmpty() ? UiStrings.t(error instanceof FeedRequestGate.Cancelled
        ? "Actualizando la ubicación del feed"
        : "El feed no respondió · volveremos a consultar") : waiting;
  }
}
