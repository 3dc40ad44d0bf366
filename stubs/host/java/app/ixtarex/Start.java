/*
 * The host's stand-in: runs the app under Robolectric as a phone would (IxtarexApp, then the
 * launcher activity, resumed; the services and activities the app starts; the windows it adds),
 * serves the outside parties through the stand-ins on loopback, and takes the user's actions one a
 * line, printing what the screen shows. Not part of the app; not a test; asserts nothing.
 *
 * Run through ./start [--data FILE] [SCRIPT]; actions (from SCRIPT, else standard input):
 *   tap TEXT | slide TEXT VALUE | type TEXT | back | wait MS | screen | shot FILE.png
 *   grant overlay|usage|location|notifications|mock|all | game install|remove|front|back
 *   engine connect | engine close | engine account UIDHEX TRAINER | engine tap LAT LON [walk] | engine LINE
 *   drag TEXT DX DY [MS] | pick FILE | notification TITLE | launch KEY=VALUE
 * tap touches the view as a finger (down, up) in the topmost window showing it, or picks a list's
 * row; slide drags the slider after the label TEXT to VALUE. Each toast prints as "[toast] TEXT",
 * each sound as it starts as "[sound] NAME", each warning the app logs as "[log] TAG: MESSAGE".
 * The device's DownloadManager part
 * (fetching each request to its destination, DOWNLOAD_COMPLETE) is played here.
 * drag puts a finger on the view, moves it by DX, DY pixels, holds MS, lifts it; pick FILE names
 * the file the next document picker returns; `screen` lists the shown notifications and
 * notification TITLE presses one's action (or the notification) so titled; launch starts
 * MainActivity from outside with a string extra. The geocoder answers from the data file's hotspots.
 * The stand-ins of the outside parties and the redirection of the app's addresses: StartOutside.
 */
package app.ixtarex;

import android.Manifest;
import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.os.Process;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import static org.robolectric.Shadows.shadowOf;

