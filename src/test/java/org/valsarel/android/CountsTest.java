/*
 * Checks the home screen's two counters end to end against StandIn's servers, and checks their
 * labels in isolation. Live tests launch MainActivity fully and use Screen.await while background
 * work posts to the main looper. They tear down with pause, stop and destroy, plus StandIn.clear,
 * so the release folder starts empty for the next test.
 */
package org.valsarel.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CountsTest {
    private static final String PRESENCE = "https://gifapp.example/api/app-presence";
    private ActivityController<MainActivity> launch;

    private MainActivity launch() {
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        return launch.get();
    }

    @After
    public void close() throws Exception {
        // launch stays null when a test builds views directly, so only a launched activity is torn
        // down; the release folder is cleared either way.
        if (launch != null) launch.pause().stop().destroy();
        StandIn.clear();
    }

    @Test
    public void badgeShowsLiveUsersAndPauseSendsTheLeave() throws Exception {
        MainActivity home = launch();
        ActiveBadge badge = Screen.find(home.getWindow().getDecorView(), ActiveBadge.class, v -> true);
        Screen.await(() -> badge.getText().toString().equals("Şu an 1 kişi\nkullanıyor"));
        // Pausing should end the session; the server's activeSessions falling to 0 is the visible
        // proof.
        launch.pause();
        Screen.await(() -> {
            try {
                return StandIn.json(PRESENCE).getInt("activeSessions") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void downloadCountShowsTheStandInsNumber() throws Exception {
        StandIn.publish(46, "", StandIn.apk(1));
        // One download started with a fresh random device cookie counts as a new device, so the
        // expected number is read back from download-stats rather than assumed.
        StandIn.get("https://mertaydingif.example/downloads/ornek-gif/OrnekGIF-0.8.28-arm32.apk",
                "cdg_download_device=" + UUID.randomUUID());
        long downloaders = StandIn.json("https://mertaydingif.example/api/download-stats").getLong("downloaders");
        DownloadCountView count = launch().findViewById(R.id.home_download_count);
        Screen.await(() -> count.getText().toString().equals(downloaders + "\nAPK indirme başlangıcı"));
    }

    @Test
    public void labelsFollowStaleAndMissingCounts() {
        Context context = RuntimeEnvironment.getApplication();
        ActiveBadge badge = new ActiveBadge(context, () -> {});
        badge.setCount(1234);
        // Thousands are grouped with dots, so 1234 shows as 1.234.
        assertEquals("Şu an 1.234 kişi\nkullanıyor", badge.getText().toString());
        badge.setCount(null);
        assertEquals("1.234 kişi\nSon bilgi", badge.getText().toString());
        // Sixty-one seconds puts the last count beyond the one-minute window, so a further null
        // switches from the stale label to the no-connection label.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        badge.setCount(null);
        assertEquals("Sayaç\nbağlantısı yok", badge.getText().toString());

        DownloadCountView downloads = new DownloadCountView(context, () -> {});
        // With no value the number shows as a dash beside the failure text. Given 1234567 with the
        // same flags, the number is kept, grouped as 1.234.567, and the stale marker is appended.
        downloads.setState(null, true, false);
        assertEquals("—\nİndirme sayısı alınamadı", downloads.getText().toString());
        downloads.setState(1234567L, true, false);
        assertEquals("1.234.567\nAPK indirme başlangıcı · Son bilgi", downloads.getText().toString());
    }
}
