/*
 * Parses one page of an inventory transfer preview from protocol fields into an immutable object,
 * throwing IOException for any malformed page. The constructor checks the header fields f[2] to
 * f[6], then splits f[7] into ";"-separated rows. Row parses each row from eight comma-separated
 * values, with ranges enforced by CaptureProtocol.number. A page is accepted only if its rows are
 * unique, number at most twelve, match the view filter and exactly fill the page given its offset
 * and total.
 */
package app.ixtarex;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Parsed bounded inventory page. */
final class TransferPreview {
  final long serial;
  final String owner;
  final int view, offset, total;
  final List<Row> rows;

  static final class Row {
    final String id; final int species, attack, defense, stamina, categories, decision, reason;
    Row(String data) throws IOException {
      // A limit of -1 keeps trailing empty fields, so a row with missing values fails the length
      // check instead of being padded.
      String[] f = data.split(",", -1);
      // The id must be a positive decimal that fits in 64 unsigned bits. For example, 2^64 has a
      // bitLength of 65 and is rejected.
      if (f.length != 8 || !f[0].matches("[1-9][0-9]{0,19}")
          || new BigInteger(f[0]).bitLength() > 64) throw new IOException("Invalid inventory ID");
      id = f[0]; species = (int) CaptureProtocol.number(f[1], 0, 100000);
      attack = (int) CaptureProtocol.number(f[2], -1, 15);
      defense = (int) CaptureProtocol.number(f[3], -1, 15);
      stamina = (int) CaptureProtocol.number(f[4], -1, 15);
      categories = (int) CaptureProtocol.number(f[5], 0, 32767);
      decision = (int) CaptureProtocol.number(f[6], 1, 12);
      reason = (int) CaptureProtocol.number(f[7], 0, 6);
    }
    boolean eligible() { return decision == 7; }
  }

  private TransferPreview(String[] f) throws IOException {
    if (f.length != 8) throw new IOException("Invalid inventory page");
    serial = CaptureProtocol.number(f[2], 1, Long.MAX_VALUE);
    owner = f[3]; if (!owner.matches("(?:[0-9a-f]{2}){1,128}")) throw new IOException("Invalid page account");
    view = (int) CaptureProtocol.number(f[4], 0, 2);
    offset = (int) CaptureProtocol.number(f[5], 0, 20000);
    total = (int) CaptureProtocol.number(f[6], 0, 20000);
    ArrayList<Row> parsed = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
    // A lone "-" means the page has no rows.
    if (!f[7].equals("-")) for (String item : f[7].split(";", -1)) {
      Row row = new Row(item);
      // View 1 allows only eligible rows, view 2 only ineligible ones, and view 0 allows both.
      if (!seen.add(row.id) || parsed.size() >= 12 || view == 1 && !row.eligible()
          || view == 2 && row.eligible()) throw new IOException("Invalid page rows");
      parsed.add(row);
    }
    // For example, total 30 with offset 24 requires exactly 6 rows, while offset 36 is rejected
    // outright.
    if (offset > total || parsed.size() != Math.min(12, total - offset))
      throw new IOException("Incomplete inventory page");
    rows = Collections.unmodifiableList(parsed);
  }

  static TransferPreview parse(String[] fields) throws IOException { return new TransferPreview(fields); }
}
