/*
 * Shows the saved game accounts and lets the user add, switch, renew, retry, rename and remove
 * them. The constructor lays out a fixed header, status lines, action buttons and an empty cards
 * container. While the panel is attached, a main-thread tick runs once a second. Each tick calls
 * refresh, which updates the status widgets and rebuilds the cards through viewport only when a
 * fingerprint of the account state has changed. Each card registers a clock runnable that the tick
 * reruns to update its cooldown text without a rebuild. The dialogs end by forcing a refresh, and
 * detaching stops the tick, viewport and travel.
 */
package app.ixtarex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Panel that lists the saved accounts and switches between them. */
final class AccountManagerPanel extends LinearLayout {
    /**
     * Shared palette; BG also serves as the text colour on primary buttons, so their label
     * contrasts with the MINT fill.
     */
    private static final int
            BG = 0xFF0A1421,
            CARD = 0xFF142436,
            INK = 0xFFEBF4FA,
            MUTED = 0xFF9BB2C5,
            MINT = 0xFF5FE0B7;

    /**
     * Kept to choose the dialog window type and to decide whether the header offers a return
     * button.
     */
    private final Context context;
    /**
     * Bound to the main looper, so the tick and the posted account changes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Started and stopped with window attachment; each card's clock reads its current location.
     */
    private final TravelState travel;
    private final PanelViewport viewport = new PanelViewport();
    /**
     * Holds the keys whose details section is open. Cards are recreated on every rebuild, so this
     * set is what keeps a section open across rebuilds.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Buttons that refresh disables while AccountAccess.blocked(); only the add button is
     * registered here.
     */
    private final List<Button> controls = new ArrayList<>();
    /**
     * One clock per card. It is cleared on every rebuild, so clocks for discarded cards stop
     * running.
     */
    private final List<Runnable> clocks = new ArrayList<>();
    private TextView status, progress;
    private Button reconnect, openPending, saveButton;
    private LinearLayout cards;
    /**
     * Fingerprint of the last rebuild. It starts null, so the first refresh always rebuilds.
     */
    private String last;