public final class Start {
    static final String GAME = "com.nianticlabs.pokemongo";
    static final ComponentName GAME_MAIN = new ComponentName(GAME, GAME + ".MainActivity");

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        for (String name : new String[] {"IxtarexApp", "MainActivity"}) {
            try { Class.forName("app.ixtarex." + name, false, Start.class.getClassLoader()); }
            catch (ClassNotFoundException e) {
                System.out.println(name + " is not in the build yet (pom.xml still excludes it); nothing to run.");
                System.exit(2);
            }
        }
        // The sandbox loads its own copy of this class, so the arguments travel as a property.
        System.setProperty("ixtarex.start.args", String.join("\n", args));
        // The stand-ins serve before Robolectric creates the app, whose start already asks them.
        new StartOutside().serve(dataFile());
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's sandbox around one run of the phone. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = Places.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Phone {
        @Test public void run() throws Exception { new Start().play(); }
    }

    private Application app;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private String outside;  // what the device shows instead of the app ("settings", the game), or null
    private final StartOutside parties = new StartOutside();
    private int toastsSeen, logsSeen;
    /** Finished downloads by DownloadManager id, as the device's download store serves them. */
    static final Map<Long, File> downloaded = new HashMap<>();

    void play() throws Exception {
        String script = null;
        String[] args = System.getProperty("ixtarex.start.args", "").split("\n");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data") && i + 1 < args.length) i++;  // main served it
            else if (!args[i].isEmpty()) script = args[i];
        }
        app = RuntimeEnvironment.getApplication();
        boot();
        // Install-time permissions are held from the start; runtime ones and app ops wait for `grant`.
        List<String> asked = List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.PACKAGE_USAGE_STATS, Manifest.permission.ACCESS_MOCK_LOCATION,
                Manifest.permission.REQUEST_INSTALL_PACKAGES);
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (!asked.contains(p)) shadowOf(app).grantPermissions(p);
        game("install");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Robolectric.buildContentProvider(Downloads.class).create("downloads");
        // A device's download ids start at 1 (Robolectric's at 0, which the app reads as "no id").
        java.lang.reflect.Field ids = ShadowDownloadManager.class.getDeclaredField("queueCounter");
        ids.setAccessible(true);
        ids.setLong(null, 0);
        settle();
        toasts();
        String last = screenText();
        System.out.println(last);
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try { command(line); settle(); parties.engineLines(); downloads(); toasts(); } catch (Throwable t) { report(t); }
            String now = screenText();
            if (!line.equals("screen")) System.out.println(now.equals(last) ? "(screen unchanged)" : now);
            last = now;
        }
        System.out.println("(end of input)");
    }

    /** Prints an error that reached the host, down to the action that caused it. */
    private static void report(Throwable t) {
        for (String prefix = ""; t != null; t = t.getCause(), prefix = "Caused by: ") {
            System.out.println(prefix + t);
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(Start.class.getName())) break;
                System.out.println("\tat " + e);
            }
        }
    }

    private void command(String line) throws Exception {
        String verb = line.split("\\s+", 2)[0], rest = line.substring(verb.length()).strip();
        switch (verb) {
            case "tap": tap(rest); break;
            case "slide": slide(rest); break;
            case "type": type(rest); break;
            case "back": back(); break;
            case "wait": hold(Long.parseLong(rest)); break;
            case "screen": System.out.println(screenText() + notifications()); break;
            case "shot": shot(rest); break;
            case "grant": grant(rest); break;
            case "game": game(rest); break;
            case "engine": parties.engine(app, rest); break;
            case "drag": drag(rest); break;
            case "pick": picked = rest.isEmpty() ? null : new File(rest).getAbsoluteFile(); break;
            case "notification": notification(rest); break;
            case "launch": launchWith(rest); break;
            default: System.out.println("unknown action: " + verb);
        }
    }

    // ---- the device's part: services, activities, the app in front ----

    /** Runs the main looper and starts what the app asked for, for a moment of 400 ms. */
    private void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            while (pump()) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean pump() throws Exception {
        boolean any = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
            Class<?> cls = load(component(i, false));
            if (cls == null) continue;
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) services.put(cls, c = Robolectric.buildService(cls.asSubclass(Service.class), i).create());
            else c.withIntent(i);
            c.startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; any = true) {
            ComponentName cn = component(i, false);
            for (var it = services.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                if (cn != null && e.getKey().getName().equals(cn.getClassName())) { it.remove(); e.getValue().destroy(); }
            }
        }
        for (var it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) { it.remove(); c.destroy(); any = true; }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; any = true) launch(i);
        for (int k = activities.size() - 1; k >= 0; k--) {
            if (!activities.get(k).get().isFinishing()) continue;
            boolean wasTop = k == activities.size() - 1;
            activities.remove(k).pause().stop().destroy();
            if (wasTop && top() != null && outside == null) { top().restart().resume(); foreground(app.getPackageName()); }
            any = true;
        }
        return any;
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private ComponentName component(Intent i, boolean activity) {
        if (i.getComponent() != null) return i.getComponent();
        PackageManager pm = app.getPackageManager();
        ResolveInfo r = activity ? pm.resolveActivity(i, 0) : pm.resolveService(i, 0);
        ComponentInfo info = r == null ? null : activity ? r.activityInfo : r.serviceInfo;
        return info == null ? null : new ComponentName(info.packageName, info.name);
    }

    private Class<?> load(ComponentName cn) {
        if (cn == null) return null;
        try { return Class.forName(cn.getClassName()); }
        catch (ClassNotFoundException e) { System.out.println("[device] " + cn.getShortClassName() + " is not in the build yet"); return null; }
    }

    private void launch(Intent i) {
        ComponentName cn = component(i, true);
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            if (picker(i)) return;
            boolean settings = i.getAction() != null && i.getAction().startsWith("android.settings.");
            System.out.println("[device] opens " + (settings ? "the system settings, " : "") + i.toUri(0)
                    + (cn == null && !settings ? " (no app here handles it)" : ""));
            if (cn != null && GAME.equals(cn.getPackageName())) game("front");
            else if (cn != null || settings) leave(settings ? "settings" : cn.getPackageName());
            return;
        }
        Class<?> cls = load(cn);
        if (cls == null) return;
        if (top() != null && outside == null) top().pause().stop();
        outside = null;
        activities.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), i).setup());
        foreground(app.getPackageName());
    }

    /** The user turned to another app (or the settings): the top activity stops. */
    private void leave(String to) {
        if (outside == null && top() != null) top().pause().stop();
        outside = to;
    }

    private void comeBack() {
        if (outside != null && top() != null) top().restart().resume();
        outside = null;
        foreground(app.getPackageName());
    }

    /** Logs the package as resumed, which GameVisibility reads (the app's when one of its activities comes to the front). */
    private void foreground(String pkg) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
    }

    /** The device as a phone has it after boot, where Robolectric's blank defaults differ. */
    private void boot() throws IOException {
        // A boot count, which CooldownClock dates actions by (-1, unknown, without it).
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 1);
        // Mock location is not allowed until the user picks the app in the developer options (`grant mock`).
        app.getSystemService(AppOpsManager.class)
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Media volume at half (Robolectric's is 0, so PokemonSounds refuses every sound).
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) / 2, 0);
        // The bundled sounds play (a second each); the player's source is named by the asset's place
        // in the package, and each prints "[sound] NAME" as it starts (an event fires after its offset).
        Map<Long, String> sounds = new HashMap<>();
        for (String name : app.getAssets().list("pokemon-sounds"))
            try (var fd = app.getAssets().openFd("pokemon-sounds/" + name)) { sounds.put(fd.getStartOffset(), name); }
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> sounds.getOrDefault(offset, fd + "@" + offset));
        android.media.MediaPlayer[] last = {null};  // the shadow may run an event twice; a start prints once
        for (String name : sounds.values()) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                if (player != last[0]) System.out.println("[sound] " + name);
                last[0] = player;
            });
            ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(name), info);
        }
        // The native graphics runtime looks up its JNI classes (FileDescriptor, the NIO buffers) once,
        // with the JNIEnv that the last thread asking stored; two of the app's sprite threads asking
        // first at once abort the JVM ("F JniConstants: Class not found: java/nio/FloatBuffer").
        // Decoding a file and copying to a buffer here, on the main thread, does it before them.
        File png = File.createTempFile("boot", ".png");
        Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(png)) { dot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        BitmapFactory.decodeFile(png.getPath());
        dot.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(dot.getByteCount()));
        png.delete();
    }

    private void game(String what) {
        var pm = shadowOf(app.getPackageManager());
        switch (what) {
            case "install": {
                PackageInfo info = new PackageInfo();
                info.packageName = GAME;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = GAME;
                pm.installPackage(info);
                pm.addActivityIfNotPresent(GAME_MAIN);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addIntentFilterForActivity(GAME_MAIN, filter);
                break;
            }
            case "remove": pm.removeActivity(GAME_MAIN); pm.removePackage(GAME); break;
            case "front": leave(GAME); foreground(GAME); gameProcess(); break;
            case "back": comeBack(); break;
            default: System.out.println("game install|remove|front|back");
        }
    }

    /** The game's process for the su stand-in: $IXTAREX_DEVICE/run/GAME.pid and /proc/4242 (stat, cmdline). */
    private static void gameProcess() {
        String dev = System.getenv("IXTAREX_DEVICE");
        java.io.File pid = new java.io.File(dev + "/run/" + GAME + ".pid"), proc = new java.io.File(dev + "/proc/4242");
        if (dev == null || new java.io.File(proc, "cmdline").exists() || !(pid.getParentFile().isDirectory() || pid.getParentFile().mkdirs()) || !(proc.isDirectory() || proc.mkdirs())) return;
        try {
            java.nio.file.Files.writeString(proc.toPath().resolve("stat"), "4242 (" + GAME + ") S 1 4242 0 0 -1 4194624 0 0 0 0 0 0 0 0 20 0 40 0 " + System.currentTimeMillis() / 10 + " 0 0\n");
            java.nio.file.Files.writeString(proc.toPath().resolve("cmdline"), GAME + "\0");
            java.nio.file.Files.writeString(pid.toPath(), "4242\n");
        } catch (java.io.IOException e) { System.out.println("[device] game pid not written: " + e); }
    }

    private void grant(String what) {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        for (String w : what.equals("all") ? List.of("overlay", "usage", "location", "notifications", "mock") : List.of(what)) {
            switch (w) {
                case "overlay": ShadowSettings.setCanDrawOverlays(true); break;
                case "usage": ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED); break;
                case "mock": ops.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED); break;
                case "location": shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); break;
                case "notifications":
                    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
                    break;
                default: System.out.println("grant overlay|usage|location|notifications|mock|all"); return;
            }
        }
        if (outside == null && top() != null) top().pause().resume();  // as after the system's dialog
    }

    // ---- the screen: the top activity's window and every window the app added ----

    /** Shown windows, bottom first; the app's overlays lie above its own windows. */
    private List<View> windows() {
        List<View> all = new ArrayList<>();
        Activity top = outside != null || top() == null ? null : top().get();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews())
            if (v.getVisibility() == View.VISIBLE && !popup(v) && (activityOf(v) != null ? activityOf(v) == top : overlay(v) || outside == null)) all.add(v);
        all.sort(Comparator.comparing(Start::overlay));
        // A popup (a spinner's list) shows above its window, when that window shows.
        for (View v : wm.getViews())
            if (v.getVisibility() == View.VISIBLE && popup(v) && all.stream().anyMatch(w -> w.getWindowToken() == params(v).token)) all.add(v);
        return all;
    }

    private static boolean popup(View root) {
        return params(root) != null && params(root).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && params(root).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    private static WindowManager.LayoutParams params(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) root.getLayoutParams() : null;
    }

    private static boolean overlay(View root) {
        return params(root) != null && params(root).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
    }

    private Activity activityOf(View root) {
        for (var c : activities) if (c.get().getWindow().getDecorView() == root) return c.get();
        return null;
    }

    private String screenText() {
        StringBuilder out = new StringBuilder();
        for (View w : windows()) {
            Activity a = activityOf(w);
            CharSequence title = params(w) != null ? params(w).getTitle() : null;
            out.append("== ").append(a != null ? "activity " + a.getClass().getSimpleName()
                    : "window " + (title != null && title.length() > 0 ? title : w.getClass().getSimpleName())).append('\n');
            walk(w, out, new ArrayList<>());
        }
        if (outside != null || activities.isEmpty())
            out.append("(in front: ").append(outside != null ? outside : "the home screen").append(")\n");
        return out.toString().stripTrailing();
    }

    /** Writes the texts of a window's shown views and collects the views, in drawing order. */
    private static void walk(View v, StringBuilder out, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        views.add(v);
        String t = text(v).replace('\n', ' ');
        if (v instanceof EditText) {
            CharSequence hint = ((EditText) v).getHint();
            out.append("  [field: ").append(t).append(']').append(hint != null && t.isEmpty() ? " (" + hint + ")" : "").append('\n');
        } else if (!t.isEmpty()) {
            out.append("  ").append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "").append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out, views);
    }

    private static String text(View v) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t == null || t.length() == 0) t = v.getContentDescription();
        return t == null ? "" : t.toString();
    }

    /** Shown views, topmost window first. */
    private List<View> shown() {
        List<View> all = new ArrayList<>(), ws = windows();
        for (int i = ws.size() - 1; i >= 0; i--) walk(ws.get(i), new StringBuilder(), all);
        return all;
    }

    /**
     * The shown view saying TEXT (whole, else in part), a control first among equal matches, in the
     * topmost window that has one, as a finger finds it; or null. A window that takes every touch
     * (a dialog: focusable and touch-modal) hides the windows beneath it.
     */
    private View find(String what) {
        List<View> ws = windows();
        int passes = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        boolean hidden = false;
        for (boolean whole : new boolean[] {true, false}) {
            for (int i = ws.size() - 1; i >= 0; i--) {
                List<View> views = new ArrayList<>(), found = new ArrayList<>();
                walk(ws.get(i), new StringBuilder(), views);
                for (View v : views) if (whole ? text(v).equalsIgnoreCase(what) : text(v).contains(what)) found.add(v);
                for (View v : found) if (v instanceof CompoundButton || v.isClickable()) return v;
                if (!found.isEmpty()) return found.get(0);
                var lp = params(ws.get(i));
                if (i > 0 && lp != null && (lp.flags & passes) == 0) { hidden = true; break; }
            }
        }
        System.out.println(hidden ? "nothing in the window on top says \"" + what + "\" (it takes every touch)"
                : "nothing shown says \"" + what + "\"");
        return null;
    }

    /**
     * A finger on the view: the nearest clickable view from it up takes the touch, a row of a list
     * (not a spinner's own face) takes the list's item click; else the view itself takes the touch.
     */
    private void tap(String what) {
        View hit = find(what);
        for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!v.isEnabled()) { System.out.println("\"" + what + "\" is disabled; the tap does nothing"); return; }
            if (v.isClickable()) { touch(v); return; }
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
                return;
            }
        }
        if (hit != null) touch(hit);
    }

    /** A down and an up in the view's middle; a view that takes no touch gets a click. */
    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        if (finger(v, now, MotionEvent.ACTION_DOWN, x, y)) finger(v, now, MotionEvent.ACTION_UP, x, y);
        else v.performClick();
    }

    /** Drags the first slider after the label TEXT to VALUE, as the user (fromUser = true). */
    private void slide(String rest) throws Exception {
        int cut = rest.lastIndexOf(' ');
        if (cut < 0) { System.out.println("slide TEXT VALUE"); return; }
        View label = find(rest.substring(0, cut).strip());
        if (label == null) return;
        List<View> views = shown();
        SeekBar bar = null;
        for (int i = views.indexOf(label) + 1; bar == null && i < views.size(); i++)
            if (views.get(i) instanceof SeekBar) bar = (SeekBar) views.get(i);
        if (bar == null || !bar.isEnabled()) { System.out.println(bar == null ? "no slider after the label" : "the slider is disabled"); return; }
        Method drag = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        Method start = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch"), stop = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        for (Method m : new Method[] {drag, start, stop}) m.setAccessible(true);
        start.invoke(bar);
        drag.invoke(bar, Integer.parseInt(rest.substring(cut + 1)), true, false);
        stop.invoke(bar);
        System.out.println("slider at " + bar.getProgress() + " (" + bar.getMin() + ".." + bar.getMax() + ")");
    }

    private void toasts() throws Exception {
        List<Toast> shown = shadowOf(app).getShownToasts();
        java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        for (; toastsSeen < shown.size(); toastsSeen++) System.out.println("[toast] " + text.get(Shadow.extract(shown.get(toastsSeen))));
        // The app's warnings in the device's log, as logcat shows them.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++)
            if (logs.get(logsSeen).type >= android.util.Log.WARN && logs.get(logsSeen).tag.startsWith("Ixtarex"))
                System.out.println("[log] " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
    }

    // ---- the device's download manager: fetches each new request, then says it is complete ----

    private void downloads() {
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        List<Long> ids = new ArrayList<>();
        try (android.database.Cursor rows = manager.query(new DownloadManager.Query())) {
            while (rows.moveToNext()) ids.add(rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        }
        for (long id : ids) {
            if (downloaded.containsKey(id)) continue;
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
            File to = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                request.setTotalSize(to.length());
                request.setBytesSoFar(to.length());
                System.out.println("[device] download " + id + " done: " + request.getUri() + " (" + to.length() + " bytes)");
            } catch (IOException e) {
                System.out.println("[device] download " + id + " failed: " + e);
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            downloaded.put(id, to);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** The device's download store, which DownloadManager.openDownloadedFile reads. */
    public static final class Downloads extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = downloaded.get(ContentUris.parseId(uri));
            if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
            System.out.println("[device] the app reads download " + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void type(String what) {
        EditText field = null;
        for (View w : windows()) if (w.findFocus() instanceof EditText) field = (EditText) w.findFocus();
        if (field == null) for (View v : shown()) if (v instanceof EditText && ((EditText) v).length() == 0) { field = (EditText) v; break; }
        if (field == null) { System.out.println("no text field shown"); return; }
        field.requestFocus();
        field.setText(what);
        field.setSelection(field.length());
    }

    /** Back goes to the topmost window that can take focus: an overlay panel, else the activity. */
    private void back() {
        List<View> ws = windows();
        for (int i = ws.size() - 1; i >= 0; i--) {
            View w = ws.get(i);
            if (activityOf(w) != null) { activityOf(w).onBackPressed(); return; }
            if (params(w) != null && (params(w).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        if (GAME.equals(outside)) System.out.println("[device] the game takes back");
        else if (outside != null) comeBack();
        else System.out.println("[device] back on the home screen does nothing");
    }

    /** A window's size in the screen: its own, the screen's (match parent) or at most the screen's. */
    private static int spec(int size, int screen) {
        return View.MeasureSpec.makeMeasureSpec(size >= 0 ? size : screen,
                size == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
    }

    private void shot(String file) throws IOException {
        var dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels), at = new Rect();
        for (View w : windows()) {
            var lp = params(w);
            w.measure(spec(lp == null ? -1 : lp.width, dm.widthPixels), spec(lp == null ? -1 : lp.height, dm.heightPixels));
            w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
            at.set(0, 0, w.getWidth(), w.getHeight());
            if (activityOf(w) == null && lp != null) Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, w.getWidth(), w.getHeight(), screen, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            System.out.println(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    ? "saved " + new File(file).getAbsolutePath() + " (" + dm.widthPixels + "x" + dm.heightPixels + ")"
                    : "Robolectric's graphics could not draw a picture here");
        }
    }

    // ---- more of the device: a finger's drag, the document picker, the notification shade, outside callers, the geocoder ----

    /** A finger down on the view's middle, moved by DX, DY in steps, held MS, lifted. */
    private void drag(String rest) throws Exception {
        String[] w = rest.split("\\s+");
        int n = 0;
        while (n < 3 && n < w.length - 1 && w[w.length - 1 - n].matches("-?\\d+")) n++;
        if (n < 2) { System.out.println("drag TEXT DX DY [MS]"); return; }
        int dx = Integer.parseInt(w[w.length - n]), dy = Integer.parseInt(w[w.length - n + 1]);
        long ms = n == 3 ? Long.parseLong(w[w.length - 1]) : 0;
        View v = find(String.join(" ", Arrays.copyOf(w, w.length - n)));
        if (v == null) return;
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        if (!finger(v, start, MotionEvent.ACTION_DOWN, x, y)) { System.out.println("the view takes no drag"); return; }
        for (int k = 1; k <= 5; k++) { finger(v, start, MotionEvent.ACTION_MOVE, x + dx * k / 5f, y + dy * k / 5f); hold(20); }
        hold(ms);
        finger(v, start, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** One touch event at (x, y) in the view's own coordinates; whether the view took it. */
    private static boolean finger(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        boolean taken = v.dispatchTouchEvent(e);
        e.recycle();
        return taken;
    }

    /** Time passes (`wait`, a held finger): the main looper runs, the app's threads for real. */
    private void hold(long ms) throws Exception {
        for (long left = ms; left > 0; left -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            Thread.sleep(Math.min(50, left));
            pump();
        }
    }

    /** The file the next document picker returns (`pick FILE`), or null: the user backs out of it. */
    private File picked;

    /** The system's document picker: answers the top activity's open/create request with the picked file. */
    private boolean picker(Intent i) {
        boolean open = Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction());
        if (!open && !Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction()) || top() == null) return false;
        ActivityController<? extends Activity> asker = top();
        asker.pause().stop().restart();  // the result comes as the activity starts again, before it resumes
        if (picked == null || open && !picked.isFile()) {
            System.out.println("[device] the file picker: " + (picked == null ? "no file named (say `pick FILE` first)" : picked + " does not exist") + "; backed out");
            shadowOf(asker.get()).receiveResult(i, Activity.RESULT_CANCELED, null);
        } else {
            System.out.println("[device] the file picker returns " + Uri.fromFile(picked));
            shadowOf(asker.get()).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        picked = null;
        asker.resume();
        return true;
    }

    /** Shown notifications, as the shade lists them (none before notifications are granted). */
    private String notifications() {
        StringBuilder out = new StringBuilder();
        for (Notification n : shade()) {
            out.append("\n[notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) out.append(" · ").append(text);
            for (int k = 0; n.actions != null && k < n.actions.length; k++) out.append(k == 0 ? " · actions: " : " | ").append(n.actions[k].title);
        }
        return out.toString();
    }

    /** The notifications the shade shows: none before notifications are granted. */
    private List<Notification> shade() {
        return app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ? List.of()
                : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Presses the shown notification's action titled TITLE, else the notification titled so. */
    private void notification(String title) throws Exception {
        PendingIntent press = null;
        for (Notification n : shade()) {
            for (int k = 0; press == null && n.actions != null && k < n.actions.length; k++)
                if (title.equalsIgnoreCase(String.valueOf(n.actions[k].title))) press = n.actions[k].actionIntent;
            if (press == null && title.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) press = n.contentIntent;
            if (press != null) break;
        }
        if (press == null) System.out.println("no shown notification or action says \"" + title + "\"");
        else press.send();
    }

    /** MainActivity started by an outside caller, with the string extra KEY=VALUE. */
    private void launchWith(String extra) {
        int eq = extra.indexOf('=');
        if (eq < 1) { System.out.println("launch KEY=VALUE"); return; }
        launch(new Intent().setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(extra.substring(0, eq), extra.substring(eq + 1)));
    }

    /** The data file the stand-ins and the geocoder answer from: --data FILE, else IXTAREX_DATA. */
    static String dataFile() {
        List<String> args = List.of(System.getProperty("ixtarex.start.args", "").split("\n"));
        int at = args.lastIndexOf("--data");
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : System.getenv("IXTAREX_DATA");
    }

    /** The phone's geocoder service: a name search lists the hotspots saying it, a reverse lookup the nearest within 50 km. */
    @Implements(android.location.Geocoder.class)
    public static final class Places {
        @Implementation protected static boolean isPresent() { return true; }

        @Implementation protected List<android.location.Address> getFromLocationName(String name, int max) throws Exception {
            List<android.location.Address> out = new ArrayList<>();
            org.json.JSONArray places = hotspots();
            for (int k = 0; k < places.length() && out.size() < max; k++) {
                android.location.Address a = address(places.getJSONObject(k));
                if (a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.strip().toLowerCase(Locale.ROOT))) out.add(a);
            }
            return out;
        }

        @Implementation protected List<android.location.Address> getFromLocation(double lat, double lon, int max) throws Exception {
            org.json.JSONObject best = StandInServer.nearest(hotspots(), lat, lon, 50_000);
            return best == null || max < 1 ? new ArrayList<>() : new ArrayList<>(List.of(address(best)));
        }

        @Implementation protected void getFromLocationName(String name, int max, android.location.Geocoder.GeocodeListener l) throws Exception { l.onGeocode(getFromLocationName(name, max)); }
        @Implementation protected void getFromLocation(double lat, double lon, int max, android.location.Geocoder.GeocodeListener l) throws Exception { l.onGeocode(getFromLocation(lat, lon, max)); }

        /** The data file's hotspots, read again each time as the stand-in server does. */
        private static org.json.JSONArray hotspots() {
            try {
                String data = dataFile();
                org.json.JSONArray places = data == null ? null : new org.json.JSONObject(Files.readString(java.nio.file.Path.of(data))).optJSONArray("hotspots");
                return places == null ? new org.json.JSONArray() : places;
            } catch (Exception e) {
                System.out.println("[device] geocoder: data file unreadable: " + e);
                return new org.json.JSONArray();
            }
        }

        /** A hotspot as an address: "NAME, CITY, COUNTRY". */
        private static android.location.Address address(org.json.JSONObject h) throws org.json.JSONException {
            android.location.Address a = new android.location.Address(Locale.getDefault());
            a.setFeatureName(h.optString("name"));
            a.setLocality(h.optString("city", null));
            a.setCountryCode(h.optString("country", null));
            List<String> line = new ArrayList<>();
            for (String key : new String[] {"name", "city", "country"}) if (!h.optString(key).isEmpty()) line.add(h.optString(key));
            a.setAddressLine(0, String.join(", ", line));
            a.setLatitude(h.getDouble("lat"));
            a.setLongitude(h.getDouble("lon"));
            return a;
        }
    }
}
