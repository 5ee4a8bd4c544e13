/*
 * Builds the keyboard's views in code from one dark palette with a gold accent. The dp helper
 * converts sizes using display density, so the radius in shape, the height in gap, positive
 * heights in full and the button padding are all dp. Text sizes given to text, centered and button
 * are scaled pixels, as TextView.textSize expects.
 */
package org.valsarel.android.keyboard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal object Ui {
    val bg = Color.rgb(16, 18, 23)
    val card = Color.rgb(28, 32, 41)
    val key = Color.rgb(40, 45, 56)
    val gold = Color.rgb(242, 195, 91)
    val white = Color.rgb(245, 245, 249)
    val muted = Color.rgb(169, 177, 193)

    /**
     * The product is truncated toward zero, so 12 dp at density 2.625 gives 31.5, which becomes 31
     * pixels.
     */
    fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density).toInt()

    fun shape(c: Context, color: Int, radius: Int = 16) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(c, radius).toFloat()
    }

    fun column(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
    fun text(c: Context, value: String, size: Float = 16f, color: Int = white) =
        TextView(c).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = true
        }

    fun button(c: Context, label: String, primary: Boolean = false, action: () -> Unit): Button =
        Button(c).apply {
            text = label
            textSize = 15f
            isAllCaps = false
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Primary buttons draw the dark background color on gold so the label stays readable
            // on the accent.
            setTextColor(if (primary) bg else white)
            background = shape(c, if (primary) gold else key, 12)
            // Setting the tint to the drawable's own color keeps a theme-supplied background tint
            // from recoloring it.
            backgroundTintList = ColorStateList.valueOf(if (primary) gold else key)
            // Both the TextView and View minimum sizes are cleared so the button can shrink to its
            // text plus padding.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8))
            setOnClickListener { action() }
        }

    fun gap(c: Context, height: Int) = View(c).apply {
        // The fixed 1-pixel width leaves the spacer's height as its only effect in a vertical
        // column.
        layoutParams = LinearLayout.LayoutParams(1, dp(c, height))
    }

    // Positive heights are in dp; zero and negative values are layout constants passed through as-is.
    fun full(c: Context, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height > 0) dp(c, height) else height)

    /**
     * Reusing text keeps the same defaults and only adds centering.
     */
    fun centered(c: Context, value: String, size: Float, color: Int = white) = text(c, value, size, color).apply {
        gravity = Gravity.CENTER
    }
}
