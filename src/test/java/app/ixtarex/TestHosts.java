package app.ixtarex;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One StandInServer for the whole test JVM, reading target/test-hosts.json, and the same address
 * redirection as the start: https://HOST/PATH reaches http://127.0.0.1:PORT/HOST/PATH.
 */
final class TestHosts {
    static final File DATA = new File("target/test-hosts.json");
    private static StandInServer server;

    /** Writes the stand-in server's data (re-read on every request) and makes sure it runs. */
    static synchronized StandInServer serve(String json) throws IOException {
        Files.write(DATA.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (System.getProperty("ixtarex.test.port") != null) return server;
        server = StandInServer.start(0, DATA.getAbsoluteFile());
        System.setProperty("ixtarex.test.port", String.valueOf(server.port()));
        // The handler of `loop` is chosen before the factory, so addresses built on it connect directly.
        URL loop = new URL("http://127.0.0.1:" + server.port() + "/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException {
                        boolean here = u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost");
                        return new URL(loop, here ? "http://" + u.getAuthority() + u.getFile()
                                : "/" + u.getHost() + u.getFile()).openConnection();
                    }
                });
        return server;
    }
}
