/*
 * Launches YouTube app activities through intents limited to that app's package and reports
 * outcomes as JSON objects. capabilities and open both normalise the incoming link through
 * NativeYouTubeRoute.watchUrl; open then checks the feature flag, the normalised link, an optional
 * expected video id and whether a usable receiver exists before sending the intent. Outcomes in
 * capabilities and open, failures included, come back as the same field set built by result()
 * rather than as exceptions, while openHome reports a failed launch through its callback.
 */
package org.valsarel.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/** Yalnız YouTube uygulamasını açar. API çağrısı ve metin taşıma yoktur. */
final class NativeYouTubeHandoff {
    private static final String PACKAGE = "com.google.android.youtube";

    private static Intent intent(String url) {
        // setPackage restricts resolution to the YouTube app, so no browser or other app can take
        // the intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(PACKAGE);
    }

    static void openHome(Activity activity, Runnable onUnavailable) {
        try {
            activity.startActivity(intent("https://www.youtube.com/"));
        } catch (ActivityNotFoundException | SecurityException e) {
            onUnavailable.run();
        }
    }

    private static boolean hasReceiver(Activity activity, String uri) {
        for (ResolveInfo resolved : activity.getPackageManager().queryIntentActivities(intent(uri), PackageManager.MATCH_DEFAULT_ONLY)) {
            // Skips any match that is not an enabled, exported activity of the YouTube package
            // inside an enabled app.
            if (resolved.activityInfo == null
                    || !PACKAGE.equals(resolved.activityInfo.packageName)
                    || !resolved.activityInfo.exported
                    || !resolved.activityInfo.enabled
                    || !resolved.activityInfo.applicationInfo.enabled) continue;
            String requiredPermission = resolved.activityInfo.permission;
            // A receiver counts when it needs no permission or this app already holds it; the
            // first such match ends the search.
            if (requiredPermission == null || activity.checkSelfPermission(requiredPermission) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    static JSONObject capabilities(Activity activity, String watchUrl, boolean enabled) {
        String nativeUri = NativeYouTubeRoute.watchUrl(watchUrl);
        // The receiver lookup runs only when the feature is on and the link parses; status here is
        // always NOT_OPENED because nothing is launched.
        return result(enabled, nativeUri != null, enabled && nativeUri != null && hasReceiver(activity, nativeUri), "NOT_OPENED");
    }

    static JSONObject open(Activity activity, String watchUrl, String expectedVideoId, boolean enabled) {
        String nativeUri = NativeYouTubeRoute.watchUrl(watchUrl);
        if (!enabled) return result(false, nativeUri != null, false, "FEATURE_DISABLED");
        if (nativeUri == null) return result(true, false, false, "VIDEO_REQUIRED");
        // A null or empty expected id skips this check; otherwise the link's id must equal it,
        // e.g. expected id A with a link now carrying id B gives VIDEO_CHANGED.
        if (expectedVideoId != null && !expectedVideoId.isEmpty()
                && !expectedVideoId.equals(NativeYouTubeRoute.videoId(watchUrl))) return result(true, true, false, "VIDEO_CHANGED");
        if (!hasReceiver(activity, nativeUri)) return result(true, true, false, "NATIVE_YOUTUBE_UNAVAILABLE");
        try {
            activity.startActivity(intent(nativeUri));
            return result(true, true, true, "NATIVE_VIDEO_INTENT_SENT");
        } catch (ActivityNotFoundException | SecurityException e) {
            return result(true, true, false, "NATIVE_OPEN_FAILED");
        }
    }

    private static JSONObject result(boolean enabled, boolean videoAvailable, boolean receiverAvailable, String status) {
        JSONObject value = new JSONObject();
        try {
            value.put("enabled", enabled);
            value.put("videoAvailable", videoAvailable);
            value.put("receiverAvailable", receiverAvailable);
            value.put("status", status);
            // launchRequested is true only for the sent status; opened and the comment fields stay
            // unknown because nothing observes what happens after the intent.
            value.put("launchRequested", "NATIVE_VIDEO_INTENT_SENT".equals(status));
            value.put("opened", JSONObject.NULL);
            value.put("commentStatus", "NOT_OBSERVED");
            value.put("commentId", JSONObject.NULL);
            value.put("publicAnimationVerified", JSONObject.NULL);
            value.put("gifTransferred", false);
            return value;
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
