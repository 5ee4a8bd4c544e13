/*
 * Shows the download counter as a large number, or a dash, above a status label, and makes the
 * whole view a tap target for details. setState picks the label from the loading, missing and
 * stale cases, sets the spoken description, and either renders at once or animates upward from the
 * previously shown number over 240ms. The last value handed in is kept in shown so the next call
 * knows where to animate from. Any running animation is cancelled on each new state and on detach.
 */
package org.valsarel.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

final class DownloadCountView extends TextView {
    private ValueAnimator animator;
    /**
     * The last value passed to setState, not the number mid-animation; null means no number has
     * been shown.
     */
    private Long shown;
    /**
     * Turkish grouping, so 1234567 is rendered as 1.234.567.
     */
    private final NumberFormat format = NumberFormat.getIntegerInstance(new Locale("tr", "TR"));

    DownloadCountView(Context context, Runnable details) {
        super(context);
        setId(R.id.home_download_count);
        setTextSize(11);
        setTextColor(0xffaab2bf);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setMinimumHeight(UiTheme.dp(context, 48f));
        setOnClickListener(v -> details.run());
        setFocusable(true);
        setMaxLines(3);
        // Starts in the loading state so the view has text before any data arrives.
        setState(null, false, true);
    }

    void setState(Long value, boolean stale, boolean loading) {
        // Cancelling first keeps an older animation from overwriting the new text on its next
        // frame.
        if (animator != null) animator.cancel();
        // Order matters: loading wins, then a missing value, then staleness; a stale state with a
        // null value still reads as unavailable.
        String label = loading
                ? "İndirme sayısı yükleniyor"
                : value == null
                ? "İndirme sayısı alınamadı"
                : stale
                ? "APK indirme başlangıcı · Son bilgi"
                : "APK indirme başlangıcı";
        // With a number, the spoken text is built from it instead of the visual label; e.g. 1500
        // marked stale reads "1.500 APK indirme başlangıcı. Son alınan bilgi. Ayrıntı için dokun."
        setContentDescription((value == null ? label : format.format(value) + " APK indirme başlangıcı. "
                + (stale ? "Son alınan bilgi. " : "")) + "Ayrıntı için dokun.");
        Long priorValue = shown;
        shown = value;
        // Animates only when counting up from a known number, with fresh data, while on screen; a
        // drop, a first value, stale data or a hidden view renders immediately.
        boolean motion = value != null
                && priorValue != null
                && value > priorValue
                && !stale
                && isShown();
        if (!motion) {
            render(value, label);
            return;
        }

        long start = priorValue;
        long end = value;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(240L);
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // Linear interpolation in double, then rounded: from 100 to 200 at progress 0.5
            // renders 150.
            long next = Math.round(start + (double) (end - start) * progress);
            render(next, label);
        });
        animator.start();
    }

    private void render(Long value, String label) {
        String count = value == null ? "—" : format.format(value);
        SpannableString result = new SpannableString(count + "\n" + label);
        // Both spans cover only the number, enlarging it 2.1 times and colouring it; the dash gets
        // the muted label colour.
        result.setSpan(new RelativeSizeSpan(2.1f), 0, count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(value == null ? 0xffaab2bf : 0xffe8b65b), 0, count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(result);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
