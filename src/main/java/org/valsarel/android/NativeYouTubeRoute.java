/*
 * Extracts an 11-character YouTube video id from a link and rebuilds a canonical watch link from
 * it. Only https links on the default port without user info are considered, for the short host
 * and the bare, www and m hosts; any other input, a parse error or an id of the wrong shape gives
 * null.
 */
package org.valsarel.android;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class NativeYouTubeRoute {
    private NativeYouTubeRoute() {}

    static String videoId(String watchUrl) {
        // Cok uzun adres sessizce kırpmak yerine tamamen reddedilir; böylece geçersiz uzun giriş sınırsız çözümlenmez.
        if (watchUrl == null || watchUrl.length() > 4096) return null;
        try {
            URI uri = new URI(watchUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            String identifier = null;
            if (host.equals("youtu.be")) {
                // The short-host path must be exactly a slash plus 11 id characters, e.g.
                // "/abcdefghijk".
                if (path == null || !path.matches("/[A-Za-z0-9_-]{11}")) return null;
                identifier = path.substring(1);
            } else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")) {
                if ("/watch".equals(path)) {
                    String query = uri.getRawQuery();
                    if (query == null) return null;
                    // The -1 limit keeps empty pieces, so a trailing "&" yields an empty parameter
                    // that simply matches nothing.
                    for (String parameter : query.split("&", -1)) {
                        String[] keyValue = parameter.split("=", 2);
                        String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8.name());
                        if ("v".equals(key)) {
                            // A second v parameter, or a bare "v" with no "=", rejects the whole
                            // link instead of choosing one value.
                            if (identifier != null || keyValue.length != 2) return null;
                            identifier = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8.name());
                        }
                    }
                } else if (path != null && path.matches("/(shorts|live)/[A-Za-z0-9_-]{11}")) {
                    identifier = path.substring(path.lastIndexOf('/') + 1);
                }
            }
            // This shape check also covers the decoded watch value, e.g. "v=abc" fails for being
            // too short.
            return identifier != null && identifier.matches("[A-Za-z0-9_-]{11}") ? identifier : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String watchUrl(String watchUrl) {
        String id = videoId(watchUrl);
        // Output always uses the www watch form, so a short-host link, a shorts path and a watch
        // link for the same id give the same string.
        return id == null ? null : "https://www.youtube.com/watch?v=" + id;
    }
}
