/*
 * Shows a paged, read-only preview of a BulkTransfer scan. The user starts a scan, picks a filter
 * and pages through 12 rows at a time, and each row shows the species, its IVs and the reason
 * TransferRules gives. While the panel is attached, refresh pulls the latest preview and status
 * from BulkTransfer every 500 ms. It rebuilds the row views only when the snapshot's serial, view
 * or offset changes. The view and offset fields hold the panel's own paging state and are sent to
 * BulkTransfer.page whenever they change.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Read-only preview of which Pokémon the transfer rules would select. */
final class TransferRulesTestPanel extends JournalPanel {
	private final TextView status, counts;
	private final LinearLayout rows;
	private final Button scan, previous, next;
	private final Button[] filters = new Button[3];
	private int view, offset;
	/**
	 * Marker of the snapshot currently drawn. Clearing it forces the next refresh to rebuild the
	 * rows.
	 */
	private String shown = "";
	private boolean attached;
	/**
	 * Reposts itself only while attached, so detaching ends the loop.
	 */
	private final Runnable tick = new Runnable() { @Override public void run() {
		refresh(); if (attached) postDelayed(this, 500);
	} };

	TransferRulesTestPanel(Context context, Runnable back) {
		super(context); action("‹ Autotransferencia", back);
		heading("Probar mis reglas");
		text("Vista de prueba · no transfiere Pokémon", 14, 0xff5fe0b7);
		text(TransferRules.read(context).summary(), 13, 0xffaac0d0);
		status = text("Listo para revisar", 14, 0xffedf5fc);
		counts = text("", 13, 0xffaac0d0);

		scan = action("Analizar inventario", () -> {
			String error = BulkTransfer.begin(context, true);
			if (!error.isEmpty()) Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			else { offset = 0; view = 0; shown = ""; }
			refresh();
		});
		LinearLayout filterRow = new LinearLayout(context); addView(filterRow);
		String[] labels = {"Todos", "Transferiría", "Conservaría"};
		for (int i = 0; i < 3; i++) {
			Button b = new Button(context); filters[i] = b; b.setText(UiStrings.t(labels[i]));
			b.setAllCaps(false); b.setTextSize(12); b.setMinWidth(0); b.setMinimumWidth(0);
			b.setPadding(0, 0, 0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
			params.setMargins(dp(3), dp(8), dp(3), dp(8)); filterRow.addView(b, params);
			int selected = i; b.setOnClickListener(v -> {
				// Changing the filter goes back to the first page and requests it from
				// BulkTransfer before redrawing.
				view = selected; offset = 0; BulkTransfer.page(view, 0); shown = ""; refresh();
			});
		}
		rows = new LinearLayout(context); rows.setOrientation(LinearLayout.VERTICAL); addView(rows);
		LinearLayout pages = new LinearLayout(context); addView(pages);
		previous = new Button(context); next = new Button(context);
		previous.setText(UiStrings.t("Anterior")); next.setText(UiStrings.t("Siguiente"));
		for (Button b : new Button[] {previous, next}) {
			b.setAllCaps(false); b.setTextColor(0xff5fe0b7);
			pages.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
		}
		// offset never goes below 0.
		previous.setOnClickListener(v -> { offset = Math.max(0, offset - 12); BulkTransfer.page(view, offset); shown = ""; refresh(); });
		// refresh enables this button only while rows remain past the current page.
		next.setOnClickListener(v -> { offset += 12; BulkTransfer.page(view, offset); shown = ""; refresh(); });
		refresh();
	}

	@Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; post(tick); }
	@Override protected void onDetachedFromWindow() {
		attached = false; removeCallbacks(tick);
		// The run is stopped only when BulkTransfer.readOnly() is true. Otherwise it keeps going
		// after the panel leaves the window.
		if (BulkTransfer.readOnly()) BulkTransfer.stop();
		super.onDetachedFromWindow();
	}

