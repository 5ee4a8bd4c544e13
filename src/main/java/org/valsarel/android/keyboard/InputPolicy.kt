package org.valsarel.android.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import java.util.Locale

object InputPolicy {
    private val turkish = Locale.forLanguageTag("tr-TR")

    // Styled letters are other code points, so they would break passwords, addresses and numbers.
    private val plainVariations = setOf(
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_URI,
    )

    fun allowStyle(inputType: Int, imeOptions: Int): Boolean {
        if ((imeOptions and EditorInfo.IME_FLAG_FORCE_ASCII) != 0) return false
        return when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME -> false
            InputType.TYPE_CLASS_TEXT -> (inputType and InputType.TYPE_MASK_VARIATION) !in plainVariations
            else -> true
        }
    }

    // Turkish rules: i becomes İ and ı becomes I, whatever the device's language.
    fun upper(key: String): String = key.uppercase(turkish)
}
