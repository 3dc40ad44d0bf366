/*
 * Decides which capture results become an on-screen notice and hands at most one notice per result
 * to CaptureBridge. Results are first filtered by owner, deduplicated by owner and event id, and
 * dropped when hidden or flagged in their presentation bits. The remaining result tries a hundo
 * notice, then a mighty notice, then a shiny notice, then a sound notice, and otherwise falls back
 * to a generic notice. The two bounded key sets carry state between calls, and close() empties
 * them and blocks all later results.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedHashSet;
import java.util.Locale;

final class CaptureResultOverlay {
  interface Visibility { boolean mayShow(); }

  private final Context context; private final Visibility visibility;
  /**
   * Holds "owner:eventId" keys in insertion order so the oldest key can be evicted once there are
   * more than 256.
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  /**
   * Holds "owner:capturedId" keys for which a hundo notice was accepted, bounded at 256 the same
   * way.
   */
  private final LinkedHashSet<String> perfect = new LinkedHashSet<>();
  private boolean closed;

  CaptureResultOverlay(Context context, Handler handler, Visibility visibility) {
    this.context = context; this.visibility = visibility;
  }

  /**
   * True only for a CAPTURED result with 15/15/15 IVs, a real owner (not "-") and a captured id
   * that PokemonSoundPolicy accepts.
   */
  static boolean confirmedHundo(CaptureResult result) {
    return result.outcome == CaptureResult.Outcome.CAPTURED && result.attack == 15
        && result.defense == 15 && result.stamina == 15 && !result.owner.equals("-")
        && PokemonSoundPolicy.validId(result.capturedId);
  }

  void accept(CaptureResult result) {
    // Results with owner "-" skip the current-owner check; any other owner must still be current.
    if (!result.owner.equals("-") && !CaptureBridge.resultOwnerCurrent(result.owner)) return;
    // A duplicate event key makes add return false, so each event is handled once; after close()
    // nothing is handled.
    if (closed || !seen.add(result.owner + ":" + result.eventId)) return;
    // Inserting the 257th key removes the first-inserted one, keeping the set at 256.
    if (seen.size() > 256) seen.remove(seen.iterator().next());
    String perfectKey = result.owner + ":" + result.capturedId;
    // Once a hundo notice was shown for this capture, later CAPTURED results for the same captured
    // id produce no second notice.
    if (result.outcome == CaptureResult.Outcome.CAPTURED && perfect.contains(perfectKey)) return;
    // This check comes after dedup, so a result dropped here still uses up its event key and will
    // not show later.
    if (!visibility.mayShow() || (result.presentation & 4) != 0) return;
    if (confirmedHundo(result)) {
      boolean shiny = Boolean.TRUE.equals(result.shiny);
      String title = (shiny ? "SHUNDO" : "HUNDO") + " · "
          + UiStrings.t("Captura confirmada");
      String ball = MightyCaptureNotice.item(result.ball);
      String berry = MightyCaptureNotice.berry(result.berry);
      String detail = "15/15/15 · IV 100%" + (ball.isEmpty() ? "" : " · " + ball)
          + (berry.isEmpty() ? "" : " · " + berry);
      // The key is recorded only when the bridge accepts the hundo notice; otherwise the normal
      // notice path below still runs.
      if (CaptureBridge.hundoNotice(result, title,
          SpeciesNames.get(context, result.speciesId), detail)) {
        perfect.add(perfectKey);
        if (perfect.size() > 256) perfect.remove(perfect.iterator().next());
        return;
      }
    }
    if (result.confirmedMighty() && MightyCaptureNotice.show(context, result)) return;
    String prefix = result.eventId.startsWith("research-")
        ? UiStrings.t("Investig.") + " · " : "";
    String pokemon = SpeciesNames.get(context, result.speciesId)
        + (Boolean.TRUE.equals(result.shiny) ? " ✨" : "");
    // Example: 15/14/13 sums to 42, and 42*100/45 gives "IV 93.3% · 15/14/13", with the decimal
    // mark taken from the default locale.
    String iv = result.hasIv()
        ? String.format(Locale.getDefault(), "IV %.1f%% · %d/%d/%d",
              (result.attack + result.defense + result.stamina) * 100.0 / 45.0,
              result.attack, result.defense, result.stamina)
        : UiStrings.t("IV sin confirmar");
    String detail = UiStrings.t(result.detail());
    if (detail != null && !detail.isEmpty()) iv += " · " + detail;
    // A shiny capture first tries the dedicated shiny notice. If that is refused, it tries the
    // sound notice, which also needs both ids to be valid, and then the generic notice.
    if (result.outcome == CaptureResult.Outcome.CAPTURED && Boolean.TRUE.equals(result.shiny)) {
      String shinyBall = MightyCaptureNotice.item(result.ball);
      String shinyBerry = MightyCaptureNotice.berry(result.berry);
      String shinyDetail = prefix + UiStrings.t("¡Shiny capturado!") + " · " + iv
          + (shinyBall.isEmpty() ? "" : " · " + shinyBall)
          + (shinyBerry.isEmpty() ? "" : " · " + shinyBerry);
      if (CaptureBridge.shinyNotice(result, UiStrings.t("✨ SHINY"), SpeciesNames.get(context,
          result.speciesId), shinyDetail)) return;
    }
    if (result.outcome == CaptureResult.Outcome.CAPTURED && Boolean.TRUE.equals(result.shiny)
        && PokemonSoundPolicy.validId(result.encounterId)
        && PokemonSoundPolicy.validId(result.capturedId)) {
      if (CaptureBridge.soundNotice(result.owner, "capture", 2,
          prefix + UiStrings.t(result.header()), pokemon, iv)) return;
    }
    // Generic fallback, reached when no earlier notice returned: FLED results pass 2 as the level
    // and all others pass 1.
    CaptureBridge.notice("capture", result.outcome == CaptureResult.Outcome.FLED ? 2 : 1, 5000,
        prefix + UiStrings.t(result.header()), pokemon, iv);
  }

  void configurationChanged() {}
  void visibilityChanged(boolean visible) { if (!visible) CaptureBridge.clearNotices(); }
  boolean isShowing() { return CaptureBridge.noticeShowing(); }
  /**
   * Setting closed first makes any later accept() return at once, even though the sets are empty.
   */
  void close() { closed = true; CaptureBridge.clearNotices(); seen.clear(); perfect.clear(); }
}
