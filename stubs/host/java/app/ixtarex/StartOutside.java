/*
 * The start's side of the outside parties (see Start): starts StandInServer (data file from
 * IXTAREX_DATA or --data; port from IXTAREX_PORT, 0 for any free one) with ReleaseStandIn mounted
 * for releases.example and updates.example (offer from IXTAREX_RELEASE="CODE NAME APK", none when
 * unset; engine update from IXTAREX_ENGINE="MANIFEST LIBRARY": the manifest file's text as
 * /engines/stable.txt, the library as /engines/<sha256>.so; none when unset), and sends every
 * http/https address https://HOST/PATH?Q of the app to http://127.0.0.1:PORT/HOST/PATH?Q, so the
 * app's fixed addresses reach the stand-ins. Drives EngineStandIn for the `engine` actions (an
 * account also writes the game's login file on the device, as the game does on sign-in), and
 * ends its session when the game's process ends in the su stand-in, even if the game was started
 * again since. Not part of the app.
 */
package app.ixtarex;

import android.content.Context;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class StartOutside {
    private EngineStandIn engine;
    private int engineSeen;
    private String engineGame;  // the game's process the engine connected in, or null

    /**
     * Starts the stand-in server and sends every http/https address of the app to it. Start.main
     * calls it before Robolectric creates the app, outside the sandbox (whose copy of these classes
     * is another), so the app's first requests at its start reach the stand-ins.
     */
    void serve(String data) throws Exception {
        String[] offer = System.getenv().getOrDefault("IXTAREX_RELEASE", "").split(" ");
        String[] engineOffer = System.getenv().getOrDefault("IXTAREX_ENGINE", "").split(" ");
        byte[] manifest = engineOffer[0].isEmpty() ? null : java.nio.file.Files.readAllBytes(Path.of(engineOffer[0]));
        Path library = engineOffer.length > 1 ? Path.of(engineOffer[1]) : null;
        HttpHandler release = offer.length == 3
                ? new ReleaseStandIn(Integer.parseInt(offer[0]), offer[1], Path.of(offer[2]), manifest, library)
                : new ReleaseStandIn(0, "", null, manifest, library);
        int port = Integer.parseInt(System.getenv().getOrDefault("IXTAREX_PORT", "0"));
        StandInServer server = StandInServer.start(port, data == null ? null : new File(data));
        server.route("releases.example", release);
        server.route("updates.example", release);
        port = server.port();
        URL loop = new URL("http://127.0.0.1:" + port + "/");
        // The handler of `loop` was chosen before the factory, so addresses built on it connect directly.
        URL.setURLStreamHandlerFactory((String protocol) -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException { return local(u).openConnection(); }
                    @Override protected URLConnection openConnection(URL u, java.net.Proxy p) throws IOException { return local(u).openConnection(p); }
                    @Override protected int getDefaultPort() { return protocol.equals("https") ? 443 : 80; }
                    private URL local(URL u) throws IOException {
                        boolean here = u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost");
                        return new URL(loop, here ? "http://" + u.getAuthority() + u.getFile() : "/" + u.getHost() + u.getFile());
                    }
                });
        System.out.println("[host] stand-in server on 127.0.0.1:" + port);
    }

    void engine(Context app, String rest) throws Exception {
        String[] words = rest.split(" ");
        if (rest.equals("connect")) {
            engine = EngineStandIn.connect(app);
            engineSeen = 0;
            engineGame = gameProcess();
        } else if (engine == null) System.out.println("engine not connected: say `engine connect` first");
        else if (rest.equals("close")) engine.close();
        else if (words.length == 3 && words[0].equals("account")) { engine.account(words[1], words[2]); gameLogin(words[1], words[2]); }
        else if (words[0].equals("tap") && (words.length == 3 || words.length == 4 && words[3].equals("walk")))
            engine.tapMap(Double.parseDouble(words[1]), Double.parseDouble(words[2]), words.length == 4);
        else engine.send(rest);
    }

    /** The folder the su stand-in plays the device's files in. */
    private static File device() { return new File(System.getenv().getOrDefault("IXTAREX_DEVICE", "target/device")); }

    /** The game keeps the signed-in account in its shared_prefs folder, which AccountAccess saves and restores. */
    private static void gameLogin(String uidHex, String trainer) throws IOException {
        Path prefs = device().toPath().resolve("data/data/" + Start.GAME + "/shared_prefs");
        java.nio.file.Files.createDirectories(prefs);
        java.nio.file.Files.writeString(prefs.resolve("login.xml"), "<map><string name=\"account\">" + uidHex + " " + trainer + "</string></map>\n");
    }

    /** Prints the lines the engine received since the last time. */
    void engineLines() {
        if (engine == null) return;
        List<String> lines = new ArrayList<>(engine.received);
        for (; engineSeen < lines.size(); engineSeen++) System.out.println("engine< " + lines.get(engineSeen));
        if (engineGame != null && !engine.closed() && !engineGame.equals(gameProcess())) {
            engine.close();
            System.out.println("[device] the game's process ended; the engine's session ends with it");
        }
    }

    /**
     * The played process of the game in the su stand-in's folder, as its stat (start time) and the
     * stat file's time, or null: a game stopped and started again within one action is another.
     */
    private static String gameProcess() {
        File[] procs = new File(device(), "proc").listFiles();
        for (File p : procs == null ? new File[0] : procs) {
            try {
                if (new String(java.nio.file.Files.readAllBytes(new File(p, "cmdline").toPath())).startsWith(Start.GAME + "\0"))
                    return java.nio.file.Files.readString(p.toPath().resolve("stat")) + java.nio.file.Files.getLastModifiedTime(p.toPath().resolve("stat"));
            } catch (IOException notAProcess) { }
        }
        return null;
    }
}
