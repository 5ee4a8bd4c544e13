/*
 * Lists the selectable text styles, each with the label shown on its picker button.
 */
package org.valsarel.android.keyboard

enum class TextStyle(val label: String) {
    NORMAL("Normal"), BOLD("Kalın"), ITALIC("İtalik"), BOLD_ITALIC("Kalın italik"),
    SCRIPT("El yazısı"), MONO("Daktilo"), DOUBLE("Çift çizgi"), CIRCLED("Daire"), WIDE("Geniş"),
}
