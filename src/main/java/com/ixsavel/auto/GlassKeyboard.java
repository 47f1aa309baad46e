/*
 * Builds an on-screen keyboard as a vertical stack of rows made of custom-drawn Key views, and
 * routes key presses to a Target callback as an op code plus text. setSizing() should come before
 * fill(), which reads the saved height and width from Store and then calls build(). build()
 * discards and recreates every row whenever shift, symbol mode or language changes. onMeasure()
 * fits the width to 11 key cells and pushes the current row height into each row, while the Grip
 * at the top changes keyH and widthPx by dragging and saves them on release. The static edit()
 * applies the same op codes to an EditText's selection.
 */
package com.ixsavel.auto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Glass on-screen keyboard.
 *
 * Text keys  -> Target.key("t", char)   -- inserted into the focused field.
 * Edit keys  -> backspace/arrows send their op code; OK sends "e".
 *
 * Long-press on a letter inserts its second symbol.
 */
public class GlassKeyboard extends LinearLayout {

    /**
     * Receives "t" with text to insert, one of "b", "u", "d", "l", "r" with empty text for edit
     * keys, or "e" with empty text for OK.
     */
    public interface Target { void key(String type, String text); }

    /**
     * Shape codes read by Key.onDraw; a CIRCLE key that is much taller than it is wide is drawn as
     * a pill instead.
     */
    private static final int CIRCLE = 0, SQUARE = 1, WIDE = 2;
    /**
     * Also used in the grip's height drag, where the arrow row counts as this fraction of a row.
     */
    private static final float ARROWS = .72f;  // arrow row height as a fraction of a key row
    private static final String DIGITS = "1234567890";

    private final Target target;
    /**
     * Bound to the main looper so the repeat runnable posted here runs on the UI thread; release
     * removes it again.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); // auto-fire edit keys
    private Runnable onHidden;
    /**
     * maxH stays 0 until setSizing is called, and clamp() skips clamping while it is 0.
     */
    private int minH, maxH;                 // global resize limits
    private int lastAvail;                  // last measured available width — for % width clamp
    private String sizeKey;                 // Store key for persisted panel height/width
    private boolean manual;                 // resized by user -> override device scaling
    /**
     * widthPx of 0 means onMeasure keeps its own computed width instead of a user width.
     */
    private int defaultH, widthPx;          // device-default height + saved width (0 = default)
    private int keyH;                       // row height, device-scaled then user-adjustable
    /**
     * bg starts true, so the first build shows the BG letter rows; sym replaces the letter rows
     * entirely, and shift changes only letters.
     */
    private boolean shift, bg = true, sym;

    // ── layouts ──────────────────────────────────────────────────
    private static final String[] BG = {"явертъуиопч", "асдфгхйклшщ", "зьцжбнмю"};
    private static final String[] EN = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final String[] SYM = {"@#€_&-+()/", "*\"':;!?~|^", "%=<>[]{}$\\"};  // ?123 symbols (3 rows)
    /**
     * Each HOLD row pairs by index with the letter row of the same number, and letters past its
     * end get no long-press. For example, BG row 1 has 11 letters but HOLD[1] has 9 symbols, so
     * its last two letters have no second symbol.
     */
    private static final String[] HOLD = {"%^~|[]<>{}", "@#&*-+=()", "_€\"':;/"};       // long-press = 2nd symbol

    public GlassKeyboard(Context c, Target t) {
        super(c);
        target = t;
        setOrientation(VERTICAL);
        // The panel background depends on Glass.shape and Glass.white, which are not defined in
        // this class.
        setBackground(Glass.shape(c, Color.argb(232,22,28,48),Color.argb(244,10,13,24),Glass.white(80),24));
        int p = Glass.dp(c,4); setPadding(p,0,p,p);
    }

    public void setOnHidden(Runnable r) { onHidden = r; }
    public void hide() { setVisibility(GONE); if (onHidden != null) onHidden.run(); }

    /**
     * maxH is raised to at least minH so clamp() never receives an inverted range.
     */
    public void setSizing(String key, int minH, int maxH) {  // persisted height + global resize limits
        sizeKey = key; this.minH = minH; this.maxH = Math.max(minH, maxH);
    }

