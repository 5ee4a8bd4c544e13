/*
 * Commits styled text, or deletes the selection or the text before the cursor, through an
 * InputConnection. Both return false when there is no connection or nothing was done.
 */
package org.valsarel.android.keyboard

import android.view.inputmethod.InputConnection

object Typing {
    /**
     * Returns true only when a connection exists and commitText reports success; allowed = false
     * forces NORMAL.
     */
    fun insert(connection: InputConnection?, raw: String, style: TextStyle, allowed: Boolean): Boolean =
        connection?.commitText(TextStyles.transform(raw, if (allowed) style else TextStyle.NORMAL), 1) == true

    fun backspace(connection: InputConnection?): Boolean {
        if (connection == null) return false
        // A selection is deleted whole by replacing it with empty text.
        if (!connection.getSelectedText(0).isNullOrEmpty()) return connection.commitText("", 1)
        val before = connection.getTextBeforeCursor(2048, 0)?.toString().orEmpty()
        if (before.isEmpty()) return false
        val length = Graphemes.lastLength(before)
        // The whole lookback is one grapheme, so its real start is unknown.
        if (before.length == 2048 && length == before.length) return false
        // length counts UTF-16 chars before the cursor, as deleteSurroundingText expects.
        return connection.deleteSurroundingText(length, 0)
    }
}
