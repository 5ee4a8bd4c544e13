package org.valsarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private static final String APP = "com.google.android.youtube";
    private YouTubeActivity screen;
    private WebView web;

    /** Opens the screen from the home's button, as a person does. */
    private YouTubeActivity.Bridge open() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.text(home.get().getWindow().getDecorView(), "GIF’li YouTube").performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        screen = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        web = Screen.find(screen.getWindow().getDecorView(), WebView.class, v -> true);
        return (YouTubeActivity.Bridge) shadowOf(web).getJavascriptInterface("NativeYouTube");
    }

    private void installYouTube() {
        ActivityInfo watch = new ActivityInfo();
        watch.packageName = APP;
        watch.name = APP + ".WatchActivity";
        watch.exported = true;
        watch.applicationInfo = new ApplicationInfo();
        watch.applicationInfo.packageName = APP;
        shadowOf(screen.getPackageManager()).addOrUpdateActivity(watch);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("www.youtube.com", null);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(new ComponentName(APP, watch.name), filter);
    }

    private String status(String json) throws Exception {
        return new JSONObject(json).getString("status");
    }

    @Test
    public void homeButtonOpensYouTubeInsideTheApp() {
        open();
        assertEquals("https://m.youtube.com/", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void bridgeHandsTheCurrentVideoToTheYouTubeApp() throws Exception {
        YouTubeActivity.Bridge bridge = open();
        web.loadUrl("https://m.youtube.com/watch?v=dQw4w9WgXcQ");
        assertEquals("NATIVE_YOUTUBE_UNAVAILABLE", status(bridge.open("")));
        installYouTube();
        assertTrue(new JSONObject(bridge.capabilities()).getBoolean("receiverAvailable"));
        for (String page : new String[] {"https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42",
                "https://youtu.be/dQw4w9WgXcQ", "https://m.youtube.com/shorts/dQw4w9WgXcQ"}) {
            web.loadUrl(page);
            assertEquals("NATIVE_VIDEO_INTENT_SENT", status(bridge.open("dQw4w9WgXcQ")));
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(APP, sent.getPackage());
            assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", sent.getDataString());
        }
        assertEquals("VIDEO_CHANGED", status(bridge.open("aaaaaaaaaaa")));
        web.loadUrl("https://m.youtube.com/feed/subscriptions");
        assertEquals("VIDEO_REQUIRED", status(bridge.open("")));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void homeHandOffSaysWhenTheAppIsMissing() {
        YouTubeActivity.Bridge bridge = open();
        shadowOf(screen.getApplication()).checkActivities(true);
        bridge.openHome();
        assertEquals("YouTube uygulaması bulunamadı.", ShadowToast.getTextOfLatestToast());
        installYouTube();
        bridge.openHome();
        assertEquals("https://www.youtube.com/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void routeRefusesAddressesThatAreNotOneVideo() {
        assertEquals("dQw4w9WgXcQ", NativeYouTubeRoute.videoId("https://www.youtube.com:443/live/dQw4w9WgXcQ"));
        for (String refused : new String[] {
                "https://www.youtube.com/watch?v=dQw4w9WgXcQ&v=dQw4w9WgXcQ",
                "https://www.youtube.com/watch?v",
                "https://evil.example/watch?v=dQw4w9WgXcQ",
                "https://www.youtube.com:8443/watch?v=dQw4w9WgXcQ",
                "http://www.youtube.com/watch?v=dQw4w9WgXcQ",
                "https://user@www.youtube.com/watch?v=dQw4w9WgXcQ",
                "https://www.youtube.com/watch?v=dQw4w9WgXc%21",
                "https://youtu.be/short"}) {
            assertNull(refused, NativeYouTubeRoute.watchUrl(refused));
        }
    }
}
