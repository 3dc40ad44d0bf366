/*
 * Plays event sounds one at a time from bundled MP3 assets. Each request becomes an Event stamped
 * with its sample id and time, then is posted to the main thread. All queue, player and checker
 * state is touched there. The queue holds at most four events. Every event must pass allowed when
 * queued, before loading, after preparing and on each 100 ms check, so a sound that becomes too
 * old or muted, or whose game or owner goes away, is skipped or cut off. finish releases the
 * player and calls start to take the next event.
 */
package app.ixtarex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;

final class PokemonSounds {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ArrayDeque<Event> queue = new ArrayDeque<>();

    private static MediaPlayer player;
    private static Event active;

    /**
     * Reschedules itself every 100 ms while a sound plays; finish removes any pending run.
     */
    private static final Runnable checker = PokemonSounds::check;

    /**
     * The id is recorded as seen before the enabled check, so an event heard while disabled will
     * not play after the sound is enabled. A repeat of the same event, owner and id stops at
     * remember.
     */
    static void confirmed(Context context, int event, String owner, String id) {
        main.post(() -> {
            if (!CaptureBridge.resultOwnerCurrent(owner) || !GameVisibility.visible(context))
                return;
            // Copied because the set returned by getStringSet must not be modified in place.
            LinkedHashSet<String> seen = new LinkedHashSet<>(FeedStore.prefs(context)
                    .getStringSet("pokemon_sound_seen_v1", Collections.emptySet()));
            if (!PokemonSoundPolicy.remember(seen, owner, id, event)) return;
            FeedStore.prefs(context).edit()
                    .putStringSet("pokemon_sound_seen_v1", seen)
                    .apply();
            if (!PokemonSoundSettings.enabled(context, event)) return;
            enqueue(new Event(context, event, owner, false));
        });
    }

    /**
     * Bit 1 wins only when the mighty sound is enabled. Example: type 3 with mighty disabled gives
     * SHINY_CAPTURED, type 4 alone gives HEAL, and type 0 gives -1 and posts nothing.
     */
    static void presented(Context context, int type, String owner, String id) {
        // Bit 1: mighty catch, bit 2: confirmed shiny, bit 4: heal notice.
        int event = (type & 1) != 0
                && PokemonSoundSettings.enabled(context, PokemonSoundSettings.MIGHTY)
                ? PokemonSoundSettings.MIGHTY
                : (type & 2) != 0
                ? PokemonSoundSettings.SHINY_CAPTURED
                : (type & 4) != 0
                ? PokemonSoundSettings.HEAL : -1;
        if (event < 0) return;
        main.post(() -> {
            // A heal sound is skipped while anything else is playing or queued.
            if (event == PokemonSoundSettings.HEAL
                    && (player != null || !queue.isEmpty())) return;
            if (!CaptureBridge.resultOwnerCurrent(owner)) return;
            enqueue(new Event(context, event, owner, false));
        });
    }

    static boolean preview(Context context, int event) {
        // Checked on the caller's thread so the caller gets an immediate answer. A fresh Event is
        // built inside the post, re-reading the sample id and timestamp.
        Event candidate = new Event(context, event, "", true);
        if (!allowed(candidate)) return false;
        main.post(() -> {
            // Stopping first makes repeated listens restart the preview instead of queueing
            // copies.
            stopPreview();
            enqueue(new Event(context, event, "", true));
        });
        return true;
    }

    static boolean allowed(Event event) {
        AudioManager audio = event.appContext.getSystemService(AudioManager.class);
        NotificationManager notifications =
                event.appContext.getSystemService(NotificationManager.class);
        // An event older than 8000 ms fails here. Because check re-runs this, playback is cut
        // about 8 s after the request. Previews skip the enabled, owner and visibility tests but
        // not the volume tests. Galar passes respectsRinger false, so it plays in silent mode and
        // under do-not-disturb.
        return audio != null
                && SystemClock.elapsedRealtime() - event.at < 8000
                && PokemonSoundPolicy.eligible(
                        event.preview || PokemonSoundSettings.enabled(
                                event.appContext, event.event),
                        event.preview || CaptureBridge.resultOwnerCurrent(event.owner),
                        event.preview || GameVisibility.visible(event.appContext),
                        audio.isStreamMute(AudioManager.STREAM_MUSIC),
                        audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                        event.event != PokemonSoundSettings.GALAR,
                                audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL,
                                notifications != null && notifications.getCurrentInterruptionFilter()
                                == NotificationManager.INTERRUPTION_FILTER_NONE);
    }

