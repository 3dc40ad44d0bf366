/*
 * Assembles a paged stream of map frames into one validated list of nearby points, and serves that
 * list for a short time after it is complete. bind sets the owner uid that frames must carry.
 * accept stages rows page by page for the newest serial and publishes them together once the last
 * page arrives, stamping the completion time. snapshot and fresh return data only within 8000 ms
 * of that stamp, measured on the caller's clock. Row parses one comma-separated record, decodes
 * hex text fields and throws IOException on any out-of-range value.
 */
package app.ixtarex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NearbyMapData {
  static final class Row {
    final String id, tier, rocket, name, incident, spawn;
    final int kind, team, slots, flags, species;
    final long start, end, rocketEnd;
    final double lat, lon;
    /**
     * Takes 14 to 16 fields; the 15th (spawn) and 16th (incident) are optional. The id is a kind
     * digit, a dash and digits, and the kind field must equal that leading digit, so "1-42" needs
     * kind 1.
     */
    Row(String raw) throws IOException {
      // The limit of -1 keeps trailing empty fields, so the field-count check counts them.
      String[] parts = raw.split(",", -1);
      if (parts.length < 14 || parts.length > 16 || !parts[0].matches("[0-3]-[0-9]{1,20}")) throw new IOException("Invalid map row");
      id = parts[0]; kind = parseBoundedInt(parts[1], 0, 3);
      if (!id.startsWith(kind + "-")) throw new IOException("Invalid map kind");
      try {
        lat = Double.parseDouble(parts[2]); lon = Double.parseDouble(parts[3]);
      } catch (NumberFormatException e) { throw new IOException("Map coordinate", e); }
      if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 ||
          Math.abs(lon) > 180) throw new IOException("Invalid map coordinate");
      team = parseBoundedInt(parts[4], -1, 3); slots = parseBoundedInt(parts[5], -1, 6);
      flags = parseBoundedInt(parts[6], 0, 1023); species = parseBoundedInt(parts[7], 0, 100_000);
      start = CaptureProtocol.number(parts[8], 0, Long.MAX_VALUE);
      end = CaptureProtocol.number(parts[9], 0, Long.MAX_VALUE);
      tier = decode(parts[10]); rocket = decode(parts[11]);
      rocketEnd = CaptureProtocol.number(parts[12], 0, Long.MAX_VALUE);
      // In the optional fields and the hex text fields, "-" means empty; an incident must be 2 to
      // 256 lowercase hex digits of even length.
      name = decode(parts[13]); incident = parts.length >= 16 && !parts[15].equals("-")
          ? parts[15] : "";
      if (!incident.isEmpty() && (!incident.matches("[0-9a-f]{2,256}") || (incident.length() & 1) != 0))
        throw new IOException("Invalid incident id");
      spawn = parts.length >= 15 && !parts[14].equals("-") ? parts[14] : "";
      if (!spawn.isEmpty() && !spawn.matches("[0-9a-f]{1,16}"))
        throw new IOException("Invalid spawn point");
    }
    /**
     * True when any bit of flag is set.
     */
    boolean has(int flag) { return (flags & flag) != 0; }
    /**
     * A gym is an active raid until end passes, unless bit 128 is set.
     */
    boolean raid(long now) { return kind == 1 && end > now && !has(128); }
    boolean rocket(long now) {
      // A rocketEnd of 0 counts as no expiry.
      return kind == 0 && has(64) && !rocket.isEmpty() && (rocketEnd == 0 || rocketEnd > now);
    }
    String rocketName() {
      // The first match in this fixed order wins, so a string with both "Cliff" and "Arlo" gives
      // "Cliff"; anything unmatched falls back to the male grunt label.
      return rocket.contains("Cliff") ? "Cliff" : rocket.contains("Arlo") ? "Arlo" :
          rocket.contains("Sierra") ? "Sierra" : rocket.contains("Giovanni") ? "Giovanni" :
          rocket.contains("Decoy") ? "Señuelo de Giovanni" : rocket.contains("Female") ?
          "Recluta Rocket ♀" : "Recluta Rocket ♂";
    }
    String rocketType() {
      // keys and labels are parallel arrays and the first key found as a substring wins; any
      // string containing "Darkness" returns empty, so "Dark" never matches inside that word.
      String[] keys = {"Normal","Fighting","Flying","Poison","Ground","Rock","Bug","Ghost","Metal",
          "Fire","Water","Grass","Electric","Psychic","Ice","Dragon","Dark","Fairy"};
      String[] labels = {"⚪ Normal","🥊 Lucha","🪽 Volador","☠ Veneno","⛰ Tierra","🪨 Roca",
          "🐞 Bicho","👻 Fantasma","⚙ Acero","🔥 Fuego","💧 Agua","🌿 Planta","⚡ Eléctrico",
          "🔮 Psíquico","❄ Hielo","🐉 Dragón","🌑 Siniestro","✦ Hada"};
      for (int i = 0; i < keys.length; i++)
        if (rocket.contains(keys[i]) && !rocket.contains("Darkness")) return labels[i];
      return "";
    }
  }
  /**
   * rows is the published, unmodifiable list; staged collects the pages of the serial in progress.
   */
  private static List<Row> rows = Collections.emptyList(), staged = new ArrayList<>();
  private static String owner = "-";
  /**
   * A serial of -1 means no frame accepted yet; an observed of 0 means nothing published.
   */
  private static long serial = -1, observed;
  private static int total, nextPage;
  static volatile boolean watching;
  static synchronized void reset() {
    owner = "-"; serial = -1; observed = 0; total = 0; nextPage = 0; staged.clear();
    rows = Collections.emptyList();
  }
  /**
   * A different uid discards all state, so one owner's rows never show for another; rebinding the
   * same uid keeps everything.
   */
  static synchronized void bind(String uid) { if (!owner.equals(uid)) { reset(); owner = uid; } }
  /**
   * Uses fields[2] owner, fields[3] serial, fields[4] page index, fields[5] page count and
   * fields[6] rows joined by
   * semicolons, or "-". Frames for another owner, or before bind, are dropped silently; malformed
   * ones throw.
   */
  static synchronized void accept(String[] fields, long now) throws IOException {
    if (fields.length != 7) throw new IOException("Invalid map frame");
    if (!owner.equals(fields[2]) || owner.equals("-")) return;
    long newSerial = CaptureProtocol.number(fields[3], 1, Long.MAX_VALUE);
    int page = parseBoundedInt(fields[4], 0, 127), count = parseBoundedInt(fields[5], 1, 128);
    if (page >= count || fields[6].length() > 1_250) throw new IOException("Invalid map page");
    // Older serials are dropped, so a late page of a replaced update cannot touch newer staging.
    if (newSerial < serial) return;
    // A new serial is only accepted from its first page; pages must then arrive in order.
    if (newSerial != serial) {
      if (page != 0) return;
      serial = newSerial; nextPage = 0; total = count; staged = new ArrayList<>();
    }
    // Skipped, repeated or recounted pages are ignored: with count 3 and page 0 done, a page 2
    // arriving next is dropped and the update waits for page 1.
    if (page != nextPage || count != total) return;
    if (!fields[6].equals("-")) for (String raw : fields[6].split(";", -1)) {
      // Caps one update at 400 rows across all its pages.
      if (staged.size() >= 400) throw new IOException("Map limit");
      staged.add(new Row(raw));
    }
    nextPage++;
    // Only the final page publishes. Duplicate ids are checked over the whole update, and a
    // duplicate leaves the previous rows in place.
    if (nextPage == total) {
      Set<String> unique = new HashSet<>();
      for (Row row : staged) if (!unique.add(row.id)) throw new IOException("Duplicate map point");
      // A copy is published, so clearing staged afterwards leaves rows intact.
      rows = Collections.unmodifiableList(new ArrayList<>(staged));
      observed = now;
      staged.clear();
    }
  }
  static synchronized List<Row> snapshot(long now) {
    // Empty when nothing is published, when now is before the stamp, or when 8000 ms or more have
    // passed.
    return observed > 0 && now >= observed && now - observed < 8000L
        ? rows : Collections.emptyList();
  }
  static synchronized boolean fresh(long now) {
    return observed > 0 && now >= observed
        && now - observed < 8000L;
  }
  static int parseBoundedInt(String value, int min, int max) throws IOException {
    // The cast keeps the value unchanged as long as the result lies between the int bounds min and
    // max.
    return (int) CaptureProtocol.number(value, min, max);
  }
  static String decode(String value) throws IOException {
    if (value.equals("-")) return "";
    // Takes 2 to 192 lowercase hex digits of even length, so 192 digits give 96 bytes.
    if (!value.matches("[0-9a-f]{2,192}") || (value.length() & 1) != 0)
      throw new IOException("Invalid map text");
    byte[] bytes = new byte[value.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
    // Malformed UTF-8 throws instead of being replaced, and any control character rejects the
    // text.
    String text = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
        .toString();
    for (int i = 0; i < text.length(); i++)
      if (Character.isISOControl(text.charAt(i))) throw new IOException("Invalid map text");
    return text;
  }
}
