/*
 * Drives MainActivity step by step through Robolectric's controller to check the home layout, what
 * each button starts, and the dialogs that explain the counts. The controller is built once per
 * test and advanced in stages, so a test can inspect the screen after create but before resume.
 * The after-hook pauses, stops and destroys it. Buttons are found by their visible label, so
 * changing a label string breaks these tests.
 */
package org.valsarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);

    @After
    public void close() {
        launch.pause().stop().destroy();
    }

    private LinearLayout body() {
        // The first ScrollView in the tree is taken; its first child is the body, whose
        // orientation tells one column from two.
        ScrollView scroll = Screen.find(launch.get().getWindow().getDecorView(), ScrollView.class, v -> true);
        return (LinearLayout) scroll.getChildAt(0);
    }

    @Test
    public void opensWithCountsAndSwitchesToColumnsWhenWide() {
        MainActivity home = launch.create().get();
        ActiveBadge badge = Screen.find(home.getWindow().getDecorView(), ActiveBadge.class, v -> true);
        // Before resume no counter has reported, so the badge shows its no-connection text and the
        // download count shows its loading text.
        assertEquals("Sayaç\nbağlantısı yok", badge.getText().toString());
        assertEquals("—\nİndirme sayısı yükleniyor",
                home.<DownloadCountView>findViewById(R.id.home_download_count).getText().toString());
        launch.start().resume().visible();
        assertEquals(LinearLayout.VERTICAL, body().getOrientation());

        Configuration wide = new Configuration(home.getResources().getConfiguration());
        // At 800 dp in landscape the rebuild lays the body out horizontally, and the download
        // count must still be visible there.
        wide.screenWidthDp = 800;
        wide.orientation = Configuration.ORIENTATION_LANDSCAPE;
        launch.configurationChange(wide);
        assertEquals(LinearLayout.HORIZONTAL, body().getOrientation());
        assertTrue(home.findViewById(R.id.home_download_count).isShown());
    }

    private Intent click(String label) {
        Screen.text(launch.get().getWindow().getDecorView(), label).performClick();
        // Returns the next intent the click started, or null when the click only showed a dialog.
        return shadowOf(launch.get()).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        launch.setup();
        Intent channel = click("YouTube kanalım ↗");
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals("https://www.youtube.com/@mertaydinyt", channel.getDataString());
        assertEquals("https://mertaydingif.example/", click("GIF sitesini aç ↗").getDataString());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, click("Şekilli yazı klavyesi").getAction());
    }

    @Test
    public void tapsExplainTheCountsAndOpenTheSettingsList() {
        MainActivity home = launch.setup().get();
        Screen.find(home.getWindow().getDecorView(), ActiveBadge.class, v -> true).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("son 60 saniyede"));
        home.findViewById(R.id.home_download_count).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Son bilgi"));

        // The settings button starts no activity, so the intent is null and the latest dialog is
        // the settings list.
        assertNull(click("Ayarlar ve güncelleme"));
        assertEquals("Ayarlar ve güncelleme", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
