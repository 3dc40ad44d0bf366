/*
 * Holds statistics a receiver reported for one encounter, read from an 11-field line. The
 * constructor discards inconsistent values, and parse validates and decodes the fields. matches
 * ties a report to a serial, encounter, spawn and species, and summary and individual format what
 * survived for ShinyScreen.
 */
package app.ixtarex;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

final class ShinyVerifiedStats {
  final String id;
  final String spawn;
  final long serial;
  final int species, cp, attack, defense, stamina;
  final double level;

  ShinyVerifiedStats(
      long serial,
      String id,
      String spawn,
      int species,
      int cp,
      int attack,
      int defense,
      int stamina,
      double level) {
    this.serial = serial;
    this.id = id;
    this.spawn = spawn;
    this.species = species;
    // CP outside 1 to 100000 becomes -1, and the IVs and level are kept only when the CP is valid.
    // The IVs are kept or dropped together, so one 16 makes all three -1, and a level outside 1 to
    // 100 becomes 0.
    this.cp = cp > 0 && cp <= 100_000 ? cp : -1;
    boolean individual = this.cp > 0 &&
        attack >= 0 && attack <= 15 &&
        defense >= 0 && defense <= 15 &&
        stamina >= 0 && stamina <= 15;
    this.attack = individual ? attack : -1;
    this.defense = individual ? defense : -1;
    this.stamina = individual ? stamina : -1;
    this.level = this.cp > 0 && Double.isFinite(level) && level >= 1 &&
        level <= 100 ? level : 0;
  }

  static ShinyVerifiedStats parse(String[] fields) throws IOException {
    if (fields.length != 11) throw new IOException("Invalid shiny statistics");
    try {
      String nextSpawn = "";
      // "-" means no spawn. Otherwise it must be an even-length lowercase hex string of 2 to 64
      // digits, each digit pair becomes one character, and the result must be 1 to 32 hex
      // characters.
      if (!fields[4].equals("-")) {
        if (!fields[4].matches("[0-9a-f]{2,64}") ||
            (fields[4].length() & 1) != 0)
          throw new IOException("Invalid spawn");
        StringBuilder bytes = new StringBuilder();
        for (int index = 0; index < fields[4].length(); index += 2)
          bytes.append(
              (char) Integer.parseInt(
                  fields[4].substring(index, index + 2), 16));
        nextSpawn = bytes.toString();
        if (!nextSpawn.matches("[0-9a-fA-F]{1,32}"))
          throw new IOException("Invalid spawn");
      }
      // "0" is accepted as an id here, but matches never accepts a report whose id is "0".
      if (!fields[3].equals("0") &&
          ShinySearchPolicy.encounter(fields[3]).isEmpty())
        throw new IOException("Invalid encounter");
      return new ShinyVerifiedStats(
          CaptureProtocol.number(fields[2], 0, Long.MAX_VALUE),
          fields[3],
          nextSpawn,
          (int) CaptureProtocol.number(fields[5], 0, 10_000),
          (int) CaptureProtocol.number(fields[6], -1, 100_000),
          (int) CaptureProtocol.number(fields[7], -1, 15),
          (int) CaptureProtocol.number(fields[8], -1, 15),
          (int) CaptureProtocol.number(fields[9], -1, 15),
          Double.parseDouble(fields[10]));
    } catch (NumberFormatException malformed) {
      throw new IOException("Invalid shiny statistics", malformed);
    }
  }

  boolean matches(
      long nextSerial,
      String nextId,
      String nextSpawn,
      int nextSpecies) {
    // An empty nextId or nextSpawn matches anything, and ids are compared by key, so "007" matches
    // "7".
    return serial == nextSerial &&
        species == nextSpecies &&
        !id.equals("0") &&
        (nextId.isEmpty() ||
            ShinySearchPolicy.key(nextId)
                .equals(ShinySearchPolicy.key(id))) &&
        (nextSpawn.isEmpty() || nextSpawn.equals(spawn));
  }

  boolean known() { return cp > 0; }

  String summary() {
    if (!known()) return "";
    ArrayList<String> values = new ArrayList<>();
    values.add(UiStrings.t("PC") + " " + cp);
    if (attack >= 0)
      values.add(String.format(
          Locale.getDefault(),
          "IV %.1f%%",
          (attack + defense + stamina) * 100 / 45.0));
    if (level > 0)
      values.add(
          UiStrings.t("Nv") + " " +
          String.format(Locale.getDefault(), "%.1f", level));
    return TextUtils.join(" · ", values);
  }

  String individual() {
    return attack < 0
        ? ""
        : String.format(
            Locale.getDefault(),
            UiStrings.t("ATQ %d · DEF %d · PS %d"),
            attack,
            defense,
            stamina);
  }
}