	private void refresh() {
		TransferPreview snapshot = BulkTransfer.preview(c);
		BulkTransferStatus state = BulkTransfer.status();
		boolean active = BulkTransfer.readOnly();
		for (int i = 0; i < filters.length; i++) {
			boolean selected = i == view;
			GradientDrawable background = new GradientDrawable(); background.setColor(selected ? 0xff5fe0b7 : 0xff142436); background.setCornerRadius(dp(12)); background.setStroke(dp(1), selected ? 0xff5fe0b7 : 0xff3f6a72);
			filters[i].setBackgroundTintList(null); filters[i].setBackground(background); filters[i].setTextColor(selected ? 0xff0a1421 : 0xff5fe0b7);
		}
		// Disabled whenever BulkTransfer.active() is true, whichever kind of run it is.
		scan.setEnabled(!BulkTransfer.active());
		String message = active ? "Revisando inventario…" : "Listo para revisar";
		if (state != null) {
			// Phase 2 reads as finished only while a read-only run is active. Phases 6, 8 and 5
			// replace the default text whatever active is.
			if (state.phase == 2 && active) message = "Revisión lista";
			else if (state.phase == 6) message = "Cambió la cuenta o el filtro. Revisa de nuevo.";
			else if (state.phase == 8) message = "No se pudo leer el inventario. Vuelve al mapa y revisa de nuevo.";
			else if (state.phase == 5) message = "Revisión cerrada";
		}
		status.setText(UiStrings.t(message));
		counts.setText(state == null ? "" : UiStrings.t("Revisados: ") + state.scanned + "/" + state.total + " · " + UiStrings.t("Coinciden: ") + state.eligible);
		// Example: offset 12 with 12 rows out of a total of 30 gives 24 < 30, so Siguiente stays
		// enabled. With a total of 24 it is disabled.
		previous.setEnabled(snapshot != null && offset > 0); next.setEnabled(snapshot != null && offset + snapshot.rows.size() < snapshot.total);
		String marker = snapshot == null ? "empty" : snapshot.serial + ":" + snapshot.view + ":" + snapshot.offset;
		// The rows are rebuilt only when the marker changes, so the 500 ms tick does not recreate
		// the views for the same page.
		if (marker.equals(shown)) return; shown = marker; rows.removeAllViews();
		if (snapshot == null) return;
		if (snapshot.rows.isEmpty()) { TextView empty = new TextView(c); empty.setText(UiStrings.t("No hay Pokémon en este filtro.")); empty.setTextColor(0xffaac0d0); rows.addView(empty); return; }
		// Read once per rebuild and shared by every row.
		TransferRules rules = TransferRules.read(c);
		for (TransferPreview.Row item : snapshot.rows) {
			LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(10), dp(10), dp(10));
			GradientDrawable background = new GradientDrawable(); background.setColor(0xff142436); background.setCornerRadius(dp(14)); background.setStroke(dp(1), item.eligible() ? 0xff397d70 : 0xff2b4358); row.setBackground(background);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(6), 0, dp(6)); rows.addView(row, params);
			ImageView icon = new ImageView(c); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(64)));
			// A species number outside 1..1025 gets no icon and a generic name.
			if (item.species > 0 && item.species <= 1025) PokemonIcons.load(icon, item.species);
			LinearLayout labels = new LinearLayout(c); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(12), 0, 0, 0); row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
			String name = item.species > 0 && item.species <= 1025 ? SpeciesNames.get(c, item.species) : UiStrings.t("Pokémon sin identificar");
			// Bit value 2 is category 1, Shiny, in TransferRules.NAMES.
			if ((item.categories & 2) != 0) name += " ✨";
			label(labels, name, 16, 0xffedf5fc, true);
			// A negative stat means unknown. The percentage is the stat sum over 45: 15/14/13
			// gives 42*100/45 = 93.33%.
			String iv = item.attack >= 0 && item.defense >= 0 && item.stamina >= 0 ? String.format(Locale.getDefault(), "IV %.2f%% · %d/%d/%d", (item.attack + item.defense + item.stamina) * 100d / 45.0, item.attack, item.defense, item.stamina) : UiStrings.t("IV sin verificar");
			label(labels, iv, 12, 0xffaac0d0, false);
			label(labels, rules.reason(item), 13, item.eligible() ? 0xff5fe0b7 : 0xffc0d3e3, false);
		}
	}
	private void label(LinearLayout parent, String text, int sp, int color, boolean bold) {
		TextView view = new TextView(c); view.setText(text); view.setTextSize(sp); view.setTextColor(color); view.setPadding(0, dp(2), 0, dp(2)); if (bold) view.setTypeface(null, Typeface.BOLD); parent.addView(view);
	}
}
