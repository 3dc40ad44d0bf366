/*
 * Keeps the state of a shiny-search screen drawn by a receiver and turns it into text command
 * lines for it. bind resets everything and sets whether the receiver speaks this protocol, and ack
 * records its reply: a display mode plus two hit rectangles, valid for 1.5 seconds. commands is
 * called repeatedly with a sequence token and returns a SHINYVIEW line, SHINYDECOR and SHINYBATCH
 * lines while a search is shown, then up to 32 SHINYART2 chunks of one species artwork. Artwork
 * waits in noticeArt, and upload progress (artwork, offset, uploading) carries over between calls,
 * so one image spans several calls.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class ShinyScreen {
  static final int ART_SIZE = 128;
  /**
   * Species whose upload finished, mapped to the exact cached Bitmap that was sent. Insertion
   * order lets the oldest be evicted past 16 entries, and reference equality with the cache
   * decides whether a species must be sent again.
   */
  private static final LinkedHashMap<Integer, Bitmap> sent = new LinkedHashMap<>();
  /**
   * Species waiting for an artwork upload, oldest first.
   */
  private static final LinkedHashSet<Integer> noticeArt = new LinkedHashSet<>();
  private static volatile boolean protocol, visible;
  private static volatile int ack;
  /**
   * Written by ack without a lock; displayed treats an ack older than 1500 ms as absent.
   */
  private static volatile long ackAt;
  /**
   * Two rectangles stored as left, top, width and height in screen fractions. ack swaps in a new
   * array instead of writing into this one, and hitBounds hands out copies.
   */
  private static volatile float[] hitBounds = new float[8];
  /**
   * Hex text of the image being uploaded, empty when there is none. offset counts the characters
   * already emitted, and uploading is that image's species number.
   */
  private static String artwork = "";
  private static int offset, uploading;
  private static Bitmap uploadingSource;

  /**
   * Also drops a partly sent image and the sent map, so after a rebind every species is uploaded
   * again.
   */
  static synchronized void bind(boolean enabled) {
    protocol = enabled;
    visible = false;
    ack = 0;
    ackAt = 0;
    offset = 0;
    uploading = 0;
    artwork = "";
    sent.clear();
    noticeArt.clear();
  }

  static synchronized void noticeArtwork(Context context, int rawSpecies) {
    if (rawSpecies < 1 || rawSpecies > 1025) return;
    noticeArtwork(context, rawSpecies, false);
  }

  /**
   * Shiny artwork uses the species number plus 2000, so 25 becomes 2025. Only the 4 most recent
   * requests are kept, dropping the oldest by insertion order, and re-adding a queued species does
   * not move it.
   */
  static synchronized void noticeArtwork(Context context, int rawSpecies, boolean shiny) {
    if (rawSpecies < 1 || rawSpecies > 1025) return;
    int species = rawSpecies + (shiny ? 2000 : 0);
    ShinyArtwork.request(context, species);
    noticeArt.add(species);
    while (noticeArt.size() > 4) noticeArt.remove(noticeArt.iterator().next());
  }

  static boolean supported() { return protocol; }

  /**
   * Exactly 11 fields: field 2 is the mode 0 to 2, and fields 3 to 10 are eight integers in
   * millionths, so 500000 becomes 0.5.
   */
  static void ack(String[] fields) throws IOException {
    if (fields.length != 11) throw new IOException("Invalid shiny geometry");
    float[] values = new float[8];
    for (int index = 0; index < 8; index++)
      values[index] = (float) CaptureProtocol.number(fields[3 + index], 0, 1_000_000) / 1_000_000f;
    hitBounds = values;
    ack = (int) CaptureProtocol.number(fields[2], 0, 2);
    ackAt = SystemClock.elapsedRealtime();
  }

  static float[] hitBounds() { return hitBounds.clone(); }

  /**
   * True only while the protocol is on, the last mode was nonzero and it arrived less than 1500 ms
   * ago, so the overlay falls back once acks stop.
   */
  static boolean displayed() {
    return protocol && ack != 0 && SystemClock.elapsedRealtime() - ackAt < 1500;
  }

  /**
   * Mode 1 is the one that makes ShinyTouchOverlay cover the full screen height.
   */
  static boolean fullScreen() { return displayed() && ack == 1; }

  /**
   * On show, requests artwork for the display target and every target so that later commands calls
   * find it cached. Hiding only clears the flag.
   */
  static void visibility(Context context, boolean value) {
    visible = value;
    if (!value) return;
    ShinySearch.Target current = ShinySearch.displayTarget();
    if (current != null) ShinyArtwork.request(context, current.species);
    for (ShinySearch.Target target : ShinySearch.targets())
      ShinyArtwork.request(context, target.species);
  }

  /**
   * Locks this class and then ShinySearch.class, in that order, and returns an empty list when the
   * protocol is off.
   */
  static synchronized List<String> commands(
      Context context,
      String sequence,
      boolean live) {
    ArrayList<String> output = new ArrayList<>();
    if (!protocol) return output;
    synchronized (ShinySearch.class) {
    // Search content appears only when live, visible, active, owning the session and with no panel
    // open. Otherwise a SHINYVIEW with phase 0 and species 0 is still sent.
    boolean active =
        live && visible && ShinySearch.active() && ShinySearch.ownsSession() &&
            !OverlayService.panelOpen;
    ShinySearch.Target target = active ? ShinySearch.displayTarget() : null;
    // Phase 0 when inactive, 2 when economy mode is off or the search is paused, 1 otherwise.
    int phase = !active ? 0 : !ShinySearch.economyActive() || ShinySearch.paused() ? 2 : 1;
    String targetName = target == null
        ? UiStrings.t("Preparando búsqueda…")
        : target.row.optString("name", SpeciesNames.get(context, target.species));
    String summary = "";
    String individual = "";
    String hierarchy = UiStrings.t("Sin estadísticas verificadas");
    // Verified encounter stats win. Otherwise feed fields are shown with an unverified label, and
    // if the row has no positive cp, no 0 to 100 IV and no level, the summary stays empty and the
    // no-statistics label remains.
    if (target != null && target.stats != null && target.stats.known()) {
      summary = target.stats.summary();
      individual = target.stats.individual();
      hierarchy = UiStrings.t("Verificado en el encuentro");
    } else if (target != null) {
      ArrayList<String> feedStats = new ArrayList<>();
      if (target.row.optDouble("cp", -1) > 0)
        feedStats.add(UiStrings.t("PC") + " " + target.row.optInt("cp"));
      double iv = target.row.optDouble("iv", Double.NaN);
      if (Double.isFinite(iv) && iv >= 0 && iv <= 100)
        feedStats.add(String.format(Locale.getDefault(), "IV %.1f%%", iv));
      if (target.row.optDouble("level", 0) > 0)
        feedStats.add(UiStrings.t("Nv") + " " + FeedStore.levelText(target.row));
      summary = TextUtils.join(" · ", feedStats);
      if (!summary.isEmpty())
        hierarchy = UiStrings.t("Datos del feed · sin verificar");
    }
    // Nine texts in fixed order follow the header. The status at index 2 gets a limit of 160 in
    // GameNotices.encode, and the rest get 100.
    String[] interface_text = {
        UiStrings.t("Búsqueda shiny"),
        targetName,
        ShinySearch.status(),
        ShinySearch.progress(),
        summary,
        individual,
        hierarchy,
        UiStrings.t(ShinySearch.paused() ? "Reanudar" : "Pausar"),
        UiStrings.t("Detener")
    };
    StringBuilder ui = new StringBuilder("SHINYVIEW ").append(sequence)
        .append(' ')
        .append(ShinySearch.screenSerial())
        .append(' ')
        .append(phase)
        .append(' ')
        .append(target == null ? 0 : target.species);
    for (int i = 0; i < interface_text.length; i++)
      ui.append(' ')
          .append(
              GameNotices.encode(
                  interface_text[i],
                  i == 2 ? 160 : 100));
    output.add(ui.toString());
    if (active) {
      int[] stats = ShinySearch.statistics();
      // The first entry reads like "3 / 10", or "3 / ∞" when stats[3] is 0. Coordinates use
      // Locale.US so the decimal separator is always a dot, keeping the comma between them
      // unambiguous.
      String[] decorations = {
          stats[0] + " / " + (stats[3] > 0 ? Integer.toString(stats[3]) : "∞"),
          UiStrings.t("De cinco en cinco · shiny confirmado"),
          target == null ? "—"
              : String.format(
                  Locale.US,
                  "%.5f, %.5f",
                  target.lat,
                  target.lon),
          target == null
              ? ""
              : target.row.optString("location_name",
                  target.row.optString("place_name", "")),
          UiStrings.t(
              "Solo se captura un shiny confirmado · respeta el cooldown"),
          UiStrings.t("Ubicación del objetivo")
      };
      StringBuilder decoration = new StringBuilder("SHINYDECOR ")
          .append(sequence)
          .append(' ')
          .append(ShinySearch.screenSerial());
      for (String value : decorations)
        decoration.append(' ').append(GameNotices.encode(value, 100));
      output.add(decoration.toString());

      List<ShinySearch.Target> rows = ShinySearch.targets();
      StringBuilder batch = new StringBuilder("SHINYBATCH ")
          .append(sequence)
          .append(' ')
          .append(ShinySearch.screenSerial())
          .append(' ')
          .append(Math.min(5, ShinySearch.index()));
      for (int slot = 0; slot < 5; slot++) {
        ShinySearch.Target row = slot < rows.size() ? rows.get(slot) : null;
        // Maps result text to a state code: empty is 0, "No es shiny" is 1, "Shiny capturado" is 3
        // and "Huyó" is 4. Any other text is 2, and missing slots get state 0 and species 0.
        int state = row == null || row.result.isEmpty()
            ? 0
            : row.result.equals("No es shiny")
                ? 1
                : row.result.equals("Shiny capturado")
                    ? 3
                    : row.result.equals("Huyó") ? 4 : 2;
        // A pending slot shows "Objetivo actual" at the current index and "En espera" elsewhere.
        String result = row == null
            ? "—"
            : UiStrings.t(
                row.result.isEmpty()
                    ? slot == ShinySearch.index()
                        ? "Objetivo actual"
                        : "En espera"
                    : row.result);
        batch.append(' ')
            .append(row == null ? 0 : row.species)
            .append(' ')
            .append(state)
            .append(' ')
            .append(GameNotices.encode(result, 40));
      }
      output.add(batch.toString());
      ArrayList<ShinySearch.Target> artTargets = new ArrayList<>();
      if (target != null) artTargets.add(target);
      artTargets.addAll(rows);
      for (ShinySearch.Target artTarget : artTargets) noticeArt.add(artTarget.species);
    }

    // Drops queued species whose cached bitmap is the very object already sent. A species whose
    // cache entry was replaced stays queued and is uploaded again.
    noticeArt.removeIf(
        rawSpecies -> ShinyArtwork.cached(rawSpecies) != null &&
            sent.get(rawSpecies) == ShinyArtwork.cached(rawSpecies));
    // Only one image is encoded at a time, and a new one starts only after the previous one ends.
    // Species with nothing cached yet are skipped and stay queued.
    if (artwork.isEmpty()) {
      for (int rawSpecies : noticeArt) {
        Bitmap source = ShinyArtwork.cached(rawSpecies);
        if (source == null || sent.get(rawSpecies) == source) continue;
        // createScaledBitmap may return the source itself when it is already 128 by 128. That is
        // why the recycle below checks identity, so the cached bitmap is never recycled.
        Bitmap art = Bitmap.createScaledBitmap(source, ART_SIZE, ART_SIZE, true);
        // Each pixel becomes 8 hex characters, so one image is 128 × 128 × 8 = 131072 characters.
        StringBuilder pixels = new StringBuilder(ART_SIZE * ART_SIZE * 8);
        char[] digits = "0123456789abcdef".toCharArray();
        int[] rgba = new int[ART_SIZE * ART_SIZE];
        art.getPixels(rgba, 0, ART_SIZE, 0, 0, ART_SIZE, ART_SIZE);
        // Rows bottom-up, each pixel as hex bytes in R, G, B, A order.
        for (int y = ART_SIZE - 1; y >= 0; y--)
          for (int x = 0; x < ART_SIZE; x++) {
            int pixel = rgba[y * ART_SIZE + x];
            for (int shift : new int[]{16, 8, 0, 24}) {
              int channel = pixel >>> shift;
              // The mask drops the higher channels that the unsigned shift leaves behind; for
              // shift 8 only the green byte remains.
              pixels.append(digits[(channel & 255) >>> 4])
                  .append(digits[channel & 15]);
            }
          }
        if (art != source) art.recycle();
        artwork = pixels.toString();
        uploading = rawSpecies;
        uploadingSource = source;
        offset = 0;
        break;
      }
    }
    // Emits at most 32 chunks of 1024 characters per call, so one image takes 4 live calls. When
    // live is false nothing is sent, but progress is kept.
    for (int chunks = 0; live && !artwork.isEmpty() && chunks < 32; chunks++) {
      int end = Math.min(artwork.length(), offset + 1024);
      output.add("SHINYART2 " + sequence + " " + uploading + " " + offset + " " +
          artwork.substring(offset, end));
      offset = end;
      // After the last chunk the species is removed and reinserted to become newest, so the first
      // key evicted past 16 is always the oldest finished upload.
      if (end == artwork.length()) {
        sent.remove(uploading);
        sent.put(uploading, uploadingSource);
        if (ShinyArtwork.cached(uploading) == uploadingSource) noticeArt.remove(uploading);
        if (sent.size() > 16) sent.remove(sent.keySet().iterator().next());
        artwork = "";
      }
    }
    }
    return output;
  }
}
