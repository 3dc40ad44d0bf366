/*
 * Orders and picks defenders. ordered sorts a copy of the list by species when sort is 1 and by CP
 * otherwise, and can reverse that key.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

final class DefenderPickerPolicy {
    static List<PrivateGymData.Pokemon> ordered(
            List<PrivateGymData.Pokemon> entered, int sort, boolean descending) {
        List<PrivateGymData.Pokemon> out = new ArrayList<>(entered);
        Comparator<PrivateGymData.Pokemon> value = sort == 1
                ? Comparator.comparingInt(p -> p.species)
                : Comparator.comparingInt(p -> p.cp);
        // Ties fall back to higher CP, then species, then id.
        out.sort((descending ? value.reversed() : value)
                .thenComparing(Comparator.comparingInt((PrivateGymData.Pokemon p) -> p.cp).reversed())
                .thenComparingInt(p -> p.species).thenComparing(p -> p.id));
        return out;
    }

    static PrivateGymData.Pokemon random(List<PrivateGymData.Pokemon> entered,
                                         Set<String> reserved, Random random) {
        List<PrivateGymData.Pokemon> eligible = new ArrayList<>();
        for (PrivateGymData.Pokemon p : entered) {
            // Only entries with zero flags whose id is not reserved can be picked.
            if (p.flags == 0 && !reserved.contains(p.id)) eligible.add(p);
        }
        // Picks uniformly from the eligible entries, or returns null when none are left.
        return eligible.isEmpty() ? null : eligible.get(random.nextInt(eligible.size()));
    }
}
