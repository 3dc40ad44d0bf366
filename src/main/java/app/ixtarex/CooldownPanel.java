/*
 * Builds the cooldown panel for the account that GameAccount reports as current. The panel has a
 * header with the account label and a protection pill, a progress ring with a status line, a card
 * with the last action and when acting is free, a table of waits for fixed distances, and two
 * collapsible sections. The constructor builds the views once and then calls update. update reads
 * the account key, the account's stored reference from CooldownDb, its age from CooldownClock and
 * the current location from TravelState, then rewrites every view. The buttons in the advanced
 * section record or clear a reference through TravelState and then run the change callback passed
 * to the constructor.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the cooldown countdown and its controls for the account that
 * {@link GameAccount} reports in the foreground; every figure is read
 * from that account's stored reference.
 */
final class CooldownPanel extends LinearLayout {
    /**
     * Distances in kilometres for the table rows. Each row's wait is computed from KM[i] * 1000
     * metres, and the last entry is labelled as that distance or more.
     */
    private static final double[] KM = {1, 5, 10, 25, 100, 250, 500, 1000};
    /**
     * ARGB colours. Ring.onDraw compares the arc colour against mint's value to decide whether to
     * draw a full circle.
     */
    private static final int ink = 0xffebf4fa, muted = 0xff9bb2c5, mint = 0xff5fe0b7,
            amber = 0xffffc37d, line = 0xff24384d, card = 0xff142436, grey = 0xff6b8299;

    private final Context context;
    private final TravelState travel;
    /**
     * changed runs only after a manual record or a clear succeeds. openSettings runs when the
     * protection pill is tapped.
     */
    private final Runnable changed, openSettings;
    private final Ring ring;
    private final TextView state, last, free, protection, header;
    /**
     * Holds one value view per KM entry, at the same index, and fill rewrites them.
     */
    private final TextView[] distance = new TextView[KM.length];

    CooldownPanel(Context c, TravelState t, Runnable onChange, Runnable openSettingsAction) {
        super(c);
        context = c;
        travel = t;
        changed = onChange;
        openSettings = openSettingsAction;
        setOrientation(VERTICAL);
        setPadding(dp(4), dp(4), dp(4), dp(16));

        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        addView(top);
        TextView title = text("Cooldown", 22, ink);
        title.setTypeface(null, Typeface.BOLD);
        // A width of 0 with weight 1 (-2 is WRAP_CONTENT) lets the title take the free space,
        // which pushes the pill to the end of the row.
        top.addView(title, new LayoutParams(0, -2, 1));
        protection = text("", 12, mint);
        protection.setTypeface(null, Typeface.BOLD);
        protection.setPadding(dp(12), dp(5), dp(12), dp(5));
        protection.setOnClickListener(v -> openSettings.run());
        top.addView(protection);
        header = text(GameAccount.label(), 12, muted);
        addView(header);

        ring = new Ring(c);
        // ringSize returns dp, and dp() converts it to pixels for a square ring.
        LayoutParams ringLayout = new LayoutParams(dp(ringSize()), dp(ringSize()));
        ringLayout.gravity = Gravity.CENTER_HORIZONTAL;
        ringLayout.topMargin = dp(12);
        addView(ring, ringLayout);
        state = text("", 15, ink);
        state.setGravity(Gravity.CENTER);
        state.setTypeface(null, Typeface.BOLD);
        addView(state);

        LinearLayout lastPanel = card();
        addView(lastPanel, cardLp());
        last = text("", 14, ink);
        lastPanel.addView(last);
        free = text("", 14, mint);
        lastPanel.addView(free);

        LinearLayout table = card();
        addView(table, cardLp());
        TextView tableTitle = text(UiStrings.t("Si vuelas ahora desde tu última acción"), 13, muted);
        tableTitle.setTypeface(null, Typeface.BOLD);
        table.addView(tableTitle);
        for (int i = 0; i < KM.length; i++) {
            LinearLayout row = new LinearLayout(c);
            row.setPadding(0, dp(5), 0, dp(5));
            TextView km = text(KM[i] < 1000 ? (int) KM[i] + " km" : UiStrings.t("1000 km o más"), 14, ink);
            row.addView(km, new LayoutParams(0, -2, 1));
            distance[i] = text("", 14, mint);
            distance[i].setGravity(Gravity.END);
            row.addView(distance[i]);
            table.addView(row);
            if (i < KM.length - 1) table.addView(rule());
        }

        // Both sections start collapsed because fold hides their content.
        addView(fold(UiStrings.t("¿Cómo funciona?"), explain()), cardLp());
        addView(fold("Avanzado", advanced()), cardLp());
        // The first repaint fills the views so they are not left with their empty initial text.
        update();
    }

