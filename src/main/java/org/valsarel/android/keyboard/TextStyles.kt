/*
 * Maps ASCII letters and digits to styled Unicode code points one at a time and leaves every other
 * character as it is.
 */
package org.valsarel.android.keyboard

object TextStyles {
    /**
     * Some of these characters take two UTF-16 chars, so the lookups use code point arrays,
     * indexed by letter offset 0 to 25.
     */
    private val scriptUpper = "𝒜ℬ𝒞𝒟ℰℱ𝒢ℋℐ𝒥𝒦ℒℳ𝒩𝒪𝒫𝒬ℛ𝒮𝒯𝒰𝒱𝒲𝒳𝒴𝒵".codePoints().toArray()
    private val scriptLower = "𝒶𝒷𝒸𝒹ℯ𝒻ℊ𝒽𝒾𝒿𝓀𝓁𝓂𝓃ℴ𝓅𝓆𝓇𝓈𝓉𝓊𝓋𝓌𝓍𝓎𝓏".codePoints().toArray()
    private val doubleUpper = "𝔸𝔹ℂ𝔻𝔼𝔽𝔾ℍ𝕀𝕁𝕂𝕃𝕄ℕ𝕆ℙℚℝ𝕊𝕋𝕌𝕍𝕎𝕏𝕐ℤ".codePoints().toArray()

    /**
     * Walks code points rather than chars, so surrogate pairs in the input and output stay whole.
     */
    fun transform(text: String, style: TextStyle): String =
        buildString {
            text.codePoints().forEach { codePoint ->
                appendCodePoint(map(codePoint, style))
            }
        }

    private fun map(codePoint: Int, style: TextStyle): Int {
        val lower = codePoint in 'a'.code..'z'.code
        val upper = codePoint in 'A'.code..'Z'.code
        val digit = codePoint in '0'.code..'9'.code
        // NORMAL, and anything outside a–z, A–Z and 0–9 (such as ğ or ş), returns unchanged.
        if (style == TextStyle.NORMAL || (!lower && !upper && !digit)) return codePoint
        // index is the offset within the range: 'c' gives 2, and '7' gives 7.
        val index = when {
            lower -> codePoint - 'a'.code
            upper -> codePoint - 'A'.code
            else -> codePoint - '0'.code
        }
        return when (style) {
            // Most styles add index to a base for each range; BOLD 'c' gives 0x1D41A + 2 =
            // 0x1D41C.
            TextStyle.BOLD -> (if (lower) 0x1D41A else if (upper) 0x1D400 else 0x1D7CE) + index
            // ITALIC, BOLD_ITALIC and SCRIPT leave digits unchanged; ITALIC also gives 'h' a fixed
            // code point instead of base plus offset.
            TextStyle.ITALIC -> if (digit) codePoint else if (codePoint == 'h'.code) 0x210E else (if (lower) 0x1D44E else 0x1D434) + index
            TextStyle.BOLD_ITALIC -> if (digit) codePoint else (if (lower) 0x1D482 else 0x1D468) + index
            TextStyle.SCRIPT -> if (digit) codePoint else if (lower) scriptLower[index] else scriptUpper[index]
            TextStyle.MONO -> (if (lower) 0x1D68A else if (upper) 0x1D670 else 0x1D7F6) + index
            TextStyle.DOUBLE -> when {
                upper -> doubleUpper[index]
                lower -> 0x1D552 + index
                else -> 0x1D7D8 + index
            }
            TextStyle.CIRCLED -> when {
                // '0' has its own code point, and '1' to '9' count from 0x2460, so '3' gives
                // 0x2462.
                digit -> if (index == 0) 0x24EA else 0x2460 + index - 1
                lower -> 0x24D0 + index
                else -> 0x24B6 + index
            }
            TextStyle.WIDE -> (if (lower) 0xFF41 else if (upper) 0xFF21 else 0xFF10) + index
            // Unreachable after the early return, but it keeps the when exhaustive.
            TextStyle.NORMAL -> codePoint
        }
    }
}