    /**
     * Refreshes first and then runs whatever clocks are registered, then schedules itself again in
     * 1000 ms. The cycle continues until onDetachedFromWindow removes the callback.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh(false);
            for (Runnable clock : clocks) clock.run();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * close is wired only when ctx is an Activity; otherwise the panel offers no return button.
     */
    AccountManagerPanel(Context ctx, Runnable close) {
        super(ctx);
        context = ctx;
        setOrientation(VERTICAL);
        FeedControl.initialize(context);
        travel = new TravelState(context);
        setBackgroundColor(BG);
        setPadding(dp(20), dp(16), dp(20), dp(32));

        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(UiStrings.t("Cuentas"), 28, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setCompoundDrawables(new PanelIcon(14, dp(30), MINT),
                null, null, null);
        title.setCompoundDrawablePadding(dp(12));
        header.addView(title, new LayoutParams(0, -2, 1f));
        if (ctx instanceof android.app.Activity) {
            header.addView(button(UiStrings.t("Volver al juego"), false, close),
                    new LayoutParams(dp(160), dp(46)));
        }
        addView(header);

        status = text("", 14, MINT);
        addView(status);
        progress = text("", 16, INK);
        progress.setPadding(dp(16), dp(12), dp(16), dp(12));
        progress.setBackground(shape(CARD, 16));
        addView(progress);
        // Visibility and enabled state of these two buttons are left to refresh, which sets them
        // on every tick.
        reconnect = button("Reconectar con Pokémon GO", true, () ->
                AccountAccess.reconnect(ctx));
        addView(reconnect, new LayoutParams(-1, dp(48)));
        openPending = button("Volver al inicio de sesión", true, () ->
                AccountAccess.openPending(ctx));
        addView(openPending, new LayoutParams(-1, dp(48)));
        addView(text("Las sesiones se guardan automáticamente al confirmar la cuenta y el mapa. Toca una cuenta guardada para entrar.",
                14, MUTED));
        // "new" is the key that confirmChange treats as adding an account rather than switching to
        // a saved one.
        Button add = button("Añadir cuenta", true, () ->
                confirmChange("new", "otra cuenta"));
        LayoutParams addParams = new LayoutParams(-1, dp(50));
        addParams.topMargin = dp(12);
        addView(add, addParams);
        controls.add(add);
        addView(text(UiStrings.t("Cada cuenta conserva su última acción. El cooldown se calcula para tu ubicación actual."),
                14, MUTED));

        cards = new LinearLayout(ctx);
        cards.setOrientation(VERTICAL);
        addView(cards);

        // Forces a rebuild after saving, so the cards reflect the new saved state right away and
        // do not wait for the fingerprint check.
        saveButton = button("Actualizar acceso guardado", false, () -> {
            AccountAccess.saveCurrent(ctx);
            refresh(true);
        });
        LayoutParams saveParams = new LayoutParams(-1, dp(50));
        saveParams.topMargin = dp(18);
        addView(saveButton, saveParams);
        addView(text(UiStrings.t("El cambio rápido reabre Pokémon GO. Los accesos se guardan cifrados solo en esta tablet. Al añadir una cuenta, inicia sesión normalmente en el juego una vez."),
                13, MUTED));
    }

    /**
     * Scales and rounds to pixels; for example, at a density of 2.75, dp(16) is 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Passes value through UiStrings.t. Callers that need the raw text, such as names in card,
     * call setText again afterwards.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(UiStrings.t(value));
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    /**
     * Clears the background tint before setting the rounded shape, so the theme tint does not
     * recolour it. primary picks MINT fill with BG text; otherwise the darker fill with INK text.
     */
    private Button button(String value, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(UiStrings.t(value));
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(primary ? BG : INK);
        button.setBackgroundTintList(null);
        button.setBackground(shape(primary ? MINT : 0xFF24384C, 12));
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void notify(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Status text, visibility and enabled states are updated on every call. The card list is
     * rebuilt only when force is set or the fingerprint differs from last.
     */
    private void refresh(boolean force) {
        AccountSession.Snapshot current = GameAccount.snapshot();
        status.setText(current.key.isEmpty()
                ? UiStrings.t(CaptureBridge.connected() ? "Esperando la cuenta del juego…"
                : "Motor desconectado · reconecta para gestionar las cuentas")
                : UiStrings.t("Cuenta activa · ") + current.trainer);
        // Reconnect is offered only when there is no active key and AccountAccess reports nothing
        // pending.
        reconnect.setVisibility(current.key.isEmpty() && !AccountAccess.pending()
                ? VISIBLE : GONE);
        reconnect.setEnabled(!AccountAccess.busy());
        openPending.setVisibility(AccountAccess.waiting() ? VISIBLE : GONE);
        String access = AccountAccess.status(context);
        progress.setText(AccountAccess.progress(context));
        // Visibility depends on the status string being non-empty, while the text shown comes from
        // progress. It is also hidden while AccountLoadingOverlay is showing.
        progress.setVisibility(!access.isEmpty() && !AccountLoadingOverlay.showing()
                ? VISIBLE : GONE);
        for (Button button : controls) button.setEnabled(!AccountAccess.blocked());
        boolean canSave = !AccountAccess.blocked() && !current.key.isEmpty();
        saveButton.setEnabled(canSave);
        saveButton.setAlpha(canSave ? 1f : 0.45f);
        try {
            List<AccountCatalog.Entry> accounts = AccountRegistry.list(context, current.key);
            // The fingerprint joins the active key and the flags without separators; booleans
            // append as "true" or "false". Each account then adds '|' plus its fields and saved
            // flag. Cooldowns are left out because the clocks refresh those every second.
            StringBuilder state = new StringBuilder(current.key)
                    .append(AccountAccess.blocked())
                    .append(AccountAccess.busy())
                    .append(AccountAccess.pending())
                    .append(AccountAccess.rollback(context))
                    .append(AccountPortraits.revision());
            for (AccountCatalog.Entry account : accounts) {
                state.append('|').append(account.key).append(account.trainer)
                        .append(account.alias).append(account.loginMethod);
                state.append(AccountAccess.saved(context, account.key));
            }
            String snapshot = state.toString();
            if (!force && snapshot.equals(last)) return;
            last = snapshot;
            // The rebuild closure captures the accounts and current snapshot from this call, so
            // the cards match the fingerprint just stored.
            viewport.rebuild(this, () -> {
                cards.removeAllViews();
                clocks.clear();
                if (accounts.isEmpty()) cards.addView(text(
                        UiStrings.t("Todavía no hay cuentas guardadas. Abre Pokémon GO para detectar la primera."),
                        16, MUTED));
                // The recover button appears only when a rollback exists and an access is pending.
                if (AccountAccess.rollback(context) && AccountAccess.pending()) {
                    Button recover = button(UiStrings.t("Recuperar sesión anterior"), false,
                            () -> AccountAccess.recover(context));
                    recover.setEnabled(!AccountAccess.busy());
                    cards.addView(recover, new LayoutParams(-1, dp(50)));
                }
                for (AccountCatalog.Entry account : accounts) {
                    card(account, account.key.equals(current.key));
                }
            });
        } catch (Exception e) {
            // If listing fails, last is not updated, so the next tick tries again. The top of
            // refresh rewrites status, so this message lasts only until the next tick.
            status.setText(UiStrings.t("No se pudo leer el gestor. Los datos guardados se conservaron."));
        }
    }

    /**
     * Builds one card, appends it to cards and registers its clock. renewal can be true only for
     * an account with saved quick access.
     */
    private void card(AccountCatalog.Entry account, boolean active) {
        boolean quickLogin = AccountAccess.saved(context, account.key);
        boolean renewal = quickLogin && AccountAccess.renewalRequired(context, account.key);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(12));
        GradientDrawable background = shape(active ? 0xFF132D30 : CARD, 22);
        background.setStroke(dp(1), active ? 0xFF418B79 : 0xFF263C50);
        card.setBackground(background);
        LayoutParams cardParams = new LayoutParams(-1, -2);
        cardParams.topMargin = dp(12);
        cards.addView(card, cardParams);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(AccountPortraits.view(context, account.key, account.trainer, active),
                new LayoutParams(dp(60), dp(60)));
        LinearLayout identity = new LinearLayout(context);
        identity.setOrientation(VERTICAL);
        identity.setPadding(dp(14), 0, 0, 0);
        TextView name = text(account.title(), 20, INK);
        // Sets the title again as raw text, replacing the UiStrings.t result from text().
        name.setText(account.title());
        name.setTypeface(null, Typeface.BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(name);
        // The trainer line is added only when an alias is set.
        if (!account.alias.isEmpty()) {
            TextView trainer = text(account.trainer, 12, MUTED);
            trainer.setText(account.trainer);
            trainer.setSingleLine();
            trainer.setEllipsize(TextUtils.TruncateAt.END);
            identity.addView(trainer);
        }
        LinearLayout badges = new LinearLayout(context);
        badges.setGravity(Gravity.CENTER_VERTICAL);
        TextView state = text(active ? "ACTIVA" : "GUARDADA", 10,
                active ? MINT : MUTED);
        state.setTypeface(null, Typeface.BOLD);
        state.setPadding(0, dp(3), dp(10), dp(3));
        badges.addView(state);
        // Only "google" and "ptc" get a fixed label and colour; any other value shows the prompt
        // to choose an access method.
        String loginLabel = account.loginMethod.equals("google")
                ? "G · Google"
                : account.loginMethod.equals("ptc")
                        ? "PTC" : UiStrings.t("Elegir acceso");
        TextView login = text(loginLabel, 12,
                account.loginMethod.equals("google") ? 0xFFAAC9FF
                        : account.loginMethod.equals("ptc")
                                ? 0xFFFFD089 : MUTED);
        login.setTypeface(null, Typeface.BOLD);
        login.setPadding(dp(10), dp(7), dp(10), dp(7));
        login.setBackground(shape(0xFF23394C, 9));
        login.setMinHeight(dp(40));
        login.setGravity(Gravity.CENTER);
        login.setContentDescription(UiStrings.t("Inicio de sesión · ") + loginLabel);
        // Taps are ignored while busy. After a method is chosen, the callback forces a rebuild so
        // the badge updates.
        login.setOnClickListener(v -> {
            if (!AccountAccess.busy()) AccountLoginMethod.choose(context, account.key,
                    () -> refresh(true));
        });
        login.setEnabled(!AccountAccess.busy());
        badges.addView(login);
        identity.addView(badges);
        top.addView(identity, new LayoutParams(0, -2, 1));
        card.addView(top);

        TextView cooldown = text("", 13, MUTED);
        LayoutParams cooldownParams = new LayoutParams(-2, -2);
        cooldownParams.topMargin = dp(14);
        card.addView(cooldown, cooldownParams);
        LinearLayout details = new LinearLayout(context);
        details.setOrientation(VERTICAL);
        TextView source = text("", 12, MUTED);
        details.addView(source);
        // remaining is -1 when there is no reference. With a reference and no location, a
        // remaining of 0 still shows "CD listo", while 300 shows the waiting-for-location text. A
        // negative value means the clock is unconfirmed. The colour is orange-toned when remaining
        // is above 0, MINT at 0 and MUTED otherwise. It reads CooldownDb on every run, so each
        // tick picks up newly recorded actions.
        Runnable clock = () -> {
            CooldownReference reference = CooldownDb.get(context).read(account.key);
            Location location = travel.current();
            long remaining = reference == null ? -1 : CooldownClock.remaining(context,
                    reference, location);
            cooldown.setText(UiStrings.t(reference == null ? "CD sin referencia"
                    : location == null && remaining != 0 ? "CD · esperando ubicación"
                    : remaining < 0 ? "CD · reloj por confirmar"
                    : remaining == 0 ? "CD listo"
                    : "CD " + TravelMath.duration(remaining)));
            cooldown.setTextColor(remaining > 0 ? 0xFFFFBD7D
                    : remaining == 0 ? MINT : MUTED);
            cooldown.setBackground(shape(remaining > 0 ? 0xFF413022
                            : remaining == 0 ? 0xFF193F36 : 0xFF253444, 10));
            cooldown.setPadding(dp(12), dp(8), dp(12), dp(8));
            source.setText(reference == null ? UiStrings.t("Sin acciones registradas")
                    : UiStrings.t(reference.source) + " · "
                    + DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(new Date(reference.wallTime)));
        };
        clocks.add(clock);
        // Runs once immediately, so the card never shows blank cooldown text until the next tick.
        clock.run();

        // Only inactive cards can be switched to. When renewal is needed, the switch goes through
        // the confirmation dialog; otherwise it changes account directly and checks blocked again
        // at tap time.
        if (!active) {
            Runnable action = renewal ? () -> confirmChange(account.key, account.title())
                    : () -> { if (!AccountAccess.blocked()) AccountAccess.changeAfterConfirmation(context, account.key); };
            Button change = button(renewal ? "Abrir para renovar acceso"
                    : UiStrings.t("Jugar con ") + account.title(), true, action);
            // Disabled without saved quick access. Since renewal implies quickLogin, the renewal
            // path is reachable whenever this button exists for such an account.
            change.setEnabled(quickLogin && !AccountAccess.blocked());
            change.setAlpha(change.isEnabled() ? 1f : 0.45f);
            LayoutParams changeParams = new LayoutParams(-1, dp(48));
            changeParams.topMargin = dp(12);
            card.addView(change, changeParams);
        }
        // Explains why an account lacks usable quick access: it was never saved, or it needs
        // renewal.
        if (!quickLogin || renewal) {
            card.addView(text(renewal
                    ? "Acceso antiguo · inicia sesión normalmente una vez para actualizarlo"
                    : "Acceso rápido · sesión todavía sin guardar",
                    12, renewal ? 0xFFFFD089 : MUTED));
        }
        if (AccountAccess.canRetry(context, account.key)) {
            // Forces a rebuild after retrying, so the button disappears once canRetry turns false.
            Button retry = button("Reintentar acceso", true, () -> {
                AccountAccess.retry(context, account.key);
                refresh(true);
            });
            retry.setEnabled(!AccountAccess.busy());
            LayoutParams retryParams = new LayoutParams(-1, dp(48));
            retryParams.topMargin = dp(8);
            card.addView(retry, retryParams);
        }

        // Created with an empty action. The real toggle is attached below, after details exists,
        // and the label starts from the expanded set.
        Button manage = button(expanded.contains(account.key)
                ? "Administrar cuenta  ▴" : "Administrar cuenta  ▾", false, () -> { });
        manage.setTextColor(MUTED);
        manage.setBackgroundColor(Color.TRANSPARENT);
        manage.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        manage.setPadding(0, 0, 0, 0);
        LayoutParams manageParams = new LayoutParams(-1, dp(44));
        manageParams.topMargin = dp(5);
        card.addView(manage, manageParams);
        details.addView(text("El retrato se guarda al abrir esta cuenta en el juego.", 12, MUTED));
        if (quickLogin && !renewal) details.addView(text("Acceso rápido guardado en esta tablet", 12, MUTED));
        LinearLayout actions = new LinearLayout(context);
        Button edit = button("Editar alias", false, () -> edit(account));
        edit.setEnabled(!AccountAccess.blocked());
        LayoutParams editParams = new LayoutParams(0, dp(44), 1);
        editParams.setMargins(0, dp(8), dp(8), 0);
        actions.addView(edit, editParams);
        Button remove = button("Quitar", false, () -> remove(account));
        remove.setTextColor(0xFFFF929D);
        // The active account cannot be removed from its card; remove checks again when the user
        // confirms.
        remove.setEnabled(!active && !AccountAccess.blocked());
        remove.setAlpha(remove.isEnabled() ? 1f : 0.4f);
        LayoutParams removeParams = new LayoutParams(0, dp(44), 1);
        removeParams.topMargin = dp(8);
        actions.addView(remove, removeParams);
        details.addView(actions);
        card.addView(details);
        // Restores the open or closed state recorded in expanded, so a rebuild does not collapse a
        // section the user opened.
        details.setVisibility(expanded.contains(account.key) ? VISIBLE : GONE);
        manage.setOnClickListener(v -> {
            // Toggles from the current visibility and records the result in expanded for later
            // rebuilds.
            boolean show = details.getVisibility() != VISIBLE;
            if (show) expanded.add(account.key); else expanded.remove(account.key);
            details.setVisibility(show ? VISIBLE : GONE);
            manage.setText(UiStrings.t(show ? "Administrar cuenta  ▴" : "Administrar cuenta  ▾"));
        });
    }

    /**
     * Limits the alias to 40 characters and shows the trainer name as a hint. A failed save shows
     * a toast instead of changing the card.
     */
    private void edit(AccountCatalog.Entry account) {
        EditText input = new EditText(context);
        input.setSingleLine();
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(40) });
        input.setText(account.alias);
        input.setHint(UiStrings.t(account.trainer));
        showDialog(new AlertDialog.Builder(context)
                .setTitle(UiStrings.t("Alias de ") + account.trainer)
                .setMessage(UiStrings.t("Solo cambia cómo aparece en Ixtarex."))
                .setView(input)
                .setNegativeButton(UiStrings.t("Cancelar"), null)
                .setPositiveButton(UiStrings.t("Guardar"), (dialog, which) -> {
                    try {
                        AccountRegistry.alias(context, account.key, input.getText().toString());
                        refresh(true);
                    } catch (Exception e) {
                        notify(UiStrings.t("No se pudo guardar el alias."));
                    }
                }).create());
    }

    private void confirmChange(String key, String title) {
        // Returns silently while blocked, so a stale tap opens no dialog.
        if (AccountAccess.blocked()) return;
        // The "new" key skips the renewal check entirely.
        boolean renewal = !key.equals("new") && AccountAccess.renewalRequired(context, key);
        // In the renewal message, any login method other than "google" is shown as PTC.
        String message = key.equals("new")
                ? UiStrings.t("Guardaremos tu sesión actual y abriremos el inicio de sesión del juego. Elige Google o PTC e inicia la otra cuenta una vez. Se guardará al confirmar su mapa; la caminata y las automatizaciones quedarán detenidas.")
                : renewal
                ? UiStrings.t("Este acceso necesita renovarse. Guardaremos tu sesión actual y abriremos el inicio de sesión de la cuenta elegida. Entra una vez para renovar su acceso rápido.")
                + "\n\n" + UiStrings.t("Inicio de sesión · ")
                + (AccountRegistry.loginMethod(context, key)
                        .equals("google") ? "Google" : "PTC")
                : UiStrings.t("Pokémon GO se cerrará y abrirá para cambiar la sesión. Se pausarán las acciones automáticas y la caminata. El cooldown de cada cuenta se conserva.");
        // The confirmed change is posted to the main handler, so it runs after the dialog's click
        // callback returns.
        showDialog(new AlertDialog.Builder(context)
                .setTitle(key.equals("new") ? UiStrings.t("Añadir otra cuenta") : UiStrings.t("Entrar con ") + title)
                .setMessage(message)
                .setNegativeButton(UiStrings.t("Cancelar"), null)
                .setPositiveButton(UiStrings.t(key.equals("new")
                        ? "Guardar y continuar" : renewal
                        ? "Renovar acceso" : "Cambiar cuenta"), (dialog, which) ->
                        handler.post(() -> AccountAccess.changeAfterConfirmation(context, key)))
                .create());
    }

    /**
     * Blocked state and the active account are checked again on confirmation, since either can
     * change while the dialog is open. Throwing reuses the failure toast. The account is only
     * hidden from the registry, not deleted, and its portrait and quick access are dropped before
     * the forced rebuild.
     */
    private void remove(AccountCatalog.Entry account) {
        showDialog(new AlertDialog.Builder(context)
                .setTitle(UiStrings.t("Quitar ") + account.title() + UiStrings.t(" del gestor"))
                .setMessage(UiStrings.t("Se eliminará su acceso rápido de esta tablet. Su última acción y su cooldown se conservarán para cuando vuelvas a añadirla."))
                .setNegativeButton(UiStrings.t("Cancelar"), null)
                .setPositiveButton(UiStrings.t("Quitar"), (dialog, which) -> {
                    try {
                        if (AccountAccess.blocked()
                                || account.key.equals(GameAccount.snapshot().key)) {
                            throw new IllegalStateException();
                        }
                        AccountAccess.forget(context, account.key);
                        AccountRegistry.visible(context, account.key, false);
                        AccountPortraits.forget(context, account.key);
                        refresh(true);
                    } catch (Exception e) {
                        notify(UiStrings.t("No se pudo quitar. Comprueba que no sea la cuenta activa."));
                    }
                }).create());
    }

    /**
     * Starts location tracking before posting the first tick, so the clocks have a travel source
     * when they first run.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        travel.start();
        handler.post(tick);
    }

    /**
     * Removing the tick stops its self-rescheduling before viewport and travel are shut down.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        viewport.cancel();
        travel.stop();
        super.onDetachedFromWindow();
    }

    /**
     * A dialog built from a non-Activity context has no activity window, so it is shown as an
     * application overlay instead.
     */
    private void showDialog(AlertDialog dialog) {
        if (!(context instanceof android.app.Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }
}
