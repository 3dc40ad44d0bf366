/*
 * Runs inventory scans and bulk transfers through the engine (bulktransfer1). A run is a scan,
 * then a preview (phase 2), then, for a real run, a confirmation and the transfer (phase 3),
 * until a terminal phase (4 done, 5 closed or stopped, 6 account or filter changed, 7 interrupted
 * because the game left the map, 8 inventory unreadable); phase 0 is idle and 1 scanning. A
 * read-only run is a test scan that never transfers. Each run gets a new serial and belongs to
 * the owner uid bound at its start; a different owner or connection drops it. Only statuses and
 * preview pages that carry the run's serial and owner (and, for pages, the requested view and
 * offset) are kept. Auto mode marks a run started by the engine's AUTOXFER event, which
 * CaptureBridge confirms by itself. `running` is volatile and read without the lock, because the
 * route classes call active() while holding their own locks.
 *
 * Incoming (parsed by BulkTransferStatus and TransferPreview):
 *   BULKSTATE <nonce> <ready 0|1> <serial> <owner|-> <phase 0..8> <total> <scanned> <eligible> <protected> <unknown> <done> <skipped> <failed> <shiny>
 *   XFERROWS <nonce> <serial> <owner> <view 0..2> <offset> <total> <rows|->
 * Outgoing, once per CONTROL cycle while a run exists (wire):
 *   BULKXFER <nonce> <serial> <action> <owner> <view> <offset>
 * action: 0 stop the run, 1 read-only scan (preview only), 2 scan for transfer (preview, then wait
 * for confirmation), 3 transfer the eligible Pokémon of the previewed run; owner is the run's game
 * uid in lowercase hex; view (0 all, 1 would transfer, 2 would keep) and offset (a multiple of 12)
 * name the XFERROWS page wanted.
 */
package app.ixtarex;

import android.content.Context;

final class BulkTransfer {
    private static String owner = "-", runOwner = "-";
    private static long connection, serial;
    private static volatile boolean running;
    private static boolean readOnly, auto, confirmed, stopping, seen, matched;
    private static int view, offset;
    private static BulkTransferStatus status;
    private static TransferPreview preview;

    private BulkTransfer() {}

    static synchronized void reset() {
        owner = "-"; runOwner = "-"; connection = 0;
        running = false; readOnly = auto = confirmed = stopping = seen = matched = false;
        view = 0; offset = 0; status = null; preview = null;
    }

    static synchronized void bind(String uid, long session) {
        if (uid.equals(owner) && session == connection) return;
        reset();
        owner = uid; connection = session;
    }

    static synchronized void accept(TransferPreview page) {
        if (serial != 0 && page.serial == serial && page.owner.equals(runOwner)
                && runOwner.equals(owner) && page.view == view && page.offset == offset) {
            preview = page;
        }
    }

    static synchronized void accept(BulkTransferStatus value) {
        matched = serial != 0 && value.serial == serial && value.owner.equals(runOwner)
                && runOwner.equals(owner);
        if (!matched) return;
        status = value;
        seen = true;
        if (value.terminal()) {
            running = false; confirmed = stopping = false;
        }
    }

    /** True while the status just accepted belongs to a run started in auto mode. */
    static synchronized boolean isAuto() { return auto && matched; }

    static synchronized void clearAuto() { auto = false; }

    static synchronized void confirm(Context context, long value) {
        if (running && !readOnly && !stopping && value == serial && status != null
                && status.serial == serial && status.phase == 2) {
            confirmed = true;
        }
    }

    static synchronized void stop() {
        if (running) stopping = true;
    }

    static boolean active() { return running; }

    static synchronized boolean readOnly() { return running && readOnly; }

    static String begin(Context context, boolean testOnly) {
        if (running) return UiStrings.t("Espera a que termine la transferencia de inventario.");
        if (!ProAccess.allowed(context)) return UiStrings.t("Requiere suscripción");
        if (!TransferRules.read(context).valid)
            return UiStrings.t("Revisa tus reglas de transferencia");
        // Checked outside the lock: these classes call active() while holding their own.
        if (ShinySearch.active() || FeedRoute.active() || PrivateGymRoute.active()
                || RocketRoute.active() || MaxRoute.active() || RaidRoute.active())
            return UiStrings.t("Detén la ruta actual antes de iniciar otra");
        String uid = CaptureBridge.bulkOwner();
        if (!CaptureBridge.bulkReady() || uid.equals("-"))
            return UiStrings.t("Abre el mapa de Pokémon GO con el motor actualizado");
        synchronized (BulkTransfer.class) {
            if (running) return UiStrings.t("Espera a que termine la transferencia de inventario.");
            if (!uid.equals(owner))
                return UiStrings.t("Abre el mapa de Pokémon GO con el motor actualizado");
            serial = Math.max(serial + 1, System.currentTimeMillis());
            runOwner = uid; readOnly = testOnly;
            auto = confirmed = stopping = seen = matched = false;
            view = 0; offset = 0; status = null; preview = null;
            running = true;
            return "";
        }
    }

    static String beginAuto(Context context) {
        if (!TransferSettings.read(context).enabled) return UiStrings.t("Autotransferencia apagada");
        if (!TransferSettings.inventoryScope(context))
            return UiStrings.t("Solo nuevas capturas confirmadas");
        String error = begin(context, false);
        if (!error.isEmpty()) return error;
        synchronized (BulkTransfer.class) { auto = true; }
        return "";
    }

    static synchronized void page(int wanted, int from) {
        view = Math.max(0, Math.min(2, wanted));
        offset = Math.max(0, from) / 12 * 12;
        preview = null;
    }

    static synchronized TransferPreview preview(Context context) {
        return preview;
    }

    static synchronized BulkTransferStatus status() { return status; }

    static synchronized String wire(Context context, String nonce, boolean allowed) {
        if (!running) return null;
        if (!allowed) stopping = true;
        int action = stopping ? 0 : confirmed ? 3 : readOnly ? 1 : 2;
        String line = "BULKXFER " + nonce + " " + serial + " " + action + " " + runOwner + " "
                + view + " " + offset;
        // A run the engine never reported ends with this one stop line.
        if (stopping && !seen) running = false;
        return line;
    }
}
