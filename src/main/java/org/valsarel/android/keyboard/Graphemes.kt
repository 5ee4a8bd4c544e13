package org.valsarel.android.keyboard

import android.icu.text.BreakIterator

object Graphemes {
    /**
     * The char length of the last user-perceived character: a styled letter is a surrogate pair,
     * and an emoji with modifiers or joiners is one character.
     */
    fun lastLength(text: String): Int {
        if (text.isEmpty()) return 0
        val characters = BreakIterator.getCharacterInstance()
        characters.setText(text)
        val start = characters.preceding(text.length)
        return text.length - if (start == BreakIterator.DONE) 0 else start
    }
}
