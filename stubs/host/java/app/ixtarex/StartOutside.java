/*
 * The start's side of the outside parties (see Start): starts StandInServer (data file from
 * IXTAREX_DATA or --data; port from IXTAREX_PORT, 0 for any free one) with ReleaseStandIn mounted
 * for releases.example and updates.example (offer from IXTAREX_RELEASE="CODE NAME APK", none when
 * unset), and sends every http/https address https://HOST/PATH?Q of the app to
 * http://127.0.0.1:PORT/HOST/PATH?Q, so the app's fixed addresses reach the stand-ins. Drives
 * EngineStandIn for the `engine` actions. Not part of the app.
 */
package app.ixtarex;

import android.content.Context;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.*;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class StartOutside {
    private Object engine;
    private int engineSeen;

    /** Starts the stand-in server and sends every http/https address of the app to it. */
    void serve(String data) throws Exception {
        String[] offer = System.getenv().getOrDefault("IXTAREX_RELEASE", "").split(" ");
        HttpHandler release = offer.length == 3
                ? new ReleaseStandIn(Integer.parseInt(offer[0]), offer[1], Path.of(offer[2])) : new ReleaseStandIn(0, "", null);
        int port = Integer.parseInt(System.getenv().getOrDefault("IXTAREX_PORT", "0"));
        try {
            Class<?> server = Class.forName("app.ixtarex.StandInServer");
            call(server, "start", port, data == null ? null : new File(data));
            port = (Integer) call(server, "port");
            call(server, "route", "releases.example", release);
            call(server, "route", "updates.example", release);
        } catch (ClassNotFoundException e) {
            System.out.println("StandInServer is not in the build yet: only the release stand-in answers.");
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/releases.example", release);
            server.createContext("/updates.example", release);
            server.start();
            port = server.getAddress().getPort();
        }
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
        Class<?> cls;
        try { cls = Class.forName("app.ixtarex.EngineStandIn"); }
        catch (ClassNotFoundException e) { System.out.println("EngineStandIn is not in the build yet"); return; }
        if (rest.equals("connect")) {
            Object made = call(cls, "connect", app);
            engine = made != null ? made : cls;
            engineSeen = 0;
        } else if (engine == null) System.out.println("engine not connected: say `engine connect` first");
        else if (rest.equals("close")) call(engine, "close");
        else call(engine, "send", rest);
    }

    /** Prints the lines the engine received since the last time ("received": a method or a field). */
    void engineLines() throws Exception {
        if (engine == null) return;
        Object got = null, self = engine instanceof Class ? null : engine;
        Class<?> cls = self == null ? (Class<?>) engine : engine.getClass();
        for (Method m : cls.getMethods()) if (m.getName().equals("received") && m.getParameterCount() == 0) got = m.invoke(self);
        for (Field f : cls.getFields()) if (got == null && f.getName().equals("received")) got = f.get(self);
        if (!(got instanceof List)) return;
        List<?> lines = new ArrayList<>((List<?>) got);
        for (; engineSeen < lines.size(); engineSeen++) System.out.println("engine< " + lines.get(engineSeen));
    }

    /** Calls the public method of that name and arity on a stand-in (a class for a static one). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            boolean fits = true;
            for (int i = 0; i < args.length; i++)
                fits &= args[i] == null || m.getParameterTypes()[i].isInstance(args[i]) || m.getParameterTypes()[i].isPrimitive();
            if (fits) return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
        }
        throw new NoSuchMethodException(cls.getSimpleName() + "." + name + " with " + args.length + " argument(s)");
    }
}
