/*
 * Runs an input method that types from a letter layout (including ğ, ü, ş, ö, ç, ı, i) and can
 * restyle Latin letters and digits into other Unicode characters before committing them. All
 * visible state lives in a few fields: symbol page, one-shot shift, caps lock, chosen style and
 * plain mode. Every change to them rebuilds the whole panel through render(). Key presses go
 * through Typing, which commits to the current input connection, styled by TextStyles unless
 * onStartInput marked the field plain. A held delete key runs a Handler loop, and each input
 * lifecycle callback cancels it through stopRepeat().
 */
package org.valsarel.android.keyboard

import android.content.res.Configuration
import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

class StyleKeyboardService : InputMethodService() {
    /**
     * Main-looper handler that drives the delete repeat; stopRepeat removes its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Keeps deleting while the delete key is held down.
    private val repeatDelete = object : Runnable {
        override fun run() {
            if (repeating) {
                // Records that at least one repeat deletion happened; the touch listener checks it
                // on release.
                repeated = true
                Typing.backspace(currentInputConnection)
                // Reposts itself every 70 ms until stopRepeat clears the loop. Holding for one
                // second deletes at 450, 520 and so on up to 940 ms, eight times in all.
                handler.postDelayed(this, 70)
            }
        }
    }
    /**
     * Key page: 0 is letters, 1 is digits and common symbols, 2 is extra symbols. The ALT and
     * 123/ABC keys move between them.
     */
    private var symbols = 0
    private var caps = false
    /**
     * shifted uppercases only the next letter, while caps keeps uppercase until SHIFT is tapped
     * again.
     */
    private var shifted = false
    private var style = TextStyle.NORMAL
    /**
     * Set in onStartInput when InputPolicy.allowStyle rejects the field; the style strip is then
     * hidden and text is committed unstyled.
     */
    private var plain = false
    private var repeating = false
    private var repeated = false
    /**
     * Created in onCreateInputView; render() does nothing while this is null.
     */
    private var root: LinearLayout? = null

    override fun onCreate() {
        super.onCreate()
        // Same preferences file and key that the style buttons write, so the last chosen style
        // survives restarts.
        val raw = getSharedPreferences("yazi_keyboard_preferences", MODE_PRIVATE)
            .getString("style", TextStyle.NORMAL.name)
        // A missing or unknown stored name falls back to NORMAL, so renaming an enum entry drops a
        // saved choice.
        style = TextStyle.entries.firstOrNull { it.name == raw } ?: TextStyle.NORMAL
    }

    override fun onCreateInputView(): View {
        root = Ui.column(this).apply { setBackgroundColor(Ui.bg) }
        render()
        return root!!
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Stops any held-delete loop so it cannot keep deleting in the newly focused field.
        stopRepeat()
        plain = !InputPolicy.allowStyle(attribute?.inputType ?: 0, attribute?.imeOptions ?: 0)
        shifted = false
        caps = false
        // The infix and binds tighter than in, so only the class bits are tested. Number, phone
        // and date-time fields open on page 1; every other field opens on letters.
        symbols = if ((attribute?.inputType ?: 0) and InputType.TYPE_MASK_CLASS in setOf(InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME)) 1 else 0
        // Shows the new plain mode and page; before the input view exists this returns at once.
        render()
    }

    override fun onFinishInput() {
        stopRepeat()
        super.onFinishInput()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        stopRepeat()
        super.onFinishInputView(finishingInput)
    }

    override fun onDestroy() {
        stopRepeat()
        super.onDestroy()
    }

    /**
     * Clearing repeating also halts a run already in progress, because run() checks the flag
     * before deleting.
     */
    private fun stopRepeat() {
        repeating = false
        handler.removeCallbacks(repeatDelete)
    }

