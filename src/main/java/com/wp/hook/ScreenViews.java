package com.wp.hook;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The code-built look of the app's screens, in the colours of the game screen. */
public final class ScreenViews {
    public static final int BG = Color.rgb(8, 20, 38);
    public static final int TEXT = Color.rgb(218, 238, 244);
    public static final int MUTED = Color.rgb(133, 168, 186);
    public static final int ACCENT = Color.rgb(111, 248, 245);
    public static final int ERROR = Color.rgb(255, 130, 130);

    private ScreenViews() {}

    /** Sets a scrolling dark screen on the activity and returns its vertical column. */
    public static LinearLayout screen(Activity activity, String title) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(activity, 24), dp(activity, 36), dp(activity, 24), dp(activity, 24));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(root, label(activity, title, 24, ACCENT, true));
        activity.setContentView(scroll);
        return root;
    }

    public static TextView label(Activity activity, String text, float size, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text == null ? "" : text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    public static Button button(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.rgb(8, 30, 38));
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setBackgroundColor(ACCENT);
        return button;
    }

    public static EditText input(Activity activity, String hint, int type) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(Color.rgb(105, 140, 160));
        input.setTextColor(TEXT);
        input.setTextSize(13);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        input.setBackgroundColor(Color.rgb(24, 50, 72));
        return input;
    }

    /** Adds a view across the column; buttons and fields get a fixed height and a gap below. */
    public static <T extends View> T add(LinearLayout column, T view) {
        boolean tall = view instanceof Button || view instanceof EditText;
        Activity activity = (Activity) column.getContext();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                tall ? dp(activity, 46) : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, tall ? dp(activity, 10) : 0);
        column.addView(view, params);
        return view;
    }

    public static String text(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    public static String friendly(Exception error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().length() == 0 ? "未知错误" : message.trim();
    }

    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
