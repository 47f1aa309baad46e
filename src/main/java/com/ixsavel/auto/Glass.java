/*
 * Builds the app's shared look in code: translucent white surfaces and borders over a dark
 * diagonal gradient, with every size given in dp and turned into pixels through the display
 * density. shape is the base drawable; buttonBg stacks three shapes into a state list, card and
 * input each use one as their background. style applies buttonBg, colours and padding to any
 * button, and button adds default padding and a full-width layout on top of style. The class keeps
 * no state, and each call returns new objects.
 */
package com.ixsavel.auto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Общият „стъклен“ вид на екраните: полупрозрачни повърхности върху тъмен фон. */
public final class Glass {

    /**
     * Secondary text colour, used for input hints here and for the credit line.
     */
    public static final int MUTED = Color.rgb(180, 191, 208);
    public static final int ACCENT = Color.rgb(124, 156, 255);

    private Glass() {}

    /**
     * Multiplies by the density and rounds to the nearest pixel: 14 dp at density 2.0 gives 28 px,
     * and 1 dp at density 0.4 rounds to 0.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Бяло с дадената прозрачност (0–255). */
    public static int white(int alpha) {
        return Color.argb(alpha, 255, 255, 255);
    }

    /** Заоблен преливащ се правоъгълник с тънък ръб; радиусът е в dp. */
    public static Drawable shape(Context c, int c1, int c2, int stroke, float radius) {
        // The first colour sits at the top-left corner and the second at the bottom-right.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        g.setCornerRadius(dp(c, radius));
        // A stroke colour of 0 means no border. The max keeps the border at least one pixel wide
        // where 1 dp rounds to 0.
        if (stroke != 0) g.setStroke(Math.max(1, dp(c, 1)), stroke);
        return g;
    }

    public static Drawable background(Context c) {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(8, 11, 20), Color.rgb(18, 26, 51), Color.rgb(11, 20, 36)});
    }

    /** Фон на бутон: натиснатото и избраното състояние са по-светли от обикновеното. */
    public static Drawable buttonBg(Context c, boolean primary) {
        // A StateListDrawable uses the first added state that matches, so pressed wins over
        // selected.
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},
                shape(c, Color.argb(230, 124, 156, 255), Color.argb(230, 77, 110, 220), white(200), 16));
        s.addState(new int[]{android.R.attr.state_selected},
                shape(c, Color.argb(200, 124, 156, 255), Color.argb(200, 60, 90, 200), white(160), 16));
        // The empty state set matches every state, so it must be added last or it would hide the
        // pressed and selected looks.
        s.addState(new int[]{}, primary
                ? shape(c, Color.argb(170, 77, 141, 255), Color.argb(170, 50, 100, 220), white(120), 16)
                : shape(c, white(34), white(12), white(70), 16));
        return s;
    }

    /** Оформя бутон; padH/padV са в dp (0 = по подразбиране), textSize в sp. */
    public static void style(Context c, Button b, boolean primary, int padH, int padV, float textSize) {
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Drops the platform's press elevation animation, so the button stays flat on the glass
        // background.
        b.setStateListAnimator(null);
        b.setBackground(buttonBg(c, primary));
        // A 0 falls back to 14 dp across and 8 dp down, so zero padding cannot be asked for. For
        // example, style(c, b, true, 0, 20, 16) pads 14 dp left and right and 20 dp top and
        // bottom.
        b.setPadding(dp(c, padH == 0 ? 14 : padH), dp(c, padV == 0 ? 8 : padV),
                dp(c, padH == 0 ? 14 : padH), dp(c, padV == 0 ? 8 : padV));
    }

    public static Button button(Context c, String text, boolean primary) {
        Button b = new Button(c);
        b.setText(text);
        style(c, b, primary, 0, 0, 16);
        // These params only take effect when the button sits in a LinearLayout. Two stacked
        // buttons end up 8 dp apart from their 4 dp margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 4);
        lp.bottomMargin = dp(c, 4);
        b.setLayoutParams(lp);
        return b;
    }

    public static TextView text(Context c, String s, float size, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    public static View space(Context c, int dpHeight) {
        View v = new View(c);
        // One pixel wide, so it works as a vertical gap in a vertical LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dpHeight)));
        return v;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 14);
        l.setPadding(p, p, p, p);
        // The same translucent shape family as buttonBg, with a larger 20 dp corner radius for
        // cards.
        l.setBackground(shape(c, white(30), white(10), white(60), 20));
        return l;
    }

    public static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(MUTED);
        e.setTextColor(Color.WHITE);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        e.setGravity(Gravity.CENTER_VERTICAL);
        int p = dp(c, 12);
        e.setPadding(p, p, p, p);
        // The background replaces the platform's underline, and the 12 dp padding keeps the text
        // clear of the rounded border.
        e.setBackground(shape(c, white(34), white(16), white(70), 14));
        return e;
    }
}
