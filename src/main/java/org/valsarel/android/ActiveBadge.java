/*
 * A clickable badge that shows how many people are using the app right now. It falls back to the
 * last known count for up to a minute, then to a no-connection message. Each setCount call
 * rebuilds the text, size span, colors, background and accessibility text from the lastCount and
 * lastSuccess fields.
 */
package org.valsarel.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

final class ActiveBadge extends TextView {
    /**
     * Last non-null count received; it stays null until the first successful update, so before any
     * data the stale path still yields no count and the dash is shown.
     */
    private Integer lastCount;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not stretch or cut the
     * one-minute stale window.
     */
    private long lastSuccess;

    ActiveBadge(final Context context, final Runnable onClick) {
        super(context);

        setGravity(android.view.Gravity.CENTER);
        setIncludeFontPadding(true);
        setMaxLines(3);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setPadding(
                UiTheme.dp(context, 6), UiTheme.dp(context, 4),
                UiTheme.dp(context, 6), UiTheme.dp(context, 4)
        );
        setMinimumHeight(UiTheme.dp(context, 48));
        setOnClickListener(view -> onClick.run());
        // Starts in the no-data state so the badge has text and styling before any count arrives.
        setCount(null);
    }

    /**
     * Null means the latest fetch produced no count; a non-null value is shown as live and
     * recorded with its time.
     */
    void setCount(final Integer activeUsers) {
        final long now = SystemClock.elapsedRealtime();
        if (activeUsers != null) {
            lastCount = activeUsers;
            lastSuccess = now;
        }
        // A stale count is still shown for up to a minute after the last successful update.
        final Integer displayCount = activeUsers != null ? activeUsers : now - lastSuccess <= 60000 ? lastCount : null;
        // Grouping follows the Turkish locale, so for example 12345 is shown as 12.345.
        final String formattedCount = displayCount == null
                ? "—"
                : NumberFormat.getIntegerInstance(new Locale("tr", "TR")).format(displayCount);
        final String message = activeUsers != null
                ? "Şu an " + formattedCount + " kişi\nkullanıyor"
                : displayCount == null ? "Sayaç\nbağlantısı yok" : formattedCount + " kişi\nSon bilgi";
        final SpannableString content = new SpannableString(message);
        if (displayCount != null) {
            // The number is enlarged to 1.25 times the 11sp text; indexOf finds it because the
            // number is the only digits in each message.
            final int start = message.indexOf(formattedCount);
            content.setSpan(
                    new RelativeSizeSpan(1.25f), start, start + formattedCount.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        setTextSize(11f);
        setText(content);
        // Live counts use one text and background color pair; stale or missing counts share a
        // second pair.
        setTextColor(activeUsers != null ? 0xffa6f0ca : 0xffaab2bf);
        setBackground(UiTheme.shape(
                getContext(),
                activeUsers != null ? 0xff162c25 : 0xff252c38,
                13,
                true
        ));
        setContentDescription(activeUsers != null
                ? "Şu an " + formattedCount + " kişi kullanıyor. Desteklenen sürümlerdeki "
                + "ön plan oturumlarının tahminidir. Bilgi için dokun."
                : displayCount == null
                ? "Kullanım sayacı alınamıyor. Bilgi için dokun."
                : "Son bilgi: " + formattedCount + " kişi. Bağlantı yok. Bilgi için dokun.");
    }
}
