package org.valsarel.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/** Sizes, backgrounds and button styling shared by the home screen's views. */
final class UiTheme {
    private static final int GOLD = 0xffe8b65b;
    private static final int TEXT = 0xfff5f6f8;
    private static final int BACKGROUND = 0xff101319;
    private static final int KEY = 0xff282d38;
    private static final int BORDER = 0x26ffffff;

    private UiTheme() {}

    /** Converts dp to px and truncates toward zero, as the keyboard's Ui.dp does. */
    static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A rounded fill. The border is a thin, lighter line that lifts a card or the badge off the
     * dark background; image backdrops go without it.
     */
    static GradientDrawable shape(Context context, int color, int radiusDp, boolean border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        if (border) drawable.setStroke(Math.max(1, dp(context, 1)), BORDER);
        return drawable;
    }

    /** Styles a home button the way the keyboard styles its keys: gold when primary. */
    static void button(Button button, boolean primary) {
        int fill = primary ? GOLD : KEY;
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primary ? BACKGROUND : TEXT);
        button.setBackground(shape(button.getContext(), fill, 12, false));
        // The tint matches the fill, so a theme-supplied background tint cannot recolor it.
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        button.setPadding(dp(button.getContext(), 16), dp(button.getContext(), 12),
                dp(button.getContext(), 16), dp(button.getContext(), 12));
    }
}
