/*
 * Walks the activity's decor view tree depth-first, parent before children, and collects views of
 * a wanted type that are themselves VISIBLE. text, find, type and tap all build on that walk, so
 * they see views in layout order. find and type fail the test with a message when nothing matches.
 */
package com.raltalia.nachkalkulation.android.ui;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and taps the screens that Ui builds in code. */
public final class Screens {

    private Screens() {
    }

    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * The walk descends into every group whether or not the group itself matched.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isInstance also matches subclasses, so a TextView search returns EditText fields and
        // buttons as well, with their labels and contents.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Every visible text on the screen, one per line. */
    public static String text(Activity activity) {
        StringBuilder all = new StringBuilder();
        // A newline follows each text, so a contains check can match a whole line but also text
        // spanning two views.
        for (TextView view : views(activity, TextView.class)) all.append(view.getText()).append('\n');
        return all.toString();
    }

    /** The first visible text view whose text starts with the given words. */
    public static TextView find(Activity activity, String start) {
        for (TextView view : views(activity, TextView.class)) {
            if (view.getText().toString().startsWith(start)) return view;
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("nothing starts with «" + start + "» on:\n" + text(activity));
        return null;
    }

    /** Types into the field with that hint. */
    public static void type(Activity activity, String hint, String text) {
        // Only the hint is compared, not the current text, and the first field in layout order
        // wins.
        for (EditText field : views(activity, EditText.class)) {
            if (field.getHint().toString().startsWith(hint)) {
                field.setText(text);
                return;
            }
        }
        fail("no field «" + hint + "»");
    }

    /**
     * The loop does not stop at a match, so the last item whose label starts with the prefix ends
     * up selected. With no match the selection stays unchanged.
     */
    public static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith(label)) spinner.setSelection(i);
        }
    }

    /**
     * Taps the first text view in layout order whose text starts with the given words. Buttons
     * qualify because they are TextViews.
     */
    public static void tap(Activity activity, String start) {
        find(activity, start).performClick();
    }
}
