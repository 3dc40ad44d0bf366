/*
 * Manual inventory transfer card, the last section of TransferPanel. "Revisar inventario" starts a
 * real BulkTransfer run and asks for the "would transfer" page. The scan never transfers by
 * itself: at phase 2 the card lists the first Pokémon that would go and the counters, and only
 * the "Transferir" button confirms that preview (by its serial). "Detener" stops the run at any
 * point. Terminal phases are explained in words. While attached, the card re-reads
 * BulkTransfer.status()/preview() and CaptureBridge.bulkReady() every 500 ms, like
 * TransferRulesTestPanel. A run keeps going if the card is detached, because TransferPanel
 * rebuilds its sections (and this card) on every change.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Manual scan, review and confirmation of a bulk transfer. */
final class BulkTransferPanel extends JournalPanel {
    private final TextView status, counts, names;
    private final Button start, transfer, stop;
    /** Serial of the last real run this card saw, so its final result stays visible afterwards. */
    private long mine = -1;
    private boolean attached;
    private final Runnable tick = new Runnable() { @Override public void run() {
        refresh(); if (attached) postDelayed(this, 500);
    } };

    BulkTransferPanel(Context context) {
        super(context);
        setPadding(dp(14), dp(12), dp(14), dp(14));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xff142436);
        card.setCornerRadius(dp(18));
        setBackground(card);
        text("Transferencia manual", 18, ink);
        text("Revisa todo el inventario con tus reglas. Verás cuántos Pokémon se transferirían y nada se transfiere hasta que lo confirmes.", 13, muted);
        status = text("", 14, ink);
        counts = text("", 13, muted);
        names = text("", 13, mint);
        start = action("Revisar inventario", () -> {
            String error = BulkTransfer.begin(context, false);
            if (!error.isEmpty()) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            } else {
                BulkTransfer.page(1, 0);
            }
            refresh();
        });
        transfer = action("Transferir", () -> {
            BulkTransferStatus state = BulkTransfer.status();
            if (state != null && state.phase == 2) BulkTransfer.confirm(context, state.serial);
            refresh();
        });
        stop = action("Detener", () -> { BulkTransfer.stop(); refresh(); });
        refresh();
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; post(tick); }

    @Override protected void onDetachedFromWindow() {
        attached = false; removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        boolean running = BulkTransfer.active(), test = BulkTransfer.readOnly();
        boolean real = running && !test;
        BulkTransferStatus state = BulkTransfer.status();
        // A status is this card's business while a real run is going, and afterwards for that
        // run only (not for a later rules test).
        if (real && state != null) mine = state.serial;
        boolean shown = state != null && (real || state.serial == mine);
        String message;
        if (test) message = "Hay una prueba de reglas en curso. Espera a que termine.";
        else if (!real && !CaptureBridge.bulkReady()) message = "Abre el mapa de Pokémon GO con el motor actualizado";
        else if (!shown) message = real ? "Preparando la revisión…" : "Listo para revisar";
        else message = phase(state);
        setText(status, UiStrings.t(message));

        String numbers = "";
        if (shown) {
            numbers = UiStrings.t("Revisados: ") + state.scanned + "/" + state.total
                    + " · " + UiStrings.t("Para transferir: ") + state.eligible
                    + " · " + UiStrings.t("Protegidos: ") + state.protectedCount
                    + (state.shiny > 0 ? " · " + UiStrings.t("Shiny: ") + state.shiny : "");
            if (state.phase >= 3)
                numbers += "\n" + UiStrings.t("Transferidos: ") + state.done
                        + (state.failed > 0 ? " · " + UiStrings.t("Sin confirmar: ") + state.failed : "");
        }
        setText(counts, numbers);

        boolean review = real && state != null && state.phase == 2 && state.eligible > 0;
        setText(names, review ? preview() : "");
        names.setVisibility(review ? VISIBLE : GONE);

        enable(start, !running && CaptureBridge.bulkReady());
        transfer.setText(review ? UiStrings.t("Transferir ") + state.eligible + " Pokémon"
                : UiStrings.t("Transferir"));
        enable(transfer, review);
        enable(stop, real);
    }

    /** Names on the "would transfer" page, with the count of those not listed. */
    private String preview() {
        TransferPreview page = BulkTransfer.preview(c);
        if (page == null || page.view != 1) return UiStrings.t("Cargando la lista…");
        List<String> list = new ArrayList<>();
        for (TransferPreview.Row row : page.rows) {
            String name = row.species > 0 && row.species <= 1025 ? SpeciesNames.get(c, row.species)
                    : UiStrings.t("Pokémon sin identificar");
            if (row.attack >= 0 && row.defense >= 0 && row.stamina >= 0)
                name += " " + Math.round((row.attack + row.defense + row.stamina) * 100d / 45.0) + "%";
            list.add(name);
        }
        int more = page.total - page.offset - page.rows.size();
        return TextUtils.join(" · ", list) + (more > 0 ? " · " + UiStrings.t("y ") + more + UiStrings.t(" más") : "");
    }

    private static String phase(BulkTransferStatus state) {
        switch (state.phase) {
            case 0: return "Preparando la revisión…";
            case 1: return "Revisando inventario…";
            case 2: return state.eligible > 0 ? "Revisión lista. Confirma para transferir."
                    : "Nada que transferir con tus filtros";
            case 3: return "Transfiriendo…";
            case 4: return state.failed > 0 ? "Transferencia terminada. Algunos no se confirmaron; no se repitieron."
                    : "Transferencia terminada";
            case 5: return "Transferencia cerrada";
            case 6: return "Cambió la cuenta o el filtro. Revisa de nuevo.";
            case 7: return "Se interrumpió al salir del mapa. Revisa de nuevo.";
            default: return "No se pudo leer el inventario. Vuelve al mapa y revisa de nuevo.";
        }
    }

    private static void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private static void enable(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.45f);
    }
}
