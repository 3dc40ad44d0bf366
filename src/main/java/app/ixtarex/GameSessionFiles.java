/*
 * The game's process through the device's root shell. pid reads the game's process id with pidof
 * ("" when the game is not running) and stopGame force-stops the game and waits up to 10 s for
 * its process to end. root runs one script as su -c SCRIPT, with a file (or nothing) on its
 * standard input, and returns the output; a non-zero exit or a timeout throws. Blocking: call off
 * the main thread.
 */
package app.ixtarex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class GameSessionFiles {
    private static final String GAME = "com.nianticlabs.pokemongo";

    private GameSessionFiles() {}

    static String pid() throws IOException, InterruptedException {
        String pid = root("pidof '" + GAME + "' || true\n", null).trim();
        // Several ids or any other text mean the process cannot be told apart.
        if (!pid.isEmpty() && !pid.matches("[1-9][0-9]{0,9}")) throw new IOException("Invalid game PID");
        return pid;
    }

    static void stopGame() throws IOException, InterruptedException {
        root("set -eu\np='" + GAME + "'\nam force-stop \"$p\"\n"
                + "for i in 1 2 3 4 5 6 7 8 9 10; do pidof \"$p\" >/dev/null || exit 0; sleep 1; done\n"
                + "exit 1\n", null);
    }

    static String root(String script, File input) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("su", "-c", script).redirectErrorStream(true).start();
        // Read on its own thread, so a script that never closes its output still meets the timeout.
        FutureTask<String> reader =
                new FutureTask<>(() -> FeedCodec.readLimited(process.getInputStream()));
        Thread thread = new Thread(reader);
        thread.setDaemon(true);
        thread.start();
        try (OutputStream stdin = process.getOutputStream()) {
            if (input != null) Files.copy(input.toPath(), stdin);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IOException("Root command timed out");
        }
        String output;
        try {
            output = reader.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause()
                    : new IOException(e.getCause());
        }
        if (process.exitValue() != 0) throw new IOException("Root command failed: " + output.trim());
        return output;
    }
}