    private static void enqueue(Event event) {
        if (!allowed(event)) return;
        // A fifth pending event evicts the oldest one.
        if (queue.size() == 4) queue.removeFirst();
        queue.addLast(event);
        start();
    }

    private static void start() {
        // Only one player exists at a time; later events wait until finish calls start again.
        if (player != null) return;
        while (!queue.isEmpty()) {
            Event event = queue.removeFirst();
            if (!allowed(event)) continue;
            MediaPlayer next = new MediaPlayer();
            // Set before loading so the listener identity checks and the catch cleanup see this
            // player as current.
            player = next;
            active = event;
            try (AssetFileDescriptor descriptor = event.appContext.getAssets().openFd(
                    "pokemon-sounds/" + event.id + ".mp3")) {
                next.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                next.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                next.setOnPreparedListener(ready -> {
                    // A prepare callback from a player that was already finished or replaced is
                    // ignored.
                    if (player != ready) return;
                    if (!allowed(event)) {
                        finish(ready);
                        return;
                    }
                    try {
                        ready.start();
                        Log.i("IxtarexAudio", "START event="
                                + event.event + " sample=" + event.id
                                + " preview=" + event.preview);
                        // Polling begins only once playback has actually started.
                        main.postDelayed(checker, 100);
                    } catch (RuntimeException ignored) {
                        finish(ready);
                    }
                });
                next.setOnCompletionListener(PokemonSounds::finish);
                next.setOnErrorListener((failed, which, extra) -> {
                    Log.w("IxtarexAudio", "ERROR event="
                            + event.event + " code=" + which);
                    finish(failed);
                    // Returning true marks the error handled, so the completion listener is not
                    // also invoked.
                    return true;
                });
                next.prepareAsync();
                return;
            } catch (Exception ignored) {
                // After a load failure the loop moves on to the next queued event.
                if (player == next) {
                    player = null;
                    active = null;
                }
                next.release();
                Log.w("IxtarexAudio", "LOAD_FAILED event=" + event.event);
            }
        }
    }

    private static void check() {
        if (player == null) return;
        if (!allowed(active)) {
            finish(player);
            return;
        }
        main.postDelayed(checker, 100);
    }

    private static void finish(MediaPlayer expected) {
        // Callbacks from a player that is no longer current do nothing, so a late or repeated
        // finish cannot release the wrong player.
        if (player != expected) return;
        main.removeCallbacks(checker);
        player = null;
        active = null;
        try {
            expected.release();
        } catch (RuntimeException ignored) {
        }
        // Chains straight into the next queued event, if any.
        start();
    }

    static void stopPreview() {
        // Touches the queue and player directly instead of posting, unlike stopEvent and clear.
        // Its callers (preview's posted task and the picker's UI callbacks) already run on the
        // main thread.
        queue.removeIf(event -> event.preview);
        if (active != null && active.preview) finish(player);
    }

    static void stopEvent(int event) {
        main.post(() -> {
            queue.removeIf(candidate -> candidate.event == event);
            if (active != null && active.event == event) finish(player);
        });
    }

    static void clear() {
        main.post(() -> {
            queue.clear();
            if (player != null) finish(player);
        });
    }

    private static final class Event {
        final Context appContext;
        final int event;
        final String owner;
        final boolean preview;
        final String id;
        final long at;

        Event(Context context, int event, String owner, boolean preview) {
            // Keeps only the application context, so a queued event holds no reference to the
            // caller's activity or view.
            this.appContext = context.getApplicationContext();
            this.event = event;
            this.owner = owner;
            this.preview = preview;
            // The sample is fixed when the event is created; a later change of choice does not
            // affect an event already queued.
            this.id = PokemonSoundSettings.choice(context, event);
            this.at = SystemClock.elapsedRealtime();
        }
    }
}
