/*
 * Prepares the engine before each launch of the game. On a background thread it unpacks the
 * packaged loader and engine library (NativeAssetFiles), lets EngineUpdates choose a verified newer
 * engine over the bundled one, then, through the root shell, stops the previous watcher, copies
 * both files into the capture directory and starts the loader watching for the game. The result
 * reaches the caller on the main thread, after preparedOk() has been set.
 */
package app.ixtarex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

final class NativeCaptureInstaller {
    static final Object ENGINE_LOCK = new Object();
    private static final String DIRECTORY = "/data/local/tmp/ixtarex-capture";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean preparing, ok;

    static boolean preparing() { return preparing; }
    static boolean preparedOk() { return ok; }

    static void prepareForLaunch(Activity activity, Consumer<String> done) {
        if (preparing) return;
        preparing = true;
        ok = false;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            boolean success = false;
            String message;
            try {
                install(app);
                success = true;
                message = UiStrings.t("Motor preparado");
            } catch (NativeAssetFiles.Failure failure) {
                message = UiStrings.t("No se pudo preparar el motor: ") + failure.reason;
            } catch (Exception failure) {
                message = UiStrings.t("No se pudo preparar el motor. Comprueba el acceso root y cierra Pokémon GO.");
            }
            boolean result = success;
            String text = message;
            main.post(() -> { ok = result; preparing = false; done.accept(text); });
        }, "engine-prepare").start();
    }

    private static void install(Context context) throws Exception {
        synchronized (ENGINE_LOCK) {
            File folder = new File(context.getFilesDir(), "engine");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new NativeAssetFiles.Failure("path");
            File loader = unpack(context, folder, "capture-loader");
            File library = EngineUpdates.select(context, unpack(context, folder, "libpokeshun_bridge.so"));
            String watcher = GameSessionPolicy.watcher(GameSessionFiles.run(GameProcessProbe.script(true)));
            if (!watcher.isEmpty() && !watcher.equals("1")) GameSessionFiles.run(GameProcessProbe.stopWatcher(watcher));
            GameSessionFiles.run("set -eu\n"
                    + "d='" + DIRECTORY + "'\n"
                    + "mkdir -p \"$d\"\n"
                    + "cp '" + loader.getAbsolutePath() + "' \"$d/capture-loader\"\n"
                    + "cp '" + library.getAbsolutePath() + "' \"$d/libpokeshun_bridge.so\"\n"
                    + "chmod 755 \"$d/capture-loader\"\n"
                    + "chmod 644 \"$d/libpokeshun_bridge.so\"\n"
                    + "nohup \"$d/capture-loader\" --package " + GameSessionFiles.GAME
                    + " --watch \"$d/libpokeshun_bridge.so\" >/dev/null 2>&1 &\n"
                    + "echo $! > \"$d/watcher.pid\"\n");
            EngineUpdates.launchPrepared(context);
        }
    }

    private static File unpack(Context context, File folder, String name) throws IOException {
        InputStream input;
        try {
            input = context.getAssets().open(name);
        } catch (IOException missing) {
            throw new NativeAssetFiles.Failure("missing", missing);
        }
        try (InputStream source = input) {
            return NativeAssetFiles.extract(source, folder, name);
        }
    }
}
