/*
 * Exercises StyleKeyboardService by binding it to a real EditText, clicking its keys by their
 * labels, and reading the field's text. Each bind creates a fresh service, so a choice that
 * survives a rebind has to come from stored state. One test writes the style preference before
 * binding to show that the field type overrides it. The last test calls InputPolicy and Graphemes
 * directly through the Kotlin objects' INSTANCE fields.
 */
package org.valsarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valsarel.android.keyboard.Graphemes;
import org.valsarel.android.keyboard.InputPolicy;
import org.valsarel.android.keyboard.StyleKeyboardService;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final EditText edit = new EditText(RuntimeEnvironment.getApplication());
    private View keys;

    /** Binds the keyboard to the field as the system does. */
    private void bind(int inputType, int imeOptions) {
        edit.setInputType(inputType);
        edit.setImeOptions(imeOptions);
        // The cursor goes to the end, so keys append there and delete acts on the last character.
        edit.setSelection(edit.length());
        EditorInfo info = new EditorInfo();
        // Each bind makes a new service, starts its input on this field's connection as the
        // framework would, and then creates its keyboard view.
        StyleKeyboardService service = Robolectric.setupService(StyleKeyboardService.class);
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(edit.onCreateInputConnection(info), info);
        keys = service.onCreateInputView();
        // Shown in a window, as the system shows it, so that a key's click runs on release.
        Robolectric.setupActivity(Activity.class).setContentView(keys);
    }

    private void type(String... labels) {
        for (String label : labels) Screen.text(keys, label).performClick();
    }

    private String text() {
        return edit.getText().toString();
    }

    @Test
    public void typesInTheChosenStyleAndKeepsTheChoice() {
        bind(InputType.TYPE_CLASS_TEXT, 0);
        // The first label picks the bold style, and the letters then arrive as bold code points.
        // Each is a surrogate pair, so the four letters take eight chars.
        type("Kalın  𝐀𝐚", "m", "e", "r", "t");
        assertEquals("𝐦𝐞𝐫𝐭", text());
        bind(InputType.TYPE_CLASS_TEXT, 0);
        // After a rebind the header still names the bold style, so the choice outlived the old
        // service; Screen.text fails the test if the label is missing.
        Screen.text(keys, "ELA KORKMAZ  ·  Kalın");
    }

    @Test
    public void shiftCapsLockAndSymbolPages() {
        bind(InputType.TYPE_CLASS_TEXT, 0);
        type("⇧", "İ", "ı", "⇧", "⇧", "I", "I", "⇪", "i");
        assertEquals("İıIIi", text());
        // 123 opens the symbol page, =/< opens the second page, and ABC returns to letters.
        type("123", "₺", "=/<", "€", "123", "ABC", "q");
        assertEquals("İıIIi₺€q", text());
    }

    @Test
    public void deleteTakesWholeLettersSelectionsAndRepeatsWhileHeld() {
        bind(InputType.TYPE_CLASS_TEXT, 0);
        type("Kalın  𝐀𝐚", "a", "b");
        // One delete removes the whole last bold letter, both chars of its pair, and leaves the
        // bold a.
        type("⌫");
        assertEquals("𝐚", text());
        type("c", "d", "e", "f");
        // The text is now five bold letters, ten chars. Chars 2 to 6 cover the bold c and d, so
        // deleting the selection leaves a, e and f.
        edit.setSelection(2, 6);
        type("⌫");
        assertEquals("𝐚𝐞𝐟", text());
        edit.setSelection(edit.length());
        type("g", "h");
        Button delete = (Button) Screen.text(keys, "⌫");
        // The field holds five bold letters before the hold. By 600 ms repeats fire at 450, 520
        // and 590 ms, removing three letters and leaving two, so the press itself deletes nothing.
        long now = SystemClock.uptimeMillis();
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Held: the first repeat comes at 450 ms, then every 70 ms.
        assertEquals("𝐚𝐞", text());
        delete.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Released: the repeat stops, and the release deletes nothing more.
        assertEquals("𝐚𝐞", text());
        // Two deletes clear the last letters and the third acts on an empty field, which must stay
        // empty.
        type("⌫", "⌫", "⌫");
        assertEquals("", text());
    }

    @Test
    public void enterRunsTheEditorActionOrTypesANewline() {
        int[] action = {0};
        // The listener records the action id and reports the action as handled.
        edit.setOnEditorActionListener((view, id, event) -> (action[0] = id) != 0);
        bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        // With a search action the enter key is labelled Ara and runs that action instead of
        // inserting text.
        type("a", "Ara");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
        bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        // A multi-line field turns enter into a newline key. The a typed before the rebind stays,
        // giving a, newline, b.
        type("↵", "b");
        assertEquals("a\nb", text());
    }

    @Test
    public void passwordsGetPlainLettersAndNumbersOpenOnSymbols() {
        RuntimeEnvironment.getApplication().getSharedPreferences("yazi_keyboard_preferences", 0)
                .edit().putString("style", "BOLD").commit();
        bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        // The password variation turns styling off, as the plain-text notice in place of the style
        // header shows, so a stays plain despite the stored bold style.
        Screen.text(keys, "Düz yazı · bu alanda stil uygulanmaz");
        type("a");
        assertEquals("a", text());
        bind(InputType.TYPE_CLASS_NUMBER, 0);
        type("7");
        // A number field opens without letter keys, so there is no q key.
        assertNull(Screen.find(keys, Button.class, key -> key.getText().toString().equals("q")));
        assertEquals("a7", text());
    }

    @Test
    public void inputPolicyAndGraphemeRules() {
        int text = InputType.TYPE_CLASS_TEXT;
        assertTrue(InputPolicy.INSTANCE.allowStyle(text | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0));
        assertFalse(InputPolicy.INSTANCE.allowStyle(text | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, 0));
        assertFalse(InputPolicy.INSTANCE.allowStyle(text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0));
        assertFalse(InputPolicy.INSTANCE.allowStyle(text | InputType.TYPE_TEXT_VARIATION_URI, 0));
        assertFalse(InputPolicy.INSTANCE.allowStyle(InputType.TYPE_CLASS_PHONE, 0));
        assertFalse(InputPolicy.INSTANCE.allowStyle(InputType.TYPE_CLASS_DATETIME, 0));
        assertFalse(InputPolicy.INSTANCE.allowStyle(text, EditorInfo.IME_FLAG_FORCE_ASCII));
        assertEquals("İI", InputPolicy.INSTANCE.upper("iı"));

        // Lengths are in chars. A skin-toned emoji is two surrogate pairs, 4 chars. A family
        // joined by zero-width joiners is three pairs plus two joiners, 8 chars.
        assertEquals(1, Graphemes.INSTANCE.lastLength("ab"));
        assertEquals(4, Graphemes.INSTANCE.lastLength("a👍🏽"));
        assertEquals(8, Graphemes.INSTANCE.lastLength("x👩‍👧‍👦"));
    }
}
