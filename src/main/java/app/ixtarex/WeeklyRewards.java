/*
 * Parses a weekly reward string of the form xp:N;items:ID:AMOUNT,...;extra:N and pairs it with a
 * separately supplied dust total. Any malformed part makes parse throw IOException, and number
 * checks each field's digit format and upper bound.
 */
package app.ixtarex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

final class WeeklyRewards {
    final int xp, dust, extra;
    final int[][] items;
    private WeeklyRewards(int xp, int dust, int extra, int[][] items) {
        this.xp = xp; this.dust = dust; this.extra = extra; this.items = items;
    }
    static WeeklyRewards parse(long total, String raw) throws IOException {
        // The dust total must lie in 0..1,000,000, so the int cast below cannot overflow.
        if (total < 0 || total > 1_000_000L || raw == null || raw.length() > 230) throw new IOException("Invalid weekly rewards");
        String[] parts = raw.split(";", -1);
        if (parts.length != 3 || !parts[0].startsWith("xp:") || !parts[1].startsWith("items:") || !parts[2].startsWith("extra:"))
            throw new IOException("Invalid weekly rewards");
        int xp = number(parts[0].substring(3), 1_000_000), extra = number(parts[2].substring(6), 64);
        String catalogue = parts[1].substring(6); ArrayList<int[]> items = new ArrayList<>(); HashSet<Integer> ids = new HashSet<>();
        // The text "none" means no items. Otherwise there can be at most 24 entries, each with an
        // id from 1 to 10,000, a nonzero amount and no repeated id; for example, "5:2,5:1" fails
        // on the second 5.
        if (!catalogue.equals("none")) for (String entry : catalogue.split(",", -1)) {
            String[] value = entry.split(":", -1);
            if (value.length != 2 || items.size() >= 24) throw new IOException("Invalid weekly item");
            int id = number(value[0], 10_000), amount = number(value[1], 1_000_000);
            if (id == 0 || amount == 0 || !ids.add(id)) throw new IOException("Invalid weekly item");
            items.add(new int[]{id, amount});
        }
        return new WeeklyRewards(xp, (int) total, extra, items.toArray(new int[0][]));
    }
    private static int number(String value, int max) throws IOException {
        try {
            // Accepts 0, or up to seven digits without a leading zero, so parseInt cannot
            // overflow; "007" and "-1" are both rejected.
            if (!value.matches("0|[1-9][0-9]{0,6}")) throw new NumberFormatException();
            int result = Integer.parseInt(value); if (result > max) throw new NumberFormatException();
            return result;
        } catch (NumberFormatException error) { throw new IOException("Invalid weekly count"); }
    }
}
