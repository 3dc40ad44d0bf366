/*
 * Immutable record of one capture or flee event, built through a chain of telescoping constructors
 * that fill in defaults down to the full one. Missing owner, encounter and captured IDs default to
 * "-", "0" and "0", and mighty, ball and berry default to -1, which confirmedMighty treats as
 * unconfirmed. transferLabel maps the numeric disposition to a label, header gives a shorter
 * title, and detail extracts the text after " · " in that label. IVs are normalized to 0..15 or
 * -1, so hasIv can tell whether all three are known.
 */
package app.ixtarex;

/** One capture or runaway event. */
public final class CaptureResult {
    public enum Outcome { CAPTURED, FLED }
    public final String eventId;
    public final Outcome outcome;
    public final int speciesId;
    public final int attack;
    public final int defense;
    public final int stamina;
    /**
     * Boxed so that null can mean the shiny status is unknown; readers compare it with
     * Boolean.TRUE.
     */
    public final Boolean shiny;
    /**
     * Selects the text in transferLabel and header; values outside 1..12, including 0, give an
     * empty label.
     */
    public final int transferDisposition;
    public final int stardust;
    public final long occurredElapsed;
    /**
     * Bit flags; the overlay never shows a result with bit 4 set.
     */
    public final int presentation;
    public final int mighty;
    public final String owner;
    public final String encounterId;
    public final String capturedId;
    public final int ball;
    public final int berry;

    public CaptureResult(String eventId, Outcome outcome, int speciesId, int attack,
                         int defense, int stamina, Boolean shiny) {
        // Default disposition is 0 for a flee, which has no label, and 5 for a capture, which is
        // labeled as incomplete data.
        this(eventId, outcome, speciesId, attack, defense, stamina, shiny,
                outcome == Outcome.FLED ? 0 : 5);
    }

    public CaptureResult(String eventId, Outcome outcome, int speciesId, int attack,
                         int defense, int stamina, Boolean shiny, int transferDisposition) {
        // Stardust defaults to -1 and occurredElapsed to 0.
        this(eventId, outcome, speciesId, attack, defense, stamina, shiny,
                transferDisposition, -1, 0);
    }

    public CaptureResult(String eventId, Outcome outcome, int speciesId, int attack,
                         int defense, int stamina, Boolean shiny, int transferDisposition,
                         int stardust, long occurredElapsed) {
        this(eventId, outcome, speciesId, attack, defense, stamina, shiny,
                transferDisposition, stardust, occurredElapsed, 0);
    }

    public CaptureResult(String eventId, Outcome outcome, int speciesId, int attack,
                         int defense, int stamina, Boolean shiny, int transferDisposition,
                         int stardust, long occurredElapsed, int presentation) {
        // The placeholder owner and IDs here are exactly the values confirmedMighty rejects.
        this(eventId, outcome, speciesId, attack, defense, stamina, shiny,
                transferDisposition, stardust, occurredElapsed, presentation, "-", "0", "0",
                -1, -1, -1);
    }

    public CaptureResult(String eventId, Outcome outcome, int speciesId, int attack,
                         int defense, int stamina, Boolean shiny, int transferDisposition,
                         int stardust, long occurredElapsed, int presentation, String owner,
                         String encounterId, String capturedId, int mighty, int ball,
                         int berry) {
        this.owner = owner;
        this.encounterId = encounterId;
        this.capturedId = capturedId;
        this.mighty = mighty;
        this.ball = ball;
        this.berry = berry;
        // Event IDs must be non-blank and at most 160 characters, because the overlay deduplicates
        // notices by this ID.
        if (eventId == null || eventId.trim().isEmpty() || eventId.length() > 160) {
            throw new IllegalArgumentException(
                    "A confirmed result needs a stable event ID.");
        }
        if (outcome == null) {
            throw new IllegalArgumentException(
                    "A confirmed result needs an outcome.");
        }
        this.eventId = eventId;
        this.outcome = outcome;
        // Negative species ids are clamped to zero.
        this.speciesId = Math.max(0, speciesId);
        // For example, an attack of 16 or -3 is stored as -1, which makes hasIv false.
        this.attack = validIv(attack);
        this.defense = validIv(defense);
        this.stamina = validIv(stamina);
        this.shiny = shiny;
        this.transferDisposition = transferDisposition;
        this.stardust = stardust;
        this.occurredElapsed = occurredElapsed;
        this.presentation = presentation;
    }

    /**
     * True only for a capture flagged mighty (1) that also carries a real owner and nonzero
     * encounter and captured IDs, meaning none of the shorter constructors' defaults.
     */
    boolean confirmedMighty() {
        return outcome == Outcome.CAPTURED && mighty == 1
                && !owner.equals("-")
                && !encounterId.equals("0") && !capturedId.equals("0");
    }

    String transferLabel() {
        switch (transferDisposition) {
            case 7:
                return "Transferido";
            case 8:
                return "Transferencia no confirmada";
            case 9:
                return "Conservado · transferencia rechazada";
            case 10:
                return "Conservado · datos distintos tras capturar";
            case 11:
                return "Conservado · especie fuera de la selección";
            case 1:
                return "Conservado · autotransferencia apagada";
            case 2:
                return "Conservado · IV fuera del filtro";
            case 3:
                return "Conservado · categoría no marcada";
            case 4:
                return "Conservado · Pokémon protegido";
            case 5:
                return "Conservado · datos incompletos";
            case 6:
                return "Conservado · captura o filtros cambiaron";
            case 12:
                return "Pendiente · autotransferencia por lotes";
            default:
                return "";
        }
    }

    String header() {
        // A flee takes priority, so its disposition is ignored.
        if (outcome == Outcome.FLED) return "Huyó";
        switch (transferDisposition) {
            case 7:
                return "Capturado - Transferido";
            case 8:
                return "Capturado - Transferencia no confirmada";
            case 12:
                return "Capturado - Transferencia pendiente";
            // Every other disposition, including 0 and all the kept codes, reads as kept.
            default:
                return "Capturado - Conservado";
        }
    }

    String detail() {
        String label = transferLabel();
        // For example, disposition 2 yields "IV fuera del filtro", and +3 skips the
        // three-character separator; labels without it, such as code 7 or 12, yield an empty
        // detail.
        int separator = label.indexOf(" · ");
        return separator < 0 ? "" : label.substring(separator + 3);
    }

    boolean hasIv() {
        return attack >= 0 && defense >= 0 && stamina >= 0;
    }

    private static int validIv(int value) {
        // IVs outside 0..15 are stored as unknown (-1).
        return value < 0 || value > 15 ? -1 : value;
    }
}