    private int ringSize() {
        // Width in dp is pixels divided by density. For example, 1080 px at density 3 gives 360
        // dp, which is under 600, so the ring is 190 dp.
        return getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density < 600 ? 190 : 230;
    }

    /** Repaints every figure from scratch. */
    void update() {
        header.setText(UiStrings.t(GameAccount.label()));
        boolean active = CooldownSettings.enabled(context);
        protection.setText(UiStrings.t(UiStrings.t(active ? "● Protección activa" : "○ Protección apagada")));
        protection.setTextColor(active ? mint : grey);
        protection.setBackground(pill(active ? 0x225fe0b7 : 0x226b8299, active ? mint : grey));

        // An empty key means no account is known, and the database is not read.
        String account = GameAccount.snapshot().key;
        CooldownReference ref = account.isEmpty() ? null : CooldownDb.get(context).read(account);
        // The age is -1 when there is no reference or when CooldownClock cannot confirm it. The
        // checks below run in order: no account, no reference, unconfirmed age, then location.
        long age = ref == null ? -1 : CooldownClock.age(context, ref);
        Location here = travel.current();
        if (account.isEmpty()) {
            show(-1, 1, "—", UiStrings.t("Esperando la cuenta de Pokémon GO"), grey);
            last.setText(UiStrings.t("Abre el juego para ver tu cooldown."));
            free.setText(UiStrings.t(""));
            fill(-1);
            return;
        }
        if (ref == null) {
            show(-1, 1, "—", "Sin acciones registradas", grey);
            last.setText(UiStrings.t("Aún no hay una última acción para esta cuenta."));
            free.setText(UiStrings.t("Puedes actuar: no hay cooldown pendiente que conozcamos."));
            fill(-1);
            return;
        }
        // Capitalises the first letter of the source. CooldownReference's constructor rejects an
        // empty source, so charAt(0) has a character to read.
        String action = Character.toUpperCase(ref.source.charAt(0)) + ref.source.substring(1);
        // A negative age means the clock could not be confirmed. The ring then shows "?" and the
        // table shows full waits.
        if (age < 0) {
            show(-1, 1, "?", UiStrings.t("Sin confirmar"), grey);
            last.setText(UiStrings.t(action + UiStrings.t(" · guardada antes de reiniciar el teléfono")));
            free.setText(UiStrings.t("El reloj no se puede confirmar tras un reinicio. Registra una acción para empezar de nuevo."));
            fill(-1);
            return;
        }
        // NaN marks a missing current location.
        double traveled = here == null ? Double.NaN : TravelMath.metres(ref.latitude, ref.longitude,
                here.getLatitude(), here.getLongitude());
        last.setText(UiStrings.t(action + UiStrings.t(" · hace ") + ago(age)
                + (Double.isNaN(traveled) ? "" : " · a " + km(traveled) + UiStrings.t(" de aquí"))));
        // Without a location, an action at least two hours old is shown as free. A younger one
        // waits for a location.
        if (Double.isNaN(traveled) && age >= 2 * 60 * 60 * 1_000L) {
            show(0, 1, "0:00", "Libre · puedes actuar", mint);
            free.setText(UiStrings.t("Ya puedes capturar, girar y combatir aquí."));
            fill(age);
            return;
        }
        if (Double.isNaN(traveled)) {
            show(-1, 1, "?", UiStrings.t("Esperando tu ubicación"), grey);
            free.setText(UiStrings.t(""));
            fill(age);
            return;
        }
        // The full cooldown for the distance travelled, minus the age, clamped at zero. For
        // example, a total of 30 min with an age of 10 min leaves 20 min, a two-thirds ring and
        // the readout "20:00".
        long total = TravelMath.cooldownMillis(traveled);
        long left = Math.max(0, total - age);
        if (left == 0) {
            show(0, 1, "0:00", "Libre · puedes actuar", mint);
            free.setText(UiStrings.t("Ya puedes capturar, girar y combatir aquí."));
        } else {
            show(left, total, clock(left), UiStrings.t("En cooldown"), amber);
            // The free time is now plus left, formatted as a short time in the device locale.
            free.setText(UiStrings.t("Podrás actuar a las ")
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() + left)));
        }
        // The table is filled from the age alone, whether or not a location is known.
        fill(age);
    }

    private void show(long remaining, long total, String label, String status, int color) {
        // A negative remaining time or a non-positive total gives an empty ring. Otherwise the
        // fraction is remaining / total.
        ring.set(remaining < 0 || total <= 0 ? 0 : (float) remaining / total, label, color);
        state.setText(UiStrings.t(status));
        state.setTextColor(color);
    }

    /**
     * When the age is negative, each row shows its full wait in muted colour. Otherwise each row
     * shows what is left, or the ready text when nothing is.
     */
    private void fill(long age) {
        for (int i = 0; i < KM.length; i++) {
            if (age < 0) {
                distance[i].setText(clock(TravelMath.cooldownMillis(KM[i] * 1_000)));
                distance[i].setTextColor(muted);
                continue;
            }
            // For example, if a distance needs 8 min and the age is 3 min, the row shows a 5:00
            // wait in amber.
            long left = Math.max(0, TravelMath.cooldownMillis(KM[i] * 1_000) - age);
            distance[i].setText(left == 0 ? UiStrings.t("Listo") : "espera " + clock(left));
            distance[i].setTextColor(left == 0 ? mint : amber);
        }
    }

    private View explain() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.addView(text(UiStrings.t("Tras capturar, girar una parada o combatir, el juego exige esperar antes de volver a actuar lejos. Cuanto más lejos, más espera: el anillo te dice cuánto falta desde donde estás."), 13, muted));
        box.addView(text(UiStrings.t("Con la protección activa, Ixtarex bloquea bolas, bayas, giros, combates nuevos y gimnasios hasta que termine, y apaga autocaptura y autogiro (al terminar los vuelves a encender). Caminar, el inventario y Auto curar siguen disponibles."), 13, muted));
        box.addView(text(UiStrings.t("Cada cuenta guarda su última acción. Volar o cambiar de cuenta no reinicia el contador. Es una estimación: el juego no confirma su estado."), 13, muted));
        return box;
    }

    private View advanced() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.addView(text(UiStrings.t("Registra a mano las acciones que Ixtarex no vio: un giro manual, un combate en gimnasio o una baya a un defensor cercano."), 13, muted));
        // recordManual can throw IllegalArgumentException. Its message is toasted, and changed
        // runs only on success.
        box.addView(button(UiStrings.t("Registrar acción ahora"), false, () -> {
            try {
                travel.recordManual();
                toast(UiStrings.t("Acción registrada con tu ubicación."));
                changed.run();
            } catch (IllegalArgumentException e) {
                toast(e.getMessage());
            }
        }));
        box.addView(text(UiStrings.t("Borrar la referencia olvida la última acción de esta cuenta. Úsalo solo si sabes que no tienes cooldown."), 13, muted));
        box.addView(button(UiStrings.t("Borrar referencia de esta cuenta"), true, () -> {
            // Clearing the reference goes through a confirmation dialog. The negative button only
            // closes it.
            AlertDialog alert = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(UiStrings.t("¿Borrar la referencia?"))
                    .setMessage(UiStrings.t("Ixtarex olvidará la última acción de esta cuenta y dejará de protegerte de su cooldown."))
                    .setPositiveButton(UiStrings.t("Borrar"), (dialog, which) -> {
                        try {
                            travel.clearReference();
                            toast(UiStrings.t("Referencia borrada para esta cuenta."));
                            changed.run();
                        } catch (IllegalArgumentException e) {
                            toast(e.getMessage());
                        }
                    }).setNegativeButton(UiStrings.t("Cancelar"), null).create();
            // The dialog window is typed as an application overlay so it can appear above other
            // apps. getWindow is checked because it may return null.
            if (alert.getWindow() != null) alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            alert.show();
        }));
        return box;
    }

    private View fold(String label, View content) {
        LinearLayout box = card();
        TextView head = text("▸  " + label, 14, ink);
        head.setTypeface(null, Typeface.BOLD);
        head.setPadding(0, dp(4), 0, dp(4));
        box.addView(head);
        content.setVisibility(GONE);
        box.addView(content);
        head.setOnClickListener(v -> {
            // Toggles the content and swaps the arrow prefix, so the header always matches the
            // visibility.
            boolean open = content.getVisibility() != VISIBLE;
            content.setVisibility(open ? VISIBLE : GONE);
            head.setText(UiStrings.t((open ? "▾  " : "▸  ") + label));
        });
        return box;
    }

    private LinearLayout card() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable back = new GradientDrawable();
        back.setColor(card);
        back.setCornerRadius(dp(16));
        back.setStroke(dp(1), line);
        box.setBackground(back);
        return box;
    }

    private LayoutParams cardLp() {
        // A width of -1 is MATCH_PARENT and a height of -2 is WRAP_CONTENT.
        LayoutParams layout = new LayoutParams(-1, -2);
        layout.topMargin = dp(12);
        return layout;
    }

    private View rule() {
        View v = new View(context);
        v.setBackgroundColor(line);
        v.setLayoutParams(new LayoutParams(-1, dp(1)));
        return v;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(context);
        // Every label passes through UiStrings.t here, so callers that already translated their
        // text get it passed through t a second time.
        view.setText(UiStrings.t(value));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    private Button button(String label, boolean destructive, Runnable action) {
        Button b = new Button(context);
        b.setText(UiStrings.t(label));
        b.setAllCaps(false);
        b.setTextColor(destructive ? 0xffff8f9e : ink);
        // Removes the default press elevation animation so the flat custom shape stays as drawn.
        b.setStateListAnimator(null);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(destructive ? Color.TRANSPARENT : 0xff213549);
        shape.setCornerRadius(dp(14));
        if (destructive) shape.setStroke(dp(1), 0x88ff8f9e);
        b.setBackground(shape);
        b.setOnClickListener(v -> action.run());
        LayoutParams layout = new LayoutParams(-1, dp(46));
        layout.topMargin = layout.bottomMargin = dp(6);
        b.setLayoutParams(layout);
        return b;
    }

    private GradientDrawable pill(int fill, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(14));
        shape.setStroke(dp(1), color);
        return shape;
    }

    private void toast(String message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); }

    /**
     * Converts dp to pixels, rounded. For example, 16 dp at density 2.5 gives 40 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private static String clock(long millis) {
        // Rounds up to whole seconds. 1 ms gives "0:01", 59,999 ms gives "1:00", and 3,600,000 ms
        // switches to "1:00:00".
        long total = (Math.max(0, millis) + 999) / 1_000;
        return total >= 3_600
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", total / 3_600, total / 60 % 60, total % 60)
                : String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }

    private static String ago(long millis) {
        // Minutes are floored. For example, 125 min gives "2 h 5 min".
        long minutes = millis / 60_000;
        if (minutes < 1) return UiStrings.t("menos de 1 min");
        return (minutes < 60 ? "" + minutes : minutes / 60 + " h " + minutes % 60) + " min";
    }

    private static String km(double metres) {
        // Under 1 km the value is whole metres. Under 10 km it has one decimal, so 2,345 m gives
        // "2.3 km" with the locale's separator. Beyond that it is whole kilometres.
        if (metres < 1_000) return Math.round(metres) + " m";
        return String.format(Locale.getDefault(), metres < 10_000 ? "%.1f km" : "%.0f km", metres / 1_000);
    }

    /** Progress ring with the remaining time in its centre. */
    private final class Ring extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG),
                big = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Kept between 0 and 1 by set.
         */
        private float fraction;
        private String time = "—";

        Ring(Context c) {
            super(c);
            track.setStyle(Paint.Style.STROKE);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.ROUND);
            track.setColor(0xff24384d);
            big.setTextAlign(Paint.Align.CENTER);
            big.setTypeface(Typeface.DEFAULT_BOLD);
            big.setColor(0xffebf4fa);
        }

        void set(float progress, String readout, int color) {
            fraction = Math.max(0, Math.min(1, progress));
            time = readout;
            arc.setColor(color);
            // Gives accessibility services the readout, because the time is only drawn on the
            // canvas.
            setContentDescription("Cooldown " + readout);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The stroke is 7% of the width, and the radius is inset by a full stroke. Only the
            // width is used, so the view is assumed square. For example, a width of 570 gives
            // stroke 39.9, centre 285 and radius 245.1.
            float stroke = getWidth() * .07f, c = getWidth() / 2f, r = c - stroke;
            track.setStrokeWidth(stroke);
            arc.setStrokeWidth(stroke);
            canvas.drawCircle(c, c, r, track);
            RectF oval = new RectF(c - r, c - r, c + r, c + r);
            // The arc starts at the top (-90°) and runs clockwise. At zero progress, a full circle
            // is drawn only in the free (mint) state; otherwise only the track shows.
            if (fraction > 0) canvas.drawArc(oval, -90, fraction * 360, false, arc);
            else if (arc.getColor() == 0xff5fe0b7) canvas.drawArc(oval, -90, 360, false, arc);
            // Readouts over five characters, such as "1:00:00", use a smaller font so they fit
            // inside the ring.
            big.setTextSize(getWidth() * (time.length() > 5 ? .17f : .22f));
            // Shifts the baseline down by 0.35 of the text size to centre the text vertically.
            canvas.drawText(time, c, c + big.getTextSize() * .35f, big);
        }
    }
}
