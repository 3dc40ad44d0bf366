/*
 * Stand-in for the game with its injected engine, used when running under Robolectric here (the
 * start's `engine` actions); not part of the app. It runs in the app's JVM and:
 *  - plays the game's process in the device folder of the su stand-in ($IXTAREX_DEVICE, default
 *    target/device): proc/PID/cmdline "com.nianticlabs.pokemongo" and proc/PID/stat, plus the
 *    game's data/data/.../shared_prefs folder; close() ends that process, and when the app stops
 *    it (am force-stop, kill) the engine drops its connection as the real one would;
 *  - connects to CaptureBridge on 127.0.0.1:CaptureChannelAuth.PORT and does the real handshake:
 *    WELCOME 11 S  ->  AUTH C HMAC(key, "client S C")  ->  AUTHOK HMAC(key, "server S C") (checked)
 *    ->  READY S CAPABILITIES, with the app's key from CaptureIdentity.key(context);
 *  - sends the frames the user scripts (send), and repeats the last POLL every second, as the
 *    engine polls all the time (the app drops a silent session after 3.5 s);
 *  - keeps every line the app sends in `received`, for the start to print as "engine< LINE"; a
 *    line identical to the last one kept of the same kind (the CONTROL repeated for every POLL)
 *    is not kept again.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EngineStandIn {
    static final String GAME = "com.nianticlabs.pokemongo";
    /** The hello capability list, exactly as CaptureProtocol.requireReady accepts it. */
    static final String CAPABILITIES = "inventory1,league1,shiny1,encstats1,notice1,galar1,"
            + "shinyeco1,shinyview1,shinyview2,bulktransfer1,raidtransfer1,shinywait1,gymflow2,"
            + "rocketroute1,maxroute1,raidroute1,feedroute1,mighty1,sounds1,noticecompact1,"
            + "routehud1,xferrules1,shinymaprestore1,shinyopen1,photos1,detailcard1,researchdiag1,"
            + "rocketradar1,rocketballoon1,transferinventory1,galarassist1,smartswap1";
    /** POLL capability bits of poll(): 0x40 map visibility, 0x200 map navigation (taps). */
    static final long POLL_BITS = 0x40 | 0x200;

    /** Every line the app sent (see the top); StartOutside prints it. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> lastKept = new HashMap<>();
    private final Socket socket = new Socket();
    private final File process;
    private final String nonce;
    private volatile String lastPoll;
    private volatile boolean closed;
    private long navSerial;

    private EngineStandIn(File process, Socket connected, String nonce) throws IOException {
        this.process = process;
        this.nonce = nonce;
        lastPoll = "POLL " + nonce + " 0 0 - - - - - 0 0";
        Thread reader = new Thread(() -> read(connected), "EngineStandInRead");
        reader.setDaemon(true);
        reader.start();
        Thread poller = new Thread(this::keepPolling, "EngineStandInPoll");
        poller.setDaemon(true);
        poller.start();
    }

    /** Starts the game's process and connects its engine to the app; throws when the app refuses. */
    public static EngineStandIn connect(Context context) throws Exception {
        byte[] key = CaptureIdentity.key(context.getApplicationContext());
        File device = new File(System.getenv().getOrDefault("IXTAREX_DEVICE", "target/device"));
        File process = gameProcess(device);
        if (!new File(device, "data/local/tmp/ixtarex-capture/libpokeshun_bridge.so").isFile())
            System.out.println("engine: note: no engine is installed in " + device
                    + "/data/local/tmp/ixtarex-capture (the app's preparation did not run or failed)");
        Socket socket = new Socket();
        long until = System.currentTimeMillis() + 5_000;  // real time: the looper's clock may stand still
        while (true) {
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", CaptureChannelAuth.PORT), 1_000);
                break;
            } catch (IOException refused) {
                socket.close();
                if (System.currentTimeMillis() > until)
                    throw new IOException("engine: the app does not listen on 127.0.0.1:"
                            + CaptureChannelAuth.PORT + " (is the overlay service running?)", refused);
                Thread.sleep(200);
                socket = new Socket();
            }
        }
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5_000);
            InputStream input = socket.getInputStream();
            String line = CaptureProtocol.readLine(input);
            System.out.println("engine< " + line);
            String[] welcome = line.split(" ", -1);
            if (welcome.length != 3 || !"WELCOME".equals(welcome[0])
                    || !CaptureChannelAuth.validNonce(welcome[2]))
                throw new IOException("engine: unexpected welcome: " + line);
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String mine = CaptureChannelAuth.hex(random);
            write(socket, "AUTH " + mine + " " + CaptureChannelAuth.proof(key, "client", welcome[2], mine));
            line = CaptureProtocol.readLine(input);
            System.out.println("engine< " + line);
            String[] ok = line.split(" ", -1);
            if (ok.length != 2 || !"AUTHOK".equals(ok[0])
                    || !CaptureChannelAuth.verify(key, "server", welcome[2], mine, ok[1]))
                throw new IOException("engine: the app's AUTHOK proof does not verify");
            write(socket, "READY " + welcome[2] + " " + CAPABILITIES);
            socket.setSoTimeout(0);
            System.out.println("engine: authenticated; session " + welcome[2]);
            return new EngineStandIn(process, socket, welcome[2]);
        } catch (IOException | RuntimeException failure) {
            socket.close();
            throw failure;
        }
    }

    /**
     * Sends a line from the user. "poll UIDHEX TRAINER [LAT LON [walk|fly]]" sends poll(...);
     * any other line is a protocol frame: the session's nonce is put in as its second field
     * ("RESULT ..." goes out as "RESULT NONCE ..."). A POLL becomes the one repeated every second.
     */
    public void send(String line) throws IOException {
        String[] words = line.trim().split(" +");
        if (words[0].equals("poll")) {
            if (words.length != 3 && words.length != 5 && words.length != 6)
                throw new IllegalArgumentException("poll UIDHEX TRAINER [LAT LON [walk|fly]]");
            boolean position = words.length >= 5;
            poll(words[1], words[2], position ? Double.parseDouble(words[3]) : Double.NaN,
                    position ? Double.parseDouble(words[4]) : Double.NaN,
                    words.length == 6 && words[5].equals("fly"));
            return;
        }
        String[] parts = line.trim().split(" ", 2);
        String frame = parts.length > 1 && parts[1].startsWith(nonce) ? line.trim()
                : parts[0] + " " + nonce + (parts.length > 1 ? " " + parts[1] : "");
        if (parts[0].equals("POLL")) lastPoll = frame;
        write(socket, frame);
    }

    /**
     * Sends a POLL reporting the signed-in account (uid as lowercase hex of its bytes, trainer
     * name) and, when latitude and longitude are numbers, a tap on the game's map at that point
     * (walk there, or fly on a double tap), as CaptureBridge parses it:
     *   POLL NONCE 0 0 UIDHEX TRAINER - - - 576 0 - 1 0 0 0,0,0,0,0,-1,-1,-1,-1,-1,-1 NAV
     * fields: 2 spin code, 3 spin count, 4 uid hex, 5 trainer, 6-8 provider id, game subject and
     * identity provider (unknown), 9 capability bits (POLL_BITS), 10 assist status, 11 raid
     * preview (none), 12 map visible, 13-14 heal code and count, 15 the eleven collection counters,
     * 16 map navigation SERIAL,KIND(1 walk, 2 fly),ELAPSED_MS,LAT*1e7,LON*1e7,UIDHEX or "-".
     */
    public synchronized void poll(String uidHex, String trainer, double latitude, double longitude,
            boolean fly) throws IOException {
        String nav = "-";
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            navSerial++;
            nav = navSerial + "," + (fly ? 2 : 1) + "," + SystemClock.elapsedRealtime() + ","
                    + Math.round(latitude * 1e7) + "," + Math.round(longitude * 1e7) + "," + uidHex;
        }
        send("POLL " + nonce + " 0 0 " + uidHex + " " + trainer + " - - - " + POLL_BITS
                + " 0 - 1 0 0 0,0,0,0,0,-1,-1,-1,-1,-1,-1 " + nav);
    }

    /** Lowercase hex of a uid's UTF-8 bytes, the form of POLL field 4. */
    public static String hex(String uid) {
        return CaptureChannelAuth.hex(uid.getBytes(StandardCharsets.UTF_8));
    }

    /** Closes the connection and ends the game's process. */
    public void close() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) { }
        delete(process);
    }

    private void read(Socket connected) {
        try {
            InputStream input = connected.getInputStream();
            while (!closed) {
                String line = CaptureProtocol.readLine(input);
                String kind = line.split(" ", 2)[0];
                synchronized (lastKept) {
                    if (line.equals(lastKept.get(kind))) continue;
                    lastKept.put(kind, line);
                }
                received.add(line);
            }
        } catch (IOException error) {
            if (!closed) System.out.println("engine: the app closed the connection (" + error.getMessage() + ")");
        } finally {
            closed = true;
            try { connected.close(); } catch (IOException ignored) { }
        }
    }

    private void keepPolling() {
        while (!closed) {
            try {
                Thread.sleep(1_000);
                if (closed) return;
                if (!process.isDirectory()) {
                    System.out.println("engine: the game's process was stopped; the engine disconnects");
                    closed = true;
                    socket.close();
                    return;
                }
                write(socket, lastPoll);
            } catch (InterruptedException | IOException stop) {
                return;
            }
        }
    }

    private static void write(Socket socket, String line) throws IOException {
        synchronized (socket) {
            OutputStream output = socket.getOutputStream();
            output.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            output.flush();
        }
    }

    /** The game's played process: the one already in the device folder, or a new one. */
    private static File gameProcess(File device) throws IOException {
        File proc = new File(device, "proc");
        File[] entries = proc.listFiles();
        if (entries != null) for (File entry : entries) {
            File cmdline = new File(entry, "cmdline");
            if (entry.getName().matches("[1-9][0-9]*") && cmdline.isFile()
                    && new String(Files.readAllBytes(cmdline.toPath()), StandardCharsets.UTF_8)
                    .split("\0")[0].equals(GAME)) return entry;
        }
        File entry;
        SecureRandom random = new SecureRandom();
        do entry = new File(proc, Integer.toString(2_000 + random.nextInt(30_000)));
        while (entry.exists());
        if (!entry.mkdirs()) throw new IOException("engine: cannot create " + entry);
        String pid = entry.getName();
        Files.write(new File(entry, "cmdline").toPath(), (GAME + "\0").getBytes(StandardCharsets.UTF_8));
        // Field 22 is the start time in clock ticks since boot.
        StringBuilder stat = new StringBuilder(pid + " (" + GAME.substring(GAME.length() - 15) + ") S 1 " + pid + " 0");
        for (int field = 7; field <= 21; field++) stat.append(" 0");
        stat.append(' ').append(SystemClock.elapsedRealtime() / 10);
        for (int field = 23; field <= 52; field++) stat.append(" 0");
        Files.write(new File(entry, "stat").toPath(), (stat + "\n").getBytes(StandardCharsets.UTF_8));
        new File(device, "data/data/" + GAME + "/shared_prefs").mkdirs();
        System.out.println(String.format(Locale.ROOT, "engine: the game runs as process %s in %s", pid, device));
        return entry;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