    private fun render() {
        // onStartInput can call this before onCreateInputView has built the panel.
        val panel = root ?: return
        // Every state change rebuilds all keys from scratch, so the buttons hold no state of their
        // own.
        panel.removeAllViews()
        val compact = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Key height in dp, shorter in landscape; the style strip height follows the same flag.
        val keyHeight = if (compact) 36 else 46
        panel.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 4))

        // The header shows a plain-field notice, or a name followed by the current style label.
        panel.addView(
            Ui.text(this, if (plain) "Düz yazı · bu alanda stil uygulanmaz" else "ELA KORKMAZ  ·  ${style.label}", 11f, Ui.gold)
                .apply { setPadding(Ui.dp(this@StyleKeyboardService, 8), 0, 0, Ui.dp(this@StyleKeyboardService, 4)) },
        )

        // The style picker appears only when styling is allowed.
        if (!plain) {
            val scroller = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            var selectedButton: Button? = null
            TextStyle.entries.forEach { item ->
                val button = Ui.button(this, "${item.label}  ${TextStyles.transform("Aa", item)}", item == style) {
                    style = item
                    // The choice is saved by name, and the rebuild moves the highlight.
                    getSharedPreferences("yazi_keyboard_preferences", MODE_PRIVATE).edit().putString("style", style.name).apply()
                    render()
                }
                button.textSize = 13f
                button.contentDescription = "${item.label} stili"
                if (item == style) selectedButton = button
                row.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, if (compact) 34 else 40)).apply { setMargins(3, 0, 3, 3) })
            }
            scroller.addView(row)
            panel.addView(scroller)
            // Posted so layout has run and the selected button's left edge is known; the strip
            // then scrolls to put that button 36 dp from the start.
            scroller.post {
                selectedButton?.let { scroller.smoothScrollTo(it.left - Ui.dp(this, 36), 0) }
            }
        }

        // Each row is a space-separated spec. ALT, SHIFT and SİL are control tokens, and every
        // other token types itself.
        val rows = when (symbols) {
            1 -> listOf("1 2 3 4 5 6 7 8 9 0", "@ # ₺ % & - + ( ) /", "ALT ! \" ' : ; , ? SİL")
            2 -> listOf("[ ] { } < > = _ ~ ^", "€ £ $ ¥ • | \\ * ` °", "ALT © ® ™ ✓ … — ¿ ¡ SİL")
            else -> listOf("q w e r t y u ı o p ğ ü", "a s d f g h j k l ş i", "SHIFT z x c v b n m ö ç SİL")
        }
        rows.forEach { spec ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Letters are passed through InputPolicy.upper while shift or caps is on, and that
            // label is exactly what gets typed.
            spec.split(" ").forEach { key ->
                val label = when (key) {
                    "ALT" -> if (symbols == 1) "=/<" else "123"
                    "SHIFT" -> if (caps) "⇪" else "⇧"
                    "SİL" -> "⌫"
                    else -> if (shifted || caps) InputPolicy.upper(key) else key
                }
                // Only SHIFT can show as active, lit during one-shot shift and caps lock.
                val active = key == "SHIFT" && (shifted || caps)
                val button = this.key(label, active) {
                    // SHIFT cycles through three states: the first tap sets shifted, the second
                    // sets caps, and the third clears both.
                    when (key) {
                        "SHIFT" -> { if (caps) { caps = false; shifted = false } else if (shifted) caps = true else shifted = true; render() }
                        "SİL" -> Typing.backspace(currentInputConnection)
                        "ALT" -> { symbols = if (symbols == 1) 2 else 1; render() }
                        else -> {
                            // The label is typed as it is shown; plain fields pass allowed =
                            // false, which drops the style.
                            Typing.insert(currentInputConnection, label, style, !plain)
                            // A one-shot shift ends after one key, while caps lock stays on.
                            if (shifted && !caps) { shifted = false; render() }
                        }
                    }
                }
                if (key == "SHIFT") button.contentDescription = "Büyük harf; iki dokunuşla sabitle"
                // A short tap deletes once through the click action, and holding past 450 ms
                // starts the repeat loop.
                if (key == "SİL") {
                    button.contentDescription = "Sil"
                    button.setOnTouchListener { _, event ->
                        when (event.actionMasked) {
                            // stopRepeat first drops any loop left from an earlier press before a
                            // new one starts.
                            MotionEvent.ACTION_DOWN -> { stopRepeat(); repeating = true; repeated = false; handler.postDelayed(repeatDelete, 450) }
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                stopRepeat()
                                // After a held repeat the release becomes a cancel, so no click
                                // deletes one more.
                                if (repeated) event.action = MotionEvent.ACTION_CANCEL
                            }
                        }
                        // Returning false lets the button handle the touch as well, so taps still
                        // reach its click action.
                        false
                    }
                }
                // Width 0 lets the weights split the row: SHIFT, SİL and ALT get 1.4, and each
                // character key gets 1.
                row.addView(button, LinearLayout.LayoutParams(0, Ui.dp(this, keyHeight), if (key in setOf("SHIFT", "SİL", "ALT")) 1.4f else 1f).apply { setMargins(2, 3, 2, 1) })
            }
            panel.addView(row)
        }

        LinearLayout(this).also { bottom ->
            fun add(label: String, weight: Float, action: () -> Unit) {
                bottom.addView(key(label, false, action), LinearLayout.LayoutParams(0, Ui.dp(this, keyHeight), weight).apply { setMargins(2, 3, 2, 1) })
            }
            // From letters this goes to page 1; from either symbol page it returns to letters.
            add(if (symbols == 0) "123" else "ABC", 1.25f) { symbols = if (symbols == 0) 1 else 0; render() }
            add(",", 0.7f) { Typing.insert(currentInputConnection, ",", style, !plain) }
            add("boşluk", 4f) { Typing.insert(currentInputConnection, " ", style, !plain) }
            add(".", 0.7f) { Typing.insert(currentInputConnection, ".", style, !plain) }
            // The label and the press both read the current field's imeOptions.
            add(actionLabel(), 1.6f) { enter() }
            panel.addView(bottom)
        }

        LinearLayout(this).also { utility ->
            utility.gravity = Gravity.CENTER_VERTICAL
            utility.addView(Ui.button(this, "Normal klavyeye dön") {
                // Opens the system input method picker so another keyboard can be chosen.
                getSystemService(InputMethodManager::class.java).showInputMethodPicker()
            }.apply {
                textSize = 12f
                background = Ui.shape(context, Ui.bg)
                setTextColor(Ui.muted)
            }, LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1f))
            // Hides this keyboard's window.
            utility.addView(Ui.button(this, "⌄") { requestHideSelf(0) }.apply { contentDescription = "Klavyeyi gizle" }, LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 32)))
            panel.addView(utility)
        }
    }

    /**
     * Builds every layout key with no padding and the default typeface, and uses the label as the
     * accessibility description.
     */
    private fun key(label: String, active: Boolean = false, action: () -> Unit): Button =
        Ui.button(this, label, active, action).apply {
            setPadding(0, 0, 0, 0)
            // Labels longer than two chars, such as "123" or "=/<", get 13 sp so they fit; single
            // symbols get 20.
            textSize = if (label.length > 2) 13f else 20f
            typeface = Typeface.DEFAULT
            contentDescription = label
        }

    /**
     * Shows a word only for search, send, go, next and done. No field, the no-enter flag or any
     * other action gives ↵.
     */
    private fun actionLabel(): String {
        val info = currentInputEditorInfo ?: return "↵"
        if ((info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) return "↵"
        return when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_SEARCH -> "Ara"
            EditorInfo.IME_ACTION_SEND -> "Gönder"
            EditorInfo.IME_ACTION_GO -> "Git"
            EditorInfo.IME_ACTION_NEXT -> "İleri"
            EditorInfo.IME_ACTION_DONE -> "Bitti"
            else -> "↵"
        }
    }

    /**
     * Performs the field's editor action when one is set and the no-enter flag is absent;
     * otherwise it commits a newline. A field with IME_ACTION_SEND and no flag receives
     * performEditorAction(IME_ACTION_SEND).
     */
    private fun enter() {
        val info = currentInputEditorInfo
        val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        val useAction = info != null &&
            (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0 &&
            action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED
        if (useAction) {
            currentInputConnection?.performEditorAction(action)
        } else {
            currentInputConnection?.commitText("\n", 1)
        }
    }

    /**
     * Keeps the keyboard out of fullscreen mode, even in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false
}
