/*
 * The host's stand-in: runs the app under Robolectric as a phone would (IxtarexApp, then the
 * launcher activity, resumed; the services and activities the app starts; the windows it adds),
 * serves the outside parties through the stand-ins on loopback, and takes the user's actions one a
 * line, printing what the screen shows. Not part of the app; not a test; asserts nothing.
 *
 * Run through ./start [--data FILE] [SCRIPT]; actions (from SCRIPT, else standard input):
 *   tap TEXT | type TEXT | back | wait MS | screen | shot FILE.png
 *   grant overlay|usage|location|notifications|mock|all | game install|remove|front|back
 *   engine connect | engine close | engine LINE
 * The stand-ins of the outside parties and the redirection of the app's addresses: StartOutside.
 */
package app.ixtarex;

import android.Manifest;
import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.os.Looper;
import android.os.Process;
import android.view.*;
import android.widget.*;
import java.io.*;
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

    public static void main(String[] args) {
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
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's sandbox around one run of the phone. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w411dp-h891dp-port-xxhdpi")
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

    void play() throws Exception {
        String script = null, data = System.getenv("IXTAREX_DATA");
        String[] args = System.getProperty("ixtarex.start.args", "").split("\n");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data") && i + 1 < args.length) data = args[++i];
            else if (!args[i].isEmpty()) script = args[i];
        }
        app = RuntimeEnvironment.getApplication();
        parties.serve(data);
        // Install-time permissions are held from the start; runtime ones and app ops wait for `grant`.
        List<String> asked = List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.PACKAGE_USAGE_STATS, Manifest.permission.ACCESS_MOCK_LOCATION,
                Manifest.permission.REQUEST_INSTALL_PACKAGES);
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (!asked.contains(p)) shadowOf(app).grantPermissions(p);
        game("install");
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        foreground(app.getPackageName());
        settle();
        String last = screenText();
        System.out.println(last);
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try { command(line); settle(); parties.engineLines(); } catch (Throwable t) { report(t); }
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
            case "type": type(rest); break;
            case "back": back(); break;
            case "wait":
                for (long left = Long.parseLong(rest); left > 0; left -= 50) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                    Thread.sleep(Math.min(50, left));  // background threads run for real meanwhile
                    pump();
                }
                break;
            case "screen": System.out.println(screenText()); break;
            case "shot": shot(rest); break;
            case "grant": grant(rest); break;
            case "game": game(rest); break;
            case "engine": parties.engine(app, rest); break;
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
            if (wasTop && top() != null && outside == null) top().restart().resume();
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

    /** Logs the package as resumed, which GameVisibility reads. */
    private void foreground(String pkg) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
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
        if (dev == null || pid.exists() || !(pid.getParentFile().isDirectory() || pid.getParentFile().mkdirs()) || !(proc.isDirectory() || proc.mkdirs())) return;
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
            if (v.getVisibility() == View.VISIBLE && (activityOf(v) != null ? activityOf(v) == top : overlay(v) || outside == null)) all.add(v);
        all.sort(Comparator.comparing(Start::overlay));
        return all;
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

    private void tap(String what) {
        View hit = null;
        for (View v : shown()) if (text(v).equalsIgnoreCase(what)) { hit = v; break; }
        if (hit == null) for (View v : shown()) if (text(v).contains(what)) { hit = v; break; }
        if (hit == null) { System.out.println("nothing shown says \"" + what + "\""); return; }
        View target = hit;  // a label inside a clickable row: the row takes the click
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : hit).performClick();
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

    private void shot(String file) throws IOException {
        var dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels), at = new Rect();
        for (View w : windows()) {
            if (w.getWidth() == 0 || w.getHeight() == 0) {
                w.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
                w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
            }
            at.set(0, 0, w.getWidth(), w.getHeight());
            var lp = params(w);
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
}
