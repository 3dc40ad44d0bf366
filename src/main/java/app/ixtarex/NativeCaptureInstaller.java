/*
 * Prepares the engine before each launch of the game. On a background thread it unpacks the
 * packaged loader and engine library into files/engine (NativeAssetFiles), stops a game that is
 * still running, lets EngineUpdates choose a verified newer engine over the bundled one, and then,
 * through the root shell, stops the previous watcher, streams both files into the capture
 * directory and starts the loader watching for the game, which loads the library from there. The
 * message reaches the caller on the main thread, after preparedOk() has been set.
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
    /** Held while the engine files are chosen and installed; EngineUpdates holds it to publish one. */
    static final Object ENGINE_LOCK = new Object();
    private static final String DIRECTORY = "/data/local/tmp/ixtarex-capture";
    private static final String GAME = "com.nianticlabs.pokemongo";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean preparing, ok;

    private NativeCaptureInstaller() {}

    static boolean preparing() { return preparing; }

    static boolean preparedOk() { return ok; }

    /** Called on the main thread; a second call while one runs is ignored. */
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
                message = UiStrings.t("Motor preparado para Pokémon GO.");
            } catch (NativeAssetFiles.Failure failure) {
                message = UiStrings.t("El motor incluido en la app no es válido: ") + failure.reason;
            } catch (Exception failure) {
                message = UiStrings.t(
                        "No se pudo preparar el motor. Concede el permiso de superusuario a Ixtarex y cierra Pokémon GO.");
            }
            boolean result = success;
            String text = message;
            main.post(() -> {
                ok = result;
                preparing = false;
                done.accept(text);
            });
        }, "IxtarexEnginePrepare").start();
    }

    private static void install(Context context) throws Exception {
        File folder = new File(context.getFilesDir(), "engine");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new NativeAssetFiles.Failure("path");
        File loader = unpack(context, folder, "capture-loader");
        File bundled = unpack(context, folder, "libpokeshun_bridge.so");
        // The game loads the engine only when it starts, and the engine may not change under it.
        if (!GameSessionFiles.pid().isEmpty()) GameSessionFiles.stopGame();
        synchronized (ENGINE_LOCK) {
            File library = EngineUpdates.select(context, bundled);
            String watcher = GameSessionPolicy.watcher(
                    GameSessionFiles.root(GameProcessProbe.script(true), null));
            if (!watcher.isEmpty() && !watcher.equals("1")) {
                GameSessionFiles.root(GameProcessProbe.stopWatcher(watcher), null);
            }
            copy(loader, "capture-loader", "700");
            copy(library, "libpokeshun_bridge.so", "644");
            GameSessionFiles.root("set -eu\nd='" + DIRECTORY + "'\n"
                    + "setsid \"$d/capture-loader\" --package " + GAME
                    + " --watch \"$d/libpokeshun_bridge.so\" </dev/null >/dev/null 2>&1 &\n"
                    + "echo $! > \"$d/watcher.pid\"\n", null);
        }
        EngineUpdates.launchPrepared(context);
    }

    /** Streams the file through the root shell and renames it into place in one step. */
    private static void copy(File source, String name, String mode) throws IOException, InterruptedException {
        GameSessionFiles.root("set -eu\nd='" + DIRECTORY + "'\n"
                + "mkdir -p \"$d\"\nchmod 711 \"$d\"\n"
                + "cat > \"$d/" + name + ".part\"\n"
                + "chmod " + mode + " \"$d/" + name + ".part\"\n"
                + "mv -f \"$d/" + name + ".part\" \"$d/" + name + "\"\n", source);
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
