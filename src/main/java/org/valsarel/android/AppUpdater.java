/*
 * Keeps the installed app on a current release. On resume it fetches release metadata from a fixed
 * origin host, falling back to a mirror, and validates it. It then shows either an optional offer
 * or a blocking gate dialog when the installed version is below the required floor or the native
 * ABI needs repair. Downloads run on one worker thread and stream into a temporary file while
 * hashing. They replace the ready APK only after size, SHA-256, package name, version, native
 * library folder and signer digest all match, and prefs remember which file is ready. Installation
 * is handed to Android's installer after the stored file is checked again, and it waits for the
 * unknown-sources permission and for the activity to be in the foreground.
 */
package org.valsarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Mixes UI-thread-only state (dialogs, pendingInstall, offeredVersion) with volatile flags that
 * the worker thread reads and writes, and expects onResume, onPause and close to be called from
 * the activity lifecycle.
 */
final class AppUpdater {
    private static final String ORIGIN = "https://gifapp.example";
    private static final String MIRROR = "https://guncel.gifapp.example";
    /**
     * Lowercase hex SHA-256 of the only signing certificate verifyPackage accepts; it is compared
     * to hex() output, so the letter case must match.
     */
    private static final String CERT =
            "191ccda2ea8f03c311a66d63323137faa565f273295778e2ddcd11306800af36";

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * One thread runs metadata checks, downloads and install verification, so they never run
     * concurrently with each other; close shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ProgressDialog progress;
    private AlertDialog updateGate;
    /**
     * Set on the UI thread by download and cleared by the worker; check, handleRelease and
     * download refuse to start while it is true.
     */
    private volatile boolean downloading;
    private volatile boolean checking;
    /**
     * Once close sets this, a running download aborts on its next read and again just before the
     * final rename.
     */
    private volatile boolean closed;
    /**
     * Follows onResume and onPause; installs that become possible while it is false are deferred
     * through pendingInstall.
     */
    private volatile boolean foreground;
    /**
     * Published by the worker so close can disconnect it from the UI thread and end a blocked
     * read.
     */
    private volatile HttpURLConnection downloadConnection;
    /**
     * pendingInstall defers an install to the next onResume, waitingForPermission marks a trip to
     * the unknown-sources settings, and offeredVersion stops the same automatic offer from
     * repeating.
     */
    private boolean pendingInstall;
    private boolean waitingForPermission;
    private long offeredVersion;
    /**
     * Until a check has finished without a still-required cached release, check first shows a
     * blocking "checking" gate.
     */
    private volatile boolean startupChecked;

    /**
     * Verified release that still has to be installed. It keeps the update gate
     * closed when a later metadata check fails.
     */
    private volatile JSONObject requiredRelease;

    /**
     * Restores the last fetched release from prefs and keeps it as requiredRelease if it still
     * validates and is required for this install, so an offline check can still block the app; an
     * invalid cache leaves requiredRelease null.
     */
    AppUpdater(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("ornek_gif_updates", Activity.MODE_PRIVATE);
        try {
            JSONObject cached = new JSONObject(prefs.getString("last_release", "{}"));
            validateMetadata(cached);
            if (required(cached)) requiredRelease = cached;
        } catch (Exception ignored) {
            // A malformed cache is not verified and must not close the app.
        }
    }

