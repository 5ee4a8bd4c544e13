/*
 * Runs the updater through MainActivity against StandIn's release folder: the start-up gate,
 * manual checks, mandatory releases, refused downloads and the stored download choice. It also
 * tests the UpdateCompatibility rules directly. Each launch seeds files/updates/update.apk with
 * known bytes, so a refused download can be shown to leave that file in place. ArchiveSigners
 * shadows the package manager so a test can set the signer read from the downloaded archive. The
 * after-hook resets that signer and clears the release folder.
 */
package org.valsarel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveSigners.class)
public class UpdaterTest {
    private static final byte[] EARLIER = "önceki güncelleme".getBytes(StandardCharsets.UTF_8);
    private ActivityController<MainActivity> launch;

    @After
    public void close() throws Exception {
        // Teardown runs only for a launched activity; the signer override and the published
        // release are reset either way, so no test inherits them.
        if (launch != null) launch.pause().stop().destroy();
        ArchiveSigners.archive = null;
        StandIn.clear();
    }

    private MainActivity launch() throws Exception {
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        File updates = new File(launch.get().getFilesDir(), "updates");
        updates.mkdirs();
        // The earlier update is written right after setup, before a download the test starts can
        // finish.
        Files.write(new File(updates, "update.apk").toPath(), EARLIER);
        return launch.get();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private void settings(int item) {
        Screen.text(launch.get().getWindow().getDecorView(), "Ayarlar ve güncelleme").performClick();
        shadowOf(latest()).clickOnItem(item);
    }

    /** Downloads the offered release and waits for the message that ends it. */
    private ProgressDialog downloadOffer(String expected) {
        // The offer appears first, and its positive button starts the download. The helper waits
        // for the closing message, then picks the progress dialog out of every dialog shown.
        Screen.await(() -> title(latest()).equals("Yeni sürüm: 0.8.28"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.await(() -> message(latest()).equals(expected));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().orElseThrow();
        assertEquals("Güncelleme indiriliyor", title(progress));
        return progress;
    }

    private void assertEarlierUpdateKept() throws Exception {
        try (InputStream in = launch.get().getContentResolver()
                .openInputStream(Uri.parse("content://org.valsarel.android.updates/update.apk"))) {
            assertArrayEquals(EARLIER, in.readAllBytes());
        }
        // Exactly one file in updates means the refused download left nothing beside update.apk.
        assertEquals(1, new File(launch.get().getFilesDir(), "updates").list().length);
    }

    @Test
    public void startGatesUntilTheCheckEndsThenOffersTheNewerRelease() throws Exception {
        StandIn.publish(46, "", StandIn.apk(1));
        launch();
        // Once the offer shows, the first dialog shown is the gate. It is titled update required
        // and still says the check is running. Its positive button is disabled, and it is no
        // longer showing because this release is optional.
        Screen.await(() -> title(latest()).equals("Yeni sürüm: 0.8.28"));
        AlertDialog gate = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Güncelleme gerekli", title(gate));
        assertTrue(message(gate).startsWith("En güncel sürüm kontrol ediliyor."));
        assertFalse(gate.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(gate.isShowing());
    }

    @Test
    public void manualCheckReportsFailureThenLatestInstalled() throws Exception {
        launch();
        // Waits until the latest dialog has closed before opening the settings.
        Screen.await(() -> !latest().isShowing());
        settings(0);
        // With nothing published the release fetch gets HTTP 404, and the manual check reports
        // that status.
        Screen.await(() -> message(latest()).equals("Güncelleme kontrol edilemedi. Sunucu yanıtı: HTTP 404"));
        // A release at 45 is not offered, so the check reports the latest version installed; the
        // 46 used elsewhere is offered.
        StandIn.publish(45, "", StandIn.apk(1));
        settings(0);
        Screen.await(() -> message(latest()).equals("Bu cihazda en güncel sürüm kurulu."));
    }

    @Test
    public void mandatoryReleaseKeepsTheGateClosed() throws Exception {
        StandIn.publish(46, ",\"mandatory\":true", StandIn.apk(1));
        launch();
        // With mandatory set, the gate shows a must-install message, stays open, and cannot be
        // cancelled.
        Screen.await(() -> message(latest()).startsWith("Devam etmek için 0.8.28 sürümünü kurmalısın."));
        AlertDialog gate = latest();
        assertEquals("Güncelleme gerekli", title(gate));
        assertTrue(gate.isShowing());
        assertFalse(shadowOf(gate).isCancelable());
    }

    @Test
    public void downloadRefusesAnApkWhoseHashChanged() throws Exception {
        byte[] apk = StandIn.apk(1);
        StandIn.publish(46, "", apk);
        launch();
        Screen.await(() -> title(latest()).equals("Yeni sürüm: 0.8.28"));
        // The published file changes after its size and hash were announced.
        apk[apk.length / 2] ^= 1;
        Files.write(StandIn.RELEASE.resolve("OrnekGIF-0.8.28-arm32.apk"), apk);
        // The expected message says installing failed because the APK is missing or its check code
        // does not match, so installation never started.
        downloadOffer("Güncelleme kurulamadı. APK eksik veya doğrulama kodu uyuşmuyor. Kurulum başlatılmadı.");
        assertEarlierUpdateKept();
    }

    @Test
    public void downloadShowsProgressAndRefusesAForeignSigner() throws Exception {
        SigningInfo signers = new SigningInfo();
        // The archive matches the offer's package name and version code 46, so the signer, made of
        // the bytes 1, 2 and 3, is the only thing that differs.
        shadowOf(signers).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        PackageInfo archive = new PackageInfo();
        archive.packageName = "org.valsarel.android";
        archive.setLongVersionCode(46);
        archive.signingInfo = signers;
        ArchiveSigners.archive = archive;
        StandIn.publish(46, "", StandIn.apk(1));
        launch();
        ProgressDialog progress = downloadOffer("Güncelleme kurulamadı. APK imzası güvenilir değil.");
        // Progress reached 100 before the refusal, so the signer check runs after the whole file
        // has arrived, and the progress dialog is closed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEarlierUpdateKept();
    }

    @Test
    public void downloadChoiceIsStoredAndChecksAgain() throws Exception {
        StandIn.publish(46, "", StandIn.apk(1));
        MainActivity home = launch();
        Screen.await(() -> title(latest()).equals("Yeni sürüm: 0.8.28"));
        // Declines the offer; settings item 1 then opens the download-choice list.
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settings(1);
        AlertDialog choice = latest();
        assertEquals("Zorunlu güncelleme • İndirme bağlantısı", title(choice));
        shadowOf(choice).clickOnItem(1);
        // Choosing item 1 stores automatic_mode as 1 and checks again, and the toast shows the 46
        // release downloading on its own.
        assertEquals(1, home.getSharedPreferences("ornek_gif_updates", 0).getInt("automatic_mode", 0));
        Screen.await(() -> "Yeni sürüm otomatik indiriliyor: 0.8.28".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void compatibilityRules() {
        String[] arm64 = {"arm64-v8a", "armeabi-v7a", "armeabi"};
        // A device that lists arm64-v8a before armeabi-v7a moves an installed arm folder to the
        // arm64 build.
        assertEquals("arm64", UpdateCompatibility.targetAbi(arm64, "arm"));
        assertEquals("x86_64", UpdateCompatibility.targetAbi(new String[] {"x86_64", "x86"}, ""));
        // No listed ABI has a build, so the installed arm folder maps to arm32.
        assertEquals("arm32", UpdateCompatibility.targetAbi(new String[] {"mips"}, "arm"));
        assertTrue(UpdateCompatibility.needsRepair(arm64, "arm"));
        assertFalse(UpdateCompatibility.needsRepair(arm64, "arm64"));
        // An empty installed name is unknown and never needs repair.
        assertFalse(UpdateCompatibility.needsRepair(arm64, ""));
        assertTrue(UpdateCompatibility.offer(46, 45, false));
        assertFalse(UpdateCompatibility.offer(45, 45, false));
        // An equal release is offered only when a repair is needed; a lower release is never
        // offered.
        assertTrue(UpdateCompatibility.offer(45, 45, true));
        assertFalse(UpdateCompatibility.offer(44, 45, true));
    }
}
