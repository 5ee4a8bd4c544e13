/*
 * Helpers that talk to the servers over HTTP and write releases into the folder named by the
 * stub.release system property. Tests publish a release.json and its APK and let the app fetch
 * them. Each test clears the folder in its after-hook so the next test starts with no release.
 */
package org.valsarel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** The stand-in servers of stubs/GifServers.java, which the build starts, and their release folder. */
final class StandIn {
    static final Path RELEASE = Path.of(System.getProperty("stub.release"));

    private StandIn() {}

    static byte[] get(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        // getInputStream throws on an error status, so a failed request surfaces as an exception
        // rather than an error body.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static JSONObject json(String url) throws Exception {
        return new JSONObject(new String(get(url, null), StandardCharsets.UTF_8));
    }

    /** An APK-shaped archive with a native library for the arm32 build, the one Robolectric gets. */
    static byte[] apk(long seed) throws IOException {
        byte[] library = new byte[4096];
        // A seeded Random repeats the library bytes for a given seed.
        new Random(seed).nextBytes(library);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libornek.so"));
            zip.write(library);
        }
        return bytes.toByteArray();
    }

    /** Publishes a release as its publisher would: release.json and the arm32 APK. */
    static void publish(int versionCode, String extra, byte[] apk) throws IOException {
        // The version name is derived from the code: 46 gives 0.8.28, the name the tests expect in
        // dialog titles and file names.
        String name = "0.8." + (versionCode - 18);
        // extra is spliced in raw after notes, so it must be empty or begin with a comma, as in
        // ,"mandatory":true.
        Files.writeString(RELEASE.resolve("release.json"), "{\"versionName\":\"" + name + "\",\"versionCode\":"
                + versionCode + ",\"packageName\":\"org.valsarel.android\",\"minSdk\":26,"
                + "\"notes\":\"Hata düzeltmeleri.\"" + extra + "}");
        Files.write(RELEASE.resolve("OrnekGIF-" + name + "-arm32.apk"), apk);
    }

    static void clear() throws IOException {
        try (var files = Files.list(RELEASE)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
    }
}
