/*
 * Builds screens in code without layout files. page sets a scrolling column as the activity's
 * content and returns that column. The other builders create a widget, style it, add it to the
 * given parent and return it so callers can keep a reference. Spacing is given in dp and converted
 * with the screen density, and text sizes are in sp. The problems and show methods pair a hidden
 * red text view that becomes visible only while it holds messages.
 */
package com.raltalia.nachkalkulation.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltalia.nachkalkulation.android.R;

import java.util.List;

/** Small view builders that keep the screens short. */
final class Ui {

    static final int GREY = 0xFF666666;
    static final int NAVY = 0xFF1A3A6B;
    static final int ORANGE = 0xFFE87722;
    static final int RED = 0xFFB00020;

    private Ui() { }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel; for example,
     * 16 dp at density 2.0 gives 32 px, and 5 dp at density 1.5 gives 7.5, which rounds to 8.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A ScrollView holds exactly one child, so all content goes into the returned column, and
     * calling this again replaces the activity's whole content view.
     */
    static LinearLayout page(Activity activity) {
        LinearLayout column = column(activity);
        int padding = dp(activity, 16);
        column.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        activity.setContentView(scroll);
        return column;
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    static TextView text(ViewGroup parent, String message, int sp, boolean bold) {
        TextView view = new TextView(parent.getContext());
        view.setText(message);
        view.setTextSize(sp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(parent.getContext(), 4), 0, dp(parent.getContext(), 4));
        parent.addView(view);
        return view;
    }

    /** Adds the company logo, scaled to the given height. */
    static ImageView logo(ViewGroup parent, int heightDp) {
        ImageView view = new ImageView(parent.getContext());
        view.setImageResource(R.drawable.logo);
        view.setAdjustViewBounds(true);
        // adjustViewBounds with FIT_START keeps the image's aspect ratio inside the fixed height
        // and aligns it to the start, while the width wraps the content.
        view.setScaleType(ImageView.ScaleType.FIT_START);
        view.setContentDescription("Holzwerk Beispiel");
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(parent.getContext(), heightDp)));
        view.setPadding(0, 0, 0, dp(parent.getContext(), 8));
        parent.addView(view);
        return view;
    }

    static TextView heading(ViewGroup parent, String message) {
        TextView view = text(parent, message, 18, true);
        view.setTextColor(NAVY);
        // Overrides the 4 dp top padding set by text with 16 dp, to separate sections.
        view.setPadding(0, dp(parent.getContext(), 16), 0, dp(parent.getContext(), 4));
        return view;
    }

    static Button button(ViewGroup parent, String label, View.OnClickListener onClick) {
        Button button = new Button(parent.getContext());
        button.setText(label);
        // Labels keep their case as written, and the 56 dp minimum height gives a large touch
        // target.
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setMinHeight(dp(parent.getContext(), 56));
        button.setOnClickListener(onClick);
        parent.addView(button);
        return button;
    }

    static EditText field(ViewGroup parent, String hint, int inputType) {
        EditText field = new EditText(parent.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextSize(18);
        parent.addView(field);
        return field;
    }

    static EditText textField(ViewGroup parent, String hint) {
        // Text input that capitalizes the first letter of each sentence.
        return field(parent, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    static EditText numberField(ViewGroup parent, String hint) {
        // Number keyboard that also allows a decimal separator.
        return field(parent, hint,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    static Spinner spinner(ViewGroup parent, List<String> labels) {
        Spinner spinner = new Spinner(parent.getContext());
        // Adapter positions equal list indexes, which callers rely on when they map a selected
        // position back to their own lists.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parent.getContext(),
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(dp(parent.getContext(), 48));
        parent.addView(spinner);
        return spinner;
    }

    static TextView problems(ViewGroup parent) {
        TextView view = text(parent, "", 16, false);
        view.setTextColor(RED);
        // Starts as GONE so it takes no space until show receives messages.
        view.setVisibility(View.GONE);
        return view;
    }

    static void show(TextView problems, List<String> list) {
        // Shows one message per line; an empty list hides the view again.
        problems.setText(String.join("\n", list));
        problems.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