    /**
     * Keeps a width between 40% and 100% of the last measured available width. With lastAvail
     * 1000, a request of 300 gives 400 and a request of 1200 gives 1000. Before the first measure,
     * lastAvail is 0 and w passes through unchanged.
     */
    private int clampW(int w) { return (lastAvail > 0) ? Math.max((int)(lastAvail * 0.4f), Math.min(lastAvail, w)) : w; }

    /**
     * With minH 40 and maxH 120, a height of 150 becomes 120 and a height of 20 becomes 40.
     */
    private int clamp(int h) { return (maxH > 0) ? Math.max(minH, Math.min(maxH, h)) : h; }

    /** Build keys. rowHeight = device-scaled default; a saved gesture height overrides it. */
    public void fill(int rowHeight) {
        // Kept so a grip double-tap can restore the device default.
        defaultH = rowHeight;
        // A saved value of 0 means no user height. Any positive value marks the size as manual, so
        // onMeasure will not shrink rows on narrow screens.
        int saved = sizeKey == null ? 0 : Store.getInt(getContext(), sizeKey, 0);
        manual = saved > 0;
        keyH = manual ? clamp(saved) : clamp(rowHeight);
        widthPx = sizeKey == null ? 0 : Store.getInt(getContext(), sizeKey + "_w", 0);
        build();
    }

    private void build() {
        // Every rebuild creates fresh Key views, so highlight and mode state come only from the
        // fields shift, sym and bg.
        removeAllViews();
        // The grip keeps its fixed 30dp height; onMeasure skips it when setting row heights.
        addView(new Grip(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, Glass.dp(getContext(),30)));

        // digits
        addView(chars(row(), DIGITS, null, SQUARE));

        // Symbol mode has three symbol rows with no shift key and no long-press hints, and
        // backspace is appended to the third row.
        if (sym) {
            addView(chars(row(), SYM[0], null, CIRCLE));
            addView(chars(row(), SYM[1], null, CIRCLE));
            LinearLayout r3 = chars(row(), SYM[2], null, CIRCLE);
            r3.addView(repeating("⌫", "b", 1.5f));
            addView(r3);
        } else {
            String[] L = bg ? BG : EN;
            addView(chars(row(), L[0], HOLD[0], CIRCLE));
            addView(chars(row(), L[1], HOLD[1], CIRCLE));
            LinearLayout r3 = row();
            // lit mirrors the current shift state so the key draws highlighted while shift is on.
            Key sh = key("⇧", null, WIDE, 1.5f); sh.lit = shift;
            // Shift stays on after typing, because typing() never clears it; only another press
            // toggles it.
            sh.setOnClickListener(v -> { shift = !shift; build(); });
            r3.addView(sh);
            chars(r3, L[2], HOLD[2], CIRCLE);
            r3.addView(repeating("⌫", "b", 1.5f));
            addView(r3);
        }

        // wide row: toggles · , space, . · paste · OK (resize handled by the grip above)
        LinearLayout r5 = row();
        Key q = key(sym ? "АБВ" : "?123", null, WIDE, 1.6f); q.small = true;
        q.setOnClickListener(v -> { sym = !sym; build(); });
        r5.addView(q);
        Key lang = key(bg ? "EN" : "БГ", null, WIDE, 1.3f); lang.small = true;
        // Switching language also leaves symbol mode, so letters of the new layout appear at once.
        lang.setOnClickListener(v -> { bg = !bg; sym = false; build(); });
        r5.addView(lang);
        r5.addView(typing(",", null, CIRCLE, 1.0f));
        // An empty glyph makes Key.onDraw draw a line instead of text.
        Key sp = key("", null, WIDE, 3.2f);     // space, no glyph
        sp.setOnClickListener(v -> { tap(v); target.key("t", " "); });
        r5.addView(sp);
        r5.addView(typing(".", null, CIRCLE, 1.0f));
        Key paste = key("Постави", null, WIDE, 2.0f); paste.small = true;
        paste.setOnClickListener(v -> {
            // The whole clipboard text is sent as one "t" call; an empty or non-text clipboard
            // sends nothing.
            String c = clipboard();
            if (!c.isEmpty()) target.key("t", c);
        });
        r5.addView(paste);
        Key ok = key("OK", null, WIDE, 1.5f); ok.primary = true;
        // "e" is sent before hide(), so the target handles the commit before any onHidden callback
        // runs.
        ok.setOnClickListener(v -> { target.key("e", ""); hide(); });
        r5.addView(ok);
        addView(r5);

        // arrow cursor-nav row: ∧ ∨ ‹ ›
        LinearLayout r6 = row();
        // onMeasure looks up this tag to give this row ARROWS times the normal row height.
        r6.setTag("arrows");
        r6.addView(repeating("∧", "u", 1f));   // press+hold repeats
        r6.addView(repeating("∨", "d", 1f));
        r6.addView(repeating("‹", "l", 1f));
        r6.addView(repeating("›", "r", 1f));
        addView(r6);
    }

