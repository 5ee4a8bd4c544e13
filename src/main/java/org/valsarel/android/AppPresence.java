/*
 * Reports this app's foreground session to a presence endpoint and polls it for the active-session
 * count, passing each result or null to a listener on the main thread. start picks or reuses a
 * session id kept in shared preferences. heartbeat then reschedules itself every two seconds on
 * the main Handler, sending a numbered heartbeat POST at most every ten seconds and a GET read
 * otherwise. Requests run one at a time on a static worker thread, and the generation counter
 * discards replies from an earlier start/stop cycle. stop sends a leave request and close ends the
 * object for good.
 */
package org.valsarel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AppPresence {
    private static final String PREFERENCES = "gif_presence_window";
    private static final String SESSION = "session_id";
    private static final String SEQUENCE = "sequence";
    private static final String LAST_LOCAL = "last_local";
    private static final long HEARTBEAT_MS = 10_000;
    private static final long POLL_MS = 2_000;
    private static final long LOCAL_WINDOW_MS = 60_000;
    /**
     * Guards the read-modify-write of session id, sequence and timestamp in the shared preferences
     * file, across all instances.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Static and single-threaded, so requests from every instance run in submission order, for
     * example a leave before a following heartbeat.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Consumer<Integer> listener;
    private final SharedPreferences state;
    private final Runnable tick = this::heartbeat;
    private boolean running;
    private boolean closed;
    private boolean inFlight;
    /**
     * Bumped by start and stop; a reply whose captured round no longer matches is discarded.
     */
    private int generation;
    private long heartbeatAt;
    private String sessionId;

    AppPresence(final Context context, final Consumer<Integer> listener) {
        this.listener = listener;
        state = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    void start() {
        if (closed || running) {
            return;
        }
        synchronized (STATE_LOCK) {
            final long now = System.currentTimeMillis();
            String id = state.getString(SESSION, "");
            final long last = state.getLong(LAST_LOCAL, 0);
            // The stored session is reused only if it was touched less than a minute ago by wall
            // clock. For example, last=1000 and now=50000 keeps the id, while now=70000 starts a
            // fresh UUID with the sequence reset to 0. A clock set backwards or a missing id also
            // starts a fresh one.
            if (now - last >= LOCAL_WINDOW_MS || now < last || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                state.edit().putString(SESSION, id).putLong(SEQUENCE, 0).putLong(LAST_LOCAL, now).apply();
            }
            sessionId = id;
        }
        running = true;
        generation++;
        heartbeatAt = 0;
        // Tells the listener there is no count yet until the first reply arrives.
        listener.accept(null);
        handler.removeCallbacks(tick);
        heartbeat();
    }

    /**
     * Also stamps LAST_LOCAL, so each heartbeat or leave keeps the session inside its one-minute
     * reuse window.
     */
    private long nextSequence() {
        synchronized (STATE_LOCK) {
            final long sequence = state.getLong(SEQUENCE, 0) + 1;
            state.edit().putLong(SEQUENCE, sequence).putLong(LAST_LOCAL, System.currentTimeMillis()).apply();
            return sequence;
        }
    }

    void stop() {
        if (!running) {
            return;
        }
        running = false;
        generation++;
        handler.removeCallbacks(tick);
        final String id = sessionId;
        // The id is captured now because a later start may replace sessionId before the worker
        // runs this leave.
        final long sequence = nextSequence();
        WORKER.execute(() -> request("leave", id, sequence));
    }

    void close() {
        if (closed) {
            return;
        }
        // stop does not check closed, so it runs first; after closed is set, start returns at
        // once.
        stop();
        closed = true;
        handler.removeCallbacks(tick);
    }

    private void heartbeat() {
        if (!running || closed) {
            return;
        }
        final int round = generation;
        // Rescheduling comes before the inFlight check so polling continues every 2 s even when
        // this tick sends nothing.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, POLL_MS);
        // Only one request is outstanding at a time; a tick during one simply waits for the next
        // poll.
        if (inFlight) {
            return;
        }
        inFlight = true;
        final long now = SystemClock.elapsedRealtime();
        // heartbeatAt of 0 forces a heartbeat, as after start or a failed beat. Otherwise, with
        // the last beat at 5000 ms, now=12000 gives a read and now=15000 gives a heartbeat.
        final boolean beat = heartbeatAt == 0 || now - heartbeatAt >= HEARTBEAT_MS;
        final String id = sessionId;
        // Reads carry sequence 0 and do not advance the stored counter.
        final long sequence = beat ? nextSequence() : 0;
        if (beat) heartbeatAt = now;
        WORKER.execute(() -> {
            final Integer result = request(beat ? "heartbeat" : "read", id, sequence);
            handler.post(() -> {
                inFlight = false;
                if (closed || !running) return;
                // A stop/start happened during the request: the result is dropped and the new
                // round begins now, because its first heartbeat was skipped while inFlight was
                // set.
                if (round != generation) {
                    handler.removeCallbacks(tick);
                    heartbeat();
                    return;
                }
                // A failed heartbeat is retried on the next 2 s tick instead of after ten seconds.
                if (beat && result == null) heartbeatAt = 0;
                listener.accept(result);
            });
        });
    }

    /**
     * Returns the active-session count, or null on a non-200 status, a body over 8192 bytes,
     * unexpected JSON or any exception.
     */
    private Integer request(final String action, final String id, final long sequence) {
        HttpURLConnection connection = null;
        try {
            final boolean read = "read".equals(action);
            connection = (HttpURLConnection) new URL("https://gifapp.example/api/app-presence").openConnection();
            // Redirects are not followed, so a redirect response gives a non-200 code and null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            connection.setRequestMethod(read ? "GET" : "POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("X-GifApp-App", "presence-v1");
            connection.setRequestProperty("Origin", "https://gifapp.example");
            connection.setRequestProperty("Cookie", "");
            connection.setRequestProperty("User-Agent", "GifAppGIF/" + BuildConfig.VERSION_NAME + " Presence");
            if (!read) {
                synchronized (STATE_LOCK) {
                    // Persist the stored sequence synchronously before sending.
                    state.edit().putLong(SEQUENCE, state.getLong(SEQUENCE, 0)).commit();
                }
                final JSONObject payload = new JSONObject();
                payload.put("sessionId", id);
                payload.put("action", action);
                payload.put("sequence", sequence);
                payload.put("versionCode", BuildConfig.VERSION_CODE);
                final byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (final OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            final ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (final InputStream input = connection.getInputStream()) {
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (response.size() + count > 8192) return null;
                    response.write(buffer, 0, count);
                }
            }
            final JSONObject json = new JSONObject(new String(
                    response.toByteArray(),
                    StandardCharsets.UTF_8
            ));
            // Accepts only a reply marked available that uses the 60-second foreground-session
            // measurement and includes a count.
            if (!json.optBoolean("available", false) ||
                    !"foreground_app_sessions_60s".equals(json.optString("measurement")) ||
                    !json.has("activeSessions")) {
                return null;
            }
            final long count = json.getLong("activeSessions");
            // Negative counts and counts too large for an int are rejected before the cast.
            if (count < 0 || count > Integer.MAX_VALUE) return null;
            return (int) count;
        } catch (final Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
