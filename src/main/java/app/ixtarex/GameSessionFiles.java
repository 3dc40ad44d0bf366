/*
 * The game's process on the device, through the root shell. pid() answers the game's process id,
 * or "" when it is not running; stopGame() force-stops it. run() feeds a script to su on its
 * standard input and returns the output; a non-zero exit or a time-out throws.
 */
package app.ixtarex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class GameSessionFiles {
    static final String GAME = "com.nianticlabs.pokemongo";

    static String pid() throws Exception {
        String output = run("pidof " + GAME + " || true\n").trim();
        if (output.isEmpty()) return "";
        // pidof may list several processes; the first one is the game's main process.
        String first = output.split("\\s+")[0];
        if (!first.matches("[1-9][0-9]{0,9}")) throw new IOException("Unexpected pid: " + output);
        return first;
    }

    static void stopGame() throws Exception {
        run("am force-stop " + GAME + "\n");
    }

    static String run(String script) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
        try (OutputStream input = process.getOutputStream()) {
            input.write(script.getBytes(StandardCharsets.UTF_8));
        }
        String output = FeedCodec.readLimited(process.getInputStream());
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IOException("Root command timed out");
        }
        if (process.exitValue() != 0) throw new IOException("Root command failed: " + output.trim());
        return output;
    }
}
