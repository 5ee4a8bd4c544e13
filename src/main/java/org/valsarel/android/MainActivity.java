/*
 * Builds the home screen with one callback per tap target, then ties three helpers to the
 * activity's life: AppPresence feeds the live-user badge, DownloadStats feeds the download count,
 * and AppUpdater handles releases. The helpers are created in onCreate after setContentView. They
 * are started or resumed in onResume, stopped or paused in onPause, and closed in onDestroy.
 * Tapping a count opens a dialog that explains it. The settings tap offers either a manual update
 * check or the updater's own settings.
 */
package org.valsarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/** The launcher: the home screen, its live counts and the updater, tied to this activity's life. */
public final class MainActivity extends Activity {
    private CreatorHomeView home;
    private AppPresence presence;
    private DownloadStats stats;
    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The seven callbacks are passed by position, so reordering these lambdas rewires which
        // home button does what. HomeTest checks that the two links, the keyboard-settings button
        // and the settings list each reach their target.
        home = new CreatorHomeView(this,
                () -> view("https://www.youtube.com/@mertaydinyt"),
                () -> view("https://mertaydingif.example/"),
                () -> explain("Şu an kullananlar", "Bu sayı, desteklenen sürümlerde son 60 saniyede "
                        + "ön planda açık olan uygulama oturumlarının tahminidir. Bağlantı koparsa son "
                        + "bilgi bir dakikaya kadar gösterilir."),
                () -> explain("İndirme sayısı", "Bu sayı, APK indirmesini tarayıcıdan başlatan "
                        + "benzersiz cihazların sayısıdır. \"Son bilgi\", en son alınan değeri gösterir."),
                () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)),
                this::settings,
                () -> startActivity(new Intent(this, YouTubeActivity.class)));
        setContentView(home);
        // Passed as method references, so each helper reports its value straight to the home view.
        presence = new AppPresence(this, home::setCount);
        stats = new DownloadStats(home::setDownloads);
        updater = new AppUpdater(this);
    }

    private void view(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void explain(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton("Tamam", null).show();
    }

    private void settings() {
        String[] items = {"Güncellemeyi şimdi denetle", "Zorunlu güncelleme indirme bağlantısı"};
        new AlertDialog.Builder(this)
                .setTitle("Ayarlar ve güncelleme")
                .setItems(items, (d, which) -> {
                    // Item 0 runs a check with the argument true, and UpdaterTest expects it to
                    // report both failure and "latest installed". Any other index, here only item
                    // 1, opens the updater's settings list.
                    if (which == 0) updater.check(true);
                    else updater.showSettings();
                })
                .setNegativeButton("Kapat", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The updater comes first, then the two counters; onPause keeps the same order and calls
        // super last.
        updater.onResume();
        presence.start();
        stats.start();
    }

    @Override
    protected void onPause() {
        updater.onPause();
        presence.stop();
        stats.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three helpers are closed before super.onDestroy; onPause has already stopped the
        // counters by then.
        presence.close();
        stats.close();
        updater.close();
        super.onDestroy();
    }

    /** The manifest keeps size and rotation changes here, so the home picks its layout again. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding lets the home pick its layout again: HomeTest expects a horizontal body at
        // 800 dp in landscape.
        home.rebuild();
    }
}
