package app.ixtarex;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

final class CaptureBridge {
    private static final int LEASE_MS = 2_000;
    private static final long SHORT_HOP_MS = 30_000;
    private static volatile CaptureBridge active;
    private static final AtomicLong galarSerial = new AtomicLong();
    private static final AtomicLong connections = new AtomicLong();
    private static volatile long researchBurst;
    private static final AtomicLong routeCaptureRevision = new AtomicLong();
    private static final AtomicLong routeSpinRevision = new AtomicLong();

    private final Context context;
    private volatile Socket client;
    private volatile boolean requested;
    private volatile boolean spinRequested;
    private volatile long lastContact;
    private long revision;
    private volatile int assistStatus;
    private volatile int assistCapabilities, spinCount, spinCode;
    private volatile int[] collection = new int[] {0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1};
    private volatile boolean mapVisible;
    private volatile boolean ready;
    private volatile String detail = UiStrings.t("Esperando conexión con Pokémon GO.");
    private volatile RaidPreview raidPreview;
    private volatile RocketPreview rocketPreview;
    private volatile MapCameraHeading mapCamera;
    private int lastSpecialRaidLevel;
    private volatile boolean transferRulesProtocol, raidTransferProtocol, bulkProtocol;
    private volatile boolean bulkLinked;
    private volatile boolean photoProtocol, detailCardProtocol, gymFlowProtocol;
    private boolean leagueProtocol;
    private volatile boolean shinyProtocol, leagueLinked, galarLinked, statsProtocol;
    private boolean galarProtocol;
    private volatile int leagueStatus;
    private volatile boolean researchDiagnosticsProtocol;
    private volatile ResearchDiagnostics researchDiagnostics;
    private volatile long researchDiagnosticsAt;
    private volatile String flightAccount = "";
    private volatile boolean flightFast;
    private volatile long flightStarted, flightTicket, flightIdleSerial, flightIdleSince;
    private volatile boolean flightKeepCapture, flightKeepSpin;
    private String licenseNonce = "", sentLicense = "";
    private volatile int healCode, healUsed;
    private volatile boolean smartSwapProtocol;
    private boolean mightyProtocol;
    private volatile boolean compactNoticeProtocol;
    private boolean soundProtocol;
    private String previousControl = "", sentPrivate = "";
    private boolean rocketRouteProtocol, rocketBalloonProtocol, rocketRadarProtocol;
    private volatile boolean shinyWaitProtocol, shinyMapRestoreProtocol, shinyEconomyProtocol;
    private boolean raidRouteProtocol, feedRouteProtocol;
    private boolean maxRouteProtocol, transferInventoryProtocol;
    private volatile ForceTransferStatus force;
    private volatile GalarAlert galarAlert;
    private volatile GalarOpen galarOpen;
    private volatile boolean shinyLinked;
    private long galarSent;
    private volatile Runnable pendingFlight;
    private volatile String hudOwner = "-";
    private volatile long hudConnection;
    private final CooldownHud cooldownHud;
    private final GameNotices notices = new GameNotices();
    private volatile CooldownProtection protection =
            CooldownProtection.sample(true, "-", -1, 0, false);
    private volatile GiftStatus gifts;
    private volatile BuddyStatus buddy;
    private volatile ResearchStatus research;
    private volatile boolean buddyRouteHold;
    private volatile long guardAck, guardAttempts, guardSerial;
    private volatile boolean guardBusy = true;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean bossCardSent;
    private boolean galarAssistProtocol;
    private boolean noticeResultProtocol;