    @Override protected void onMeasure(int ws, int hs) {
        // Cap width to 11 key cells and shrink rows when cramped so the keyboard never overflows.
        int w = MeasureSpec.getSize(ws);
        if (keyH > 0 && w > 0) {
            int pad = getPaddingLeft() + getPaddingRight();
            // Example: w 1100 and pad 20 give a unit of about 98.2. With keyH 120, the threshold
            // 134.4 is above the unit, so the layout counts as cramped and h becomes min(120,
            // 112.9), which is 112.
            float unit = (w - pad) / 11f;               // 11 key cells per row
            int h = keyH;
            int out = w;
            if (unit < keyH * 1.12f) {                  // cramped → keep keys on-screen
                if (!manual) h = (int) Math.min(keyH, unit * 1.15f);
            } else {                                    // roomy → cap to 11 cells
                // Example: w 1600, pad 20 and keyH 100 give a unit of about 143.6, which is roomy,
                // so out becomes min(1600, 1232 + 20), which is 1252.
                out = Math.min(w, (int)(keyH * 11 * 1.12f) + pad);
            }
            // Updated before clampW so the user width is clamped against this pass's available
            // width.
            lastAvail = w;                              // available width — width clamp
            if (widthPx > 0) out = clampW(widthPx);     // user width preference
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (c instanceof Grip) continue;        // grip has its own height
                // Heights are written straight into each row's layout params during this measure
                // pass, so the super call below measures with them.
                c.getLayoutParams().height = "arrows".equals(c.getTag()) ? (int)(h * ARROWS) : h;
            }
            // EXACTLY forces the chosen width on the LinearLayout measure below.
            ws = MeasureSpec.makeMeasureSpec(out, MeasureSpec.EXACTLY);
        }
        super.onMeasure(ws, hs);
    }

    // ── builders ─────────────────────────────────────────────────
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(HORIZONTAL);
        // This height is only a starting value; onMeasure overwrites it on each pass.
        r.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, keyH));
        return r;
    }

    private LinearLayout chars(LinearLayout r, String row, String hold, int shape) {
        for (int i = 0; i < row.length(); i++) {
            String ch = String.valueOf(row.charAt(i));
            // Uppercasing also runs on the digit row, where it changes nothing.
            if (shift && !sym) ch = ch.toUpperCase();
            // A null hold, or an index past the end of the hold string, leaves the key with no
            // hint and no long-press.
            String h = (hold != null && i < hold.length()) ? String.valueOf(hold.charAt(i)) : null;
            r.addView(typing(ch, h, shape, 1f));
        }
        return r;
    }

    private Key typing(String ch, String hold, int shape, float weight) {
        Key k = key(ch, hold, shape, weight);
        k.setOnClickListener(v -> { tap(v); target.key("t", ch); });
        // Returning true consumes the long press, so the normal click insert does not also fire.
        if (hold != null) k.setOnLongClickListener(v -> { target.key("t", hold); return true; });
        return k;
    }

    /** Key that fires its edit-op instantly on press, then auto-repeats while held
     *  (like a keyboard's delete key). */
    private Key repeating(String glyph, String op, float weight) {
        Key k = key(glyph, null, WIDE, weight);
        // Reposts itself every 70 ms until removeCallbacks stops it.
        Runnable fire = new Runnable() { public void run() {
            target.key(op, "");             // every key() runs on the UI thread
            handler.postDelayed(this, 70);
        }};
        k.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true); tap(v); target.key(op, "");
                    // Holding for 700 ms gives one op on press, then ops at 420, 490, 560, 630 and
                    // 700 ms, for six ops in all.
                    handler.postDelayed(fire, 420);     // arm repeat after a short hold
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Removing fire cancels both the pending first repeat and any running repeat
                    // chain.
                    v.setPressed(false); handler.removeCallbacks(fire);
                    return true;
                // All touch events are consumed, so these keys never trigger click listeners.
                default: return true;
            }
        });
        return k;
    }

    private Key key(String glyph, String hint, int shape, float weight) {
        Key k = new Key(getContext(), glyph, hint, shape);
        // A width of 0 plus a weight splits the row in proportion to weight. For example, shift at
        // 1.5 is one and a half times as wide as a letter at 1.
        k.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
        return k;
    }

    private static void tap(View v) { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }

    /** Plain-text clipboard, or "" if nothing / not text. Paste button. */
    private String clipboard() {
        try {
            ClipboardManager cm = getContext().getSystemService(ClipboardManager.class);
            ClipData cd = cm == null ? null : cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            CharSequence cs = cd.getItemAt(0).coerceToText(getContext());
            // Newlines become spaces and the ends are trimmed, so multi-line text is inserted as
            // one line.
            return cs == null ? "" : cs.toString().replace("\n", " ").trim();
        } catch (Exception e) { return ""; }
    }

    // ── edit target: keyboard keys acting on the focused EditText ─
    /** op: t=insert text (replaces selection), b=delete (selection or one back), u=top, d=bottom, l/r=arrows.
     *  Arrows collapse a selection to one end. */
    public static void edit(EditText f, String op, String c) {
        Editable t = f.getText();
        int n = t.length();
        // Selection indices are ordered and clamped into [0, n], so a backwards selection still
        // spans both ends. A missing selection (-1) acts as a caret at 0.
        int s = f.getSelectionStart(), e = f.getSelectionEnd();
        // Example: with s 5, e 2 and n 4, a becomes 2 and b becomes 4. With s and e both -1, a and
        // b are both 0.
        int a = Math.max(0, Math.min(n, Math.min(s, e)));
        int b = Math.max(a, Math.min(n, Math.max(s, e)));
        switch (op) {
            case "t": t.replace(a, b, c); break;
            case "b":
                // A selection is deleted as a whole; with only a caret, the character before it is
                // removed, and nothing happens at position 0.
                if (b > a) t.delete(a, b);
                else if (a > 0) t.delete(a - 1, a);
                break;
            case "u": f.setSelection(0); break;      // top
            case "d": f.setSelection(n); break;      // bottom
            // With a selection, the caret lands at its start; otherwise it moves back one
            // character, stopping at 0. "r" mirrors this toward the end.
            case "l": f.setSelection(b > a ? a : Math.max(0, a - 1)); break;
            case "r": f.setSelection(b > a ? b : Math.min(n, b + 1)); break;
        }
    }

    // ── the key view ─────────────────────────────────────────────
    private static class Key extends View {
        /**
         * These fields are not final because build() sets primary, small and lit after
         * construction.
         */
        String glyph, hint;
        int shape;
        boolean primary, small, lit;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Key(Context c, String g, String h, int s) {
            super(c); glyph = g; hint = h; shape = s; setClickable(true);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(Math.max(1, Glass.dp(c, 1)));  // hairline
            text.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * The fill colour depends on isPressed(), so the key must redraw whenever its pressed
         * state changes.
         */
        @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

        @Override protected void onDraw(Canvas cv) {
            float W=getWidth(), H=getHeight(), cx=W/2f, cy=H/2f;
            // Example: a 100 by 100 key is inset by 4.5 px, unless 1 dp is larger.
            float i=Math.max(Glass.dp(getContext(),1), Math.min(W,H)*.045f);  // proportional inset → crisp at any size
            boolean on = primary || lit;
            fill.setColor(isPressed()
                ? (on ? Color.argb(200,124,156,255) : Glass.white(125))
                : (on ? Color.argb(130,124,156,255) : Glass.white(46)));
            edge.setColor(on ? Color.argb(190,175,195,255) : Glass.white(95));
            float s;
            // Example: W 80 and H 90 stay a circle of radius 40 minus the inset, because 90 is at
            // most 92.
            if (shape==CIRCLE && H <= W*1.15f) {     // true circle when roughly square; taller keys fall through to a pill
                s=Math.min(W,H)/2f-i; cv.drawCircle(cx,cy,s,fill); cv.drawCircle(cx,cy,s,edge); s*=2;
            } else if (shape==CIRCLE) {              // tall key -> pill
                box.set(i,i,W-i,H-i); float r=box.width()/2f;
                // s becomes the text scale, limited by the pill's height or 1.15 times its width.
                cv.drawRoundRect(box,r,r,fill); cv.drawRoundRect(box,r,r,edge); s=Math.min(box.width()*1.15f, box.height());
            } else if (shape==SQUARE) {
                s=Math.min(W,H)/2f-i; box.set(cx-s,cy-s,cx+s,cy+s);
                float r=s*.28f; cv.drawRoundRect(box,r,r,fill); cv.drawRoundRect(box,r,r,edge); s*=2;
            } else {                                 // WIDE: space = centered line, else pill
                box.set(i,i,W-i,H-i);
                // The corner radius is capped at 16 dp, so tall wide keys do not become full
                // capsules.
                float r=Math.min(box.height()/2f,Glass.dp(getContext(),16));
                cv.drawRoundRect(box,r,r,fill); cv.drawRoundRect(box,r,r,edge); s=box.height();
                if (glyph.isEmpty()) {               // space bar
                    text.setColor(Glass.white(170));
                    text.setStrokeWidth(Glass.dp(getContext(),2));
                    // The space bar line spans 36% of the key width and sits just below the
                    // centre.
                    float half=W*.18f, y=cy+s*.16f;
                    cv.drawLine(cx-half,y,cx+half,y,text);
                    return;
                }
            }
            text.setColor(0xffffffff);
            // Small labels use 30% of the shape size and normal labels 50%.
            text.setTextSize(s*(small?.30f:.50f));
            // Centres the glyph vertically on its baseline, and shifts it down when a hint is
            // drawn above.
            float ty=cy-(text.descent()+text.ascent())/2f+(hint!=null?s*.07f:0f);
            cv.drawText(glyph, cx, ty, text);
            if (hint != null) {
                text.setColor(Glass.white(150));
                text.setTextSize(s*.24f);
                // The hint sits above the centre in a smaller, dimmer style.
                cv.drawText(hint, cx, cy-s*.24f, text);
            }
        }
    }

    // ── top grip: hide button · drag up/down = height · drag sideways = width · double-tap = reset ──
    private class Grip extends View {
        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint btn = new Paint(Paint.ANTI_ALIAS_FLAG);   // hide button fill
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * mode 0 is undecided, 1 is a height drag and 2 is a width drag; each press resets it to
         * 0.
         */
        private float startY, startX, downX; private int startH, startW, mode;  // mode 0/1/2
        private boolean onHide; private long lastTap;

        Grip(Context c) {
            super(c);
            bar.setColor(Glass.white(150));
            btn.setColor(Glass.white(60));
            line.setColor(0xffffffff);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Glass.dp(c, 2));
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * The hide button's radius scales with the grip height, and btnX pins the button 6 dp from
         * the right edge.
         */
        private float btnR() { return getHeight() * .42f; }
        private float btnX() { return getWidth() - btnR() - Glass.dp(getContext(), 6); }

        @Override protected void onDraw(Canvas cv) {
            float w = Glass.dp(getContext(), 44), h = Glass.dp(getContext(), 5);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            r.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            cv.drawRoundRect(r, h / 2, h / 2, bar);

            // drag cues: ‹ › near the left edge
            float a = getHeight() * .18f, m = Glass.dp(getContext(), 18);
            line.setColor(Glass.white(150));
            // Draws two small chevrons near the left edge, 3a apart, as drag cues.
            cv.drawLine(m, cy, m + a, cy - a, line); cv.drawLine(m, cy, m + a, cy + a, line);
            cv.drawLine(m + 4f * a, cy, m + 4f * a - a, cy - a, line);
            cv.drawLine(m + 4f * a, cy, m + 4f * a - a, cy + a, line);

            float hx = btnX(), br = btnR();                    // hide button
            cv.drawCircle(hx, cy, br, btn);
            line.setColor(0xffffffff);
            float k = br * .45f;
            // These two strokes draw a down chevron inside the hide button.
            cv.drawLine(hx - k, cy - k * .4f, hx, cy + k * .5f, line);
            cv.drawLine(hx, cy + k * .5f, hx + k, cy - k * .4f, line);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The hit area is 1.6 times the drawn radius, which makes the small button
                    // easier to hit.
                    onHide = Math.hypot(e.getX() - btnX(), e.getY() - getHeight() / 2f) < btnR() * 1.6f;
                    startY = e.getRawY(); startX = e.getRawX(); downX = e.getX();
                    startH = keyH; startW = GlassKeyboard.this.getWidth(); mode = 0;
                    // Stops the parent from intercepting the touch, so it cannot take the drag
                    // once it starts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (onHide) return true;
                    float dUp = startY - e.getRawY(), dRight = e.getRawX() - startX;
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (mode == 0) {
                        // Below the touch slop nothing changes and mode stays 0, so the release is
                        // still treated as a tap.
                        if (Math.abs(dUp) < slop && Math.abs(dRight) < slop) return true;
                        // The dominant axis picks the mode once, and it then stays fixed for the
                        // rest of the gesture.
                        mode = Math.abs(dRight) > Math.abs(dUp) ? 2 : 1;
                    }
                    if (mode == 1) {
                        // Example: dragging up 114 px adds 114 / 5.72, about 19 px, to each row.
                        // Spreading the drag this way makes the whole panel follow the finger.
                        int h = clamp((int)(startH + dUp / (5 + ARROWS)));   // drag spread over 5 rows + arrow row
                        if (h != keyH) { keyH = h; manual = true; GlassKeyboard.this.requestLayout(); }
                    } else {
                        // width grows from the centre: pushing right on a right-half grip widens it
                        int dir = downX > getWidth() / 2f ? 1 : -1;
                        // Example: with startW 800 and a 50 px drag to the right that began on the
                        // right half, the width becomes 900. The factor of 2 is there because the
                        // width grows on both sides.
                        int w = clampW((int)(startW + dRight * 2 * dir));
                        if (w != widthPx) { widthPx = w; GlassKeyboard.this.requestLayout(); }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // hide() runs only if the press began on the button; any movement during such
                    // a press was already ignored.
                    if (onHide) { tap(this); hide(); return true; }
                    if (mode == 1) {
                        // Sizes are saved only on release, not on each move.
                        if (sizeKey != null) Store.setInt(getContext(), sizeKey, keyH);
                    } else if (mode == 2) {
                        if (sizeKey != null) Store.setInt(getContext(), sizeKey + "_w", widthPx);
                    } else {
                        long now = SystemClock.uptimeMillis();
                        // Two taps released within 350 ms clear both saved sizes and return to
                        // device scaling.
                        if (now - lastTap < 350) {                          // double-tap -> reset defaults
                            if (sizeKey != null) { Store.setInt(getContext(), sizeKey, 0); Store.setInt(getContext(), sizeKey + "_w", 0); }
                            // The height returns to the clamped device default, and a width of 0
                            // lets onMeasure compute the width again.
                            manual = false; widthPx = 0; keyH = clamp(defaultH);
                            GlassKeyboard.this.requestLayout(); tap(this);
                        }
                        lastTap = now;
                    }
                    return true;
                default: return true;
            }
        }
    }
}