    /**
     * Replaces any existing gate with a non-cancelable dialog whose only other exit is finishing
     * the activity.
     */
    private void gate(String text, String button, Runnable action) {
        if (updateGate != null) updateGate.dismiss();
        updateGate = new AlertDialog.Builder(activity)
                .setTitle("Güncelleme gerekli")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(button, null)
                .setNegativeButton("Uygulamayı kapat", (d, w) -> activity.finish())
                .create();
        updateGate.setCanceledOnTouchOutside(false);
        updateGate.show();
        // getButton returns the buttons only after show(); a null action leaves the button
        // disabled, which is how the checking and downloading states look.
        updateGate.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(action != null);
        // Setting the listener on the button itself, instead of through the builder, keeps a click
        // from dismissing the gate.
        updateGate.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (action != null) action.run();
        });
    }

    /**
     * Also clears requiredRelease, so later failed checks no longer fall back to the cached gate.
     */
    private void releaseGate() {
        if (updateGate != null) {
            updateGate.dismiss();
            updateGate = null;
        }
        requiredRelease = null;
    }

    /**
     * The floor is minimumSupportedVersionCode if present, otherwise the release's own versionCode
     * when mandatory is true, otherwise 0. Example: installed 40 and floor 42 gives true;
     * installed 40, versionCode 45, no floor and not mandatory gives false unless the ABI needs
     * repair. Any exception, such as a missing versionCode or a failed package lookup, counts as
     * required.
     */
    private boolean required(JSONObject o) {
        try {
            long floor = o.optLong("minimumSupportedVersionCode",
                    o.optBoolean("mandatory", false) ? o.getLong("versionCode") : 0L);
            return floor > installedVersion() ||
                    (o.getLong("versionCode") >= installedVersion() && needsAbiRepair());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Ready only if the file exists with the exact advertised size and prefs hold the same
     * versionCode and sha256 that download stored after verifying; a release with another hash
     * therefore does not match an older file.
     */
    private boolean ready(JSONObject o) {
        return apk().isFile() && apk().length() == o.optLong("size") &&
                prefs.getLong("ready_version", 0) == o.optLong("versionCode") &&
                prefs.getString("ready_sha", "").equals(o.optString("sha256"));
    }

    /**
     * Gate for a required release: the text depends on whether a verified APK is ready, and error
     * is appended when non-empty. During a download the button is disabled; otherwise it installs
     * the ready file or starts a visible download.
     */
    private void requiredGate(JSONObject o, String error) {
        boolean verified = ready(o);
        // The Turkish locale uses a decimal comma, so a size of 12,345,678 bytes shows as 12,3 MB.
        String body = "Devam etmek için " + o.optString("versionName") +
                " sürümünü kurmalısın.\n\n" + o.optString("notes", "") + "\n\n" +
                (verified
                ? "APK indirildi ve doğrulandı. Android’in Yükle onayını tamamla."
                : "APK boyutu: " + String.format(Locale.forLanguageTag("tr-TR"), "%.1f MB", o.optLong("size") / 1_000_000.0) +
                ". İndirme mevcut internet bağlantını kullanır. Android kurulum onayı gerekir.");
        if (!error.isEmpty()) body += "\n\n" + error;
        gate(body, downloading ? "İndiriliyor…" : (verified ? "Yükle" : "İndir ve güncelle"),
                downloading ? null : (() -> {
                    if (verified) requestInstall();
                    else download(o, false);
                }));
    }

    /**
     * Posts to the UI thread and drops the work if the activity is finishing or destroyed, so
     * worker callbacks don't build dialogs on a dead activity.
     */
    private void ui(Runnable r) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed() && !activity.isFinishing()) r.run();
        });
    }

    /**
     * Goes through ui, so the worker thread can call it directly.
     */
    private void message(String text) {
        ui(() -> new AlertDialog.Builder(activity)
                .setTitle("Örnek GIF güncellemesi")
                .setMessage(text)
                .setPositiveButton("Tamam", null)
                .show());
    }

    /**
     * ABI label used in the metadata query and the expected APK path; verifyPackage maps arm64 and
     * arm32 to their lib folders and any other label to x86_64.
     */
    private String abi() {
        return UpdateCompatibility.targetAbi(Build.SUPPORTED_ABIS, installedAbi());
    }

    /**
     * Takes the last path segment of the native library directory, so a directory ending in
     * /lib/arm64 gives arm64; a null directory gives an empty string.
     */
    private String installedAbi() {
        String nativeDir = activity.getApplicationInfo().nativeLibraryDir;
        if (nativeDir == null) return "";
        return nativeDir.substring(nativeDir.lastIndexOf('/') + 1);
    }

    private boolean needsAbiRepair() {
        return UpdateCompatibility.needsRepair(Build.SUPPORTED_ABIS, installedAbi());
    }

    /**
     * Uses the long version code on API 28 and above; it throws if the app's own package cannot be
     * found, which required and check treat as failures.
     */
    private long installedVersion() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Accepts only https URLs on the origin host, on the default port and without user info. Any
     * IOException other than a non-retryable HTTP status is retried on the mirror, so a timeout or
     * HTTP 503 falls back while HTTP 403 is rethrown.
     */
    private HttpURLConnection connect(String raw) throws IOException {
        URL url = new URL(raw);
        if (!"https".equals(url.getProtocol()) || !"gifapp.example".equals(url.getHost()) ||
                (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null) {
            throw new IOException("Güncelleme adresi geçersiz.");
        }
        try {
            return openPublic(url);
        } catch (IOException primaryFailure) {
            boolean permanentFailure = primaryFailure instanceof HttpFailure &&
                    !((HttpFailure) primaryFailure).retryable();
            if (permanentFailure) throw primaryFailure;
            // getFile keeps the query string, so the abi parameter survives the switch to the
            // mirror.
            return openPublic(new URL(MIRROR + url.getFile()));
        }
    }

    /**
     * Checks the host against both allowed names again, because readRelease calls this directly
     * for the mirror.
     */
    private HttpURLConnection openPublic(URL url) throws IOException {
        if (!"https".equals(url.getProtocol()) ||
                (!"gifapp.example".equals(url.getHost()) && !"guncel.gifapp.example".equals(url.getHost())) ||
                (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null) {
            throw new IOException("Güncelleme adresi geçersiz.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        // Redirects are not followed, so only the hosts checked above are contacted.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "OrnekGIF-Updater/1");
        // APK requests carry a persistent random device id cookie; a stored value that is not
        // shaped like a lowercase UUID is replaced and saved.
        if (url.getPath().endsWith(".apk")) {
            String id = prefs.getString("download_device_id", "");
            if (!id.matches("[a-f0-9-]{36}")) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("download_device_id", id).apply();
            }
            connection.setRequestProperty("Cookie", "cdg_download_device=" + id);
        }
        // getResponseCode sends the request. Every status other than 200, including a 3xx that is
        // not followed, becomes an HttpFailure so connect can decide whether to fall back.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new HttpFailure(code);
        }
        return connection;
    }

    /**
     * Reads at most 64 KiB of metadata, parses it as UTF-8 JSON and returns it only if
     * validateMetadata passes; the connection is disconnected in every case.
     */
    private JSONObject readRelease(boolean useMirror) throws Exception {
        String path = "/api/app-update.json?abi=" + abi();
        HttpURLConnection connection = useMirror
                ? openPublic(new URL(MIRROR + path)) : connect(ORIGIN + path);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before writing, so a body of exactly 65,536 bytes passes and one
                // more byte fails.
                if (output.size() + count > 65_536) throw new IOException("Sürüm bilgisi geçersiz.");
                output.write(buffer, 0, count);
            }
            JSONObject release = new JSONObject(output.toString("UTF-8"));
            validateMetadata(release);
            return release;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Ignored while a check or download is running. The mirror is used only when the origin offers
     * nothing newer than the installed version, and its result wins only if strictly newer. The
     * chosen release is cached for the constructor, then it either lifts the gate or goes to
     * handleRelease.
     */
    void check(boolean manual) {
        if (checking || downloading) return;
        if (!startupChecked) {
            // The app stays blocked until the first check has finished.
            ui(() -> gate("En güncel sürüm kontrol ediliyor. Kontrol tamamlanmadan uygulama açılamaz.", "Kontrol ediliyor…", null));
        }
        checking = true;
        worker.execute(() -> {
            try {
                JSONObject origin = readRelease(false);
                JSONObject selected = origin;
                // The mirror is asked only when the origin offers nothing newer.
                if (origin.getLong("versionCode") <= installedVersion()) {
                    try {
                        JSONObject mirror = readRelease(true);
                        if (mirror.getLong("versionCode") > origin.getLong("versionCode")) selected = mirror;
                    } catch (Exception ignored) {
                        // Keep the origin release.
                    }
                }
                prefs.edit().putLong("last_check", System.currentTimeMillis())
                        .putString("last_release", selected.toString()).apply();
                startupChecked = true;
                // When offer rejects the release for this installed version and ABI state, any
                // gate is lifted instead of showing an offer.
                if (!UpdateCompatibility.offer(selected.getLong("versionCode"),
                        installedVersion(), needsAbiRepair())) {
                    ui(this::releaseGate);
                    if (manual) message("Bu cihazda en güncel sürüm kurulu.");
                    return;
                }
                JSONObject release = selected;
                ui(() -> handleRelease(release, manual));
            } catch (Exception e) {
                JSONObject cachedRequired = requiredRelease;
                if (cachedRequired != null && required(cachedRequired)) {
                    ui(() -> requiredGate(cachedRequired,
                            "Sürüm sunucusuna şu anda bağlanılamıyor. Daha önce doğrulanan zorunlu güncelleme hâlâ gerekli. İnternet bağlantını kontrol et."));
                    return;
                }
                startupChecked = true;
                ui(this::releaseGate);
                if (manual) message("Güncelleme kontrol edilemedi. " + e.getMessage());
                else ui(() -> Toast.makeText(activity,
                        "Güncelleme kontrol edilemedi. Menüden tekrar deneyebilirsin.", Toast.LENGTH_LONG).show());
            } finally {
                // Cleared in finally so an exception or early return does not leave later checks
                // disabled.
                checking = false;
            }
        });
    }

    /**
     * Counts Wi-Fi or Ethernet only when the active network is also unmetered; no active network
     * gives false.
     */
    private boolean onWifi() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) && !cm.isActiveNetworkMetered();
    }

    /**
     * Does nothing during a download or while backgrounded; the next onResume check retries. A
     * required release always shows the gate, and only a version not offered before triggers an
     * immediate install of a ready file, or a silent download on automatic checks in mode 1 or on
     * Wi-Fi.
     */
    private void handleRelease(JSONObject o, boolean manual) {
        if (downloading || !foreground) return;
        long version = o.optLong("versionCode");
        boolean wasRequired = required(o);
        if (wasRequired) {
            boolean newOffer = offeredVersion != version;
            offeredVersion = version;
            requiredRelease = o;
            requiredGate(o, "");
            int mode = prefs.getInt("automatic_mode", 0);
            if (newOffer && ready(o)) {
                requestInstall();
                return;
            }
            if (newOffer && !manual && (mode == 1 || onWifi())) {
                download(o, true);
            }
            return;
        }
        // Optional release: the gate is lifted, automatic checks skip a version already offered,
        // and manual checks always show it.
        releaseGate();
        if (!manual && offeredVersion == version) return;
        offeredVersion = version;

        int mode = prefs.getInt("automatic_mode", 0);
        // Mode 1 downloads on any connection and mode 0 only on unmetered Wi-Fi or Ethernet;
        // manual checks never download automatically. Example: mode 0 on mobile data gives false,
        // and the dialog then notes that Wi-Fi would download it.
        boolean automatic = !manual && (mode == 1 || (mode == 0 && onWifi()));
        boolean ready = ready(o);
        // A new version may be downloaded automatically, but the installer
        // must still be opened and confirmed through Android.
        if (automatic) {
            if (ready) {
                requestInstall();
                return;
            }
            Toast.makeText(activity, "Yeni sürüm otomatik indiriliyor: " + o.optString("versionName"),
                    Toast.LENGTH_LONG).show();
            download(o, true);
            return;
        }
        String size = String.format(Locale.forLanguageTag("tr-TR"),
                "%.1f MB", o.optLong("size") / 1_000_000.0);
        String mobile = mode == 0 && !onWifi() ? "Wi-Fi bağlantısında otomatik indirilir. " : "";
        new AlertDialog.Builder(activity)
                .setTitle("Yeni sürüm: " + o.optString("versionName"))
                .setMessage(o.optString("notes") + "\n\n" + (ready
                        ? "APK indirildi ve doğrulandı."
                        : "APK boyutu: " + size + ". " + mobile + "Şimdi indirirsen mevcut bağlantın kullanılır.") +
                        "\nAndroid kurulum onayı gerekecek.")
                .setPositiveButton(ready ? "Yükle" : "Şimdi indir", (d, w) -> {
                    if (ready) requestInstall();
                    else download(o, false);
                })
                .setNegativeButton("Daha sonra", null)
                .show();
    }

    /**
     * Stores the chosen index 0 or 1 as automatic_mode and resets offeredVersion so the current
     * release can be offered again under the new rule, then runs a fresh automatic check.
     */
    void showSettings() {
        String[] labels = {"Wi-Fi’de otomatik indir (önerilen)", "Her bağlantıda otomatik indir"};
        new AlertDialog.Builder(activity)
                .setTitle("Zorunlu güncelleme • İndirme bağlantısı")
                .setSingleChoiceItems(labels, prefs.getInt("automatic_mode", 0) == 1 ? 1 : 0, (d, which) -> {
                    prefs.edit().putInt("automatic_mode", which).apply();
                    offeredVersion = 0;
                    d.dismiss();
                    check(false);
                })
                .setNegativeButton("Kapat", null)
                .show();
    }

    private static final class HttpFailure extends IOException {
        final int code;
        HttpFailure(int code) {
            super("Sunucu yanıtı: HTTP " + code);
            this.code = code;
        }
        /**
         * 404, 410 and the gateway errors 502 to 504 fall back to the mirror; any other status is
         * final.
         */
        boolean retryable() {
            return code == 404 || code == 410 || code == 502 || code == 503 || code == 504;
        }
    }

    /**
     * Requires ready=true, this app's package name, a three-part numeric versionName, an apkUrl
     * equal to the origin path built from versionName and this device's ABI, a lowercase 64-hex
     * sha256, a positive versionCode, a size from 1024 bytes to 200,000,000, and a minSdk the
     * device meets. Example: versionName 2.3.1 on arm64 must point to OrnekGIF-2.3.1-arm64.apk.
     */
    private void validateMetadata(JSONObject o) throws Exception {
        String arch = abi();
        String expectedPath = "/downloads/ornek-gif/OrnekGIF-" +
                o.getString("versionName") + "-" + arch + ".apk";
        if (!o.getBoolean("ready") || !activity.getPackageName().equals(o.getString("packageName")) ||
                !o.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                !o.getString("apkUrl").equals(ORIGIN + expectedPath) ||
                !o.getString("sha256").matches("[a-f0-9]{64}") ||
                o.getLong("versionCode") <= 0 || o.getLong("size") < 1024 ||
                o.getLong("size") > 200_000_000 || o.getInt("minSdk") > Build.VERSION.SDK_INT) {
            throw new IOException("Sürüm bilgisi veya cihaz uyumluluğu geçersiz.");
        }
        // An optional floor must lie between 1 and the release's own versionCode.
        if (o.has("minimumSupportedVersionCode") &&
                (o.getLong("minimumSupportedVersionCode") < 1 ||
                        o.getLong("minimumSupportedVersionCode") > o.getLong("versionCode"))) {
            throw new IOException("Zorunlu sürüm bilgisi geçersiz.");
        }
    }

    /**
     * Lowercase two-digit hex per byte; masking with 0xff keeps negative bytes from
     * sign-extending, which matches the lowercase form required of sha256 and CERT.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte current : bytes) output.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return output.toString();
    }

    /**
     * Single fixed path in private storage, so each verified download replaces the previous one.
     */
    private File apk() {
        return new File(new File(activity.getFilesDir(), "updates"), "update.apk");
    }

    /**
     * Marks downloading on the UI thread before queuing, so repeated taps are ignored. Silent
     * downloads skip the progress dialog but still update the gate button. The worker aborts once
     * more bytes than expected arrive or close is called, then checks exact size, hash and package
     * before replacing update.apk.
     */
    private void download(JSONObject o, boolean silent) {
        if (downloading) return;
        downloading = true;
        // Redraws the gate so its button becomes disabled progress text.
        if (requiredRelease != null) requiredGate(o, "");
        if (!silent) {
            progress = new ProgressDialog(activity);
            progress.setTitle("Güncelleme indiriliyor");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);
            progress.setCancelable(false);
            progress.show();
        }
        worker.execute(() -> {
            File target = apk();
            // A fresh .part name per attempt keeps a failed or aborted download from touching
            // update.apk; the catch deletes it.
            File temporary = new File(target.getParentFile(), "update-" + UUID.randomUUID() + ".part");
            try {
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
                    throw new IOException("Dosya alanı hazırlanamadı.");
                HttpURLConnection connection = connect(o.getString("apkUrl"));
                downloadConnection = connection;
                long expected = o.getLong("size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65_536];
                    int count;
                    int shown = -1;
                    while ((count = input.read(buffer)) != -1) {
                        if (closed || Thread.currentThread().isInterrupted())
                            throw new IOException("İndirme iptal edildi.");
                        total += count;
                        if (total > expected) throw new IOException("APK boyutu uyuşmuyor.");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        // Progress is posted only when the whole percent changes. Example:
                        // expected 50,000,000 and total 12,600,000 gives 25.
                        int percent = (int) (total * 100 / expected);
                        if (percent != shown) {
                            shown = percent;
                            ui(() -> {
                                if (progress != null) progress.setProgress(percent);
                                if (updateGate != null)
                                    updateGate.getButton(AlertDialog.BUTTON_POSITIVE).setText("İndiriliyor: %" + percent);
                            });
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                if (total != expected || !hex(digest.digest()).equals(o.getString("sha256")))
                    throw new IOException("APK eksik veya doğrulama kodu uyuşmuyor. Kurulum başlatılmadı.");
                // Package name, version, ABI folder and signer are checked on the temporary file
                // before it can become the ready file.
                verifyPackage(temporary, o.getLong("versionCode"));
                if (closed) throw new IOException("İndirme iptal edildi.");
                if (target.exists() && !target.delete())
                    throw new IOException("Önceki güncelleme dosyası silinemedi.");
                if (!temporary.renameTo(target))
                    throw new IOException("Güncelleme dosyası kaydedilemedi.");
                // These are the values that ready() and requestInstall compare against later.
                prefs.edit().putString("ready_sha", o.getString("sha256"))
                        .putLong("ready_version", o.getLong("versionCode")).apply();
                downloading = false;
                ui(() -> {
                    dismissProgress();
                    if (requiredRelease != null) requiredGate(o, "");
                    // When backgrounded, the install waits in pendingInstall for onResume.
                    if (foreground) requestInstall();
                    else pendingInstall = true;
                });
            } catch (Exception e) {
                // Any failure removes the partial file; for a required release the error goes into
                // the gate instead of a separate dialog.
                temporary.delete();
                downloading = false;
                ui(() -> {
                    dismissProgress();
                    if (requiredRelease != null)
                        requiredGate(o, "Güncelleme indirilemedi. " + e.getMessage());
                    else message("Güncelleme kurulamadı. " + e.getMessage());
                });
            } finally {
                downloading = false;
                downloadConnection = null;
            }
        });
    }

    /**
     * Reads the archive's manifest and signers without installing it. The package name and
     * versionCode must match and offer must still accept the version. At least one .so must sit
     * under the lib folder for the target ABI, and there must be exactly one signer whose
     * certificate SHA-256 equals CERT.
     */
    private void verifyPackage(File file, long version) throws Exception {
        int flags = PackageManager.GET_SIGNATURES | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        PackageInfo pi = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (pi == null || !activity.getPackageName().equals(pi.packageName) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode) != version ||
                !UpdateCompatibility.offer(version, installedVersion(), needsAbiRepair())) {
            throw new IOException("APK uygulaması veya sürümü uyuşmuyor.");
        }
        String nativeDirectory = abi().equals("arm64") ? "arm64-v8a" :
                abi().equals("arm32") ? "armeabi-v7a" : "x86_64";
        boolean correctNativeAbi = false;
        try (ZipFile archive = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = archive.entries();
                 entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/" + nativeDirectory + "/") && name.endsWith(".so")) {
                    correctNativeAbi = true;
                    break;
                }
            }
        }
        if (!correctNativeAbi) throw new IOException("APK cihaz mimarisiyle uyuşmuyor.");
        // On API 28 and above signingInfo gives the current signers; if that and the legacy field
        // both come back empty, a second read with only GET_SIGNATURES is tried.
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null)
            signatures = pi.signingInfo.getApkContentsSigners();
        else signatures = pi.signatures;
        if (signatures == null || signatures.length == 0) {
            PackageInfo legacy = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            signatures = legacy == null ? null : legacy.signatures;
        }
        if (signatures == null || signatures.length != 1 || !CERT.equals(hex(MessageDigest
                .getInstance("SHA-256").digest(signatures[0].toByteArray())))) {
            throw new IOException("APK imzası güvenilir değil.");
        }
    }

    /**
     * Does nothing when no progress dialog is shown; call it on the UI thread.
     */
    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Without the unknown-sources permission it explains and opens the per-app settings screen,
     * setting waitingForPermission so onResume retries. For a required release that dialog cannot
     * be cancelled and its other button closes the app. With permission, the worker re-hashes
     * update.apk against ready_sha and re-runs verifyPackage, so a file changed after download is
     * not handed to the installer.
     */
    private void requestInstall() {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Android kurulum izni")
                    .setMessage("Güncelleme doğrulandı. Android ayarlarında Örnek GIF için ‘Bu kaynaktan izin ver’ seçeneğini aç. Ardından geri dön.")
                    .setPositiveButton("Ayarları aç", (d, w) -> {
                        waitingForPermission = true;
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            waitingForPermission = false;
                            message("Kurulum ayarları açılamadı.");
                        }
                    })
                    .setNegativeButton(requiredRelease != null ? "Uygulamayı kapat" : "Daha sonra",
                            (d, w) -> {
                                if (requiredRelease != null) activity.finish();
                            })
                    .setCancelable(requiredRelease == null)
                    .show();
            return;
        }
        worker.execute(() -> {
            try {
                File file = apk();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[65_536];
                    int count;
                    while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
                }
                if (!hex(digest.digest()).equals(prefs.getString("ready_sha", "")))
                    throw new IOException("Güncelleme dosyası değişmiş.");
                verifyPackage(file, prefs.getLong("ready_version", 0));
                ui(() -> {
                    // Foreground is rechecked on the UI thread because verification may finish
                    // after onPause.
                    if (!foreground) {
                        pendingInstall = true;
                        return;
                    }
                    try {
                        // The installer reads the file through this app's content URI and gets
                        // temporary read access from the flag.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk"),
                                        "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Exception e) {
                        message("Android kurulum ekranı açılamadı.");
                    }
                });
            } catch (Exception e) {
                message("Kurulum doğrulanamadı. " + e.getMessage());
            }
        });
    }

    /**
     * After the permission screen, the install is retried only if permission was granted.
     * Otherwise a deferred install takes priority over a new metadata check.
     */
    void onResume() {
        foreground = true;
        if (waitingForPermission) {
            waitingForPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) requestInstall();
            return;
        }
        if (pendingInstall) {
            pendingInstall = false;
            requestInstall();
        } else check(false);
    }

    void onPause() {
        foreground = false;
    }

    /**
     * Sets closed before disconnecting so the download loop sees the abort, then interrupts the
     * worker and dismisses dialogs; work queued after shutdownNow is rejected by the executor.
     */
    void close() {
        closed = true;
        foreground = false;
        HttpURLConnection connection = downloadConnection;
        if (connection != null) connection.disconnect();
        worker.shutdownNow();
        dismissProgress();
        if (updateGate != null) updateGate.dismiss();
    }
}
