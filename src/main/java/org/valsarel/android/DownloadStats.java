/*
 * Polls a fixed JSON endpoint for the download count every 10 seconds while started and hands each
 * result to the listener on the main thread. Scheduling, flags and cached values are handled in
 * main-looper code, and only the HTTP request runs on a single worker thread. start and stop bump
 * a generation number, so a reply that returns after a stop or restart is dropped. A failed poll
 * reports the last good count marked stale if it is at most 60 seconds old, otherwise null. After
 * close() polling ends and start() returns without effect.
 */
package org.valsarel.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Sınırlı ve güvenli indirme sayacı istemcisi. */
final class DownloadStats {
    private static final String URL = "https://mertaydingif.example/api/download-stats";
    private static final long INTERVAL_MS = 10_000L;
    private static final long MAXIMUM_STALE_MS = 60_000L;
    private static final int MAXIMUM_RESPONSE_BYTES = 8192;

    static final class State {
        final Long count;
        final boolean stale;
        State(Long count, boolean stale) { this.count = count; this.stale = stale; }
    }

    private final Consumer<State> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable tick = this::refresh;
    private boolean running;
    private boolean closed;
    /**
     * Set when a request is submitted and cleared only when its reply is handled, so at most one
     * request is outstanding.
     */
    private boolean inFlight;
    /**
     * Incremented by start and stop; a reply is used only if its request began under the current
     * value.
     */
    private int generation;
    private Long lastCount;
    /**
     * elapsedRealtime of the last good reply; 0 before any, when lastCount is also null, so an
     * early failure shows no number.
     */
    private long lastReceived;

    DownloadStats(Consumer<State> listener) { this.listener = listener; }

    void start() {
        // A repeated start while running is ignored, so no second polling chain is created.
        if (closed || running) return;
        running = true;
        generation++;
        refresh();
    }

    void stop() {
        running = false;
        generation++;
        // Removing the tick ends the polling chain; a request already running still finishes, but
        // its reply fails the generation check.
        handler.removeCallbacks(tick);
    }

    void close() {
        closed = true;
        stop();
        // shutdownNow interrupts the worker; a reply that still posts is ignored because closed is
        // set.
        worker.shutdownNow();
    }

    private void refresh() {
        if (!running || closed) return;
        // The next tick is scheduled before the in-flight check, so polling keeps its 10-second
        // rhythm even while a slow request blocks new ones.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
        // A tick that finds the previous request unanswered sends nothing; the tick just scheduled
        // tries again.
        if (inFlight) return;
        inFlight = true;
        int expected = generation;
        worker.execute(() -> {
            State next = request();
            handler.post(() -> {
                inFlight = false;
                if (closed || !running || expected != generation) return;
                long now = SystemClock.elapsedRealtime();
                if (next != null) {
                    lastCount = next.count;
                    lastReceived = now;
                    listener.accept(next);
                } else {
                    // Example: last good count 500 received 45s ago gives State(500, stale);
                    // received 75s ago gives State(null, stale).
                    Long display = now - lastReceived <= MAXIMUM_STALE_MS ? lastCount : null;
                    listener.accept(new State(display, true));
                }
            });
        });
    }

    private State request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(URL).openConnection();
            // Redirects are not followed, so any 3xx response becomes a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Cookie", "");
            connection.setRequestProperty("User-Agent", "MertAydinGIF/" + BuildConfig.VERSION_NAME + " DownloadCount");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream source = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // A body over 8192 bytes aborts the read and counts as a failure instead of
                    // being truncated.
                    if (bytes.size() + read > MAXIMUM_RESPONSE_BYTES) return null;
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // The reply must state available as true and name the expected measurement; anything
            // else is a failure.
            if (!object.optBoolean("available") || !"unique_browser_download_starts".equals(object.optString("measurement"))) return null;
            Object raw = object.get("downloaders");
            // Only JSON integers pass; decimals and strings are rejected, and a missing key makes
            // get throw, which the catch turns into null.
            if (!(raw instanceof Integer) && !(raw instanceof Long)) return null;
            long value = ((Number) raw).longValue();
            // The upper bound is 2^53−1, the largest integer a double holds exactly.
            if (value < 0L || value > 9_007_199_254_740_991L) return null;
            // The server's own stale flag passes through; when absent the count is treated as
            // fresh.
            return new State(value, object.optBoolean("stale", false));
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
