package org.valsarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.concurrent.FutureTask;

/** YouTube inside the app; the page can hand its current video to the YouTube app. */
public final class YouTubeActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain client keeps followed links in this WebView instead of a browser.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "NativeYouTube");
        setContentView(web);
        web.loadUrl("https://m.youtube.com/");
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /** WebView may only be read on the main thread, and bridge calls come on another. */
    private String currentUrl() {
        FutureTask<String> url = new FutureTask<>(web::getUrl);
        runOnUiThread(url);
        try {
            return url.get();
        } catch (Exception e) {
            // No address reads as "no video", which the hand-off reports as such.
            return null;
        }
    }

    /** Called by the page's script; answers are JSON text. */
    final class Bridge {
        @JavascriptInterface
        public String capabilities() {
            return NativeYouTubeHandoff.capabilities(YouTubeActivity.this, currentUrl(), true).toString();
        }

        @JavascriptInterface
        public String open(String expectedVideoId) {
            return NativeYouTubeHandoff.open(YouTubeActivity.this, currentUrl(), expectedVideoId, true).toString();
        }

        @JavascriptInterface
        public void openHome() {
            runOnUiThread(() -> NativeYouTubeHandoff.openHome(YouTubeActivity.this, () -> Toast.makeText(
                    YouTubeActivity.this, "YouTube uygulaması bulunamadı.", Toast.LENGTH_SHORT).show()));
        }
    }
}
