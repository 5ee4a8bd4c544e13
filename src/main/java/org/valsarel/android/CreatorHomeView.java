/*
 * Builds the home screen as a vertical layout: a fixed header strip with icon, title and an
 * active-count badge, then a scroll area whose body holds an action column and a creator card. The
 * seven Runnables passed in are wired to buttons and to the badge and download-counter taps; the
 * view never runs them on its own. rebuild() discards every child and recreates the tree, placing
 * the two parts side by side when the screen is at least 640dp wide. The latest count and download
 * state are kept in fields so each rebuild can seed the new badge and counter, while setCount and
 * setDownloads push updates into the current instances.
 */
package org.valsarel.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CreatorHomeView extends LinearLayout {
    private final Runnable openBrowser;
    private final Runnable openChannel;
    private final Runnable openSite;
    private final Runnable explainCount;
    private final Runnable explainDownloads;
    private final Runnable openKeyboard;
    private final Runnable openSettings;
    /**
     * Null until a caller supplies a value; kept here so rebuild() can hand it to the newly
     * created badge.
     */
    private Integer count;
    private Long downloadCount;
    private boolean downloadStale;
    /**
     * Starts true so the counter shows its loading label until the first setDownloads call; after
     * that it stays false for the life of the view, including across rebuilds.
     */
    private boolean downloadLoading = true;
    /**
     * Both references are replaced on every rebuild(), so the setters forward to the views
     * currently in the tree.
     */
    private ActiveBadge badge;
    private DownloadCountView downloads;

    CreatorHomeView(Context c, Runnable channel, Runnable site, Runnable explain, Runnable explainDownloads, Runnable keyboard, Runnable settings, Runnable browser) {
        super(c);
        openBrowser = browser;
        openChannel = channel;
        openSite = site;
        explainCount = explain;
        this.explainDownloads = explainDownloads;
        openKeyboard = keyboard;
        openSettings = settings;
        setOrientation(VERTICAL);
        setBackgroundColor(0xff101319);
        rebuild();
    }

    /**
     * Stores the value before touching the badge so a later rebuild keeps it; null is passed
     * through to the badge unchanged.
     */
    void setCount(Integer value) {
        count = value;
        if (badge != null) {
            badge.setCount(value);
        }
    }

    /**
     * Any state delivered here ends the loading phase, so the counter switches to a number or to
     * the unavailable label.
     */
    void setDownloads(DownloadStats.State state) {
        downloadCount = state.count;
        downloadStale = state.stale;
        downloadLoading = false;
        if (downloads != null) {
            downloads.setState(downloadCount, downloadStale, false);
        }
    }

    private int dp(int value) {
        return UiTheme.dp(getContext(), value);
    }

    /**
     * The bold flag only switches between the medium and regular sans-serif families; the style
     * argument stays NORMAL. The size is read by setTextSize as scaled pixels.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(value);
        v.setTextColor(color);
        v.setTextSize(sp);
        v.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return v;
    }

    /**
     * The spacer is 1 pixel wide and dp(dp) tall, so it only adds vertical space; that is why the
     * wide layout uses its own spacer view for horizontal space.
     */
    private void gap(LinearLayout p, int dp) {
        View s = new View(getContext());
        p.addView(s, new LayoutParams(1, dp(dp)));
    }

    /**
     * Styles through UiTheme first, then fixes the text size at 15sp; each tap runs the supplied
     * Runnable.
     */
    private Button action(String label, boolean primary, Runnable action) {
        Button b = new Button(getContext());
        b.setText(label);
        UiTheme.button(b, primary);
        b.setTextSize(15);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Calling this again throws away the whole previous tree; state lives only in the fields,
     * never in the old views.
     */
    void rebuild() {
        removeAllViews();
        // 640dp is the breakpoint: at 640 or more the card and actions sit side by side and sizes
        // grow (side padding 28 vs 20, banner 72 vs 52, heading 30 vs 26).
        boolean wide = getResources().getConfiguration().screenWidthDp >= 640;

        // Logo, tek satırlık başlık ve aktif kullanıcı rozeti aynı başlık şeridinde durur.
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(6), dp(20), dp(6));
        header.setMinimumHeight(dp(64));
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.ic_launcher);
        // The decorative icon is hidden from accessibility services; the title text beside it
        // carries the meaning.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon, new LayoutParams(dp(36), dp(36)));
        LinearLayout titleBlock = new LinearLayout(getContext());
        titleBlock.setOrientation(VERTICAL);
        titleBlock.setPadding(dp(10), 0, dp(6), 0);
        TextView title = text("Mert Aydın GIF", 16, 0xfff5f6f8, true);
        // One line with an ellipsis keeps a long title from pushing the badge out of the header.
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleBlock.addView(title);
        titleBlock.addView(text("@mertaydinyt", 11, 0xffaab2bf, false));
        // Zero width with weight 1 lets the title block take whatever width the 36dp icon and
        // 124dp badge leave.
        header.addView(titleBlock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The badge receives the count tap handler and is seeded from the stored count, which
        // carries the value across rebuilds.
        badge = new ActiveBadge(getContext(), explainCount);
        badge.setCount(count);
        header.addView(badge, new LayoutParams(dp(124), LayoutParams.WRAP_CONTENT));
        addView(header);

        ScrollView scroll = new ScrollView(getContext());
        // fillViewport stretches the body to the visible height so CENTER_VERTICAL can centre
        // short content; clipToPadding false lets content scroll into the padding.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(wide ? 28 : 20), dp(16), dp(wide ? 28 : 20), dp(20));
        // Zero height with weight 1 gives the scroll view all height below the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(wide ? HORIZONTAL : VERTICAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        // ScrollView is a FrameLayout, so its single child takes FrameLayout params.
        scroll.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout bannerCard = new LinearLayout(getContext());
        bannerCard.setOrientation(VERTICAL);
        bannerCard.setPadding(dp(18), dp(18), dp(18), dp(18));
        bannerCard.setBackground(UiTheme.shape(getContext(), 0xff1b202a, 22, true));
        ImageView banner = new ImageView(getContext());
        banner.setImageResource(R.drawable.creator_banner);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setBackground(UiTheme.shape(getContext(), 0xff050607, 14, false));
        // clipToOutline crops the image to the rounded shape set as its background.
        banner.setClipToOutline(true);
        banner.setContentDescription("Mert Aydın kanal görseli: Sen Adamısın");
        bannerCard.addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, dp(wide ? 72 : 52)));

        gap(bannerCard, 20);
        LinearLayout avatarRow = new LinearLayout(getContext());
        avatarRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(getContext());
        avatar.setImageResource(R.drawable.creator_avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(UiTheme.shape(getContext(), 0xffe8b65b, 99, false));
        avatar.setClipToOutline(true);
        avatar.setContentDescription("Mert Aydın kanal fotoğrafı");
        avatarRow.addView(avatar, new LayoutParams(dp(64), dp(64)));
        LinearLayout channelInfo = new LinearLayout(getContext());
        channelInfo.setOrientation(VERTICAL);
        channelInfo.setPadding(dp(14), 0, 0, 0);
        channelInfo.addView(text("Mert Aydın", 24, 0xfff5f6f8, true));
        downloads = new DownloadCountView(getContext(), explainDownloads);
        // The new counter is seeded from the three stored fields, so a rebuild while loading still
        // shows the loading label.
        downloads.setState(downloadCount, downloadStale, downloadLoading);
        channelInfo.addView(downloads, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        avatarRow.addView(channelInfo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bannerCard.addView(avatarRow);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);

        TextView kicker = text("MERT AYDIN GIF", 11, 0xffe8b65b, true);
        kicker.setLetterSpacing(0.12f);
        content.addView(kicker);
        gap(content, 8);
        TextView h1 = text("Ne yapmak istersin?", wide ? 30 : 26, 0xfff5f6f8, true);
        h1.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        content.addView(h1);
        gap(content, 8);
        TextView copy = text("GIF’lerini bul veya yazına stil kat. İki bölüm, tek uygulama.", 14, 0xffaab2bf, false);
        copy.setLineSpacing(dp(2), 1.0f);
        content.addView(copy);
        gap(content, 18);
        Button browser = action("GIF’li YouTube", true, openBrowser);
        content.addView(browser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gap(content, 8);
        TextView browserHelp = text("YouTube’u uygulama içinde aç. GIF arama ve favorilerini aynı ekrandan kullan.", 12, 0xffaab2bf, false);
        content.addView(browserHelp);
        gap(content, 12);
        Button keyboard = action("Şekilli yazı klavyesi", false, openKeyboard);
        content.addView(keyboard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gap(content, 6);
        TextView keyboardHelp = text("Türkçe Q · 9 yazı stili · Sınırsız", 12, 0xffaab2bf, false);
        content.addView(keyboardHelp);
        gap(content, 12);
        Button settings = action("Ayarlar ve güncelleme", false, openSettings);
        content.addView(settings, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gap(content, 8);
        Button chan = action("YouTube kanalım ↗", false, openChannel);
        content.addView(chan, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gap(content, 8);
        Button site = action("GIF sitesini aç ↗", false, openSite);
        // Clearing the background after UiTheme.button makes this the one text-only button on the
        // screen.
        site.setBackgroundColor(0);
        site.setTextColor(0xffe8b65b);
        content.addView(site, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gap(content, 8);
        // Every occurrence of "-experimental" is removed from the version name before display.
        content.addView(text(BuildConfig.VERSION_NAME.replace("-experimental", "") + " · GIF ve yazı klavyesi", 11, 0xffaab2bf, false));

        // Wide: two equal-weight columns, card first, with a 28dp-wide spacer view because gap()
        // only adds height. Narrow: actions first, then the card below them.
        if (wide) {
            body.addView(bannerCard, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            View gap = new View(getContext());
            body.addView(gap, new LayoutParams(dp(28), 1));
            body.addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        } else {
            body.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            gap(body, 22);
            body.addView(bannerCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