    static boolean galarOpenReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.galarProtocol && bridge.galarLinked;
    }

    static void cancelGalarOpen() {
        CaptureBridge bridge = active;
        if (bridge != null) bridge.galarOpen = new GalarOpen("0", "-", null);
    }

    static boolean openGalar(GalarAlert alert, AccountSession.Snapshot owner) {
        CaptureBridge bridge = active;
        if (bridge == null || !galarOpenReady() || !GameAccount.accepts(owner)
                || !mapVisible() || !bridge.mayCapture()) return false;
        bridge.spinRequested = false;
        bridge.requested = false;
        bridge.galarOpen = new GalarOpen(alert.id, bridge.hudOwner, owner);
        return true;
    }

    private CaptureBridge(Context context) {
        this.context = context.getApplicationContext();
        cooldownHud = new CooldownHud(this.context);
    }

    static boolean transferOriginReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.raidTransferProtocol;
    }

    static boolean bulkReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.bulkProtocol
                && bridge.raidTransferProtocol && bridge.transferRulesProtocol
                && bridge.bulkLinked && !AccountAccess.blocked();
    }

    static String bulkOwner() {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.fresh() || AccountAccess.blocked()) return "-";
        try {
            return GameAccount.matchesIdHex(
                    bridge.hudOwner, bridge.hudConnection, SystemClock.elapsedRealtime())
                    ? bridge.hudOwner : "-";
        } catch (IOException ignored) {
            return "-";
        }
    }

    static boolean privateReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.gymFlowProtocol
                && (bridge.assistCapabilities & 8) != 0;
    }

    static boolean transferSpeciesReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x4000_0000) != 0;
    }

    static boolean protectionReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x20000) != 0;
    }

    static String protectionStatus() {
        CaptureBridge bridge = active;
        if (bridge == null) return UiStrings.t("Esperando conexión con el motor");
        if (!CooldownSettings.enabled(bridge.context)) {
            return UiStrings.t("Protección apagada");
        }
        if (!bridge.fresh()) return UiStrings.t("Reconectando Ixtarex");
        if (!protectionReady()) {
            return UiStrings.t(
                    "Protección pendiente · reabre Pokémon GO para cargar el motor");
        }
        long now = SystemClock.elapsedRealtime();
        int state = bridge.protection.stateAt(now, bridge.hudOwner);
        if (state == CooldownProtection.ACTIVE) {
            return "Cooldown · espera " + TravelMath.duration(bridge.protection.remaining(now));
        }
        if (state == CooldownProtection.MOVING) return "Preparando vuelo · acciones bloqueadas";
        return UiStrings.t(state == CooldownProtection.UNKNOWN
                ? "Cooldown sin confirmar · revisa la referencia de esta cuenta"
                : "Sin cooldown · ayudas disponibles");
    }

    static boolean buddyRouteHold() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.buddyRouteHold;
    }

    static boolean protectionBlocked() {
        CaptureBridge bridge = active;
        return bridge != null && (bridge.pendingFlight != null
                || (CooldownSettings.enabled(bridge.context)
                && (!protectionReady() ||
                        bridge.protection.blocked(SystemClock.elapsedRealtime(), bridge.hudOwner))));
    }

    static String startBlockedMessage() {
        CaptureBridge bridge = active;
        if (bridge != null && !ProAccess.allowed(bridge.context)) {
            return UiStrings.t("Esta función requiere Ixtarex Pro.");
        }
        return protectionBlocked() ? protectionStatus()
                : UiStrings.t("Abre Pokémon GO y espera al motor.");
    }

    static String protectionDiagnostic() {
        CaptureBridge bridge = active;
        if (bridge == null) return "cooldown=disconnected";
        long now = SystemClock.elapsedRealtime();
        return "cooldownState=" + bridge.protection.stateAt(now, bridge.hudOwner)
                + " remaining=" + bridge.protection.remaining(now)
                + " guardReady=" + protectionReady()
                + " capture=" + bridge.requested
                + " spin=" + bridge.spinRequested
                + " denied=" + bridge.guardAttempts
                + " flight=" + (bridge.pendingFlight != null)
                + " guardBusy=" + bridge.guardBusy
                + " privateReady=" + privateReady()
                + " privateActive=" + PrivateGymRoute.active()
                + " privateResources=" + PrivateGymRoute.resources();
    }

    static void protectionChanged() {
        CaptureBridge bridge = active;
        if (bridge != null) {
            bridge.protection = CooldownProtection.sample(CooldownSettings.enabled(bridge.context),
                    "-", -1, SystemClock.elapsedRealtime(), false);
            if (CooldownSettings.enabled(bridge.context)) {
                bridge.requested = false;
                bridge.spinRequested = false;
            }
        }
    }

    static boolean beforeFlight(Runnable action) { return beforeFlight(action, false); }

    static boolean beforeFlight(Runnable action, boolean fast) {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.fresh()) return false;
        if (bridge.pendingFlight != null) return true;
        if (!protectionReady()) {
            OverlayService.feedback(bridge.context, UiStrings.t(
                    "Reabre Pokémon GO para cargar la protección antes de volar"));
            return true;
        }
        bridge.flightKeepCapture = bridge.requested;
        bridge.flightKeepSpin = bridge.spinRequested;
        bridge.spinRequested = false;
        bridge.requested = false;
        bridge.flightAccount = GameAccount.snapshot().key;
        bridge.flightFast = fast;
        bridge.flightStarted = SystemClock.elapsedRealtime();
        bridge.flightTicket = bridge.guardSerial + 1;
        bridge.flightIdleSerial = 0;
        bridge.flightIdleSince = 0;
        bridge.pendingFlight = action;
        return true;
    }

    static void cancelFlight() {
        CaptureBridge bridge = active;
        if (bridge != null) {
            bridge.pendingFlight = null;
            bridge.flightKeepSpin = false;
            bridge.flightKeepCapture = false;
        }
    }

    static boolean displayLocationUnavailable() {
        CaptureBridge bridge = active;
        return bridge == null || !bridge.fresh() || bridge.pendingFlight != null;
    }

    private void finishFlight() {
        Runnable action = pendingFlight;
        if (action == null) return;
        if (!flightAccount.equals(GameAccount.snapshot().key)
                || SystemClock.elapsedRealtime() - flightStarted > 20_000) {
            pendingFlight = null;
            flightKeepSpin = false;
            flightKeepCapture = false;
            OverlayService.feedback(context, UiStrings.t(
                    "Vuelo detenido · espera a que termine la acción actual"));
            return;
        }
        // Fly only once the guard has acknowledged the flight ticket and has
        // stayed idle for a short window.
        if (guardAck < flightTicket || guardBusy) {
            flightIdleSerial = 0;
            flightIdleSince = 0;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (flightIdleSince == 0) {
            flightIdleSince = now;
            flightIdleSerial = guardAck;
            return;
        }
        if (guardAck <= flightIdleSerial || now - flightIdleSince < (flightFast ? 150 : 500)) return;
        ui.post(() -> {
            if (pendingFlight != action) return;
            try {
                if (flightAccount.equals(GameAccount.snapshot().key)) action.run();
            } finally {
                if (pendingFlight == action) pendingFlight = null;
            }
        });
    }

    private void refreshProtection() {
        CooldownProtection previous = protection;
        long now = SystemClock.elapsedRealtime();
        protection = cooldownHud.protection(hudOwner, hudConnection,
                CooldownSettings.enabled(context),
                pendingFlight != null || AccountAccess.blocked());
        if (protection.state > CooldownProtection.CLEAR) {
            long remaining = protection.remaining(now);
            if (protection.state == CooldownProtection.ACTIVE && remaining <= SHORT_HOP_MS
                    && (flightKeepCapture || flightKeepSpin)) {
                if (flightKeepCapture) requested = true;
                if (flightKeepSpin) spinRequested = true;
                flightKeepCapture = false;
                flightKeepSpin = false;
                detail = protectionStatus();
            } else {
                boolean capturing = requested || spinRequested;
                requested = false; spinRequested = false; researchBurst = 0;
                detail = protectionStatus();
                if (protection.state != CooldownProtection.MOVING) {
                    flightKeepCapture = false; flightKeepSpin = false;
                }
                if (capturing) notices.offer("cooldown", 2, 5_000,
                        UiStrings.t("PROTECCIÓN DE COOLDOWN"),
                        UiStrings.t("Autocaptura y autogiro apagados"),
                        UiStrings.t("Actívalos manualmente cuando termine la espera"), now);
            }
        } else {
            if (flightKeepCapture) { requested = true; flightKeepCapture = false; }
            if (flightKeepSpin) { spinRequested = true; flightKeepSpin = false; }
        }
        if (previous.state > CooldownProtection.CLEAR && protection.state <= CooldownProtection.CLEAR && !requested) {
            detail = UiStrings.t("Conectado · autocaptura apagada.");
        }
    }

    static synchronized CaptureBridge ensure(Context context) {
        if (active == null || active.closed) {
            new CaptureBridge(context).open();
        }
        return active;
    }

    static synchronized void releaseIfUnused() {
        if (!FeedService.running && !OverlayService.running && !NativeGpsService.running
                && active != null) active.close();
    }

    private void open() {
        GameAccount.initialize(context);
        active = this;
        Thread thread = new Thread(this::serve, "IxtarexCaptureChannel");
        thread.setDaemon(true);
        thread.start();
    }

    private volatile ServerSocket server;
    private volatile boolean closed;

    void close() {
        cooldownHud.close();
        notices.clear();
        GameAccount.disconnected(context);
        if (active == this) {
            BulkTransfer.reset();
            bulkLinked = false;
        }
        closed = true;
        requested = false;
        ready = false;
        if (active == this) active = null;
        closeClient(client);
        ServerSocket current = server;
        if (current != null) {
            try { current.close(); } catch (IOException ignored) { }
        }
    }

    static boolean noticeReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x2000) != 0;
    }

    static boolean noticeMotionReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x8000) != 0;
    }

    static boolean bossCardReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x400000) != 0;
    }

    static boolean noticeShadowReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x200000) != 0;
    }

    private int shadowFallback(int style) {
        return style == 2
                && (assistCapabilities & 0x200000) == 0 ? 1 : style;
    }

    static boolean noticeStylesReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x4000) != 0;
    }

    static boolean notice(String key, int severity, int ms, String title,
                         String body, String meta) {
        CaptureBridge bridge = active;
        if (bridge == null || !noticeReady() || !bridge.mayCapture()) return false;
        bridge.notices.offer(key, severity, ms, title, body, meta, SystemClock.elapsedRealtime());
        return true;
    }

    static boolean resultOwnerCurrent(String owner) {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && !owner.equals("-")
                && owner.equals(bridge.hudOwner) && !AccountAccess.blocked();
    }

    static boolean mightyNotice(CaptureResult result, String title, String body, String meta) {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.mightyProtocol || !result.confirmedMighty()
                || !resultOwnerCurrent(result.owner) || !noticeReady()
                || !bridge.mayCapture()) {
            return false;
        }
        boolean shiny = Boolean.TRUE.equals(result.shiny);
        ShinyScreen.noticeArtwork(bridge.context, result.speciesId, shiny);
        return bridge.notices.offerMighty(result.owner, result.speciesId, shiny, title, body,
                meta, SystemClock.elapsedRealtime());
    }

    /**
     * Offers the 100% notice for a confirmed result of the current account.
     */
    static boolean hundoNotice(CaptureResult result, String title, String body, String meta) {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.compactNoticeProtocol
                || !CaptureResultOverlay.confirmedHundo(result)
                || !resultOwnerCurrent(result.owner) || !noticeReady() || !bridge.mayCapture()) {
            return false;
        }
        boolean shiny = Boolean.TRUE.equals(result.shiny);
        if (result.speciesId > 0 && result.speciesId <= 1025) {
            ShinyScreen.noticeArtwork(bridge.context, result.speciesId, shiny);
        }
        return bridge.notices.offerHundo(result.owner, result.speciesId, shiny,
                result.confirmedMighty(), title, body, meta, SystemClock.elapsedRealtime());
    }

    static boolean shinyNotice(CaptureResult result, String title, String body, String meta) {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.compactNoticeProtocol || result.outcome != CaptureResult.Outcome.CAPTURED
                || !Boolean.TRUE.equals(result.shiny)
                || !PokemonSoundPolicy.validId(result.encounterId)
                || !PokemonSoundPolicy.validId(result.capturedId)
                || !resultOwnerCurrent(result.owner)
                || !noticeReady() || !bridge.mayCapture()) return false;
        ShinyScreen.noticeArtwork(bridge.context, result.speciesId, true);
        return bridge.notices.offerShiny(result.owner, result.speciesId, title, body, meta,
                SystemClock.elapsedRealtime());
    }

    static boolean soundNotice(String owner, String key, int minimum,
                               String title, String body, String meta) {
        CaptureBridge bridge = active;
        return bridge != null && bridge.soundProtocol && resultOwnerCurrent(owner)
                && noticeReady() && bridge.mayCapture()
                && bridge.notices.offerFeedback(owner, key, minimum, title, body, meta,
                        SystemClock.elapsedRealtime());
    }

    static void clearNotices() {
        CaptureBridge bridge = active;
        if (bridge != null) bridge.notices.clear();
    }

    /**
     * Shows a Mighty notice preview for the current account with fixed artwork.
     */
    static boolean mightyPreview(boolean shiny, String title, String body, String meta) {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.mightyProtocol || !resultOwnerCurrent(bridge.hudOwner) || !noticeReady()) return false;
        ShinyScreen.noticeArtwork(bridge.context, 149, shiny);
        return bridge.notices.previewMighty(bridge.hudOwner, shiny, title, body, meta,
                SystemClock.elapsedRealtime());
    }

    static boolean noticeShowing() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && bridge.notices.showing(SystemClock.elapsedRealtime());
    }

    static boolean connected() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh();
    }

    static boolean assistReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x1) != 0;
    }

    static boolean simpleReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x2) != 0;
    }

    static boolean sceneryReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x4) != 0;
    }

    static boolean maxReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x400) != 0;
    }

    static boolean gymReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x1000) != 0;
    }

    static boolean raidReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x10) != 0;
    }

    static boolean rocketReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x100000) != 0;
    }

    static RocketPreview rocketPreview() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && !AccountAccess.blocked() ? bridge.rocketPreview : null;
    }

    static boolean raidPreviewReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x20) != 0;
    }

    static boolean routeActionPending() {
        CaptureBridge bridge = active;
        return bridge == null || !bridge.fresh()
                || bridge.guardBusy || bridge.pendingFlight != null;
    }

    static long accountDrainTicket() {
        CaptureBridge bridge = active;
        return bridge == null ? -1 : bridge.guardSerial + 1;
    }

    static boolean accountDrainReady(long ticket) {
        CaptureBridge bridge = active;
        return ticket > 0 && bridge != null && bridge.fresh()
                && bridge.guardAck >= ticket && !bridge.guardBusy
                && bridge.pendingFlight == null;
    }

    static boolean mapVisible() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x40) != 0
                && bridge.mapVisible;
    }

    static boolean cameraReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x10000) != 0;
    }

    static double cameraHeading() {
        CaptureBridge bridge = active;
        MapCameraHeading camera = bridge == null ? null : bridge.mapCamera;
        return bridge != null && bridge.fresh() && bridge.mapVisible
                && !AccountAccess.blocked()
                && (bridge.assistCapabilities & 0x10000) != 0
                && camera != null && camera.fresh(SystemClock.elapsedRealtime())
                ? camera.degrees : Double.NaN;
    }

    static boolean navigationReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x200) != 0;
    }

    static String researchStatus() {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.fresh() || (bridge.assistCapabilities & 0x40000) == 0) {
            return UiStrings.t("Abre Pokémon GO y espera al motor actualizado.");
        }
        ResearchStatus status = bridge.research;
        return status == null ? UiStrings.t("Esperando la cuenta actual…") : status.label();
    }

    static boolean researchBurstActive() {
        return SystemClock.elapsedRealtime() < researchBurst;
    }

    static int researchPending() {
        CaptureBridge bridge = active;
        ResearchStatus status = bridge == null ? null : bridge.research;
        return status == null ? 0 : status.pending;
    }

    static String researchDiagnostics() {
        CaptureBridge bridge = active;
        ResearchDiagnostics diagnostics = bridge == null ? null : bridge.researchDiagnostics;
        long now = SystemClock.elapsedRealtime();
        try {
            if (bridge != null && bridge.fresh() && bridge.researchDiagnosticsProtocol
                    && diagnostics != null && now - bridge.researchDiagnosticsAt < 3_000
                    && GameAccount.matchesIdHex(diagnostics.owner, bridge.hudConnection, now)) {
                return diagnostics.label();
            }
        } catch (IOException ignored) { }
        return UiStrings.t("Esperando el motor de Ixtarex");
    }

    static String claimAllResearch() {
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.fresh() || (bridge.assistCapabilities & 0x40000) == 0) {
            return UiStrings.t("Abre Pokémon GO y espera al motor actualizado.");
        }
        long now = SystemClock.elapsedRealtime();
        if (CooldownSettings.enabled(bridge.context) && bridge.protection.state > CooldownProtection.CLEAR) {
            long remaining = bridge.protection.remaining(now);
            return remaining > 0
                    ? UiStrings.t("En cooldown · espera ") + TravelMath.duration(remaining)
                            + UiStrings.t(" antes de reclamar.")
                    : UiStrings.t("En cooldown · espera a que termine antes de reclamar.");
        }
        researchBurst = now + 120_000;
        return null;
    }

    static boolean healReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && (bridge.assistCapabilities & 0x80) != 0;
    }

    static String healStatus() {
        CaptureBridge bridge = active;
        if (!healReady()) return UiStrings.t("Abre Pokémon GO y espera al motor.");
        String[] labels = {UiStrings.t("Apagado"),
                UiStrings.t("Esperando a volver al mapa"), UiStrings.t("Revisando Pokémon"),
                "Curando", "Completado",
                UiStrings.t("Sin objetos adecuados o sin Pokémon que curar"),
                UiStrings.t("Detenido: no se pudo confirmar la curación"),
                UiStrings.t("Esperando confirmación de la curación")};
        return labels[Math.max(0, Math.min(7, bridge.healCode))]
                + UiStrings.t(" · Objetos usados: ") + bridge.healUsed;
    }

    static RaidPreview raidPreview() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && !AccountAccess.blocked()
                && !GameAccount.snapshot().key.isEmpty()
                ? bridge.raidPreview : null;
    }

    static long routeRevision(boolean capture) {
        return (capture ? routeCaptureRevision : routeSpinRevision).get();
    }

    static boolean requested() {
        CaptureBridge bridge = active;
        return bridge != null && (bridge.requested || PrivateGymRoute.resources()
                || RocketRoute.resources());
    }

    static ForceTransferStatus forceTransfer() {
        CaptureBridge bridge = active;
        return bridge == null || !bridge.fresh() || AccountAccess.blocked()
                ? null : bridge.force;
    }

    static boolean spinRequested() {
        CaptureBridge bridge = active;
        return bridge != null && (bridge.spinRequested || PrivateGymRoute.resources())
                && bridge.fresh();
    }

    static boolean startSpin() {
        routeSpinRevision.incrementAndGet();
        if (ShinySearch.active()) return false;
        CaptureBridge bridge = active;
        if (bridge == null || !bridge.fresh() || !bridge.mayCapture()
                || protectionBlocked()
                || SpinSettings.flags(bridge.context) == 0) return false;
        bridge.spinRequested = true;
        return true;
    }

    static void stopSpin() {
        if (RocketRoute.resources()) RocketRoute.pause("Ruta en pausa · controles automáticos modificados");
        routeSpinRevision.incrementAndGet();
        if (PrivateGymRoute.resources()) PrivateGymRoute.pause("Ruta en pausa · controles automáticos modificados");
        CaptureBridge bridge = active;
        if (bridge != null) { bridge.spinRequested = false; bridge.flightKeepSpin = false; }
    }

    static int[] collectionSnapshot() {
        CaptureBridge bridge = active;
        return bridge == null || !bridge.fresh()
                || (bridge.assistCapabilities & 0x100) == 0 ? null : bridge.collection.clone();
    }

    static int spinCollected() {
        CaptureBridge bridge = active;
        return bridge == null || !bridge.fresh() ? 0 : bridge.spinCount;
    }

    static String spinStatus() {
        CaptureBridge bridge = active;
        if (bridge != null && bridge.fresh()) {
            if (protectionBlocked()) return protectionStatus();
            if (!bridge.spinRequested) return UiStrings.t("Apagado");
            int requested = SpinSettings.flags(bridge.context);
            int[] inventory = bridge.collection;
            boolean reported = (bridge.assistCapabilities & 0x100) != 0;
            if (!reported && requested != 1) {
                return UiStrings.t("Reabre el juego para actualizar");
            }
            if ((requested & 0x20) != 0
                    && (inventory[0] & 0x10) == 0) {
                return UiStrings.t("Sellos no disponibles · reabre el juego con el motor actualizado");
            }
            if ((requested & 2) != 0
                    && (inventory[0] & 0x2) == 0) return UiStrings.t("Gimnasios no disponibles");
            if ((requested & 4) != 0) {
                if ((inventory[0] & 0xc) != 0xc) return UiStrings.t("Partículas no disponibles");
                int order = inventory[1];
                if (order == 4) return "PM: capacidad alcanzada";
                if (order == 5) return UiStrings.t("PM: límite diario alcanzado");
                if (order == 7) return UiStrings.t("PM: datos no disponibles");
                if (order == 8) return UiStrings.t("PM: resultado sin confirmar");
                if (order == 2) return UiStrings.t("Recogiendo partículas");
            }
            if (!bridge.mapVisible) return UiStrings.t("En pausa · vuelve al mapa");
            if ((requested & 3) != 0) {
                if (bridge.spinCode == 4) return UiStrings.t("Bolsa de objetos llena");
                if (bridge.spinCode == 6) return UiStrings.t("Giro sin confirmar");
                if (bridge.spinCode == 2) return "Girando";
            }
            return UiStrings.t("Activo · buscando al alcance");
        }
        return UiStrings.t("Esperando motor");
    }

    static String status() {
        CaptureBridge bridge = active;
        if (bridge == null) return UiStrings.t("Activa los controles flotantes para conectar.");
        if (bridge.requested && CaptureSettings.read(bridge.context).mode == CaptureConfig.Mode.SIMPLE) {
            String[] labels = {UiStrings.t("Sencilla · buscando Pokémon al alcance"),
                    UiStrings.t("Sencilla · abriendo encuentro"),
                    UiStrings.t("Sencilla · preparando lanzamiento"),
                    UiStrings.t("Sencilla · esperando resultado"),
                    UiStrings.t("Sencilla en pausa · sin bayas seleccionadas"),
                    UiStrings.t("Sencilla en pausa · sin Poké Balls seleccionadas"),
                    UiStrings.t("Sencilla · esperando volver al mapa"),
                    UiStrings.t("Sencilla en pausa · respuesta sin confirmar"),
                    UiStrings.t("Sencilla en pausa · tres tiros fallidos; puedes lanzar manualmente")};
            return labels[Math.max(0, Math.min(8, bridge.assistStatus))];
        }
        return bridge.detail;
    }

    static boolean girosCapturasRequested() {
        return requested() || spinRequested();
    }

    static String startGirosCapturas() {
        routeCaptureRevision.incrementAndGet();
        routeSpinRevision.incrementAndGet();
        CaptureBridge bridge = active;
        if (bridge == null) return startBlockedMessage();
        if (!ProAccess.require(bridge.context)) {
            return UiStrings.t("Esta función requiere Ixtarex Pro.");
        }
        if (!licenseReady()) return UiStrings.t("Abre Pokémon GO y espera al motor.");
        if (SpinSettings.flags(bridge.context) == 0) {
            return UiStrings.t("Selecciona qué quieres recoger en Autogiro.");
        }
        if (CaptureSettings.read(bridge.context).mode == CaptureConfig.Mode.SIMPLE
                && !simpleReady()) {
            return UiStrings.t("La captura sencilla no está disponible. Reabre el juego.");
        }
        if (!bridge.fresh() || !bridge.mayCapture() || protectionBlocked()) return startBlockedMessage();
        bridge.requested = true;
        bridge.spinRequested = true;
        bridge.detail = UiStrings.t("Autocaptura activa desde el mapa.");
        return null;
    }

    static void stopGirosCapturas() {
        stopCapture();
        stopSpin();
    }

    static boolean startCapture() {
        routeCaptureRevision.incrementAndGet();
        CaptureBridge bridge = active;
        if (bridge == null || !ProAccess.require(bridge.context) || !licenseReady()) {
            return false;
        }
        bridge = active;
        if (bridge == null || !bridge.fresh() || !bridge.mayCapture()
                || protectionBlocked()
                || (CaptureSettings.read(bridge.context).mode
                        == CaptureConfig.Mode.SIMPLE && !simpleReady())) return false;
        bridge.requested = true;
        bridge.detail = UiStrings.t("Autocaptura activa desde el mapa.");
        return true;
    }

    static void stopCapture() {
        if (RocketRoute.resources()) RocketRoute.pause("Ruta en pausa · controles automáticos modificados");
        routeCaptureRevision.incrementAndGet();
        if (PrivateGymRoute.resources()) PrivateGymRoute.pause("Ruta en pausa · controles automáticos modificados");
        CaptureBridge bridge = active;
        if (bridge == null) return;
        bridge.requested = false;
        bridge.flightKeepCapture = false;
        bridge.detail = UiStrings.t(bridge.fresh()
                ? "Conectado · autocaptura detenida."
                : "Esperando conexión con Pokémon GO.");
    }

    void visibilityChanged(boolean visible) {
        if (!visible) { spinRequested = false; pendingFlight = null; flightKeepSpin = false; flightKeepCapture = false; }
        if (!visible && requested) {
            requested = false;
            detail = UiStrings.t("Autocaptura detenida al salir del juego.");
        }
    }

    private boolean fresh() {
        return !closed && ready
                && SystemClock.elapsedRealtime() - lastContact < LEASE_MS;
    }

    private boolean mayCapture() {
        // Automation needs a known game account and a visible, unlocked game
        // with the overlay running.
        return !AccountAccess.blocked() &&
                !GameAccount.snapshot().key.isEmpty() &&
                OverlayService.running && Settings.canDrawOverlays(context) &&
                GameVisibility.visible(context) &&
                context.getSystemService(PowerManager.class).isInteractive() &&
                !context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    private void serve() {
        while (!closed) {
            try {
                byte[] key = CaptureIdentity.key(context);
                ServerSocket listener = new ServerSocket();
                server = listener;
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(
                        InetAddress.getByName("127.0.0.1"), CaptureChannelAuth.PORT), 4);
                if (closed) { listener.close(); return; }
                while (!closed) {
                    Socket accepted = listener.accept();
                    client = accepted;
                    try {
                        if (!accepted.getInetAddress().isLoopbackAddress()) continue;
                        accepted.setSoTimeout(3_500);
                        accepted.setTcpNoDelay(true);
                        session(accepted, key);
                    } catch (IOException | RuntimeException error) {
                        // A failed session must not end the listener thread:
                        // log where it failed and go back to accept().
                        StackTraceElement[] trace = error.getStackTrace();
                        StringBuilder location = new StringBuilder();
                        for (int i = 0; i < Math.min(3, trace.length); i++) {
                            if (i > 0) location.append(" <- ");
                            location.append(trace[i]);
                        }
                        Log.w("IxtarexChannel", "Local channel interrupted: "
                                + error.getClass().getSimpleName() + " at " + location);
                        if (!closed) detail = UiStrings.t("Reconectando Ixtarex");
                    } finally {
                        if (active == this) {
                            GameAccount.disconnected(context);
                            BulkTransfer.reset();
                            bulkLinked = false;
                        }
                        NearbyMapData.reset();
                        OfficialRoute.reset();
                        AutoRouteDriver.tick(context);
                        pendingFlight = null;
                        ready = false; requested = false; spinRequested = false;
                        flightKeepSpin = false; flightKeepCapture = false; raidPreview = null; galarAlert = null;
                        rocketPreview = null; mapCamera = null;
                        closeClient(accepted);
                        client = null;
                    }
                }
            } catch (IOException | RuntimeException error) {
                if (!closed) {
                    detail = UiStrings.t("Reconectando Ixtarex");
                    Log.w("IxtarexRecovery", "Local listener retry: "
                            + error.getClass().getSimpleName());
                }
            } finally {
                ready = false;
                requested = false;
                ServerSocket current = server;
                if (current != null) {
                    try { current.close(); } catch (IOException ignored) { }
                }
                server = null;
            }
            if (closed) return;
            try { Thread.sleep(1_000); } catch (InterruptedException exit) {
                Thread.currentThread().interrupt(); return;
            }
        }
    }

    static boolean shinyReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.shinyProtocol && bridge.shinyLinked
                && (bridge.assistCapabilities & 0x20003) == 0x20003;
    }

    static boolean shinyWaitReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.shinyWaitProtocol;
    }

    static String shinyDiagnostic() {
        CaptureBridge bridge = active;
        return bridge == null ? "connected=false"
                : "connected=" + bridge.fresh() + " protocol=" + bridge.shinyProtocol
                + " linked=" + bridge.shinyLinked
                + " capabilities=" + Integer.toUnsignedString(bridge.assistCapabilities);
    }

    static boolean leagueReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() && bridge.leagueProtocol && bridge.leagueLinked;
    }

    static int leagueStatus() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh() ? bridge.leagueStatus : 0;
    }

    static boolean licenseReady() {
        CaptureBridge bridge = active;
        return bridge != null && bridge.fresh()
                && (bridge.assistCapabilities & 0x80000000L) != 0;
    }

    private void session(Socket socket, byte[] key) throws IOException {
        byte[] source = new byte[32];
        new SecureRandom().nextBytes(source);
        String nonce = CaptureChannelAuth.hex(source);
        OutputStream output = socket.getOutputStream();
        send(output, "WELCOME 11 " + nonce);
        String[] authenticate = CaptureProtocol.readLine(socket.getInputStream())
                .split(" ", -1);
        if (authenticate.length != 3 || !"AUTH".equals(authenticate[0])
                || !CaptureChannelAuth.validNonce(authenticate[1])
                || !CaptureChannelAuth.verify(key, "client", nonce, authenticate[1], authenticate[2])) {
            throw new IOException("Authentication failed");
        }
        licenseNonce = authenticate[1]; sentLicense = "";
        send(output, "AUTHOK " + CaptureChannelAuth.proof(key, "server", nonce, authenticate[1]));

        String[] hello = CaptureProtocol.authenticate(
                CaptureProtocol.readLine(socket.getInputStream()), nonce);
        CaptureProtocol.requireReady(hello);
        smartSwapProtocol = hello.length == 3 && hello[2].contains("smartswap1");
        compactNoticeProtocol = hello.length == 3 && hello[2].contains("noticecompact1");
        soundProtocol = hello.length == 3 && hello[2].contains("sounds1");
        mightyProtocol = hello.length == 3 && hello[2].contains("mighty1");
        if (closed) return;
        transferRulesProtocol = hello.length == 3
                && ("," + hello[2] + ",").contains(",xferrules1,");
        raidTransferProtocol = hello.length == 3
                && ("," + hello[2] + ",").contains(",raidtransfer1,");
        bulkProtocol = hello.length == 3 && hello[2].contains("bulktransfer1");
        bulkLinked = false;
        BulkTransfer.reset();
        ShinyScreen.bind(hello.length == 3 && hello[2].contains("shinyview2"));
        RouteHud.bind(hello.length == 3 && hello[2].contains("routehud1"));
        shinyWaitProtocol = hello.length == 3 && hello[2].contains("shinywait1");
        shinyMapRestoreProtocol = hello.length == 3 && hello[2].contains("shinymaprestore1");
        shinyEconomyProtocol = hello.length == 3 && hello[2].contains("shinyeco1");
        ShinySearch.economyReport(false, 0);
        galarAssistProtocol = hello.length == 3 && hello[2].contains("galarassist1");
        galarProtocol = hello.length == 3 && hello[2].contains("galar1");
        galarLinked = false;
        galarOpen = null; galarSent = 0;
        rocketRouteProtocol = hello.length == 3 && hello[2].contains("rocketroute1");
        RocketRoute.disconnected();
        rocketRadarProtocol = hello.length == 3 && hello[2].contains("rocketradar1");
        RocketRadar.capability(rocketRadarProtocol);
        rocketBalloonProtocol = hello.length == 3 && hello[2].contains("rocketballoon1");
        RocketBalloons.capability(rocketBalloonProtocol);
        transferInventoryProtocol = hello.length == 3 && hello[2].contains("transferinventory1");
        maxRouteProtocol = hello.length == 3 && hello[2].contains("maxroute1");
        MaxRoute.disconnected();
        raidRouteProtocol = hello.length == 3 && hello[2].contains("raidroute1");
        RaidRoute.disconnected();
        feedRouteProtocol = hello.length == 3 && hello[2].contains("feedroute1");
        FeedRoute.disconnected();
        photoProtocol = hello.length == 3 && hello[2].contains("photos1");
        detailCardProtocol = hello.length == 3 && hello[2].contains("detailcard1");
        researchDiagnosticsProtocol = hello.length == 3 && hello[2].contains("researchdiag1");
        researchDiagnostics = null; researchDiagnosticsAt = 0;
        gymFlowProtocol = hello.length == 3 && hello[2].contains("gymflow2");
        noticeResultProtocol = hello.length == 3 && hello[2].contains("notice1");
        leagueProtocol = hello.length == 3 && hello[2].contains("league1");
        shinyProtocol = hello.length == 3 && hello[2].contains("shiny1");
        statsProtocol = hello.length == 3 && hello[2].contains("encstats1");
        shinyLinked = false; leagueLinked = false; leagueStatus = 0;
        if (hello.length == 3) {
            send(output, "INVENTORYCFG " + nonce + " "
                    + FeatureSettings.inventoryStyle(context) + " "
                    + GameNotices.encode(InventoryNameTemplate.saved(context), 480));
        }
        NearbyMapData.reset();
        OfficialRoute.reset();
        research = null;
        mapCamera = null;
        lastContact = SystemClock.elapsedRealtime();
        ready = true;
        requested = false;
        spinRequested = false;
        flightKeepSpin = false; flightKeepCapture = false;
        raidPreview = null; rocketPreview = null; assistStatus = 0; assistCapabilities = 0;
        galarAlert = null;
        spinCount = 0; spinCode = 0;
        long connection = connections.incrementAndGet();
        GameAccount.connected(context, connection);
        hudOwner = "-";
        sentPrivate = "";
        PrivateGymData.bind("-");
        hudConnection = connection;
        notices.bind("-", connection);
        detail = UiStrings.t("Conectado · autocaptura detenida.");
        previousControl = "";
        sendControl(output, nonce);
        HealNotice healNotice = new HealNotice();
        long navSerial = 0;

        while (!closed) {
            String message = CaptureProtocol.readLine(socket.getInputStream());
            String[] fields = CaptureProtocol.authenticate(message, nonce);
            lastContact = SystemClock.elapsedRealtime();
            if ("POLL".equals(fields[0])
                    && fields.length >= 11
                    && fields.length <= 25) {
                try {
                    int wireSpinCode = Integer.parseInt(fields[2]);
                    int wireSpinCount = Integer.parseInt(fields[3]);
                    if (wireSpinCode < 0 || wireSpinCode > 8 || wireSpinCount < 0) {
                        throw new NumberFormatException();
                    }
                    spinCode = wireSpinCode;
                    spinCount = wireSpinCount;
                } catch (NumberFormatException error) {
                    throw new IOException("Invalid spin status");
                }
                GameAccount.observe(context, fields[4], fields[5], fields[6],
                        fields[7], fields[8], connection);
                if (!hudOwner.equals(fields[4])) rocketPreview = null;
                NearbyMapData.bind(fields[4]);
                hudOwner = fields[4];
                BulkTransfer.bind(hudOwner, connection);
                PrivateGymData.bind(hudOwner);
                notices.bind(hudOwner, connection);
                assistCapabilities = (int) CaptureProtocol.number(fields[9], 0,
                        0xffff_ffffL);
                int nextAssistStatus = (int) CaptureProtocol.number(fields[10], 0, 8);
                if (nextAssistStatus == 8 && assistStatus != 8) {
                    OverlayService.capturePausedNotice();
                }
                assistStatus = nextAssistStatus;
                // A malformed optional boss preview is dropped without ending
                // the session.
                try { raidPreview = fields.length >= 12
                        && (assistCapabilities & 0x20) != 0 ? RaidPreview.parse(fields[11]) : null; }
                catch (IOException ignored) {
                    raidPreview = null;
                    Log.w("IxtarexRaid", "Ignoring malformed optional boss preview");
                }
                if (raidPreview != null
                        && (raidPreview.level < 0 || raidPreview.level > 10)
                        && raidPreview.level != lastSpecialRaidLevel) {
                    lastSpecialRaidLevel = raidPreview.level;
                    Log.i("IxtarexRaid", "Special raid visual level="
                            + raidPreview.level);
                }
                mapVisible = fields.length >= 13
                        && (assistCapabilities & 0x40) != 0
                        && CaptureProtocol.number(fields[12], -1, 1) == 1;
                healCode = fields.length >= 15 ? (int) CaptureProtocol.number(fields[13], 0, 7) : 0;
                healUsed = fields.length >= 15 ? (int) CaptureProtocol.number(fields[14], 0, Integer.MAX_VALUE) : 0;

                if (fields.length >= 16) {
                    String[] visible = fields[15].split(",", -1);
                    if (visible.length != 11) throw new IOException("Invalid collection status");
                    int[] parsed = new int[11];
                    for (int i = 0; i < 11; i++) {
                        parsed[i] = (int) CaptureProtocol.number(visible[i],
                                i >= 5 ? -1 : 0, i == 0 ? 31 : i == 1 ? 9 : Integer.MAX_VALUE);
                    }
                    collection = parsed;
                }
                if (fields.length >= 17) {
                    MapNavigationMessage nav = MapNavigationMessage.parse(fields[16]);
                    if (nav != null && nav.serial > navSerial) {
                        navSerial = nav.serial;
                        if ((assistCapabilities & 0x200) != 0) {
                            MapNavigation.accept(context, nav, connection);
                        }
                    }
                }
                if (fields.length >= 18) {
                    String healLabel = healNotice.accept(fields[4], fields[17]);
                    if (healNotice.confirmed()) {
                        healLabel = healNotice.success(UiStrings.language());
                    }
                    OverlayService.healNotice(healLabel, healNotice.confirmed(), fields[4]);
                    PrivateGymRoute.healing(fields[4], fields[17]);
                }
                mapCamera = fields.length >= 19 && mapVisible
                        && (assistCapabilities & 0x10000) != 0
                        ? MapCameraHeading.parse(fields[18]) : null;
                if (fields.length >= 20) {
                    // Guard status: acknowledged serial, denied attempts, an
                    // unused field and the busy flag.
                    String[] parts = fields[19].split(",", -1);
                    if (parts.length != 4) throw new IOException("Invalid cooldown status");
                    guardAck = CaptureProtocol.number(parts[0], 0, Long.MAX_VALUE);
                    guardAttempts = CaptureProtocol.number(parts[1], 0, Long.MAX_VALUE);
                    CaptureProtocol.number(parts[2], 0, 0xffff);
                    guardBusy = CaptureProtocol.number(parts[3], 0, 1) != 0;
                    finishFlight();
                }
                if (fields.length >= 21) {
                    ResearchStatus previous = research;
                    research = ResearchStatus.parse(fields[4], fields[20]);
                    if (research != null && research.pending == 0) {
                        // Nothing left to claim ends the burst.
                        researchBurst = 0;
                    }
                    if (research != null && previous != null
                            && research.owner.equals(previous.owner)
                            && research.serial > previous.serial
                            && research.claimed > previous.claimed) {
                        notices.offer("research", 1, 4_000,
                                UiStrings.t("Auto investigación"), research.rewardText(),
                                "Recompensa confirmada",
                                SystemClock.elapsedRealtime());
                    }
                }
                if (fields.length >= 22) {
                    GiftStatus previous = gifts;
                    gifts = GiftStatus.parse(fields[4], fields[21]);
                    long lastSeen = previous != null && gifts != null
                            && gifts.owner.equals(previous.owner) ? previous.serial : 0;
                    if (gifts != null && gifts.serial > lastSeen) {
                        notices.offer("gifts", 1, 4_500,
                                UiStrings.t("Gestor de regalos"), gifts.summary(),
                                gifts.detail(), SystemClock.elapsedRealtime());
                    }
                }
                if (fields.length >= 23) {
                    BuddyStatus previous = buddy;
                    buddy = BuddyStatus.parse(fields[4], fields[22]);
                    long lastSeen = previous != null && buddy != null
                            && buddy.owner.equals(previous.owner) ? previous.serial : 0;
                    if (buddy != null && buddy.serial > lastSeen) {
                        notices.offer("buddy", 1, 4_500,
                                UiStrings.t("Auto compañero"), buddy.summary(),
                                buddy.detail(), SystemClock.elapsedRealtime());
                    }
                }
                if (fields.length >= 24) force = ForceTransferStatus.parse(fields[23]);
                if (fields.length >= 25) {
                    galarAlert = GalarAlert.parse(fields[24]);
                    GalarAlerts.accept(context, fields[4], connection, galarAlert,
                            lastContact);
                }
                sendControl(output, nonce);
            } else if ("GALAR".equals(fields[0])) {
                if (!galarProtocol || fields.length != 5)
                    throw new IOException("Invalid Galar status");
                galarLinked = CaptureProtocol.number(fields[2], 0, 1) == 1;
                long sequence = CaptureProtocol.number(fields[3], 0, Long.MAX_VALUE);
                int code = (int) CaptureProtocol.number(fields[4], 0, 4);
                GalarOpen open = galarOpen;
                if (open != null && open.serial == sequence && open.account != null) {
                    ui.post(() -> {
                        if (galarOpen == open && GameAccount.accepts(open.account)) {
                            GalarAlerts.openResult(context, code);
                        }
                    });
                }
            } else if ("XFERROWS".equals(fields[0])) {
                if (!transferRulesProtocol) throw new IOException("Unexpected rule preview");
                BulkTransfer.accept(TransferPreview.parse(fields));
            } else if ("PHOTOSTATE".equals(fields[0])) {
                if (!photoProtocol || fields.length != 3)
                    throw new IOException("Unexpected photo state");
                PhotoStatus.accept(context, fields[2], hudConnection);
            } else if ("RESEARCHDIAGSTATE".equals(fields[0])) {
                if (!researchDiagnosticsProtocol || fields.length != 3) {
                    throw new IOException("Unexpected research diagnostics");
                }
                ResearchDiagnostics value = ResearchDiagnostics.parse(fields[2]);
                long receivedAt = SystemClock.elapsedRealtime();
                if (GameAccount.matchesIdHex(value.owner, hudConnection, receivedAt)) {
                    researchDiagnostics = value;
                    researchDiagnosticsAt = receivedAt;
                }
            } else if ("BULKSTATE".equals(fields[0])) {
                if (!bulkProtocol) throw new IOException("Unexpected inventory status");
                BulkTransferStatus status = BulkTransferStatus.parse(fields);
                bulkLinked = status.ready;
                BulkTransfer.accept(status);
                if (BulkTransfer.isAuto()) {
                    // In auto mode a ready preview is confirmed at once.
                    if (status.phase == 2) {
                        if (status.eligible > 0) {
                            BulkTransfer.confirm(context, status.serial);
                        } else {
                            BulkTransfer.stop();
                            BulkTransfer.clearAuto();
                            notice("transfer", 1, 5_000,
                                    UiStrings.t("Autotransferencia"),
                                    UiStrings.t("Nada que transferir con tus filtros"), "");
                        }
                    } else if (status.terminal()) {
                        BulkTransfer.clearAuto();
                        if (status.phase == 4) {
                            notice("transfer", status.failed > 0 ? 2 : 1,
                                    6_000, UiStrings.t("Autotransferencia"),
                                    status.done + " " + UiStrings.t("transferidos")
                                            + " · " + status.protectedCount + " "
                                            + UiStrings.t("protegidos"),
                                    status.failed > 0
                                            ? UiStrings.t("Algunos no se confirmaron; no se repitieron.")
                                            : "");
                        } else {
                            notice("transfer", 2, 5_000,
                                    UiStrings.t("Autotransferencia"),
                                    UiStrings.t("Se detuvo sin completar"), "");
                        }
                    }
                }
            } else if ("AVATAR".equals(fields[0])) {
                AccountPortraits.accept(context, fields, connection);
            } else if ("SHINYSTATS".equals(fields[0])) {
                ShinySearch.acceptStats(fields);
            } else if ("ROUTEHUDSTATE".equals(fields[0])) {
                RouteHud.ack(fields);
            } else if ("SHINYVIEWSTATE".equals(fields[0])) {
                ShinyScreen.ack(fields);
            } else if ("SHINY".equals(fields[0])) {
                if (!shinyProtocol || fields.length != 6)
                    throw new IOException("Invalid shiny status");
                shinyLinked = CaptureProtocol.number(fields[2], 0, 1) == 1;
                ShinySearch.accept(fields);
            } else if ("SHINYECO".equals(fields[0])) {
                if (!shinyEconomyProtocol || fields.length != 4)
                    throw new IOException("Invalid shiny economy status");
                ShinySearch.economyReport(
                        CaptureProtocol.number(fields[2], 0, 1) == 1,
                        (int) CaptureProtocol.number(fields[3], 0, 3));
            } else if ("LEAGUE".equals(fields[0])) {
                if (!leagueProtocol || fields.length != 4)
                    throw new IOException("Invalid league status");
                leagueLinked = CaptureProtocol.number(fields[2], 0, 1) == 1;
                leagueStatus = (int) CaptureProtocol.number(fields[3], 0, 6);
            } else if ("PRIVSTATE".equals(fields[0])
                    || "PRIVPOKE".equals(fields[0])) {
                PrivateGymData.accept(fields, SystemClock.elapsedRealtime());
            } else if ("RKTBALLOON".equals(fields[0])) {
                if (!rocketBalloonProtocol) throw new IOException("Unexpected Rocket balloon");
                RocketBalloons.accept(fields, hudOwner);
            } else if ("RKTRADAR".equals(fields[0])) {
                if (!rocketRadarProtocol) throw new IOException("Unexpected Rocket radar");
                RocketRadar.accept(fields, hudOwner);
            } else if ("RKTSTATE".equals(fields[0])) {
                if (!rocketRouteProtocol) throw new IOException("Unexpected Rocket route");
                RocketRoute.accept(fields, hudOwner);
            } else if ("MAXSTATE".equals(fields[0])) {
                if (!maxRouteProtocol) throw new IOException("Unexpected Max route");
                MaxRoute.accept(fields, hudOwner);
            } else if ("FEEDSTATE".equals(fields[0])
                    || "FEEDRESULT".equals(fields[0])) {
                if (!feedRouteProtocol) throw new IOException("Unexpected feed route");
                FeedRoute.accept(fields, hudOwner);
            } else if ("RAIDSTATE".equals(fields[0])) {
                if (!raidRouteProtocol) throw new IOException("Unexpected Max route");
                RaidRoute.accept(fields, hudOwner);
            } else if ("ROCKET".equals(fields[0])) {
                if (fields.length != 3) throw new IOException("Invalid Rocket status");
                RocketPreview preview = RocketPreview.parse(fields[2]);
                rocketPreview = preview != null && preview.owner.equals(hudOwner)
                        ? preview : null;
            } else if ("NEARBY".equals(fields[0])) {
                NearbyMapData.accept(fields, SystemClock.elapsedRealtime());
            } else if ("ROUTE".equals(fields[0])) {
                OfficialRoute.accept(fields);
            } else if ("RESULT".equals(fields[0])) {
                CaptureResult result = CaptureProtocol.result(fields);
                if ((result.owner.equals("-") || result.owner.equals(hudOwner))
                        && ActivityJournal.capture(context, result)) {
                    OverlayService.showConfirmedCaptureResult(result);
                    CommunityShare.capture(context, result);
                }
                send(output, "ACK " + nonce + " " + result.eventId);
            } else if ("NOTICEPRESENT".equals(fields[0])) {
                if (!mightyProtocol || fields.length != 4)
                    throw new IOException("Unexpected notice receipt");
                long eventId = CaptureProtocol.number(fields[2], 1, Long.MAX_VALUE);
                String owner = fields[3];
                int actuators = resultOwnerCurrent(owner)
                        ? notices.takeFeedback(owner, eventId) : 0;
                if (actuators != 0) ui.post(() -> {
                    if (resultOwnerCurrent(owner) && GameVisibility.visible(context)) {
                        // Bit 0 requests vibration.
                        if ((actuators & 1) != 0) {
                            MightyCaptureNotice.vibrate(context);
                        }
                        PokemonSounds.presented(context, actuators, owner, Long.toString(eventId));
                    }
                });
            } else if ("SHINYSOUND".equals(fields[0])) {
                if (!soundProtocol || fields.length != 5
                        || !PokemonSoundPolicy.validId(fields[3])) {
                    throw new IOException("Invalid shiny sound evidence");
                }
                CaptureProtocol.number(fields[4], 1, 1025);
                if (compactNoticeProtocol) {
                    ShinyScreen.noticeArtwork(
                            context, Integer.parseInt(fields[4]), true);
                }
                PokemonSounds.confirmed(
                        context, PokemonSoundSettings.SHINY_DETECTED, fields[2], fields[3]);
            } else if ("EVENT".equals(fields[0])) {
                send(output, "ACK " + nonce + " "
                        + ActivityJournal.event(context, fields));
            } else {
                throw new IOException("Unsupported message");
            }
        }
    }

    private void sendControl(OutputStream output, String nonce) throws IOException {
        ProAccess.maybeRefresh(context);
        boolean licensed = ProAccess.allowed(context) && licenseReady();
        if ((assistCapabilities & 0x80000000L) != 0) {
            // The certificate is resent only when it changes, with a proof
            // bound to this session's nonce.
            String cached = ProAccess.certificate(context);
            if (!cached.equals(sentLicense)) {
                send(output, "LICENSE " + nonce + " "
                        + (cached.isEmpty() ? "- -"
                        : cached + " " + ApiClient.licenseProof(
                                context, nonce, licenseNonce, cached)));
                sentLicense = cached;
            }
        }
        if (!licensed) { requested = false; researchBurst = 0; }
        PrivateAccess.maybeRefresh(context);
        PrivateGymRoute.tick(context);
        RocketRoute.tick(context);
        MaxRoute.tick(context);
        RaidRoute.tick(context);
        refreshProtection();
        AutoRouteDriver.tick(context);
        AccountSync.maybe(context);
        CaptureConfig capture = CaptureSettings.read(context);
        boolean baseAutomationReady = mayCapture();
        boolean shinyBypass = ShinySearch.active();
        // An active shiny search switches off general automation.
        if (shinyBypass) { spinRequested = false; requested = false; researchBurst = 0; }
        if (!baseAutomationReady) spinRequested = false;

        if (!baseAutomationReady ||
                (capture.mode == CaptureConfig.Mode.SIMPLE && !simpleReady())) {
            if (requested) {
                detail = UiStrings.t(!baseAutomationReady
                        ? "Autocaptura detenida al salir del juego."
                        : "Autocaptura detenida al cambiar de modo.");
            }
            requested = false;
        }
        boolean privateWalk = baseAutomationReady && licensed && !shinyBypass
                && pendingFlight == null && (PrivateGymRoute.resources() || RocketRoute.resources());
        // Flights, shiny search and active routes hold the helpers, unless a
        // resource route is collecting on its own.
        boolean foregroundAction = pendingFlight != null || shinyBypass
                || (PrivateGymRoute.active() || RocketRoute.active()
                || MaxRoute.active() || RaidRoute.active()) && !privateWalk;
        if (pendingFlight == null && !shinyBypass && baseAutomationReady && licensed
                && RocketRoute.allowsResources() && !PrivateGymRoute.active()
                && !MaxRoute.active() && !RaidRoute.active()) {
            foregroundAction = false;
        }
        buddyRouteHold = baseAutomationReady && licensed && pendingFlight == null
                && !shinyBypass && foregroundAction;
        boolean captureFlag = (requested || privateWalk) && !foregroundAction
                && !BulkTransfer.active();
        boolean spinFlag = (spinRequested || privateWalk) && !foregroundAction;
        if (privateWalk) {
            // Resource routes always capture in extreme mode.
            capture = new CaptureConfig(CaptureConfig.Mode.EXTREME, capture.extremeMs,
                    capture.simpleMs, capture.extremeVariable, capture.simpleVariable);
        }
        boolean extreme = capture.mode == CaptureConfig.Mode.EXTREME;
        int captureMinimum = capture.variable()
                ? (extreme ? 500 : 5_000) : capture.fixedMs();
        int captureMaximum = capture.variable()
                ? (extreme ? 2_000 : 15_000) : capture.fixedMs();
        TransferSettings transfer = TransferSettings.read(context);
        String base = (captureFlag ? 1 : 0)
                + " " + captureMinimum + " " + captureMaximum + " 2000 "
                + (transfer.enabled && raidTransferProtocol && transferRulesProtocol
                        && TransferRules.read(context).valid
                        && baseAutomationReady && licensed && !shinyBypass
                        && !BulkTransfer.active()
                        && (!TransferSettings.filtered(context) || transferSpeciesReady()) ? 1 : 0)
                + " " + transfer.threshold + " "
                + (raidTransferProtocol ? transfer.mask : transfer.mask & 0x3fff)
                + " " + CaptureLoadoutSettings.read(context)
                        .wire(CaptureLoadoutSettings.shinyAlso(context)) + " "
                + (FeatureSettings.visualFlags(context) | (spinFlag ? 4 : 0))
                        + " "
                + (extreme ? 0 : 1) + " "
                + CaptureAssist.wire(context, baseAutomationReady, extreme);
        int researchWire = ResearchSettings.wire(context,
                baseAutomationReady && licensed && !foregroundAction);
        if (baseAutomationReady && licensed && !foregroundAction && researchBurstActive()) {
            researchWire |= 0x41;
        }
        String[] extensions = new String[7];
        long healing;
        if (shinyBypass) {
            healing = 0;
        } else if (RaidRoute.active()) {
            healing = RaidRoute.healing(context);
        } else if (MaxRoute.active()) {
            healing = MaxRoute.healing(context);
        } else if (RocketRoute.active()) {
            healing = RocketRoute.healing(context);
        } else if (PrivateGymRoute.active()) {
            healing = PrivateGymRoute.paused() || !baseAutomationReady || !licensed
                    ? 0 : (HealSettings.wire(context, true) | 0x17L) & ~8L;
        } else {
            healing = HealSettings.wire(context, baseAutomationReady);
        }
        extensions[0] = Long.toString(healing);
        int spinFlags = shinyBypass ? 0
                : privateWalk ? SpinSettings.flags(context) | 3 : SpinSettings.flags(context);
        extensions[1] = Integer.toString(((collection[0] & 0x10) != 0 ? 127 : 31) & spinFlags);
        extensions[2] = Integer.toString(
                MapNavigation.flags(context, baseAutomationReady && !shinyBypass));
        extensions[3] = cooldownHud.wire(hudOwner, hudConnection, baseAutomationReady);
        int gymWire;
        if (shinyBypass) {
            gymWire = 0;
        } else if (!PrivateGymRoute.inBattle()) {
            gymWire = GymSettings.wire(context, baseAutomationReady && licensed);
        } else {
            gymWire = PrivateGymRoute.attack() && baseAutomationReady && licensed ? 7 : 0;
        }
        extensions[4] = Integer.toString(gymWire);
        extensions[5] = protection.wire(guardSerial += 1);
        extensions[6] = Integer.toString(researchWire);
        base += ControlExtensions.wire(assistCapabilities, transferRulesProtocol, extensions);
        if (transferRulesProtocol) {
            base += " " + TransferRules.read(context).packed();
        }
        if (!base.equals(previousControl)) {
            previousControl = base;
            revision++;
        }
        send(output, "CONTROL " + nonce + " " + revision + " " + base);
        if (transferInventoryProtocol) {
            send(output, "XFERSCOPE " + nonce + " "
                    + (baseAutomationReady && licensed && TransferSettings.inventoryScope(context)
                            ? 1 : 0));
        }
        if (transferRulesProtocol) {
            send(output, "XFERRULES " + nonce + " "
                    + (baseAutomationReady && licensed ? TransferRules.read(context).wire() : "-"));
        }
        if (compactNoticeProtocol) {
            DisplayMetrics metrics =
                    context.getResources().getDisplayMetrics();
            int width = Math.max(240, Math.min(4000,
                    Math.round(metrics.widthPixels / metrics.density)));
            int percent = Math.max(50, Math.min(200,
                    Math.round(context.getResources().getConfiguration().fontScale * 100)));
            boolean reduceMotion = !ValueAnimator.areAnimatorsEnabled();
            send(output, "NOTICEUI " + nonce + " " + width + " " + percent
                    + " " + (reduceMotion ? 1 : 0));
        }
        if (mightyProtocol) {
            send(output, "MIGHTYCFG " + nonce + " "
                    + MightyBerrySettings.wire(context, hudOwner, baseAutomationReady));
        }
        if (galarProtocol) {
            GalarOpen open = galarOpen;
            if (open != null && open.serial > galarSent) {
                boolean valid = open.account != null && baseAutomationReady
                        && mapVisible() && GameAccount.accepts(open.account)
                        && open.owner.equals(hudOwner);
                send(output, "GALAROPEN " + nonce + " " + open.serial + " "
                        + (valid ? open.owner + " " + open.id : "- 0"));
                galarSent = open.serial;
            }
        }
        if (shinyProtocol) {
            String wire = "SHINYCFG " + nonce + " "
                    + ShinySearch.wire(hudOwner, baseAutomationReady && licensed)
                    + (shinyEconomyProtocol ? " "
                    + (shinyMapRestoreProtocol && ShinySearch.economyEnabled(context) ? 1 : 0) : "")
                    + (shinyWaitProtocol ? ShinySearch.confirmationWire() : "");
            if (shinyMapRestoreProtocol && shinyEconomyProtocol
                    && shinyWaitProtocol) wire += ShinySearch.foregroundWire();
            send(output, wire);
        }
        for (String command : ShinyScreen.commands(
                context, nonce, baseAutomationReady && licensed)) {
            send(output, command);
        }
        String routeHud = RouteHud.command(context, nonce, baseAutomationReady, hudOwner);
        if (routeHud != null) send(output, routeHud);
        if (photoProtocol) {
            send(output, "PHOTOCFG " + nonce + " "
                    + (baseAutomationReady && licensed && !foregroundAction && !shinyBypass
                    ? PhotoSettings.flags(context) : 0));
        }
        if (researchDiagnosticsProtocol) {
            send(output, "RESEARCHDIAG " + nonce);
        }
        if (detailCardProtocol) {
            send(output, "DETAILCFG " + nonce + " " + PhotoSettings.detailStyle(context));
        }
        if (statsProtocol) {
            send(output, "ENCOUNTERCFG " + nonce + " "
                    + EncounterStatsSettings.wire(context));
        }
        if (leagueProtocol) {
            send(output, "LEAGUECFG " + nonce + " "
                    + (baseAutomationReady && licensed && !shinyBypass && !RocketRoute.active() && !MaxRoute.active() && !RaidRoute.active()
                    ? LeagueSettings.flags(context) : 0));
        }
        if ((assistCapabilities & 0x8) != 0) {
            String privateCertificate = PrivateAccess.certificate(context);
            if (!privateCertificate.equals(sentPrivate)) {
                send(output, "PRIVLICENSE " + nonce + " " + (privateCertificate.isEmpty() ? "- -"
                        : privateCertificate + " "
                        + ApiClient.privateProof(context, nonce, licenseNonce, privateCertificate)));
                sentPrivate = privateCertificate;
            }
            if (!privateCertificate.isEmpty() && gymFlowProtocol) {
                send(output, "GYMROUTE " + nonce + " " + PrivateGymRoute.wire(hudOwner));
            }
        }
        if ((assistCapabilities & 0x4000_0000) != 0) {
            send(output, "XFERSPECIES " + nonce + " " + TransferSettings.speciesWire(context));
        }
        if ((assistCapabilities & 0x4000_0000) != 0) {
            send(output, "UILANG " + nonce + " " + UiStrings.language());
        }
        if (rocketBalloonProtocol) {
            send(output, "RKTBALLOON " + nonce + " "
                    + RocketBalloons.wire(hudOwner, baseAutomationReady && licensed && !shinyBypass));
        }
        if (rocketRouteProtocol) {
            send(output, "RKTROUTE " + nonce + " "
                    + RocketRoute.wire(hudOwner, baseAutomationReady && licensed && !shinyBypass,
                            rocketRadarProtocol, rocketBalloonProtocol));
        }
        if (rocketRadarProtocol) {
            send(output, "RKTRADAR " + nonce + " "
                    + RocketRadar.wire(hudOwner, baseAutomationReady && licensed && !shinyBypass));
        }
        if (maxRouteProtocol) {
            send(output, "MAXROUTE " + nonce + " "
                    + MaxRoute.wire(hudOwner, baseAutomationReady && licensed && !shinyBypass));
        }
        if (feedRouteProtocol) {
            send(output, "FEEDROUTE " + nonce + " "
                    + FeedRoute.wire(hudOwner, baseAutomationReady && licensed && !shinyBypass));
        }
        if (raidRouteProtocol) {
            send(output, "RAIDROUTE " + nonce + " "
                    + RaidRoute.wire(hudOwner, baseAutomationReady && licensed && !shinyBypass));
        }
        if ((assistCapabilities & 0x100000) != 0) {
            send(output, "ROCKETCFG " + nonce + " "
                    + (baseAutomationReady
                    ? !shinyBypass && !MaxRoute.active() && !RaidRoute.active()
                    ? licensed ? RocketSettings.flags(context) & (smartSwapProtocol ? 63 : 31)
                    : RocketSettings.flags(context) & (smartSwapProtocol ? 50 : 18)
                    : RocketSettings.flags(context) & 0x18
                    : 0));
        }
        if ((assistCapabilities & 0x8000000) != 0) {
            send(output, "ROUTECFG " + nonce + " "
                    + (baseAutomationReady && licensed && !shinyBypass
                    && !RocketRoute.active() && !MaxRoute.active() && !RaidRoute.active()
                    && !AutoRouteDriver.stopped()
                    ? RouteSettings.flags(context) : 0));
        }
        if ((assistCapabilities & 0x4000000) != 0) {
            send(output, "TWEAKCFG " + nonce + " "
                    + (baseAutomationReady ? TweakSettings.flags(context) : 0) + " "
                    + (baseAutomationReady ? TweakSettings.level(context) : 0) + " "
                    + (baseAutomationReady ? TweakSettings.fps(context) : 0));
        }
        if ((assistCapabilities & 0x2000000) != 0) {
            send(output, "BUDDYCFG " + nonce + " "
                    + (baseAutomationReady && licensed && !foregroundAction
                    ? BuddySettings.flags(context) : 0)
                    + " " + BuddySettings.berry(context));
        }
        if ((assistCapabilities & 0x1000000) != 0) {
            send(output, "GIFTCFG " + nonce + " "
                    + (baseAutomationReady && licensed && !foregroundAction
                    ? GiftSettings.flags(context) : 0) + " "
                    + GiftSettings.minLevel(context));
        }
        if ((assistCapabilities & 0x800000) != 0) {
            send(output, "INCUBATECFG " + nonce + " "
                    + IncubatePolicy.wire(IncubateSettings.flags(context),
                            baseAutomationReady, licensed, foregroundAction));
        }
        if ((assistCapabilities & 0x10000000) != 0) {
            send(output, "BAGCFG " + nonce + " "
                    + (baseAutomationReady && licensed && !shinyBypass
                    ? BagSettings.flags(context) : 0) + " "
                    + (baseAutomationReady && licensed
                    ? BagSettings.map(context) : "-"));
        }
        if (galarAssistProtocol) {
            send(output, "GALARASSIST " + nonce + " " + GalarSettings.wire(context,
                    bulkOwner(),
                    baseAutomationReady && licensed && (!shinyBypass || ShinySearch.paused())));
        }
        if ((assistCapabilities & 0x20000000) != 0) {
            send(output, "GALARCFG " + nonce + " "
                    + (baseAutomationReady && licensed && (!shinyBypass || ShinySearch.paused())
                    ? GalarAlert.autocatchFlag(context) * (galarAssistProtocol
                    && !NativeGpsService.walking ? 3 : 1) : 0));
        }
        if ((assistCapabilities & 0x80000) != 0) {
            send(output, "MAPWATCH " + nonce + " "
                    + (NearbyMapData.watching || FeedRoute.active()
                    || PrivateGymRoute.observing() || RocketRoute.observing()
                    || MaxRoute.observing() || RaidRoute.observing()
                    || CommunityShare.enabled(context) ? 1 : 0));
        }
        if (bulkProtocol) {
            String bulkWire = BulkTransfer.wire(
                    context, nonce, transferRulesProtocol
                            && raidTransferProtocol
                            && baseAutomationReady && licensed && !shinyBypass
                            && !PrivateGymRoute.active() && !RocketRoute.active()
                            && !MaxRoute.active() && !RaidRoute.active());
            if (bulkWire != null) send(output, bulkWire);
        }
        if ((assistCapabilities & 0x400000) != 0) {
            RaidPreview card = raidPreview;
            if (baseAutomationReady && card != null
                    && FeedStore.prefs(context).getBoolean("raid_boss_card", true)) {
                String meta = card.types()
                        + (card.weather > 0 ? " · " + card.weather() : "");
                send(output, "BOSSCARD " + nonce + " "
                        + shadowFallback(NoticeStyle.read(context)) + " "
                        + ((card.flags & 1) != 0 ? 0 : 1) + " "
                        + GameNotices.encode(card.kind(), 90) + " "
                        + GameNotices.encode(SpeciesNames.get(context, card.species)
                        + (card.cp > 0 ? " · PC " + card.cp : ""), 90) + " "
                        + GameNotices.encode(meta, 120) + " "
                        + GameNotices.encode(card.weaknesses(), 180) + " "
                        + GameNotices.encode(card.moves(), 180));
                bossCardSent = true;
            } else if (bossCardSent) {
                send(output, "BOSSCARD " + nonce + " -");
                bossCardSent = false;
            }
        }
        if ((assistCapabilities & 0x2000) != 0) {
            if (!baseAutomationReady) {
                notices.clear();
            }
            String pending = notices.next(nonce, SystemClock.elapsedRealtime(),
                    (assistCapabilities & 0x4000) != 0
                            ? shadowFallback(NoticeStyle.read(context)) : -1,
                    noticeResultProtocol, mapVisible());
            if (pending != null) {
                send(output, pending);
                if (pending.startsWith("NOTICE ")) {
                    Log.i("IxtarexNotice", "Native notice dispatched");
                }
            }
        }
    }

    private static void send(OutputStream output, String message) throws IOException {
        output.write((message + "\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    private static void closeClient(Socket socket) {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private static final class GalarOpen {
        final long serial = galarSerial.incrementAndGet();
        final String id; final String owner;
        final AccountSession.Snapshot account;
        GalarOpen(String id, String owner, AccountSession.Snapshot account) {
            this.id = id; this.owner = owner; this.account = account;
        }
    }
}
