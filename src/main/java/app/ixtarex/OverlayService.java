package app.ixtarex;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public final class OverlayService extends Service {
    private static volatile OverlayService active;
    private final int navy = 0xff0a1421;
    private final int card = 0xff142436;
    private final int ink = 0xffebf4fa;
    private final int muted = 0xff9bb2c5;
    private final int mint = 0xff5fe0b7;
    private WindowManager wm;
    private LinearLayout root, body, bubble;
    private ScrollView scroll;
    private HorizontalScrollView navigationHost;
    private LinearLayout navigationItems;
    private WindowManager.LayoutParams params, bubbleParams;
    private int bubbleX, bubbleY, page = 1;
    private final PanelNavigationState navigationState = new PanelNavigationState();
    private boolean expanded, clockPage, attached, receiverRegistered, panelAttached, editing, fullPage;
    private boolean settingsPro, settingsEntitled;
    private int settingsSection;
    private SettingsHomePanel settingsHome;
    static volatile boolean running;
    static volatile boolean panelOpen;
    private TravelState travel;
    private final HelpGuideState helpState = new HelpGuideState();
    private MiniFeed miniFeed;
    private RouteHudOverlay routeOverlay;
    private QuickControls quick;
    private CooldownPanel cooldownPanel;
    private CaptureBridge captureBridge;
    private CapturePulse capturePulse;
    private CaptureResultOverlay captureResults;
    private RaidPreviewOverlay raidPreview;
    private RocketPreviewOverlay rocketPreview;
    private IdleDimmer dimmer;
    private ForceTransferButton forceButton;
    private WelcomeOverlay welcome;
    private TextView bubbleIcon;
    private boolean captureIlluminated, feedOn, feedAppending, feedDemo;
    private int feedLoaded;
    private long feedSnapshotTime, gameLeftAt;
    private List<JSONObject> feedSnapshot = Collections.emptyList();
    private Button feedUpdates;
    private FeedDraft feedDraft;
    private TextView feedEnd;
    private LinearLayout feedItems;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clockTick = new Runnable() { public void run() {
        AppUpdates.poll(OverlayService.this);
        if (expanded && clockPage && cooldownPanel != null) cooldownPanel.update();
        handler.postDelayed(this, 1000);
    }};
    private final Runnable visibility = new Runnable() { public void run() {
        boolean game = mayShowOverlay();
        feedFollowsGame();
        GalarAlerts.tick(OverlayService.this, game);
        RouteHudTouch.update(OverlayService.this, game && !expanded && (quick == null || !quick.isOpen()) && !GalarAlerts.showing());
        TweakSettings.mapUi(game && !expanded
                && (quick == null || !quick.isOpen()) && !GalarAlerts.showing()
                && (captureResults == null || !captureResults.isShowing()));
        if (captureResults != null) captureResults.visibilityChanged(game);
        if (raidPreview != null) raidPreview.update(
                CaptureBridge.raidPreview(),
                game && !CaptureBridge.bossCardReady() && !expanded
                        && (quick == null || !quick.isOpen())
                        && (captureResults == null || !captureResults.isShowing()));
        if (rocketPreview != null) rocketPreview.update(
                CaptureBridge.rocketPreview(),
                game && !expanded && (quick == null || !quick.isOpen())
                        && (captureResults == null || !captureResults.isShowing()));
        if (captureBridge != null) captureBridge.visibilityChanged(game);
        if (welcome != null) welcome.tick(game && !expanded
                && (quick == null || !quick.isOpen())
                && !GalarAlerts.showing()
                && (captureResults == null || !captureResults.isShowing()));
        if (!game && expanded) collapse();
        if (!game && quick != null) quick.close();
        if (attached) bubble.setVisibility(game ? View.VISIBLE : View.GONE);
        updateCaptureIndicator(game);
        handler.postDelayed(this, 400);
    }};
    private final Runnable refresh = new Runnable() { public void run() {
        if (!Settings.canDrawOverlays(OverlayService.this)) { stopSelf(); return; }
        if (expanded && !editing && !clockPage) refreshFeedIfIdle();
        if (expanded && page == 4 && settingsSection == 0
                && settingsEntitled != ProAccess.allowed(OverlayService.this)) renderSettings();
        handler.postDelayed(this, 5000);
    }};
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (captureResults != null) captureResults.visibilityChanged(false);
                if (raidPreview != null) raidPreview.clear();
                if (rocketPreview != null) rocketPreview.clear();
                if (captureBridge != null) captureBridge.visibilityChanged(false);
                if (expanded) collapse();
                if (quick != null) quick.close();
                if (attached) bubble.setVisibility(View.GONE);
                updateCaptureIndicator(false);
            } else if (attached) {
                boolean game = mayShowOverlay();
                bubble.setVisibility(game ? View.VISIBLE : View.GONE);
                updateCaptureIndicator(game);
            }
        }
    };

    static boolean showAccounts() {
        OverlayService service = active;
        if (service == null) return false;
        if (service.quick != null) service.quick.close();
        service.expand();
        service.renderAccounts();
        return true;
    }

    static void accountChanged() {
        OverlayService service = active;
        if (service == null) return;
        if (service.raidPreview != null) service.raidPreview.clear();
        if (service.rocketPreview != null) service.rocketPreview.clear();
        CaptureBridge.clearNotices();
        service.feedSnapshot = Collections.emptyList();
        service.feedLoaded = 0;
        if (service.feedItems != null) service.feedItems.removeAllViews();
        if (service.expanded && service.page == 1 && !service.editing) {
            service.renderFeed();
            service.top();
        }
        if (service.expanded && service.page == 3 && !service.editing) {
            service.renderClock();
        }
        VectorEncounterMap.accountChanged();
    }

    static void editEncounterStats() {
        OverlayService service = active;
        if (service == null) return;
        if (!service.expanded) service.expand();
        service.renderSettingsSection(27);
    }

    static void openMap() {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active != service || !service.mayShowOverlay()) return;
            if (!service.expanded) service.expand();
            service.renderMap();
        });
    }

    static void openSpeed() {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active != service || !service.mayShowOverlay()) return;
            if (service.quick != null) service.quick.openSpeed();
        });
    }

    static void openRouteSection(int section) {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active != service || !service.mayShowOverlay()) return;
            if (!service.expanded) { service.expand(); }
            service.renderSettingsSection(section);
        });
    }

    static void editShinyFilters() {
        OverlayService service = active;
        if (service == null) return;
        if (!service.expanded) service.expand();
        service.renderFeedFilters();
    }

    static Runnable routeReturn(View source) {
        OverlayService service = active;
        if (service == null) return () -> {};
        WeakReference<OverlayService> owner = new WeakReference<>(service);
        WeakReference<View> anchor = new WeakReference<>(source);
        long navigation = service.navigationState.revision();
        String account = GameAccount.snapshot().key;
        long generation = GameAccount.snapshot().generation;
        return () -> {
            OverlayService current = owner.get();
            View visual = anchor.get();
            if (current == null || active != current || visual == null
                    || !current.expanded) return;
            boolean fromRoute = false;
            for (ViewParent parent = visual.getParent();
                 parent != null; parent = parent.getParent()) {
                if (parent == current.body) { fromRoute = true; break; }
            }
            if (RouteMenuPolicy.sameOrigin(visual.isAttachedToWindow(),
                    fromRoute && current.navigationState.current(navigation)
                            && generation == GameAccount.snapshot().generation,
                    account, GameAccount.snapshot().key)) {
                current.collapse();
            }
        };
    }

    static void closeForDocument() {
        OverlayService service = active;
        if (service == null) return;
        if (service.quick != null) service.quick.close();
        if (service.expanded) service.collapse();
    }

    static void returnFromNests(Context context) {
        returnFromNests(context, true);
    }

    static void returnFromNests(Context context, boolean restore) {
        returnToGame(context);
        OverlayService service = active;
        if (service != null) service.handler.postDelayed(() -> {
            if (active != service || !service.mayShowOverlay()) return;
            service.expand();
            service.renderJournal(true, restore);
        }, 700);
    }

    static void returnFromDocument(Context context) {
        returnToGame(context);
        OverlayService service = active;
        if (service != null) service.handler.postDelayed(() -> {
            if (active != service || !service.mayShowOverlay()) return;
            service.expand();
            service.renderMap();
        }, 700);
    }

    /** Extra of a screen the overlay opened over the game: its return brings the game back. */
    static final String OVER_GAME = "app.ixtarex.extra.OVER_GAME";

    /** Finishes a screen; opened by the overlay over the game, it brings the game back first. */
    static void finishOverGame(android.app.Activity screen) {
        if (screen.getIntent().getBooleanExtra(OVER_GAME, false)) returnToGame(screen);
        screen.finish();
    }

    static void returnToGame(Context context) {
        Intent back = context.getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo");
        if (back != null) context.startActivity(back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public static void showConfirmedCaptureResult(CaptureResult result) {
        OverlayService service = active;
        if (service == null || result == null) return;
        service.handler.post(() -> {
            if (active == service && service.captureResults != null) service.captureResults.accept(result);
        });
    }

    static void backgroundNotice() {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active == service) service.gameNotice("background", 2,
                    UiStrings.t("Pokémon con fondo!!!"),
                    UiStrings.t("Este Pokémon tiene un fondo especial."));
        });
    }

    static void capturePausedNotice() {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active == service) service.gameNotice("capture", 3,
                    UiStrings.t("Autocaptura en pausa"),
                    UiStrings.t("Tres tiros fallidos. Puedes lanzar manualmente."));
        });
    }

    static void healNotice(String text, boolean serviceTurn, String ownerKey) {
        OverlayService service = active;
        if (service == null || text == null) return;
        service.handler.post(() -> {
            if (active != service || !CaptureBridge.resultOwnerCurrent(ownerKey)) return;
            if (!(serviceTurn && CaptureBridge.soundNotice(ownerKey,
                    "heal", 4, "JOY " + UiStrings.t("Auto curar"), UiStrings.t(text), ""))) {
                service.gameNotice("heal", 0,
                        "JOY " + UiStrings.t("Auto curar"), text);
            }
        });
    }

    static void stampNotice(String key, boolean shiny, String title, String detail) {
        OverlayService service = active;
        if (service != null) service.handler.post(() -> {
            if (active != service || !service.mayShowOverlay()) return;
            CaptureBridge.notice("stamp-" + key, shiny ? 2 : 1, 5000,
                    "STAMP " + title, detail, "");
        });
    }

    static void weeklyRewardsNotice(String summary) {
        OverlayService service = active;
        if (service == null || summary == null) return;
        service.handler.post(() -> {
            if (active == service) service.gameNotice("weekly", 1,
                    UiStrings.t("Recompensas semanales"), summary);
        });
    }

    static void mateoNotice(String title, String detail) {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active == service && service.mayShowOverlay()) {
                CaptureBridge.notice("mateo", 1, 6000, "MATEO " + title, detail, "");
            }
        });
    }

    static void movementStarted(Context context, String text) {
        movementStarted(context, text, true);
    }

    static void movementStarted(
            Context context, String text, boolean returnToGame) {
        if (returnToGame && active != null) {
            if (active.quick != null) active.quick.close();
            if (active.expanded) active.collapse();
        }
        if (returnToGame && !GameVisibility.visible(context)) {
            Intent game = context.getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pokemongo");
            if (game != null) try {
                context.startActivity(
                        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } catch (RuntimeException ignored) {
                Toast.makeText(context,
                        UiStrings.t("Abre Pokémon GO para continuar."), Toast.LENGTH_SHORT).show();
            }
        }
        if (!CaptureBridge.notice("movement", 0, 3600, "MOVE", text, "")) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    // Keeps the feed running while the game is visible and stops it 20 s after the game is left.
    private void feedFollowsGame() {
        boolean game = GameVisibility.visible(this);
        long now = SystemClock.elapsedRealtime();
        if (game) {
            gameLeftAt = 0;
            if (!feedOn || !FeedService.running) {
                feedOn = true;
                FeedControl.start(this);
            }
        } else if (feedOn) {
            if (gameLeftAt == 0) {
                gameLeftAt = now;
            } else if (now - gameLeftAt >= 20_000) {
                feedOn = false;
                stopService(new Intent(this, FeedService.class));
            }
        }
    }

    private boolean mayShowOverlay() {
        return GameVisibility.visible(this)
                && !getSystemService(KeyguardManager.class).isKeyguardLocked()
                && getSystemService(PowerManager.class).isInteractive();
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this); view.setText(UiStrings.t(text)); view.setTextColor(color); view.setTextSize(sp); view.setPadding(dp(10),dp(5),dp(10),dp(5)); return view;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(UiStrings.t(text));
        button.setTextSize(12); button.setAllCaps(false);
        button.setTextColor(navy);
        button.setBackgroundTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled},{}},
                new int[]{0xff5a6c78,mint}));
        button.setOnClickListener(view -> {
            action.run();
            if (Arrays.asList(
                    UiStrings.t("Mapa"),"Feed",UiStrings.t("Filtros"),
                    "CD",UiStrings.t("Ajustes"),
                    UiStrings.t("Volver al juego"),
                    "Anterior",
                    "Siguientes 25", UiStrings.t("Centrar"),"＋","−",
                    UiStrings.t("Restablecer 8,5 km/h")).contains(text)) {
                String message = text.equals("＋") ? UiStrings.t("Acercar mapa")
                        : text.equals("−") ? UiStrings.t("Alejar mapa")
                        : text.equals(UiStrings.t("Centrar"))
                        ? UiStrings.t("Mapa centrado") : text;
                toast(message);
            }
        });
        return button;
    }

    private Button tab(String text, int icon, Runnable action) {
        Button button = button(text, action);
        button.setTextColor(ink);
        button.setBackgroundTintList(null);
        button.setBackground(shape(card,12));
        button.setPadding(dp(8),0,dp(8),0);
        button.setCompoundDrawablePadding(dp(6));
        button.setCompoundDrawables(new PanelIcon(
                icon, dp(20), mint), null, null, null);
        return button;
    }

    private static final int[] NAV_ICONS = {0, 1, 3, 4};
    private void layoutNavigation() {
        if (navigationItems == null) return;
        boolean compact = screenWidth() / getResources().getDisplayMetrics().density < 600f;
        for (int index = 0; index < navigationItems.getChildCount(); index++) {
            Button tab = (Button) navigationItems.getChildAt(index);
            LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(
                    (screenWidth() - dp(16)) / NAV_ICONS.length - dp(4),
                    dp(compact ? 60 : 44));
            position.setMargins(dp(2), 0, dp(2), 0);
            tab.setLayoutParams(position);
            tab.setPadding(dp(4), dp(compact ? 5 : 0), dp(4), 0);
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setTextSize(compact ? 10 : 12);
            tab.setCompoundDrawablePadding(dp(compact ? 1 : 6));
            PanelIcon icon = new PanelIcon(NAV_ICONS[index], dp(20), mint);
            tab.setCompoundDrawables(compact ? null : icon, compact ? icon : null,
                    null, null);
        }
        if (navigationHost != null) {
            navigationHost.getLayoutParams().height = dp(compact ? 60 : 44);
            navigationHost.requestLayout();
        }
    }

    private void selectedNavigation() {
        if (navigationItems == null) return;
        for (int index = 0; index < navigationItems.getChildCount(); index++) {
            int selected = page == 0 ? 0
                    : page == 1 ? 1
                    : page == 2 || page == 5 || page == 12 ? 1
                    : page == 3 ? 2
                    : page == 4 || page == 6 || page == 11 ? 3
                    : -1;
            boolean isSelected = index == selected;
            GradientDrawable back = shape(
                    isSelected ? 0xff183c40 : card, 12);
            if (isSelected) back.setStroke(dp(1), mint);
            navigationItems.getChildAt(index).setBackground(back);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        CaptureBridge.ensure(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (GameSessionLifecycle.closing()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        if (running) {
            if (intent != null && "SETTINGS".equals(intent.getAction())) {
                if (!expanded) expand();
                renderSettings();
            }
            return START_STICKY;
        }
        FeatureSettings.initialize(this);
        FeedControl.initialize(this);
        NotificationManager manager=getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("overlay","Icono flotante",NotificationManager.IMPORTANCE_LOW));
        PendingIntent open=PendingIntent.getActivity(this,3,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop=PendingIntent.getService(this,4,new Intent(this,OverlayService.class).setAction("STOP"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification notification=new Notification.Builder(this,"overlay").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ixtarex · icono flotante").setContentText(UiStrings.t("Toca P para abrir los controles rápidos"))
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,UiStrings.t("Ocultar icono"),stop).build()).build();
        startForeground(3, notification);
        wm=getSystemService(WindowManager.class);
        welcome = new WelcomeOverlay(this, () -> {
            if (quick != null) quick.close();
            expand();
            renderMap();
            top();
        });
        captureResults = new CaptureResultOverlay(
                this, handler, this::mayShowOverlay);
        raidPreview = new RaidPreviewOverlay(this);
        rocketPreview = new RocketPreviewOverlay(this);
        params = new WindowManager.LayoutParams(bubbleSize(),bubbleSize(),WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
        params.gravity=Gravity.TOP|Gravity.LEFT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        bubbleX=FeedStore.prefs(this).getInt("overlay_x",dp(12));
        bubbleY=FeedStore.prefs(this).getInt("overlay_y",dp(180));
        params.x=bubbleX; params.y=bubbleY; root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        bubble=root; bubbleParams=params; renderBubble(); clamp();
        try { wm.addView(root,params); attached=true; } catch (RuntimeException error) { stopSelf(); return START_NOT_STICKY; }
        if (dimmer == null) {
            dimmer = new IdleDimmer(this, wm);
            dimmer.start();
        }
        if (forceButton == null) {
            forceButton = new ForceTransferButton(this, wm);
            forceButton.start();
        }
        IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screen,filter); receiverRegistered=true;
        if (getSystemService(KeyguardManager.class).isKeyguardLocked()) root.setVisibility(View.GONE);
        travel=new TravelState(this);
        travel.start();
        if (miniFeed == null) { miniFeed = new MiniFeed(this, wm, travel); miniFeed.start(); }
        if (routeOverlay == null) { routeOverlay = new RouteHudOverlay(this, wm); routeOverlay.start(); }
        CommunityShare.start(this);
        quick = new QuickControls(this, travel, () -> new Rect(bubbleParams.x, bubbleParams.y,
                bubbleParams.x + bubbleParams.width, bubbleParams.y + bubbleParams.height), () -> {
            expand(); renderMap(); top(); }, () -> { expand(); renderSettings(); top();
        }, () -> { expand(); renderCapture(); },
                () -> { expand(); renderTransfer(); },
                () -> { expand(); renderFeed(); top(); }, () -> { expand(); renderJournal(false); }, () -> { expand(); renderJournal(true); }, () -> {
                    if (attached) { wm.removeView(bubble); wm.addView(bubble, bubbleParams); } });
        quick.setFeatureAction(panel -> {
            expand();
            switch (panel) {
                case "feedroute": renderSettingsSection(32); break;
                case "routes": renderSettingsSection(33); break;
                case "tweaks": renderSettingsSection(21); break;
                case "research": renderSettingsSection(15); break;
                case "incubate": renderSettingsSection(18); break;
                case "gifts": renderSettingsSection(19); break;
                case "buddy": renderSettingsSection(20); break;
                case "heal": renderSettingsSection(7); break;
                case "notices": renderSettingsSection(14); break;
                case "minimenu": renderSettingsSection(16); break;
                case "hotspots": renderMap(true); break;
                case "raids": renderSettingsSection(6); break;
                case "raidfeed": renderRaidFeed(); break;
                case "raidroute": renderSettingsSection(30); break;
                case "gyms": renderSettingsSection(13); break;
                case "gymroute": renderPrivateGyms(); break;
                case "max": renderSettingsSection(12); break;
                case "maxroute": renderSettingsSection(29); break;
                case "rocketroute": renderSettingsSection(28); break;
                case "cooldown": renderClock(); break;
                case "shiny": renderSettingsSection(26); break;
                case "help": renderHelp(); break;
                default: renderSettings(); break;
            }
            top();
        });
        running=true; handler.post(refresh); handler.post(clockTick);
        handler.post(visibility); active = this;
        captureBridge = CaptureBridge.ensure(this);
        ServiceRecovery.started(this, ServiceRecovery.OVERLAY, intent == null);
        GameSessionLifecycle.ensure(this);
        if (intent != null && "SETTINGS".equals(intent.getAction())) {
            expand(); renderSettings();
        }
        return START_STICKY;
    }
    private int screenWidth(){if(Build.VERSION.SDK_INT>=30)return wm.getCurrentWindowMetrics().getBounds().width();Point p=new Point();wm.getDefaultDisplay().getSize(p);return p.x;}
    private int screenHeight(){if(Build.VERSION.SDK_INT>=30)return wm.getCurrentWindowMetrics().getBounds().height();Point p=new Point();wm.getDefaultDisplay().getSize(p);return p.y;}
    private int panelHeight(){int bars=0;if(Build.VERSION.SDK_INT>=30){Insets i=wm.getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());bars=i.top+i.bottom+dp(4);}return screenHeight()-Math.max(dp(48),bars);}
    private int bubbleSize(){ return dp(screenWidth()/getResources().getDisplayMetrics().density<600f?48:56); }
    private void clamp(){if(fullPage){params.x=0;params.y=0;return;}params.x=Math.max(0,Math.min(params.x,screenWidth()-params.width));params.y=Math.max(dp(8),Math.min(params.y,screenHeight()-params.height-dp(64)));}
    private void updateWindow(){clamp();if(root==bubble&&attached||root!=bubble&&panelAttached){try{wm.updateViewLayout(root,params);}catch(RuntimeException e){stopSelf();}}}
    private void draggable(View view, Runnable click) {
        final boolean isBubble = view.getParent() == bubble;
        final WindowManager.LayoutParams target = isBubble ? bubbleParams : params;
        final View changing = isBubble ? bubble : root;
        view.setOnTouchListener(new View.OnTouchListener() { private float lastX,lastY; private int sx,sy; private boolean moved;
            public boolean onTouch(View ignored, MotionEvent event) {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: lastX=event.getRawX(); lastY=event.getRawY(); sx=target.x; sy=target.y; moved=false; return true;
                    case MotionEvent.ACTION_MOVE: float dx=event.getRawX()-lastX, dy=event.getRawY()-lastY;
                        if (Math.hypot(dx,dy)>ViewConfiguration.get(OverlayService.this).getScaledTouchSlop()) moved=true;
                        if (moved && (isBubble || !fullPage)) {
                            target.x=Math.max(0,Math.min(sx+Math.round(dx),screenWidth()-target.width));
                            target.y=Math.max(dp(8),Math.min(sy+Math.round(dy),
                                    screenHeight()-target.height-dp(64)));
                            wm.updateViewLayout(changing,target);
                            if (isBubble && quick != null) quick.reposition();
                        }
                        return true;
                    case MotionEvent.ACTION_UP: if(isBubble){bubbleX=target.x;bubbleY=target.y;FeedStore.prefs(OverlayService.this).edit().putInt("overlay_x",bubbleX).putInt("overlay_y",bubbleY).apply();}
                        if(!moved&&click!=null){ignored.performClick();click.run();} return true;
                    case MotionEvent.ACTION_CANCEL: return true; } return false; } });
    }
    private void renderBubble() { if (capturePulse != null) capturePulse.close();
        root.removeAllViews(); root.setPadding(0,0,0,0);
        capturePulse = new CapturePulse(bubble, bubbleSize() / 2, dp(2), mint);
        TextView text = label("",28,navy);
        text.setBackground(getDrawable(R.drawable.ic_ixtarex)); bubbleIcon = text;
        captureIlluminated = false;
        text.setContentDescription(UiStrings.t("Ixtarex: abrir o cerrar controles rápidos. Arrastra para mover."));
        root.addView(text,new LinearLayout.LayoutParams(-1,-1));
        draggable(text, () -> {
            if (expanded) collapse();
            else if (quick != null) quick.toggle();
        }); }

    private void updateCaptureIndicator(boolean gameVisible) {
        boolean on = gameVisible && CaptureBridge.requested()
                && CaptureBridge.connected();
        if (capturePulse != null) capturePulse.update(false);
        if (quick != null) quick.captureStateChanged(on);
        if (bubbleIcon == null || captureIlluminated == on) return;
        captureIlluminated = on;
        bubbleIcon.setContentDescription(UiStrings.t("Ixtarex"
                + (on ? UiStrings.t(", autocaptura activa") : "")
                + UiStrings.t(": abrir o cerrar controles rápidos. Arrastra para mover.")));
        if (Build.VERSION.SDK_INT >= 30) {
            bubbleIcon.setStateDescription(UiStrings.t(on
                    ? "Autocaptura activa" : "Autocaptura detenida"));
        }
    }
    private void expand() {
        if (quick != null) quick.close();
        if(expanded)return; expanded=true; panelOpen=true; editing=false;
        clockPage=false; fullPage = false;
        root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
        params=new WindowManager.LayoutParams(dp(360),dp(540),WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
        params.gravity=Gravity.TOP|Gravity.LEFT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        params.x=Math.max(0,bubbleParams.x-dp(360)-dp(8)); params.y=bubbleParams.y;
        params.width=Math.min(dp(360), screenWidth()-dp(16));
        params.height=Math.min(dp(540), screenHeight()-dp(96));
        params.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        root.removeAllViews();
        root.setPadding(dp(8),dp(6),dp(8),dp(8)); root.setBackground(shape(navy,18));
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(tab("‹",7,this::navigateBack),new LinearLayout.LayoutParams(dp(48),dp(40)));
        top.addView(label("IXTAREX",15,mint),new LinearLayout.LayoutParams(0,dp(40),1));
        Button back=tab(UiStrings.t("Mapa"),0,this::collapse);
        back.setContentDescription(UiStrings.t("Volver al mapa del juego"));
        top.addView(back,new LinearLayout.LayoutParams(dp(100),dp(40)));root.addView(top);
        navigationItems = new LinearLayout(this);
        navigationItems.addView(tab(UiStrings.t("Mapa"),0,() -> { renderMap(); top(); }));
        navigationItems.addView(tab("Feed",1,() -> { editing=false;clockPage=false; params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; updateWindow(); renderFeed(); top(); }));
        navigationItems.addView(tab("CD",3,() -> { renderClock(); top(); }));
        navigationItems.addView(tab(UiStrings.t("Ajustes"),4,() -> { renderSettings(); top(); }));
        navigationHost = new HorizontalScrollView(this);
        navigationHost.setHorizontalScrollBarEnabled(false);
        navigationHost.addView(navigationItems);
        root.addView(navigationHost, new LinearLayout.LayoutParams(
                -1, dp(44))); layoutNavigation();
        scroll=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            appendFeedNearEnd();
            navigationState.remember(y);
        });
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));renderFeed();
        clamp();try{wm.addView(root,params);panelAttached=true;wm.removeView(bubble);wm.addView(bubble,bubbleParams);}catch(RuntimeException e){stopSelf();}
    }
    private void collapse(){navigationState.leave(scroll == null ? 0 : scroll.getScrollY());
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(root.getWindowToken(),0);
        if(panelAttached){wm.removeView(root);panelAttached=false;}expanded=false;panelOpen=false;
        editing=false; clockPage=false; body=null; fullPage = false;
        root=bubble;params=bubbleParams;updateWindow();}

    private void refreshFeedIfIdle() {
        if (page != 1 || body == null) return;
        if (feedItems != null && feedItems.getParent() == body
                && scroll.getScrollY() > dp(120)) {
            if (feedUpdates != null
                    && FeedStore.prefs(this).getLong("updated", 0) != feedSnapshotTime) {
                feedUpdates.setVisibility(View.VISIBLE);
            }
            return;
        }
        renderFeed();
    }

    private void renderRaidFeed() {
        page = 12;
        pageSize(false);
        clockPage = false;
        editing = true;
        params.flags |= WindowManager.LayoutParams
                .FLAG_NOT_FOCUSABLE;
        updateWindow();
        beginPage(null);
        LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                Math.min(screenWidth() - dp(24), dp(680)), -2);
        content.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(new RaidFeedPanel(
                this, travel, this::renderFeed), content);
        top();
    }

    private void renderFeed(){
        if (body == null) return;
        page=1; feedDraft = null; editing=false; clockPage=false; pageSize(false);
        beginPage(null); SharedPreferences prefs=FeedStore.prefs(this);
        boolean demo=prefs.getBoolean("demo",false); List<JSONObject> rows=FeedStore.matches(this);
        FeedOrder.sort(this,rows,travel); LinearLayout card=card(16);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); card.addView(top);
        top.addView(pill(UiStrings.t(demo?"EJEMPLOS":FeedService.running?"● EN VIVO":"○ DETENIDO"),!demo&&!FeedService.running?muted:mint),new LinearLayout.LayoutParams(-2,-2));
        top.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        top.addView(smallButton(UiStrings.t("↻ Actualizar"),false,() -> { refreshQuery(); renderFeed(); top(); }),new LinearLayout.LayoutParams(-2,dp(36)));
        card.addView(smallButton(UiStrings.t("Ruta de feed"), false,
                () -> renderSettingsSection(32)), new LinearLayout.LayoutParams(
                -1, dp(44)));
        LinearLayout counter=new LinearLayout(this); counter.setGravity(Gravity.BOTTOM); counter.setPadding(0,dp(8),0,0); card.addView(counter);
        TextView number=plain(Integer.toString(rows.size()),34,ink); number.setTypeface(null,Typeface.BOLD); counter.addView(number); counter.addView(plain(UiStrings.t(rows.size()==1?"  coincidencia":"  coincidencias"),15,muted));
        card.addView(plain(feedStatus(prefs),12,muted));
        HorizontalScrollView filters=new HorizontalScrollView(this); filters.setHorizontalScrollBarEnabled(false); LinearLayout chips=new LinearLayout(this); filters.addView(chips);
        LinearLayout.LayoutParams chipRow=new LinearLayout.LayoutParams(-1,-2); chipRow.setMargins(0,dp(12),0,0); card.addView(filters,chipRow);
        chips.addView(filterChip(UiStrings.t("Feed de incursiones"), false,
                this::renderRaidFeed));
        chips.addView(filterChip(UiStrings.t("⚙ Filtros"),true,this::renderFeedFilters));
        chips.addView(filterChip(UiStrings.t("✨ Búsqueda shiny"),false,
                () -> renderSettingsSection(26)));
        chips.addView(filterChip("⇅ " + UiStrings.t(
                FeedOrder.LABELS[FeedOrder.selected(this)]), false, this::renderOrder));
        chips.addView(filterChip("◎ "+FeedStore.radiusLabel(this),false,this::renderFeedFilters));
        chips.addView(filterChip(FeedCountries.label(this),false,() -> {
            if (feedDraft == null) feedDraft=FeedDraft.load(FeedStore.prefs(this),FeedStore.radius(this));
            renderFeedFilters(); renderFeedLocation();}));
        chips.addView(filterChip("IV ≥ "+prefs.getInt("iv",0)+"%",false,this::renderFeedFilters));
        if (prefs.getInt("cp",0)>0) chips.addView(filterChip("PC ≥ "+prefs.getInt("cp",0),false,this::renderFeedFilters));
        String selected = prefs.getString("species","").trim();
        int selectedCount = selected.isEmpty() ? 0 : selected.split(",").length;
        chips.addView(filterChip(selectedCount == 0 ? UiStrings.t("Todos los Pokémon")
                : selectedCount <= 2 ? speciesNames(selected)
                : selectedCount+UiStrings.t(" Pokémon"),false,this::renderFeedFilters));
        LinearLayout.LayoutParams cardPad=new LinearLayout.LayoutParams(-1,-2); cardPad.setMargins(dp(4),dp(6),dp(4),0); body.addView(card,cardPad);
        if (rows.isEmpty()) { String waiting = FeedRequests.waiting(this);
            TextView empty=plain(waiting.isEmpty() ? UiStrings.t("No hay encuentros vigentes con tus filtros.\nPrueba a ampliar el radio o bajar el IV mínimo.") : waiting,14,muted);
            empty.setGravity(Gravity.CENTER); empty.setPadding(dp(16),dp(28),dp(16),dp(28)); body.addView(empty); }
        feedSnapshot = new ArrayList<>(rows); feedLoaded = 0; feedDemo = demo; feedSnapshotTime = prefs.getLong("updated",0);
        feedUpdates=smallButton(UiStrings.t("Hay resultados nuevos · ver"),true,() -> { renderFeed(); top(); }); feedUpdates.setVisibility(View.GONE);
        LinearLayout.LayoutParams updatePos=new LinearLayout.LayoutParams(-1,dp(40)); updatePos.setMargins(dp(4),dp(10),dp(4),0); body.addView(feedUpdates,updatePos);
        feedItems=new LinearLayout(this); feedItems.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams itemsPos=new LinearLayout.LayoutParams(-1,-2); itemsPos.setMargins(dp(4),dp(2),dp(4),0); body.addView(feedItems,itemsPos);
        feedEnd=plain("",12,muted); feedEnd.setGravity(Gravity.CENTER); feedEnd.setPadding(0,dp(12),0,dp(4)); body.addView(feedEnd); appendFeedBatch();
        TextView disclaimer=plain(UiStrings.t("✨ junto al nombre: la especie tiene versión shiny (no confirma este encuentro). El feed puede tener menos encuentros que el mapa del juego."),11,muted);disclaimer.setGravity(Gravity.CENTER);disclaimer.setPadding(dp(12),0,dp(12),dp(16));body.addView(disclaimer);}
    private String feedStatus(SharedPreferences prefs){if(prefs.getBoolean("demo",false))return UiStrings.t("Ejemplos ficticios para ver el diseño");String waiting=FeedRequests.waiting(this);if(!waiting.isEmpty())return waiting;if(!FeedService.running)return UiStrings.t("El monitor está detenido · pulsa Actualizar");long updated=prefs.getLong("updated",0);String status=prefs.getString("status","");String age=updated<=0?UiStrings.t("Buscando encuentros…"):UiStrings.t("Actualizado ")+ago(updated);if(status.contains("mantenimiento"))return UiStrings.t("Feed en mantenimiento · vuelve en un rato");String source=" · "+FeedStore.centerLabel(this);return status.contains("rechaz")||status.contains("Parcial")||status.contains("HTTP")||status.startsWith(UiStrings.t("No se pudo"))?age+source+UiStrings.t(" · algunas fuentes no respondieron"):age+source;}
    private String speciesNames(String value){ StringBuilder out=new StringBuilder(); for(int id:SpeciesPicker.parse(value)){if(out.length()>0)out.append(", ");out.append(SpeciesNames.get(this,id));}return out.toString();}
    private static String ago(long time){long seconds=Math.max(0,(System.currentTimeMillis()-time)/1000);return seconds<60?UiStrings.t("hace un momento"):String.format(Locale.getDefault(),UiStrings.t("hace %s"),seconds<3600?(seconds/60)+" min":(seconds/3600)+" h");}
    private LinearLayout card(int padding){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(padding),dp(padding),dp(padding),dp(padding));card.setBackground(shape(this.card,18));return card;}
    private TextView plain(String text,int sp,int color){TextView view=new TextView(this);view.setText(UiStrings.t(text));view.setTextColor(color);view.setTextSize(sp);view.setPadding(0,dp(2),0,dp(2));return view;}
    private TextView pill(String text,int color){TextView view=plain(text,11,color);view.setTypeface(null,Typeface.BOLD);view.setPadding(dp(10),dp(4),dp(10),dp(4));GradientDrawable back=shape(0xff0e2a2e,12);back.setStroke(dp(1),color);view.setBackground(back);return view;}
    private Button smallButton(String text,boolean primary,Runnable action){Button button=new Button(this);button.setText(UiStrings.t(text));button.setTextSize(12);button.setAllCaps(false);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(12),0,dp(12),0);button.setStateListAnimator(null);button.setTextColor(primary?navy:mint);button.setBackgroundTintList(null);GradientDrawable back=shape(primary?mint:0,12);if(!primary)back.setStroke(dp(1),0xff3f6a72);button.setBackground(back);button.setOnClickListener(view->action.run());return button;}
    private TextView filterChip(String text,boolean selected,Runnable action){TextView chip=plain(text,13,selected?navy:ink);chip.setPadding(dp(12),dp(7),dp(12),dp(7));chip.setBackground(shape(selected?mint:0xff1d3247,16));chip.setOnClickListener(view->{action.run();top();});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);params.setMargins(0,0,dp(8),0);chip.setLayoutParams(params);return chip;}
    private void appendFeedBatch() { if (page != 1 || body == null
            || feedItems == null || feedItems.getParent() != body) return;
        int end = Math.min(feedSnapshot.size(), feedLoaded + 25);
        while (feedLoaded < end) {
            FeedRow row = new FeedRow(this, travel, feedSnapshot.get(feedLoaded),
                    feedDemo, () -> toast(UiStrings.t("Encuentro caducado · actualiza el feed")));
            LinearLayout.LayoutParams pos =
                    new LinearLayout.LayoutParams(-1, -2);
            pos.setMargins(0, dp(8), 0, 0);
            feedItems.addView(row, pos); feedLoaded++;
        }
        feedEnd.setText(UiStrings.t((feedLoaded < feedSnapshot.size()
                ? UiStrings.t("Desliza para cargar más · ") + feedLoaded + " de " + feedSnapshot.size()
                : UiStrings.t("Fin de los resultados · ") + feedLoaded + " encuentros")));}
    private void appendFeedNearEnd() {
        if (feedAppending || page != 1 || body == null || feedItems == null
                || feedItems.getParent() != body || feedLoaded >= feedSnapshot.size()) return;
        if (feedItems.getHeight() == 0) return;
        int remaining = feedItems.getBottom() - scroll.getScrollY();
        if (remaining > scroll.getHeight() + dp(400)) return;
        feedAppending = true;
        handler.post(() -> { try { appendFeedBatch(); } finally { feedAppending = false; } });
    }
    private void leaveFilters(){feedDraft=null;closeEditor();renderFeed();top();}
    private void renderFeedFilters(){page=2;pageSize(true);clockPage=false;editing=true;beginPage("feed/filters");params.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;updateWindow();SharedPreferences prefs=FeedStore.prefs(this);if(feedDraft==null)feedDraft=FeedDraft.load(prefs,FeedStore.radius(this));FeedDraft draft=feedDraft;LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(4),dp(4),dp(4),dp(4));header.addView(smallButton("‹ Feed",false,this::leaveFilters),new LinearLayout.LayoutParams(-2,dp(38)));TextView title=plain(UiStrings.t("   Filtros del feed"),20,mint);title.setTypeface(null,Typeface.BOLD);header.addView(title);body.addView(header);LinearLayout.LayoutParams margin=new LinearLayout.LayoutParams(-1,-2);margin.setMargins(dp(4),dp(10),dp(4),0);LinearLayout species=card(16);body.addView(species,margin);species.addView(section(UiStrings.t("Pokémon")));
        final Runnable[] afterSpeciesEdit={null};
        if(!draft.species.isEmpty()){species.addView(plain(draft.species.size()+UiStrings.t(draft.species.size()==1?" seleccionado · toca uno para quitarlo":" seleccionados · toca uno para quitarlo"),13,muted));GridLayout selected=new GridLayout(this);selected.setColumnCount(screenWidth()/getResources().getDisplayMetrics().density<600f?2:4);species.addView(selected);int columnWidth=(screenWidth()-dp(72))/selected.getColumnCount();int shown=0;for(int id:new TreeSet<>(draft.species)){if(shown++==24)break;LinearLayout chip=new LinearLayout(this);chip.setGravity(Gravity.CENTER_VERTICAL);chip.setPadding(dp(6),dp(4),dp(8),dp(4));chip.setBackground(shape(0xff1d3247,12));ImageView icon=new ImageView(this);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);chip.addView(icon,new LinearLayout.LayoutParams(dp(36),dp(36)));PokemonIcons.load(icon,id);TextView name=plain(" "+SpeciesNames.get(this,id),13,ink);name.setMaxLines(1);name.setEllipsize(TextUtils.TruncateAt.END);chip.addView(name,new LinearLayout.LayoutParams(0,-2,1));chip.addView(plain("✕",13,muted));chip.setOnClickListener(view->{afterSpeciesEdit[0].run();draft.species.remove(id);renderFeedFilters();});GridLayout.LayoutParams position=new GridLayout.LayoutParams();position.width=columnWidth-dp(8);position.setMargins(dp(4),dp(4),dp(4),dp(4));selected.addView(chip,position);}if(draft.species.size()>24)species.addView(plain(UiStrings.t("y ")+(draft.species.size()-24)+UiStrings.t(" más"),12,muted));}else species.addView(plain(UiStrings.t("Todos los Pokémon · elige algunos si solo quieres ver esos en el feed."),13,muted));
        LinearLayout actions=new LinearLayout(this);LinearLayout.LayoutParams spot=new LinearLayout.LayoutParams(-1,dp(42));spot.setMargins(0,dp(10),0,0);species.addView(actions,spot);actions.addView(smallButton(UiStrings.t(draft.species.isEmpty()?"Elegir Pokémon":"Editar selección"),true,()->{afterSpeciesEdit[0].run();renderSpeciesPicker();}),new LinearLayout.LayoutParams(0,-1,2));if(!draft.species.isEmpty()){LinearLayout.LayoutParams clear=new LinearLayout.LayoutParams(0,-1,1);clear.setMargins(dp(10),0,0,0);actions.addView(smallButton(UiStrings.t("Quitar todos"),false,()->{afterSpeciesEdit[0].run();draft.species.clear();renderFeedFilters();}),clear);}
        LinearLayout ivSection=card(16);body.addView(ivSection,margin);ivSection.addView(section(UiStrings.t("IV y PC")));TextView ivText=plain("",14,ink);ivSection.addView(ivText);SeekBar iv=slider(100,draft.iv);ivSection.addView(iv,new LinearLayout.LayoutParams(-1,dp(40)));LinearLayout presets=new LinearLayout(this);ivSection.addView(presets);Runnable refreshIv=()->ivText.setText(UiStrings.t("IV mínimo: ")+iv.getProgress()+"%");refreshIv.run();iv.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){refreshIv.run();}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});for(int preset:new int[]{0,80,90,100})presets.addView(preset(preset+"%",()->iv.setProgress(preset)),weight());ivSection.addView(plain(UiStrings.t("PC mínimo (0 = cualquiera)"),12,muted));EditText cp=input(String.valueOf(draft.cp),true,"0");ivSection.addView(cp);
        LinearLayout distance=card(16);body.addView(distance,margin);distance.addView(section(UiStrings.t("Distancia")));distance.addView(plain(FeedCountries.label(this),12,muted));distance.addView(smallButton(UiStrings.t("Países del feed"),false,()->{afterSpeciesEdit[0].run();renderFeedLocation();}));Switch limit=new Switch(this);limit.setText(UiStrings.t("Limitar distancia"));limit.setTextColor(ink);limit.setTextSize(14);limit.setChecked(draft.limit);distance.addView(tint(limit));final double[] km={draft.km};TextView kmText=plain("",14,ink);distance.addView(kmText);SeekBar radius=slider(1000,(int)Math.round(Math.log(Math.max(1,draft.km))/Math.log(20000)*1000));distance.addView(radius,new LinearLayout.LayoutParams(-1,dp(40)));Runnable refreshDistance=()->{boolean enabled=limit.isChecked();radius.setEnabled(enabled);radius.setAlpha(enabled?1:.4f);kmText.setText(UiStrings.t(enabled?String.format(Locale.getDefault(),UiStrings.t(km[0]==Math.rint(km[0])?"Radio: %.0f km":"Radio: %.1f km"),km[0]):UiStrings.t("Sin límite de distancia")));};refreshDistance.run();radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u){km[0]=Math.max(1,Math.round(Math.pow(20000,p/1000.0)));refreshDistance.run();}}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});limit.setOnCheckedChangeListener((button,checked)->refreshDistance.run());LinearLayout presetsKm=new LinearLayout(this);distance.addView(presetsKm);for(int preset:new int[]{1,5,25,100})presetsKm.addView(preset(preset+" km",()->{limit.setChecked(true);km[0]=preset;radius.setProgress((int)Math.round(Math.log(km[0])/Math.log(20000)*1000));refreshDistance.run();}),weight());
        LinearLayout account = card(16); body.addView(account, margin);
        account.addView(section("Cuenta"));
        account.addView(plain(GameAccount.label(), 13, muted));
        afterSpeciesEdit[0]=()->{draft.iv=iv.getProgress();try{draft.cp=Math.max(0,Integer.parseInt(cp.getText().toString().trim()));}catch(NumberFormatException ignored){draft.cp=0;}draft.limit=limit.isChecked();draft.km=km[0];draft.shiny=false;};
        account.addView(plain(UiStrings.t("La cuenta se detecta sola desde Pokémon GO. Al cambiar de cuenta se borran los resultados anteriores."),12,muted));
        LinearLayout actionBar=new LinearLayout(this);LinearLayout.LayoutParams actionPos=new LinearLayout.LayoutParams(-1,dp(48));actionPos.setMargins(dp(4),dp(14),dp(4),dp(16));body.addView(actionBar,actionPos);LinearLayout.LayoutParams cancel=new LinearLayout.LayoutParams(0,-1,1);cancel.setMargins(0,0,dp(5),0);actionBar.addView(smallButton(UiStrings.t("Cancelar"),false,this::leaveFilters),cancel);LinearLayout.LayoutParams apply=new LinearLayout.LayoutParams(0,-1,2);apply.setMargins(dp(5),0,0,0);actionBar.addView(smallButton(UiStrings.t("Aplicar filtros"),true,()->{
            try {
                int ivValue = iv.getProgress();
                int cpValue = cp.getText().toString().trim().isEmpty()
                        ? 0 : Integer.parseInt(cp.getText().toString().trim());
                String selectedSpecies = SpeciesPicker.wire(draft.species);
                String key = GameAccount.snapshot().key;
                // Validates the filter; throws IllegalArgumentException on invalid input.
                new FilterRules(selectedSpecies, ivValue, cpValue, false, key);
                prefs.edit()
                        .putString("feed_radius_km", Double.toString(
                                limit.isChecked() ? km[0] : 0))
                        .putString("species", selectedSpecies)
                        .putInt("iv", ivValue).putInt("cp", cpValue)
                        .putString("account", key)
                        .putBoolean("shiny", false)
                        .putBoolean("demo", false).apply();
                refreshQuery(); leaveFilters(); toast(UiStrings.t("Filtros aplicados"));
            }catch(NumberFormatException invalid){toast(UiStrings.t("El PC mínimo debe ser un número entero."));}
            catch(IllegalArgumentException invalid){toast(invalid.getMessage());}
        }),apply);top();}
    private void renderFeedLocation(){beginPage("feed/location");body.addView(new FeedLocationPanel(this,this::renderFeedFilters,this::collapse));top();}
    private Switch tint(Switch value){int[][]states={{android.R.attr.state_checked},{}};value.setThumbTintList(new ColorStateList(states,new int[]{mint,0xffc9d6df}));value.setTrackTintList(new ColorStateList(states,new int[]{0xff2f7a68,0xff33465a}));return value;}
    private void renderSpeciesPicker(){
        if (feedDraft == null) return; beginPage("feed/species");
        body.addView(new SpeciesPicker(this, feedDraft.species,
                () -> renderFeedFilters(), () -> renderFeedFilters()));
        top();}
    private void closeEditor(){getSystemService(InputMethodManager.class).hideSoftInputFromWindow(root.getWindowToken(),0);editing=false;params.flags|=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;updateWindow();}
    private TextView section(String text){TextView value=plain(text,16,mint);value.setTypeface(null,Typeface.BOLD);value.setPadding(0,0,0,dp(6));return value;}
    private EditText input(String value,boolean number,String hint){EditText field=new EditText(this);field.setText(value);field.setHint(UiStrings.t(hint));field.setHintTextColor(0xff5f7487);field.setTextColor(ink);field.setTextSize(15);field.setSingleLine(true);field.setInputType(number?android.text.InputType.TYPE_CLASS_NUMBER:android.text.InputType.TYPE_CLASS_TEXT);return field;}
    private SeekBar slider(int max,int value){SeekBar bar=new SeekBar(this);bar.setMax(max);bar.setProgress(value);bar.setProgressTintList(ColorStateList.valueOf(mint));bar.setThumbTintList(ColorStateList.valueOf(mint));return bar;}
    private TextView preset(String text,Runnable action){TextView value=plain(text,13,ink);value.setGravity(Gravity.CENTER);value.setPadding(0,dp(8),0,dp(8));GradientDrawable back=shape(navy,12);back.setStroke(dp(1),0xff355168);value.setBackground(back);value.setOnClickListener(view->action.run());return value;}
    private LinearLayout.LayoutParams weight(){LinearLayout.LayoutParams value=new LinearLayout.LayoutParams(0,-2,1);value.setMargins(dp(3),dp(6),dp(3),dp(4));return value;}
    private void refreshQuery(){
        SharedPreferences prefs = FeedStore.prefs(this);
        prefs.edit().putString("status", UiStrings.t("Actualizando feed…"))
                .putLong("config_revision",
                        prefs.getLong("config_revision", 0) + 1).apply();
        FeedControl.start(this);
    }
    private EditText field(String labelText,String value,boolean number){body.addView(label(labelText,13,ink));EditText field=new EditText(this);field.setText(value);field.setTextColor(ink);field.setTextSize(15);field.setSingleLine(true);field.setInputType(number?android.text.InputType.TYPE_CLASS_NUMBER:android.text.InputType.TYPE_CLASS_TEXT);body.addView(field);return field;}
    private static final class FeedDraft {Set<Integer> species;int iv,cp;boolean limit,shiny;double km;static FeedDraft load(SharedPreferences prefs,double km){FeedDraft draft=new FeedDraft();draft.species=SpeciesPicker.parse(prefs.getString("species",""));draft.iv=prefs.getInt("iv",0);draft.cp=prefs.getInt("cp",0);draft.limit=km>0;draft.km=km>0?km:25;draft.shiny=prefs.getBoolean("shiny",false);return draft;}}

    private void beginPage(String key) { navigationState.begin(GameAccount.snapshot().key, key,
            scroll == null ? 0 : scroll.getScrollY()); body.removeAllViews(); if (key != null) top(); }

    private void top() { ScrollView host = scroll; LinearLayout owner = body;
        if (host == null || owner == null) return; long navigation = navigationState.revision();
        int restore = navigationState.target(); PanelViewport.afterLayout(owner, () -> {
            if (!expanded || scroll != host || body != owner || !navigationState.current(navigation)) return;
            host.scrollTo(0, restore); navigationState.restored(navigation, host.getScrollY()); }); }

    private void pageSize(boolean keyboard) {
        selectedNavigation();
        fullPage = true;
        params.width = screenWidth(); params.height = panelHeight();
        params.x = 0; params.y = 0; updateWindow();
    }

    private void renderOrder() {
        page = 5; selectedNavigation(); clockPage = false; editing = true;
        beginPage(null); LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(4), dp(4), dp(4), dp(4));
        header.addView(smallButton("‹ Feed", false, () -> { editing = false; renderFeed(); top(); }),
                new LinearLayout.LayoutParams(-2, dp(38)));
        TextView title = plain(UiStrings.t("   Ordenar feed"), 20, mint);
        title.setTypeface(null, Typeface.BOLD); header.addView(title);
        body.addView(header); LinearLayout options = card(10);
        LinearLayout.LayoutParams optionsMargins =
                new LinearLayout.LayoutParams(-1, -2); optionsMargins.setMargins(dp(4), dp(10), dp(4), 0);
        body.addView(options, optionsMargins); int selected = FeedOrder.selected(this);
        for (int i = 0; i < FeedOrder.KEYS.length; i++) {
            final int index = i; boolean current = i == selected;
            TextView option = plain((current ? "✓  " : "    ") + FeedOrder.LABELS[i], 15,
                    current ? mint : ink); option.setPadding(dp(10), dp(12), dp(10), dp(12));
            if (current) option.setBackground(shape(0xff183c40, 12));
            option.setOnClickListener(view -> { FeedStore.prefs(this).edit()
                    .putString("feed_order", FeedOrder.KEYS[index]).apply(); editing = false;
                    renderFeed(); top(); toast("Orden: " + FeedOrder.LABELS[index]); });
            options.addView(option);
        }
        TextView note = plain(UiStrings.t("La distancia se mide desde tu posición en el juego. Los encuentros con cooldown desconocido van al final."), 12, muted);
        note.setPadding(dp(10), dp(10), dp(10), dp(10)); body.addView(note); top();
    }

    private void preference(String label,String key,boolean enabled){Switch value=new Switch(this);value.setText(UiStrings.t(label));value.setTextColor(ink);value.setTextSize(14);value.setPadding(dp(8),dp(12),dp(8),dp(12));value.setChecked(FeedStore.prefs(this).getBoolean(key,enabled));value.setOnCheckedChangeListener((button,checked)->{FeedStore.prefs(this).edit().putBoolean(key,checked).apply();toast(UiStrings.t("Preferencia guardada · función pendiente"));});body.addView(value);}
    private void navigateBack() {
        if (navigationState.is("capture/species")) renderCapture();
        else if (navigationState.is("transfer/species")
                || navigationState.is("transfer/test")) renderTransfer();
        else if (navigationState.is("feed/species")
                || navigationState.is("feed/location")) renderFeedFilters();
        else if (page == 4 && (settingsSection == 34 || settingsSection == 22
                || settingsSection == 28 || settingsSection == 29 || settingsSection == 30
                || settingsSection == 32)) renderSettingsSection(33);
        else switch (SettingsNavigationPolicy.back(page, settingsSection)) {
            case SettingsNavigationPolicy.FEED: leaveFilters(); break;
            case SettingsNavigationPolicy.GAME_MAP: collapse(); break;
            default: renderSettings(); break;
        }
    }
    private void renderSettings() {
        renderSettingsSection(0);
    }

    private void renderJournal(boolean nests) {
        renderJournal(nests, false);
    }

    private void renderJournal(boolean nests, boolean restore) {
        if (nests && !ProAccess.allowed(this)) {
            renderProRequired();
            return;
        }
        page = nests ? 9 : 8;
        pageSize(true);
        clockPage = false;
        editing = true;
        params.flags = WindowManager.LayoutParams
                .FLAG_NOT_TOUCH_MODAL;
        updateWindow();
        beginPage(nests ? "nests" : "activity");
        LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                Math.min(screenWidth() - dp(24), dp(780)), -2);
        content.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(nests
                        ? new NestsPanel(this, travel, restore)
                        : new ActivityPanel(this),
                content);
        top();
    }

    private void renderHelp() {
        page = 13; pageSize(true); clockPage = false; editing = true;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        updateWindow();
        beginPage("help");
        body.addView(new HelpGuidePanel(this, helpState, this::renderSettings));
        top();
    }

    private void renderAccounts() {
        page = 10;
        pageSize(true);
        clockPage = false;
        editing = true;
        params.flags = WindowManager.LayoutParams
                .FLAG_NOT_TOUCH_MODAL;
        updateWindow();
        beginPage("accounts");
        LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                Math.min(screenWidth() - dp(24), dp(780)), -2);
        content.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(new AccountManagerPanel(this, this::collapse),
                content);
        top();
    }


    private void settingsLink(String title, String subtitle,
            int icon, Runnable action) {
        boolean pro = icon == 9 || icon == 10 || icon == 13 || icon == 16
                || icon == 34 || icon == 19 || icon == 21 || icon == 18
                || icon == 35 || icon == 28 || icon == 8 || icon == 29
                || icon == 15 || icon == 47;
        settingsHome.item(title, subtitle, icon, settingsIconColor(icon),
                pro, () -> action.run());
    }

    private int settingsIconColor(int icon) {
        switch (icon) {
            case 0: case 1: case 5: case 14: case 36: case 37: return 0xff88c8ff;
            case 3: case 18: case 30: return 0xffffb67a;
            case 4: case 16: case 20: case 27: case 28: case 29:
            case 31: case 32: return 0xffc5a5ff;
            case 8: case 11: case 13: case 15: case 34: return 0xffffc46b;
            case 9: return 0xffffa6c7;
            case 47: return 0xffc3a2ff;
            default: return mint;
        }
    }

    private void renderSettingsSection(int section) {
        settingsSection = section;
        if (section == 6 || section == 12 || section == 13 || section == 15
                || section == 17 || section == 18 || section == 19
                || section == 20 || section == 22 || section == 23
                || section == 25
                || section == 26 || section == 28 || section == 29
                || section == 30 || section == 31) {
            if (!ProAccess.allowed(this)) { renderProRequired(); return; }
        }
        page = 4; pageSize(true); clockPage = false; editing = true;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        updateWindow();
        beginPage("settings/" + section);
        if (section == 0) {
            settingsPro = false;
            settingsEntitled = ProAccess.allowed(this);
            settingsHome = new SettingsHomePanel(this, false,
                    ProAccess.allowed(this), enabled -> {});
            LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                    Math.min(screenWidth() - dp(24), dp(780)), -2);
            content.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(settingsHome, content);
            settingsHome.group("Captura y colección");
            settingsLink(UiStrings.t("Búsqueda shiny continua"),
                    UiStrings.t("Tandas de cinco · captura shiny confirmada"), 9,
                    () -> renderSettingsSection(26));
            settingsLink(UiStrings.t("Autocaptura"),
                    UiStrings.t(CaptureBridge.requested()
                            ? "Encendida" : "Apagada"), 9, this::renderCapture);
            settingsLink(UiStrings.t("Asistencia de captura"),
                    UiStrings.t("Manual y Sencilla · bayas · lanzamientos · animaciones"), 27,
                    () -> renderSettingsSection(5));
            settingsLink(UiStrings.t("Autotransferencia"),
                    UiStrings.t(TransferSettings.read(this).enabled
                            ? "Encendida" : "Apagada"), 10, this::renderTransfer);
            settingsHome.group("Automatizaciones");
            settingsLink(UiStrings.t("Autogiro"), UiStrings.t(CaptureBridge.spinRequested()
                    ? "Encendido" : "Poképaradas · gimnasios · Partículas Max"),
                    11, () -> renderSettingsSection(1));
            settingsLink(UiStrings.t("Auto investigación"),
                    UiStrings.t("Hoy · eventos · especiales · pases GO"), 16,
                    () -> renderSettingsSection(15));
            settingsLink(UiStrings.t("Auto incubar"),
                    UiStrings.t(IncubateSettings.enabled(this) ? "Encendido"
                            : "Huevos en incubadoras libres"),
                    34, () -> renderSettingsSection(18));
            settingsLink(UiStrings.t("Auto compañero"),
                    UiStrings.t(BuddySettings.enabled(this) ? "Encendido"
                            : "Comer · jugar · foto · regalos"),
                    19, () -> renderSettingsSection(20));
            settingsLink(UiStrings.t("Gestor de regalos"),
                    UiStrings.t(GiftSettings.enabled(this)
                            ? "Auto regalo encendido" : "Abrir y enviar regalos · estado de amigos"),
                    18, () -> renderSettingsSection(19));
            settingsHome.group("Combates");
            settingsLink(UiStrings.t("Liga Combates GO"),
                    UiStrings.t("Auto combatir · cargados · escudos · sustituciones"), 47,
                    () -> renderSettingsSection(25));
            settingsLink(UiStrings.t("Incursiones"),
                    UiStrings.t("Pases · fast raids · combate · captura visible"), 8,
                    () -> renderSettingsSection(6));
            settingsLink(UiStrings.t("Combates Max"),
                    UiStrings.t("Dinamax y Gigamax · combate · captura"), 28,
                    () -> renderSettingsSection(12));
            settingsLink(UiStrings.t("Equipo GO Rocket"),
                    UiStrings.t("Fast Rocket · combate · captura"), 29,
                    () -> renderSettingsSection(17));
            settingsLink(UiStrings.t("Gimnasios"),
                    UiStrings.t("Auto combatir · esquivar · siguiente rival · curar"), 15,
                    () -> renderSettingsSection(13));
            settingsHome.group("Inventario y estadísticas");
            settingsLink(UiStrings.t("Auto Bolsa"),
                    UiStrings.t(BagSettings.enabled(this) ? "Encendido"
                            : "Vacía el excedente cuando se llena"), 35,
                    () -> renderSettingsSection(23));
            settingsLink(UiStrings.t("Auto curar"),
                    UiStrings.t("Global · todos los combates"),
                    17, () -> renderSettingsSection(7));
            settingsLink(UiStrings.t("Apariencia e IV"),
                    UiStrings.t("Inventario y ficha del Pokémon"), 32,
                    () -> renderSettingsSection(2));
            settingsHome.group("Mapa y rutas");
            settingsLink(UiStrings.t("Movimiento y GPS"),
                    String.format(Locale.getDefault(), "Joystick · %.1f km/h",
                            FeatureSettings.speedTenths(this) / 10.0),
                    5, () -> renderSettingsSection(3));
            settingsLink(UiStrings.t("Protección de cooldown"),
                    UiStrings.t(CooldownSettings.enabled(this)
                            ? "Activa · qué se bloquea mientras esperas"
                            : "Apagada · toca para configurarla"), 3,
                    this::renderCooldownSettings);
            settingsHome.item("Rutas",
                    "Guardadas · oficiales · captura y combates", 21,
                    mint, false, () -> renderSettingsSection(33));
            settingsLink("Feed", UiStrings.t("Filtros · distancia · IV y PC"), 1,
                    this::renderFeed);
            settingsLink(UiStrings.t("Feed de incursiones"),
                    UiStrings.t("Popularidad · clima · ubicación"), 8, this::renderRaidFeed);
            settingsLink("Mini Feed", UiStrings.t(MiniFeed.enabled(this)
                            ? "Encendido · toca para apagar" : "Tira lateral con los 15 primeros · toca para encender"),
                    36, () -> {
                        MiniFeed.setEnabled(this, !MiniFeed.enabled(this));
                        renderSettings();
                    });
            settingsLink(UiStrings.t("Recorrido sobre el mapa"),
                    UiStrings.t(RouteHud.enabled(this)
                            ? "Franja compacta visible · toca para ocultar" : "Oculto · toca para mostrar"), 21, () -> {
                        RouteHud.setEnabled(this, !RouteHud.enabled(this));
                        RouteHudTouch.close(); renderSettings();
                    });
            settingsLink(UiStrings.t("Nidos Combee"),
                    UiStrings.t("Búsquedas e historial · radio de 500 m por defecto"), 13,
                    () -> renderJournal(true));
            settingsHome.group("Tu experiencia de juego");
            settingsLink(UiStrings.t("Mejoras"), TweakSettings.summary(this),
                    20, () -> renderSettingsSection(21));
            settingsHome.general();
            settingsLink(UiStrings.t("Idioma"),
                    UiStrings.label(UiStrings.selected()), 4,
                    () -> renderSettingsSection(24));
            settingsLink(UiStrings.t("Minimenú"),
                    UiStrings.t("Añadir · quitar · reordenar accesos"), 31,
                    () -> renderSettingsSection(16));
            settingsLink(UiStrings.t("Avisos del juego"),
                    UiStrings.t("Capturas · curación · vista previa"), 30,
                    () -> renderSettingsSection(14));
            settingsLink(UiStrings.t("Cuentas"),
                    UiStrings.t("Entrenadores · sesiones · cooldown"), 14,
                    () -> AccountManagerActivity.open(this));
            settingsLink(UiStrings.t("Suscripción"),
                    UiStrings.t("Administrar Ixtarex Pro"), 14,
                    () -> openSubscription(this));
            settingsLink(UiStrings.t("Actividad"),
                    UiStrings.t("Resumen · polvo estelar · borrar estadísticas"), 12,
                    () -> renderJournal(false));
            settingsLink(UiStrings.t("Comunidad y soporte"), "Discord", 4,
                    () -> CommunitySupport.open(this));
            top();
            return;
        }

        if (section == 29 || section == 30 || section == 28) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            updateWindow();
            Button back = button(UiStrings.t("‹ Auto rutas"),
                    () -> renderSettingsSection(33));
            back.setTextColor(mint);
            back.setBackgroundTintList(null);
            back.setBackground(shape(0xff0b1725, 12));
            back.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            body.addView(back, new LinearLayout.LayoutParams(-1, dp(44)));
            LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                    Math.min(screenWidth() - dp(24), dp(780)), -2);
            content.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(section == 29
                            ? new MaxRoutePanel(this, travel)
                            : section == 30
                            ? new RaidRoutePanel(this, travel)
                            : new RocketRoutePanel(this, travel),
                    content);
            top();
            return;
        }

        body.addView(label(UiStrings.t("Ajustes de Ixtarex"), 22, mint));
        body.addView(button(UiStrings.t("‹ Todas las secciones"),
                this::renderSettings));
        if (section == 33) {
            body.addView(new RoutesHubPanel(this, key -> {
                switch (key) {
                    case "feedroute":
                        renderSettingsSection(32);
                        break;
                    case "official":
                        renderSettingsSection(22);
                        break;
                    case "saved":
                        renderSettingsSection(34);
                        break;
                    case "raidroute":
                        renderSettingsSection(30);
                        break;
                    case "gymroute":
                        renderPrivateGyms();
                        break;
                    case "rocketroute":
                        renderSettingsSection(28);
                        break;
                    case "maxroute":
                        renderSettingsSection(29);
                        break;
                }
            }));
            top();
            return;
        }
        if (section == 34) {
            body.addView(new RoutesPanel(this, travel));
            top();
            return;
        }
        if (section == 26) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            updateWindow();
            LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                    Math.min(screenWidth() - dp(32), dp(660)), -2);
            content.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(new ShinySearchPanel(this), content);
            top();
            return;
        }
        if (section == 32) {
            params.flags &= ~WindowManager.LayoutParams
                    .FLAG_NOT_FOCUSABLE;
            updateWindow();
            LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(
                    Math.min(screenWidth() - dp(24), dp(780)), -2);
            content.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(new FeedRoutePanel(this, travel), content);
            top();
            return;
        }
        if (section == 27) {
            body.addView(new EncounterStatsPanel(this));
            top();
            return;
        }
        if (section == 25) {
            body.addView(new LeagueSettingsPanel(this));
            top();
            return;
        }
        if (section == 24) {
            body.addView(new LanguagePanel(this,
                    () -> renderSettingsSection(24)));
            top();
            return;
        }
        if (section == 17) {
            body.addView(new RocketSettingsPanel(this,
                    () -> renderSettingsSection(5),
                    () -> renderSettingsSection(7),
                    () -> renderSettingsSection(28)));
            top();
            return;
        }
        if (section == 15) {
            body.addView(new ResearchPanel(this));
            top();
            return;
        }
        if (section == 18) {
            body.addView(new IncubatePanel(this));
            top();
            return;
        }
        if (section == 19) {
            body.addView(new GiftPanel(this));
            top();
            return;
        }
        if (section == 20) {
            body.addView(new BuddyPanel(this));
            top();
            return;
        }
        if (section == 23) {
            body.addView(new BagPanel(this));
            top();
            return;
        }
        if (section == 21) {
            body.addView(new TweakPanel(this));
            top();
            return;
        }
        if (section == 22) {
            body.addView(new RoutesPanel(this, travel, true));
            top();
            return;
        }
        if (section == 16) {
            body.addView(new QuickMenuPanel(this));
            top();
            return;
        }
        if (section == 14) {
            body.addView(label("Avisos integrados", 20, mint));
            body.addView(label(UiStrings.t("Una ficha dentro del juego para capturas, huidas, curación y avisos de captura."), 14, muted));
            body.addView(new NoticeStylePanel(this));
            body.addView(new PokemonSoundPanel(this));
            body.addView(label(UiStrings.t("La vista previa no captura, transfiere ni usa objetos."), 13, muted));
            body.addView(button("Probar captura", () -> previewNotice(0)));
            body.addView(button("Probar huida", () -> previewNotice(1)));
            body.addView(button(UiStrings.t("Probar Auto curar"), () -> previewNotice(2)));
            body.addView(button(UiStrings.t("Probar secuencia de 3 avisos"), () -> previewNotice(3)));
            top();
            return;
        }

        if (section == 5) {
            body.addView(new CaptureAssistPanel(this));
            top();
            return;
        }

        if (section == 12) {
            body.addView(new MaxSettingsPanel(this,
                    () -> renderSettingsSection(5),
                    () -> renderSettingsSection(29)));
            top();
            return;
        }
        if (section == 13) {
            body.addView(new GymSettingsPanel(this,
                    () -> renderSettingsSection(7)));
            top();
            return;
        }
        if (section == 6) {
            body.addView(new RaidSettingsPanel(this,
                    () -> renderSettingsSection(5),
                    () -> renderSettingsSection(30)));
            top();
            return;
        }
        if (section == 35) {
            body.addView(new GalarAssistPanel(this));
            top();
            return;
        }
        if (section == 7) {
            body.addView(new HealPanel(this));
            top();
            return;
        }
        if (section == 1) {
            body.addView(new SpinPanel(this));
            top();
            return;
        }

        if (section == 2) {
            body.addView(label(UiStrings.t("IV en Pokémon GO"), 18, mint));
            body.addView(label(UiStrings.t("Estos ajustes son visuales y no cambian los apodos. Están activados por defecto."), 13, muted));
            body.addView(label(UiStrings.t("⚠ Para mostrar los cambios de apariencia será necesario reiniciar Pokémon GO. El juego no se reinicia automáticamente."), 14, 0xffffc25b));
            restartPreference(UiStrings.t("Nivel e IV en el inventario"), "inventory_iv");
            body.addView(button(UiStrings.t("Editar ficha del encuentro"),
                    () -> renderSettingsSection(27)));
            body.addView(new InventoryStylePanel(this));
            restartPreference(UiStrings.t("Nivel, IV, ATQ, DEF y PS debajo de los PS"), "detail_iv");
            restartPreference(UiStrings.t("Puntuación de exhibición en el detalle"),
                    "detail_showcase");
            body.addView(label(UiStrings.t("Exhibición: estimación para mayor tamaño de la misma especie y forma. Usa la fórmula actual del juego; un concurso con otras reglas puede puntuar distinto."), 13, muted));
            top();
            return;
        }

        body.addView(new MapNavigationPanel(this));
        body.addView(label(UiStrings.t("GPS integrado"), 18, mint));
        body.addView(label(UiStrings.t(NativeGpsService.running
                ? "Activo · joystick y vuelo propios" : "Detenido · ubicación simulada de Android"), 14, ink));
        body.addView(label(UiStrings.t("Ubicación de Google: ") + NativeGpsService.googleStatus(this), 13, muted));
        body.addView(label(UiStrings.t("Detén otro GPS antes de iniciarlo. Selecciona Ixtarex como aplicación de ubicación simulada en Android. Al detenerlo vuelve la ubicación del dispositivo."), 13, muted));
        body.addView(button(UiStrings.t(NativeGpsService.running
                ? "Detener GPS Ixtarex"
                : NativeGpsService.lastLocation(this) != null
                ? "Restaurar última ubicación simulada"
                : "Iniciar GPS Ixtarex aquí"), () -> {
            if (NativeGpsService.running) stopService(new Intent(this, NativeGpsService.class));
            else NativeGpsService.start(this, travel.current());
            handler.postDelayed(() -> { if (expanded && editing) renderSettingsSection(3); }, 500);
        }));
        body.addView(label(UiStrings.t("Al abrir Ixtarex se restaura la última ubicación simulada, con el movimiento detenido."), 13, muted));
        body.addView(button(UiStrings.t("Opciones de desarrollador"), () -> {
            collapse();
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }));
        joystickSwitch();
        body.addView(label(UiStrings.t("Arrastra MOVER sobre el joystick para colocarlo. La posición se guarda para cada orientación."), 13, muted));
        body.addView(label(UiStrings.t("El joystick sigue la cámara: arriba avanza hacia el fondo del mapa."), 13, muted));
        if (CaptureBridge.connected() && !CaptureBridge.cameraReady()) {
            body.addView(label(UiStrings.t("Es necesario reiniciar Pokémon GO para actualizar la orientación del joystick."), 13, 0xffffc46b));
        }
        int speedTenths = FeatureSettings.speedTenths(this);
        TextView speedText = label(String.format(Locale.getDefault(),
                UiStrings.t("Velocidad al caminar: %.1f km/h"), speedTenths / 10.0), 14, ink);
        body.addView(speedText);
        SeekBar speedBar = new SeekBar(this);
        speedBar.setMax(490);
        speedBar.setProgress(speedTenths - 10);
        body.addView(speedBar);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                int tenths = progress + 10;
                FeedStore.prefs(OverlayService.this).edit()
                        .putInt("gps_speed_tenths", tenths).apply();
                speedText.setText(UiStrings.t(String.format(Locale.getDefault(),
                        UiStrings.t("Velocidad al caminar: %.1f km/h"), tenths / 10.0)));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {
                toast(String.format(Locale.getDefault(),
                        UiStrings.t("Velocidad guardada · %.1f km/h"),
                        FeatureSettings.speedTenths(OverlayService.this) / 10.0));
            }
        });
        body.addView(button(UiStrings.t("Restablecer 8,5 km/h"), () -> {
            FeedStore.prefs(this).edit().putInt("gps_speed_tenths", 85).apply();
            speedBar.setProgress(75);
            speedText.setText(UiStrings.t("Velocidad al caminar: 8,5 km/h"));
        }));
        top();
    }

    private void restartPreference(String title, String key) {
        Switch value = new Switch(this);
        value.setText(UiStrings.t(title));
        value.setTextColor(ink);
        value.setTextSize(14);
        value.setPadding(dp(8), dp(12), dp(8), dp(12));
        value.setChecked(FeedStore.prefs(this).getBoolean(key, true));
        value.setOnCheckedChangeListener((button, checked) -> {
            FeedStore.prefs(this).edit().putBoolean(key, checked).apply();
            toast(UiStrings.t("Guardado · reinicia Pokémon GO para mostrar este cambio"));
        });
        body.addView(value);
    }

    private void joystickSwitch() {
        Switch value = new Switch(this);
        value.setText(UiStrings.t("Mostrar joystick"));
        value.setTextColor(ink);
        value.setPadding(dp(8), dp(12), dp(8), dp(12));
        value.setChecked(FeedStore.prefs(this).getBoolean("gps_joystick_visible", true));
        value.setOnCheckedChangeListener((button, checked) -> NativeGpsService.showJoystick(this, checked));
        body.addView(value);
    }

    private void renderProRequired() {
        page = 4;
        settingsSection = -1;
        pageSize(true);
        editing = true;
        beginPage(null);
        body.addView(label("Ixtarex Pro", 24, mint));
        body.addView(label(UiStrings.t("Esta función requiere Ixtarex Pro."), 16, ink));
        body.addView(label(UiStrings.t("Activa tu suscripción o introduce tu clave para desbloquear las funciones Pro."), 14, muted));
        body.addView(button(UiStrings.t("Suscripción Pro"), () -> ProAccess.open(this)));
        body.addView(button(UiStrings.t("Volver"), this::renderSettings));
        top();
    }

    private void renderCapture() {
        if (!ProAccess.allowed(this)) { renderProRequired(); return; }
        page = 6; pageSize(true); selectedNavigation(); clockPage = false; editing = true;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        updateWindow(); beginPage("capture");
        CapturePanel panel = new CapturePanel(this, this::renderTransfer,
                this::renderCaptureSpeciesPicker);
        LinearLayout.LayoutParams size =
                new LinearLayout.LayoutParams(Math.min(screenWidth() - dp(24), dp(780)), -2);
        size.gravity = Gravity.CENTER_HORIZONTAL; body.addView(panel, size); top();
    }

    private void returnToCapture() { renderCapture(); }

    private void renderCaptureSpeciesPicker() {
        if (!ProAccess.allowed(this)) { renderProRequired(); return; }
        page = 6; pageSize(true); selectedNavigation();
        clockPage = false; editing = true;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        updateWindow(); beginPage("capture/species");
        BitSet current = CaptureLoadoutSettings.read(this).species;
        Set<Integer> selected = new LinkedHashSet<>();
        for (int id = current.nextSetBit(1); id >= 0; id = current.nextSetBit(id + 1)) {
            selected.add(id);
        }
        body.addView(new SpeciesPicker(this, selected,
                this::returnToCapture,
                () -> {
                    if (!ProAccess.allowed(this)) { renderProRequired(); return; }
                    BitSet chosen = new BitSet();
                    for (int id : selected) chosen.set(id);
                    CaptureLoadoutSettings.species(this, chosen);
                    returnToCapture();
                }, UiStrings.t("‹ Autocaptura"),
                UiStrings.t("Ninguno seleccionado · se capturarán todas las especies")));
        top();
    }

    private void renderTransfer() {
        if (!ProAccess.allowed(this)) { renderProRequired(); return; }
        page = 7; pageSize(true); selectedNavigation();
        clockPage = false; editing = true;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        updateWindow(); beginPage("transfer");
        LinearLayout.LayoutParams size =
                new LinearLayout.LayoutParams(Math.min(screenWidth() - dp(24), dp(780)), -2);
        size.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(new TransferPanel(this, this::renderTransferSpeciesPicker,
                this::renderSettings, this::renderTransferRulesTest), size); top();
    }

    private void renderTransferRulesTest() {
        if (!ProAccess.allowed(this)) { renderProRequired(); return; }
        page = 7; pageSize(true); selectedNavigation();
        clockPage = false; editing = true;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        updateWindow(); beginPage("transfer/test");
        LinearLayout.LayoutParams size =
                new LinearLayout.LayoutParams(
                        Math.min(screenWidth() - dp(24), dp(780)), -2);
        size.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(new TransferRulesTestPanel(this,
                this::renderTransfer), size);
        top();
    }

    private void renderTransferSpeciesPicker() {
        page = 7; pageSize(true); selectedNavigation();
        clockPage = false; editing = true;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        updateWindow(); beginPage("transfer/species");
        Set<Integer> selected = new LinkedHashSet<>(TransferSettings.species(this));
        body.addView(new SpeciesPicker(this, selected,
                this::renderTransfer, () -> { TransferSettings.species(this, selected);
                renderTransfer(); }, UiStrings.t("‹ Autotransferencia"),
                UiStrings.t("Ninguno seleccionado · se conservarán todas las especies")));
        top();
    }

    private void renderPrivateGyms() {
        if (!PrivateAccess.allowed(this)) { renderSettings(); return; }
        page = 11; pageSize(false); clockPage = false; editing = true;
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        updateWindow(); beginPage(null);
        Button back = button(UiStrings.t("‹ Auto rutas"),
                () -> renderSettingsSection(33));
        back.setTextColor(mint);
        back.setBackgroundTintList(null);
        back.setBackground(shape(0xff0b1725, 12));
        back.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        body.addView(back, new LinearLayout.LayoutParams(
                -1, dp(44)));
        LinearLayout.LayoutParams size =
                new LinearLayout.LayoutParams(
                        Math.min(screenWidth() - dp(24), dp(780)), -2);
        size.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(new PrivateGymPanel(this, travel), size); top();
    }
    private void renderMap() {
        renderMap(false);
    }

    private void renderMap(boolean hotspots) {
        page=0; pageSize(true); clockPage=false; editing=true; params.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; updateWindow(); beginPage(null);
        MapPanel panel=new MapPanel(this,travel); body.addView(panel,new LinearLayout.LayoutParams(-1,Math.max(dp(350),screenHeight()-dp(190))));
        scroll.post(() -> { if(panel.getParent()!=null){panel.getLayoutParams().height=Math.max(dp(300),scroll.getHeight()-dp(12));panel.requestLayout();if(hotspots)panel.post(panel::hotspots);}});
    }
    private void renderClock(){page=3;pageSize(false);clockPage=true;editing=false;params.flags|=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;updateWindow();beginPage(null);cooldownPanel=new CooldownPanel(this,travel,this::renderClock,this::renderCooldownSettings);body.addView(cooldownPanel);}
    private void renderCooldownSettings() {
        page = 4; pageSize(true); clockPage = false; editing = true;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        updateWindow(); beginPage("settings/cooldown");
        body.addView(label(UiStrings.t("Ajustes de Ixtarex"), 22, mint));
        body.addView(button(UiStrings.t("‹ Todas las secciones"),
                this::renderSettings));
        body.addView(label(UiStrings.t("Protección de cooldown"),
                20, ink));
        Switch protect = new Switch(this);
        protect.setText(UiStrings.t("Proteger durante el cooldown"));
        protect.setTextColor(ink);
        protect.setTextSize(15);
        protect.setPadding(dp(10), dp(5), dp(10), dp(5));
        protect.setChecked(CooldownSettings.enabled(this));
        protect.setOnCheckedChangeListener((button, checked) -> {
            CooldownSettings.set(this, checked);
            CaptureBridge.protectionChanged();
            renderCooldownSettings();
        });
        body.addView(tint(protect));
        body.addView(label(CaptureBridge.protectionStatus(),
                14, mint));
        body.addView(label(UiStrings.t("Mientras esperas bloquea bolas, bayas, giros, combates nuevos, gimnasios y la carga de pases, y apaga autocaptura y autogiro (al terminar los vuelves a encender)."),
                13, muted));
        body.addView(label(UiStrings.t("Caminar, el inventario y Auto curar siguen disponibles. Nunca cierra un encuentro ni un combate."),
                13, muted));
        if (CaptureBridge.connected() && !CaptureBridge.protectionReady()) {
            body.addView(label(UiStrings.t("Es necesario reiniciar Pokémon GO para cargar la protección del motor nuevo."),
                    14, 0xffffc46b));
        }
        body.addView(button("Ver mi cooldown", this::renderClock));
        top();
    }

    static void feedback(Context context, String text) {
        if (!panelOpen && GameVisibility.visible(context)
                && CaptureBridge.notice(
                "status", 0, 3600, "MOVE", text, "")) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    private void gameNotice(String id, int kind, String title, String body) {
        if (mayShowOverlay()) CaptureBridge.notice(id, kind, 5000, title, body, "");
    }
    private void previewNotice(int type) {
        if (!CaptureBridge.noticeReady()) {
            toast(UiStrings.t("Abre Pokémon GO; si el motor es anterior, reinicia el juego para mostrar los avisos."));
            return;
        }
        String[] titles = {
                UiStrings.t("PRUEBA · Capturado - Conservado"),
                UiStrings.t("PRUEBA · Huyó"),
                "JOY " + UiStrings.t("PRUEBA · Auto curar")
        };
        String[] names = {"Pikachu ✨", "Pidgey", UiStrings.t("3 Pokémon recuperados")};
        String[] details = {UiStrings.t("IV 100% · 15/15/15 · Ejemplo visual"),
                UiStrings.t("IV 62.2% · 8/10/10 · Ejemplo visual"),
                UiStrings.t("Ejemplo visual · No se usaron objetos")};
        boolean shown = false;
        if (type == 3) {
            for (int i = 0; i < 3; i++) {
                int kind = i == 0 ? 1 : i == 1 ? 2 : 0;
                boolean next = CaptureBridge.notice("demo-sequence-" + i,
                        kind, 2800, titles[i], names[i], details[i]);
                shown = shown || next;
            }
        } else {
            shown = CaptureBridge.notice("demo", type == 0 ? 1 : type == 1 ? 2 : 0,
                    5000, titles[type], names[type], details[type]);
        }
        if (shown) {
            if (quick != null) quick.close();
            collapse();
        }
        else toast(UiStrings.t("Espera a que el motor reconozca tu cuenta."));
    }
    private void toast(String message){
        if(!expanded&&mayShowOverlay()&&CaptureBridge.notice(
                "status",0,3500,"Ixtarex",message,""))return;
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    static void openSubscription(Context context) {
        OverlayService service = active;
        Intent pro = new Intent(context, ProActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(OVER_GAME, !(context instanceof android.app.Activity));
        if (service != null) service.handler.post(() -> {
            service.collapse();
            context.startActivity(pro);
        });
        else context.startActivity(pro);
    }

    static void languageChanged() {
        OverlayService service = active;
        if (service == null) return;
        service.handler.post(() -> {
            if (active != service) return;
            UiStrings.reload();
            if (service.quick != null) service.quick.close();
            if (service.miniFeed != null) service.miniFeed.rebuild();
            if (service.expanded) {
                service.collapse();
                service.expand();
                service.renderSettingsSection(24);
            }
        });
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (params == null) return;
        if (welcome != null) welcome.close();
        if (captureResults != null) captureResults.configurationChanged();
        if (quick != null) quick.close();
        if (miniFeed != null) miniFeed.rebuild();
        if (routeOverlay != null) routeOverlay.rebuild();
        bubbleParams.width = bubbleParams.height = bubbleSize();
        bubbleParams.x = Math.max(0, Math.min(bubbleParams.x,
                screenWidth() - bubbleParams.width));
        bubbleParams.y = Math.max(dp(8), Math.min(bubbleParams.y,
                screenHeight() - bubbleParams.height - dp(64)));
        bubbleX = bubbleParams.x;
        bubbleY = bubbleParams.y;
        if (attached) {
            try { wm.updateViewLayout(bubble, bubbleParams); }
            catch (RuntimeException ignored) { stopSelf(); return; }
        }
        if (expanded) {
            params.width = screenWidth();
            params.height = panelHeight();
        }
        updateWindow();
        if (!expanded) return;
        layoutNavigation();
        switch (page) {
            case 0: renderMap(); break;
            case 1: renderFeed(); break;
            case 3: renderClock(); break;
            case 4: renderSettings(); break;
            case 5: renderOrder(); break;
            case 6: renderCapture(); break;
            case 7: renderTransfer(); break;
            case 10: renderAccounts(); break;
            case 11: renderPrivateGyms(); break;
            default: break;
        }
    }

    @Override public void onDestroy() {
        ServiceRecovery.stopped(this, ServiceRecovery.OVERLAY);
        if (welcome != null) welcome.close();
        RouteHudTouch.close();
        RouteHud.visibility(false);
        ShinyProgressOverlay.close(); ShinyTouchOverlay.close();
        ShinyScreen.visibility(this, false); GalarAlerts.clear(); if(active == this) active = null;
        if (dimmer != null) { dimmer.stop(); dimmer = null; }
        if (forceButton != null) { forceButton.stop(); forceButton = null; }
        if (miniFeed != null) { miniFeed.stop(); miniFeed = null; }
        if (routeOverlay != null) { routeOverlay.stop(); routeOverlay = null; }
        CommunityShare.flush(this);
        CommunityShare.stop();
        if (captureResults != null) captureResults.close();
        if (raidPreview != null) raidPreview.clear();
        if (rocketPreview != null) rocketPreview.clear();
        CaptureBridge.stopCapture();
        CaptureBridge.stopSpin();
        if (capturePulse != null) capturePulse.close();
        if (quick != null) quick.close();
        handler.removeCallbacksAndMessages(null);running=false;panelOpen=false; CaptureBridge.releaseIfUnused();
        if(travel!=null)travel.stop();
        if(receiverRegistered)unregisterReceiver(screen); if(panelAttached){try{wm.removeView(root);}catch(RuntimeException ignored){}panelAttached=false;} if(attached){try{wm.removeView(bubble);}catch(RuntimeException ignored){}attached=false;}stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
}
