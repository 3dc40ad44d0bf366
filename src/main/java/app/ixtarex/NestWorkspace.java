/*
 * A single process-wide object holds the nest catalogue, cached nest details and at most one
 * search job, and persists each to SharedPreferences so they survive restarts. Every server call
 * goes through perform(). It sets busy, runs a Work on one background thread, and applies the
 * Runnable it returns on the main thread, where fields change and listeners are notified. Calls
 * made while busy are dropped. A search is first saved as pending and then submitted. The accepted
 * job is polled from tick until it finishes, and a done job is recorded in JournalDb history and
 * followed by a catalogue refresh.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NestWorkspace {
    static final String ROOT = "/v1/nests/apps/";
    private static NestWorkspace instance;

    /**
     * run executes on the io thread and must not touch fields. The Runnable it returns is the
     * commit, applied on the main thread. Throwing skips the commit and records an error code
     * instead.
     */
    interface Work { Runnable run() throws Exception; }

    final Context context;
    final SharedPreferences prefs;
    /**
     * A single thread keeps server calls in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * Detail records are keyed by both the requested id and the record's own id, so either id
     * finds the same record.
     */
    private final Map<String, NestRecord> details = new HashMap<>();

    JSONObject capabilities;
    List<NestRecord> own = new ArrayList<>();
    List<NestRecord> published = new ArrayList<>();
    /**
     * Both timestamps use elapsedRealtime and drive the throttling in tick.
     */
    private long lastDetail;
    private long lastPoll;

    /**
     * pending is written before it is sent, so after a crash or failure it can be resent with the
     * same request_id.
     */
    JSONObject pending;
    String jobKind = "", error = "";
    JSONObject job;
    /**
     * version rises on every changed(), so a view can tell whether state moved since it last drew.
     */
    long version;
    boolean busy;

    static synchronized NestWorkspace get(Context c) {
        if (instance == null) instance = new NestWorkspace(c.getApplicationContext());
        return instance;
    }

    /**
     * If the pending JSON is corrupt, job is not read at all and error is preset. The two lists
     * are read separately from these.
     */
    private NestWorkspace(Context c) {
        context = c;
        prefs = c.getSharedPreferences("nest-workspace-v1", Context.MODE_PRIVATE);
        own = readList("own");
        published = readList("published");
        jobKind = prefs.getString("job_kind", "");
        try {
            String p = prefs.getString("pending", "");
            if (!p.isEmpty()) pending = new JSONObject(p);
            String j = prefs.getString("job", "");
            if (!j.isEmpty()) job = new JSONObject(j);
        } catch (JSONException ignored) { error = "nest_bad_response"; }
    }

    /**
     * Reading stops at the first unparsable entry, and only the records read before it are kept.
     */
    private List<NestRecord> readList(String key) {
        List<NestRecord> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(new NestRecord(a.getJSONObject(i), false));
        } catch (Exception ignored) {}
        return out;
    }

    private static String encode(List<NestRecord> items) {
        JSONArray out = new JSONArray();
        for (NestRecord n : items) out.put(n.json);
        return out.toString();
    }

    void listen(Runnable r) { listeners.add(r); }
    void unlisten(Runnable r) { listeners.remove(r); }
    /**
     * Listeners are iterated over a copy, so a listener may call listen or unlisten while being
     * notified.
     */
    private void changed() {
        version++;
        for (Runnable r : new ArrayList<>(listeners)) r.run();
    }

    /**
     * This returns false until a refresh has loaded capabilities, and also whenever Pro access is
     * missing or the server reports the service as unavailable.
     */
    boolean available(String operation) {
        if (!ProAccess.allowed(context) || capabilities == null
                || !capabilities.optBoolean("available")) return false;
        return capabilities.optBoolean(operation);
    }
    boolean active() {
        // A request that is saved but not yet accepted counts as active. So does a queued or
        // running job. Done, failed and cancelled jobs do not.
        return pending != null || (job != null && Arrays.asList("queued", "running")
                .contains(job.optString("status")));
    }
    double now() { return System.currentTimeMillis() / 1000.0; }

    private JSONObject post(String operation, JSONObject body) throws Exception {
        return ApiClient.signed(context, "POST", ROOT + operation, body);
    }

    /**
     * busy is cleared before the commit runs, so a commit may start follow-up work. Server errors
     * keep their own code, malformed JSON becomes nest_bad_response, and any other exception
     * becomes nest_network.
     */
    private void perform(Work operation) {
        if (busy) return;
        busy = true;
        error = "";
        changed();
        io.execute(() -> {
            try {
                Runnable commit = operation.run();
                ui.post(() -> { busy = false; commit.run(); changed(); });
            } catch (Exception e) {
                String code = e instanceof ApiClient.ApiException
                        ? ((ApiClient.ApiException) e).code
                        : (e instanceof JSONException ? "nest_bad_response" : "nest_network");
                ui.post(() -> {
                    busy = false;
                    error = code;
                    Log.i("IxtarexNests", "API_FAILED code=" + safeCode(code));
                    changed();
                });
            }
        });
    }

    /**
     * Only short lowercase codes reach the log; anything else is logged as "unknown".
     */
    private static String safeCode(String code) {
        return code != null && code.matches("[a-z_0-9]{1,60}") ? code : "unknown";
    }

    /**
     * The lists are fetched only when the server reports itself available. Otherwise the previous
     * own and published lists, and their stored copies, are kept while capabilities is replaced.
     */
    void refresh() {
        perform(() -> {
            JSONObject caps = post("capabilities", new JSONObject());
            NestRecord.schema(caps); NestRecord.bool(caps, "available"); NestRecord.number(caps, "server_time");
            List<NestRecord> ownList = null, publishedList = null;
            if (caps.optBoolean("available")) {
                ownList = loadPages("list");
                publishedList = loadPages("published");
            }
            List<NestRecord> finalOwn = ownList, finalPublished = publishedList;
            return () -> {
                capabilities = caps;
                if (finalOwn != null) {
                    own = finalOwn; published = finalPublished;
                    prefs.edit().putString("own", encode(finalOwn))
                            .putString("published", encode(finalPublished)).apply();
                }
                Log.i("IxtarexNests", "CAPABILITIES available=" + caps.optBoolean("available")
                        + " own=" + own.size() + " published=" + published.size());
            };
        });
    }

    /**
     * Pages are fetched by cursor, 50 records at a time, for at most 40 pages (2000 records). For
     * example, after=0 may return next=50, the next request uses after=50, and a null next ends
     * the loop. A repeated id, a next that does not increase, or a 41st page rejects the whole
     * load.
     */
    private List<NestRecord> loadPages(String operation) throws Exception {
        List<NestRecord> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        long after = 0;
        for (int pages = 0; pages < 40; pages++) {
            JSONObject page = post(operation, new JSONObject().put("after", after).put("limit", 50));
            for (NestRecord n : NestRecord.page(page)) {
                if (!seen.add(n.id)) throw NestRecord.bad();
                out.add(n);
            }
            if (page.isNull("next")) return out;
            long next = NestRecord.integer(page, "next", 1, 9_007_199_254_740_991L);
            if (next <= after) throw NestRecord.bad();
            after = next;
        }
        throw NestRecord.bad();
    }

    /**
     * Memory is checked first, then the stored JSON. A stored record found there is kept in
     * memory, and unreadable stored data yields null.
     */
    NestRecord cached(String id) {
        if (details.containsKey(id)) return details.get(id);
        try {
            String raw = prefs.getString("detail_" + NestRecord.ref(id), "");
            if (!raw.isEmpty()) {
                NestRecord n = new NestRecord(new JSONObject(raw), true);
                details.put(id, n); return n;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * The busy check comes before lastDetail is set, so the 60-second throttle only restarts when
     * a request actually goes out.
     */
    void detail(String id, Consumer<NestRecord> consumer) {
        if (busy) return;
        lastDetail = SystemClock.elapsedRealtime();
        perform(() -> {
            JSONObject response = post("detail", new JSONObject().put("id", id));
            NestRecord.schema(response);
            if (!id.equals(response.getString("requested_id"))) throw NestRecord.bad();
            NestRecord nest = new NestRecord(response.getJSONObject("nest"), true);
            return () -> {
                NestRecord old = details.get(nest.id);
                // A response older than the cached record is dropped without calling consumer.
                // Older means a lower revision, or the same revision with an earlier asOf.
                if (old != null && (old.revision > nest.revision
                        || (old.revision == nest.revision && old.asOf > nest.asOf))) return;
                details.put(id, nest);
                details.put(nest.id, nest);
                prefs.edit().putString("detail_" + id, nest.json.toString())
                        .putString("detail_" + nest.id, nest.json.toString()).apply();
                consumer.accept(nest);
                Log.i("IxtarexNests", "DETAIL id=" + nest.id + " revision=" + nest.revision
                        + " points=" + nest.points.size() + " route=" + nest.route.size());
            };
        });
    }

    /**
     * Polling an accepted job comes first, at most every 5 seconds; a job polled 4 seconds ago
     * falls through. A stale selected detail is then refetched at most once per 60 seconds. No
     * poll happens while a request is still pending.
     */
    void tick(String selected, Consumer<NestRecord> consumer) {
        long t = SystemClock.elapsedRealtime();
        if (busy) return;
        if (pending == null && active() && job != null && t - lastPoll >= 5_000) { poll(false); return; }
        NestRecord nest = selected == null ? null : cached(selected);
        if (nest != null && !nest.fresh(now()) && t - lastDetail >= 60_000)
            detail(selected, consumer);
    }

    /**
     * The request is saved with commit(), not apply(), so it is on disk before it is sent. If that
     * write fails, nothing is sent and nest_storage is shown.
     */
    void create(String kind, JSONObject body) {
        if (busy || active() || !available(kind)) return;
        try {
            body.put("request_id", UUID.randomUUID().toString());
            pending = new JSONObject().put("kind", kind).put("body", body);
            if (!prefs.edit().putString("pending", pending.toString()).commit()) {
                pending = null; error = "nest_storage"; changed(); return;
            }
            submit();
        } catch (JSONException e) { error = "nest_bad_response"; changed(); }
    }

    /**
     * An unsent request is resent first, then an active job is polled, and only otherwise is the
     * catalogue refreshed.
     */
    void retry() {
        if (busy) return;
        if (pending != null) submit();
        else if (active()) poll(false);
        else refresh();
    }

    private void submit() {
        JSONObject request = pending;
        if (request == null) return;
        perform(() -> {
            JSONObject created;
            try { created = post(request.getString("kind"), request.getJSONObject("body")); }
            catch (ApiClient.ApiException e) {
                // These statuses mean resending the same request would fail again, so the pending
                // copy is dropped, on the main thread where fields are changed. Network failures,
                // other statuses and "replayed" keep it for retry, and rethrowing still reports
                // the error.
                if (Arrays.asList(400, 403, 404, 409, 422).contains(e.status)
                        && !"replayed".equals(e.code))
                    ui.post(() -> { pending = null; prefs.edit().remove("pending").apply(); });
                throw e;
            }
            validateJob(created);
            return () -> {
                jobKind = request.optString("kind");
                pending = null;
                acceptJob(created);
                prefs.edit().remove("pending").putString("job_kind", jobKind).apply();
            };
        });
    }

    /**
     * Any missing field makes a get call throw JSONException, which perform reports as a bad
     * response. Done jobs also have their result rows checked.
     */
    static void validateJob(JSONObject job) throws JSONException {
        NestRecord.schema(job);
        if (!job.getString("job_id").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            throw NestRecord.bad();
        if (!Arrays.asList("queued", "running", "done", "failed", "cancelled")
                .contains(job.getString("status"))) throw NestRecord.bad();
        job.getJSONObject("progress");
        if ("done".equals(job.getString("status"))) NestRecord.jobRows(job);
    }

    /**
     * A failed job copies its own error code, or nest_job_failed when it has none.
     */
    private void acceptJob(JSONObject value) {
        job = value;
        lastPoll = SystemClock.elapsedRealtime();
        prefs.edit().putString("job", job.toString()).apply();
        Log.i("IxtarexNests", "JOB status=" + job.optString("status")
                + " stage=" + job.optJSONObject("progress").optString("stage"));
        if ("failed".equals(job.optString("status"))) error = job.optString("error", "nest_job_failed");
        if ("done".equals(job.optString("status"))) {
            String id = job.optString("job_id");
            // The preference flag and the scan of existing history both stop a done job from being
            // recorded twice, even across polls or restarts.
            if (!prefs.getBoolean("history_" + id, false)) {
                try {
                    JSONArray history = JournalDb.get(context).calculations();
                    boolean recorded = false;
                    for (int i = 0; i < history.length(); i++)
                        recorded |= id.equals(history.getJSONObject(i).optString("job_id"));
                    if (!recorded) JournalDb.get(context).calculation(new JSONObject()
                            .put("nest_apps", 1).put("job_id", id).put("kind", jobKind)
                            .put("nests", job.getJSONArray("nests")));
                    prefs.edit().putBoolean("history_" + id, true).apply();
                } catch (Exception ignored) { error = "nest_storage"; }
            }
            // The refresh waits 500 ms and re-posts itself while another operation holds busy,
            // because perform would otherwise drop it.
            ui.postDelayed(new Runnable() { public void run() {
                if (busy) ui.postDelayed(this, 500); else refresh();
            }}, 500);
        }
    }

    void poll(boolean cancel) {
        if (job == null || busy) return;
        lastPoll = SystemClock.elapsedRealtime();
        String id = job.optString("job_id");
        perform(() -> {
            // Cancel and status check share validation, and the reply must describe the same job
            // id that was sent.
            JSONObject response = post(cancel ? "jobs/cancel" : "jobs/get",
                    new JSONObject().put("job_id", id));
            validateJob(response);
            if (!id.equals(response.getString("job_id"))) throw NestRecord.bad();
            return () -> acceptJob(response);
        });
    }

    void gpx(NestRecord nest, Consumer<JSONObject> consumer) {
        if (!ProAccess.require(context)) return;
        perform(() -> {
            JSONObject response = post("gpx", new JSONObject().put("id", nest.id));
            NestRecord.schema(response);
            // A different canonical id or revision means the nest changed since it was shown, and
            // this is reported as nest_changed. GPX text over 1,000,000 characters, or a filename
            // not ending in ".gpx", is rejected as a bad response.
            if (!response.getString("id").equals(nest.canonical)
                    || NestRecord.integer(response, "revision", 1, 9_007_199_254_740_991L)
                    != nest.revision) throw new ApiClient.ApiException(409, "nest_changed");
            if (response.getString("gpx").length() > 1_000_000
                    || !response.getString("filename").endsWith(".gpx")) throw NestRecord.bad();
            return () -> consumer.accept(response);
        });
    }
}
