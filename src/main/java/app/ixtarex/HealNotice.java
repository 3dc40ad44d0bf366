/*
 * Turns the heal report of each POLL into at most one notice per change, for one connection. The
 * report is the 6-field text that PrivateGymRoute.healing also reads (POLL field 17):
 *   <run>,<state>,<healed>,<used>,<revived>,<owner>
 * run is the heal run serial (0..2^63-1), state uses the POLL heal codes (0 off, 1 waiting for the
 * map, 2 checking, 3 healing, 4 completed and confirmed, 5 nothing to heal or no items, 6 stopped
 * unconfirmed, 7 awaiting confirmation), healed and revived count the Pokémon recovered in the run
 * (0..1000000), used counts the items used (0..1000000) and owner is the game uid in lowercase hex.
 * Any other shape (for example "-") and reports for another owner are ignored. The first report
 * of an owner is only a baseline, so an old run is not announced again after reconnecting.
 */
package app.ixtarex;

import java.io.IOException;
import java.util.Locale;

final class HealNotice {
    private String owner = "";
    private long run = -1;
    private int state = -1, recovered, used;
    private boolean confirmed;

    /** A label for a new outcome (states 4 to 6), else null. */
    String accept(String owner, String raw) throws IOException {
        confirmed = false;
        String[] parts = raw.split(",", -1);
        if (parts.length != 6 || !owner.equals(parts[5])) return null;
        long nextRun = CaptureProtocol.number(parts[0], 0, Long.MAX_VALUE);
        int nextState = (int) CaptureProtocol.number(parts[1], 0, 7);
        int healed = (int) CaptureProtocol.number(parts[2], 0, 1_000_000);
        int items = (int) CaptureProtocol.number(parts[3], 0, 1_000_000);
        int revived = (int) CaptureProtocol.number(parts[4], 0, 1_000_000);
        boolean baseline = !this.owner.equals(owner);
        boolean changed = nextRun != run || nextState != state;
        this.owner = owner; run = nextRun; state = nextState;
        recovered = healed + revived; used = items;
        if (baseline || !changed || nextState < 4 || nextState > 6) return null;
        confirmed = nextState == 4 && recovered > 0;
        return nextState == 4 ? "Completado"
                : nextState == 5 ? "Sin objetos adecuados o sin Pokémon que curar"
                : "Detenido: no se pudo confirmar la curación";
    }

    /** True only right after accept returned a new, confirmed heal with Pokémon recovered. */
    boolean confirmed() { return confirmed; }

    String success(String language) {
        String format = "en".equals(language) ? "%d Pokémon recovered · %d items used"
                : "pt".equals(language) ? "%d Pokémon recuperados · %d itens usados"
                : "fr".equals(language) ? "%d Pokémon soignés · %d objets utilisés"
                : "%d Pokémon recuperados · %d objetos usados";
        return String.format(Locale.ROOT, format, recovered, used);
    }
}
