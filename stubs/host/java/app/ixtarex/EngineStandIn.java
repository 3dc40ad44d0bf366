/*
 * Stand-in for the game with its injected engine, used by the start and tests when running under
 * Robolectric here; not part of the app. It connects to CaptureBridge on 127.0.0.1:
 * CaptureChannelAuth.PORT, answers WELCOME with AUTH (real HMAC over the key of
 * CaptureIdentity.key), checks the AUTHOK proof, sends the READY hello with every capability the
 * app knows, then keeps the session alive every half second (the app drops a session that stays
 * silent for 3.5 s) with the last POLL (the script's, else one built from the account) and the last
 * frame of each kind the real engine sends every cycle (PERIODIC), as the script sent them but for
 * their serial (SERIAL_AT): a route state echoes the app's latest serial of its route (from the
 * app's *ROUTE lines), and a map update (NEARBY, PRIVPOKE; one page) goes one up each repeat, in the
 * script's frames too, as the app takes each update once. Every line from the app is kept in
 * `received` (the start prints it as "engine< LINE"). The guard serial of each CONTROL is
 * acknowledged in the next POLL.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class EngineStandIn {
    /** The hello capability list, exactly as CaptureProtocol.requireReady accepts it. */
    static final String CAPABILITIES = "inventory1,league1,shiny1,encstats1,notice1,galar1,"
            + "shinyeco1,shinyview1,shinyview2,bulktransfer1,raidtransfer1,shinywait1,gymflow2,"
            + "rocketroute1,maxroute1,raidroute1,feedroute1,mighty1,sounds1,noticecompact1,"
            + "routehud1,xferrules1,shinymaprestore1,shinyopen1,photos1,detailcard1,researchdiag1,"
            + "rocketradar1,rocketballoon1,transferinventory1,galarassist1,smartswap1";
    /** Every POLL capability bit CaptureBridge and ControlExtensions test (all 32). */
    static final long ASSIST_BITS = 0xffff_ffffL;
    /** Location and route state frames the engine sends every cycle; the app checks their age. */
    static final Set<String> PERIODIC = Set.of("ROUTE", "RKTSTATE", "MAXSTATE", "RAIDSTATE",
            "FEEDSTATE", "PRIVSTATE", "RKTBALLOON", "RKTRADAR", "NEARBY", "PRIVPOKE");
    /** The state frame echoing each route line's serial (the app's line: KIND NONCE SERIAL ...). */
    static final Map<String, String> ROUTE_STATE = Map.of("RKTROUTE", "RKTSTATE", "MAXROUTE", "MAXSTATE",
            "RAIDROUTE", "RAIDSTATE", "FEEDROUTE", "FEEDSTATE", "GYMROUTE", "PRIVSTATE");
    /** Where the serial sits in a frame of these kinds, counting the kind as 0, without the nonce. */
    static final Map<String, Integer> SERIAL_AT = Map.of("RKTSTATE", 3, "MAXSTATE", 3, "RAIDSTATE", 3,
            "FEEDSTATE", 2, "PRIVSTATE", 2, "NEARBY", 2, "PRIVPOKE", 2);

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private volatile Socket socket;
    private final CountDownLatch authenticated = new CountDownLatch(1);
    private volatile String nonce;
    private volatile Throwable failure;
    private volatile boolean closed;
    private volatile String uidHex = "-", trainer = "-";
    private volatile double lat = Double.NaN, lon = Double.NaN;
    private volatile long navSerial, navAt;
    private volatile int navKind = 2;
    /** Keep-alive cycles so far: added to the serial of each map update. */
    private volatile long repeats;
    /** The app's latest serial of each route, by the state kind that echoes it. */
    private final Map<String, String> routeSerials = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile long guardAck;
    /** Fields after the nonce of the last POLL the script sent, or null. */
    private String[] scriptedPoll;
    /** The last frame of each PERIODIC kind the script sent, without its nonce. */
    private final Map<String, String> periodic = Collections.synchronizedMap(new LinkedHashMap<>());

    private EngineStandIn() { socket = new Socket(); }

    /** Connects and authenticates off the calling thread; waits up to 6 s for AUTHOK. */
    public static EngineStandIn connect(Context context) throws Exception {
        EngineStandIn engine = new EngineStandIn();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread reader = new Thread(() -> engine.run(app), "EngineStandIn");
        reader.setDaemon(true);
        reader.start();
        if (!engine.authenticated.await(6, TimeUnit.SECONDS)) {
            engine.close();
            throw new IOException("Engine stand-in: no AUTHOK from the app"
                    + (engine.failure != null ? " (" + engine.failure + ")" : ""));
        }
        if (engine.failure != null) {
            engine.close();
            throw new IOException("Engine stand-in: " + engine.failure, engine.failure);
        }
        System.out.println("engine: authenticated, session " + engine.nonce);
        return engine;
    }

    private void run(Context context) {
        try {
            byte[] key = CaptureIdentity.key(context);
            long until = System.currentTimeMillis() + 5_000;
            while (true) {
                try {
                    // A refused socket is closed: each attempt takes a new one.
                    if (socket.isClosed()) socket = new Socket();
                    socket.connect(new InetSocketAddress("127.0.0.1", CaptureChannelAuth.PORT), 1_000);
                    break;
                } catch (IOException refused) {
                    if (System.currentTimeMillis() > until || closed) throw refused;
                    Thread.sleep(200);
                }
            }
            socket.setTcpNoDelay(true);
            InputStream input = socket.getInputStream();
            String[] welcome = line(input).split(" ", -1);
            if (welcome.length != 3 || !"WELCOME".equals(welcome[0])
                    || !CaptureChannelAuth.validNonce(welcome[2])) {
                throw new IOException("Unexpected welcome");
            }
            byte[] source = new byte[32];
            new SecureRandom().nextBytes(source);
            String mine = CaptureChannelAuth.hex(source);
            write("AUTH " + mine + " " + CaptureChannelAuth.proof(key, "client", welcome[2], mine));
            String[] ok = line(input).split(" ", -1);
            if (ok.length != 2 || !"AUTHOK".equals(ok[0])
                    || !CaptureChannelAuth.verify(key, "server", welcome[2], mine, ok[1])) {
                throw new IOException("The app's AUTHOK proof does not verify");
            }
            nonce = welcome[2];
            write("READY " + nonce + " " + CAPABILITIES);
            authenticated.countDown();
            Thread keepAlive = new Thread(this::keepAlive, "EngineStandInPoll");
            keepAlive.setDaemon(true);
            keepAlive.start();
            while (!closed) {
                String got = line(input);
                if (got.startsWith("CONTROL ")) guardAck = Math.max(guardAck, guardSerial(got));
                String[] route = got.split(" ", 4);
                if (ROUTE_STATE.containsKey(route[0]) && route.length > 2) routeSerials.put(ROUTE_STATE.get(route[0]), route[2]);
            }
        } catch (Throwable error) {
            if (!closed) {
                failure = error;
                System.out.println("engine: session ended: " + error);
            }
        } finally {
            authenticated.countDown();
            closed = true;
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Reads one line from the app and records it. */
    private String line(InputStream input) throws IOException {
        String got = CaptureProtocol.readLine(input);
        received.add(got);
        return got;
    }

    /** The guard serial of a CONTROL line: the last field of the "state,owner,deadline,serial" extension. */
    private static long guardSerial(String control) {
        String[] fields = control.split(" ");
        for (int i = fields.length - 1; i > 2; i--) {
            if (fields[i].matches("[0-9],[^,]+,-?[0-9]+,[0-9]+")) {
                return Long.parseLong(fields[i].substring(fields[i].lastIndexOf(',') + 1));
            }
        }
        return 0;
    }

    private void keepAlive() {
        while (!closed) {
            try {
                Thread.sleep(500);
                if (closed) return;
                pollNow();
                repeats++;
                for (String frame : periodic.values().toArray(new String[0])) send(current(frame), false);
            } catch (InterruptedException | IOException e) {
                return;
            }
        }
    }

    /**
     * Sends a line from the user: the session nonce is put after its first word, as every frame
     * of the engine carries it ("RESULT ..." becomes "RESULT NONCE ...").
     */
    public void send(String line) throws IOException { send(line, true); }

    private void send(String line, boolean scripted) throws IOException {
        String[] parts = line.trim().split(" ", 2);
        if (scripted && parts[0].equals("POLL") && parts.length > 1) {
            synchronized (this) { scriptedPoll = parts[1].split(" "); }
            pollNow();
            return;
        }
        if (scripted && PERIODIC.contains(parts[0])) periodic.put(parts[0], line.trim());
        if (scripted && (parts[0].equals("NEARBY") || parts[0].equals("PRIVPOKE"))) parts = current(line.trim()).split(" ", 2);
        write(parts[0] + " " + nonce + (parts.length > 1 ? " " + parts[1] : ""));
    }

    /** The frame with the serial the engine would send now (see the top). */
    private String current(String frame) {
        String[] f = frame.split(" ", -1);
        Integer at = SERIAL_AT.get(f[0]);
        if (at == null || f.length <= at) return frame;
        if (ROUTE_STATE.containsValue(f[0])) f[at] = routeSerials.getOrDefault(f[0], f[at]);
        else if (f[at].matches("[0-9]{1,17}")) f[at] = String.valueOf(Long.parseLong(f[at]) + repeats);
        return String.join(" ", f);
    }

    /** Reports the signed-in account and the point the player taps on the map (NaN for none). */
    public void poll(String uidHex, String trainer, double lat, double lon) throws IOException {
        synchronized (this) {
            this.uidHex = uidHex == null || uidHex.isEmpty() ? "-" : uidHex;
            this.trainer = trainer == null || trainer.isEmpty() ? "-" : trainer;
            if (!Double.isNaN(lat) && !Double.isNaN(lon) && (lat != this.lat || lon != this.lon)) {
                navSerial++;
                navAt = SystemClock.elapsedRealtime();
            }
            this.lat = lat;
            this.lon = lon;
            if (scriptedPoll != null && scriptedPoll.length == 18) {
                scriptedPoll[2] = this.uidHex;
                scriptedPoll[3] = this.trainer;
                scriptedPoll[14] = nav();
            }
        }
        pollNow();
    }

    /*
     * POLL layout (20 fields, as CaptureBridge parses them):
     *  0 POLL  1 nonce  2 spin code 0  3 spin count 0  4 uid hex|-  5 trainer|-  6 provider id -
     *  7 game subject -  8 identity provider -  9 capability bits  10 assist status 0
     *  11 raid preview -  12 map visible 1  13 heal code 0  14 heal used 0
     *  15 collection 0,0,0,0,0,-1,-1,-1,-1,-1,-1
     *  16 map navigation serial,kind,at,lat*1e7,lon*1e7,uidhex (kind 1 = tap: walk, 2 = double tap: fly) or -
     *  17 heal run 0,0,0,0,0,uidhex  18 map camera -  19 guard ack,denied 0,0,busy 0
     */
    private void pollNow() throws IOException {
        String frame;
        synchronized (this) {
            String owner = uidHex;
            String[] fields = scriptedPoll != null ? scriptedPoll.clone() : ("0 0 " + owner + " "
                    + trainer + " - - - " + ASSIST_BITS + " 0 - 1 0 0 0,0,0,0,0,-1,-1,-1,-1,-1,-1 "
                    + nav() + " " + (owner.equals("-") ? "-" : "0,0,0,0,0," + owner) + " - 0,0,0,0")
                    .split(" ");
            // While the map shows, the game reports its camera each cycle: field 18 "at,heading*100",
            // stamped now (the script's heading, else north), so the joystick walks.
            if (fields.length == 18 && fields[10].equals("1"))
                fields[16] = SystemClock.elapsedRealtime() + "," + (fields[16].contains(",") ? fields[16].substring(fields[16].indexOf(',') + 1) : "0");
            if (fields.length == 18) {
                int comma = fields[17].indexOf(',');
                fields[17] = guardAck + (comma < 0 ? "" : fields[17].substring(comma));
            }
            frame = "POLL " + nonce + " " + String.join(" ", fields);
        }
        write(frame);
    }

    /** Field 16: the player's last tap on the map, or "-". */
    private String nav() {
        return navSerial == 0 || uidHex.equals("-") ? "-" : navSerial + "," + navKind + "," + navAt + ","
                + Math.round(lat * 1e7) + "," + Math.round(lon * 1e7) + "," + uidHex;
    }

    /** The account signed in to the game, kept in the POLLs that follow. */
    public void account(String uidHex, String trainer) throws IOException { poll(uidHex, trainer, lat, lon); }

    /** The player taps the map at this point: once to walk, twice to fly. */
    public synchronized void tapMap(double lat, double lon, boolean walk) throws IOException {
        navKind = walk ? 1 : 2;
        this.lat = Double.NaN;  // a new tap even on the same point
        poll(uidHex, trainer, lat, lon);
    }

    public boolean closed() { return closed; }

    private synchronized void write(String line) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    public void close() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) { }
    }
}
