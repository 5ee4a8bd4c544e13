/*
 * Test helpers that search a view tree depth first, in child order, for the first match, and that
 * pump the main looper until a condition holds. await lets work posted from background threads run
 * on Robolectric's paused main looper. It polls every 25 ms and fails after 15 seconds.
 */
package org.valsarel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Finds views the way a person reads the screen, and waits for work of background threads. */
final class Screen {
    private Screen() {}

    static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        // The root is tested before its children, so a matching container wins over matching
        // descendants.
        if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(View root, String label) {
        TextView view = find(root, TextView.class, v -> v.getText().toString().equals(label));
        // fail throws, so callers never receive null.
        if (view == null) fail("Not on screen: " + label);
        return view;
    }

    /** Runs the main looper's posted work until the condition holds; background threads post there. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }
}
