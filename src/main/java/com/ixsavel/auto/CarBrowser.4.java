package com.ixsavel.auto;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CarBrowser {
    public static CarBrowser instance;

    private SpeechRecognizer rec;
    private RoadWatch road;

    private final Handler h = new Handler(Looper.getMainLooper());

    private GlassKeyboard kbd;
    /**
     * This starts at -1, so the first check counts as a change even when the keyboard height is 0.
     */
    private int kbdSeenH = -1; // последна виждана височина на клавиатурата

    // --- dock ---
    private LinearLayout dock, btnRow;
    private EditText addr;
    private final List<View> icons = new ArrayList<>();
    private HorizontalScrollView dockWrap;
    private int dockGap;
    private int dockTotal;
    private boolean dockPortrait;
    private int dpad;
    private int bs;
    private int unit;

    private ArrowView fab;
    private int fs;
    private boolean dockOpen;
    private boolean fabShown, fabAuto;
    private View tipView;

    private FrameLayout root;
    private FrameLayout mapPane;
    private ImageView mapTab;
    private WebView mapWeb;
    private WebView web;

    private final Activity act;

    private void placeMapButton(boolean shown, int split) {
        int rootW = areaW();
        int rootH = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        if (mapTab == null) {
            mapTab = new ImageView(act);
            mapTab.setImageDrawable(new IconDrawable(
                    "M3 6.5 L9 4 L15 6.5 L21 4 V17.5 L15 20 L9 17.5 L3 20 Z M9 4 V17.5 M15 6.5 V20"));
            int pad = (int) (unit * 0.022f);
            mapTab.setPadding(pad, pad, pad, pad);
            mapTab.setElevation(Glass.dp(act, 8f));
            int size = (int) (unit * 0.13f);
            // The button is inserted just above mapPane in the child order, so it draws over the
            // map.
            root.addView(mapTab, root.indexOfChild(mapPane) + 1,
                    new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.TOP));
            // Плъзгане мести бутона и помни позицията (mapBtnX/mapBtnY в промили); тап = следващ режим на split.
            final float[] d = new float[4]; // [дисплей X, дисплей Y, ляв марджин, горен марджин]
            final boolean[] moved = new boolean[1];
            final int slop = ViewConfiguration.get(act).getScaledTouchSlop();
            mapTab.setOnTouchListener((v, ev) -> {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                switch (ev.getActionMasked()) {
                    // Returning true on ACTION_DOWN is what makes the later MOVE and UP events
                    // arrive at this listener.
                    case MotionEvent.ACTION_DOWN:
                        d[0] = ev.getRawX();
                        d[1] = ev.getRawY();
                        d[2] = p.leftMargin;
                        d[3] = p.topMargin;
                        moved[0] = false;
                        v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).start();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = ev.getRawX() - d[0], dy = ev.getRawY() - d[1];
                        // Movement under 1.5 times the touch slop still counts as a tap, so small
                        // finger jitter does not start a drag.
                        if (!moved[0] && Math.hypot(dx, dy) > slop * 1.5f) moved[0] = true;
                        if (moved[0]) {
                            p.leftMargin = (int) Math.max(0f, Math.min(areaW() - p.width, d[2] + dx));
                            p.topMargin = (int) Math.max(0f, Math.min(root.getHeight() - root.getPaddingTop()
                                    - root.getPaddingBottom() - p.height, d[3] + dy));
                            v.setLayoutParams(p);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                        if (moved[0]) {
                            // The position is saved in per-mille of the free travel range (area
                            // minus button size), so it stays relative when the area changes size.
                            // Example: area 1000, button 130 gives a range of 870; a margin of 435
                            // is saved as 500 and becomes 870 on an area of 1870. Math.max(1, ...)
                            // avoids dividing by zero when the button fills the area.
                            Store.setInt(act, "mapBtnX", Math.round(p.leftMargin * 1000f / Math.max(1, areaW() - p.width)));
                            Store.setInt(act, "mapBtnY", Math.round(p.topMargin * 1000f / Math.max(1,
                                    root.getHeight() - root.getPaddingTop() - root.getPaddingBottom() - p.height)));
                        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            // The split mode cycles through 0, 1 and 2.
                            setSplit((Store.getInt(act, "split", 0) + 1) % 3);
                        }
                        return true;
                }
                return false;
            });
        }
        mapTab.setVisibility(shown ? View.VISIBLE : View.GONE);
        mapTab.setBackground(split != 0
                        ? Glass.shape(act, Color.argb(225, 70, 110, 220), Color.argb(225, 40, 70, 160), Glass.white(140), 999f)
                        : Glass.shape(act, Color.argb(210, 30, 40, 72), Color.argb(225, 14, 20, 40), Glass.white(110), 999f));
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mapTab.getLayoutParams();
        int sx = Store.getInt(act, "mapBtnX", -1), sy = Store.getInt(act, "mapBtnY", -1);
        int maxX = Math.max(0, rootW - p.width), maxY = Math.max(0, rootH - p.height);
        if (sx >= 0 && sy >= 0) {
            // This is the inverse of the per-mille save. A value of -1 for either axis means
            // nothing has been saved yet, so the default placement below is used.
            p.leftMargin = Math.round(sx * maxX / 1000f);
            p.topMargin = Math.round(sy * maxY / 1000f);
        } else {
            // By default the button sits at the right edge, about 74% down the height that is left
            // above a visible dock. It is clamped so it never overlaps the dock gap and never goes
            // above the top.
            int usable = rootH - (dockWrap.getVisibility() == View.VISIBLE
                    ? dockWrap.getHeight() + dockGap * 2 : 0);
            p.leftMargin = maxX - (int) (unit * 0.02f);
            p.topMargin = Math.max(0, Math.min(usable - p.height - dockGap, (int) (usable * 0.74f) - p.height / 2));
        }
        mapTab.setLayoutParams(p);
    }

    public void release() {
        // Pending callbacks are removed first, so no posted runnable touches a view after it is
        // destroyed.
        h.removeCallbacksAndMessages(null);
        if (road != null) road.stop();
        try { if (mapWeb != null){ mapWeb.destroy(); mapWeb = null; } } catch (Exception ignored){}
        // Cookies are flushed before the page WebView is destroyed.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored){}
        try { if (web != null){ web.loadUrl("about:blank"); web.destroy(); } } catch (Exception ignored){}
        web = null;
        if (rec != null){ try{ rec.destroy(); }catch(Exception ignored){} rec = null; }
        // The static hooks are cleared only when this object is still the current instance, so a
        // newer instance keeps its own hooks.
        if (MsgService.listener != null && instance == this) MsgService.listener = null;
        if (instance == this) MsgService.changed = null;
        if (instance == this) instance = null;
    }

    // area = вътрешният размер на root без padding; FAB се движи само в нея.
    private int areaW(){ return root.getWidth() - root.getPaddingLeft() - root.getPaddingRight(); }
    private int areaH(){ return root.getHeight() - root.getPaddingTop() - root.getPaddingBottom(); }

    private void placeFab() {
        int w = areaW() - fs, hgt = areaH() - fs;
        // Before the first layout, or when the FAB does not fit, the area is 0 or negative. The
        // method then returns and nothing is placed.
        if (w <= 0 || hgt <= 0) return;
        // The stored FAB position is a fraction from 0 to 1 of the travel range on each axis.
        fab.setX(root.getPaddingLeft() + Store.fabX(act) * w);
        fab.setY(root.getPaddingTop() + Store.fabY(act) * hgt);
        fab.setFlip(fab.getX() + fs / 2f > root.getWidth() / 2f); // обърната, когато е в дясната половина
        // В ландшафт адресното поле заема мястото, останало след иконите в реалната област.
        if (!dockPortrait) {
            int dockRoom = areaW() - dockGap * 2 - dock.getPaddingLeft() - dock.getPaddingRight();
            int pad = (int) (unit * 0.008f);
            // The address field gets the landscape width left after every icon, each bs plus two
            // margins, and after the gaps. It never gets less than 0.35 of unit.
            int addrW = Math.max((int) (unit * 0.35f), dockRoom - icons.size() * (bs + pad * 2) - dockGap * 2);
            ViewGroup.LayoutParams lp = addr.getLayoutParams();
            if (lp.width != addrW){ lp.width = addrW; addr.setLayoutParams(lp); }
        }
    }

    private void moveFab(float rawX, float rawY) {
        float lo = root.getPaddingLeft(), to = root.getPaddingTop();
        fab.setX(Math.max(lo, Math.min(areaW() + lo - fs, rawX)));
        fab.setY(Math.max(to, Math.min(areaH() + to - fs, rawY)));
        fab.setFlip(fab.getX() + fs / 2f > root.getWidth() / 2f);
    }

    private void saveFab() {
        int w = areaW() - fs, hgt = areaH() - fs;
        // This is the inverse of placeFab. It skips saving when the range is empty, to avoid
        // dividing by zero.
        if (w <= 0 || hgt <= 0) return;
        Store.setFab(act, (fab.getX() - root.getPaddingLeft()) / w,
                (fab.getY() - root.getPaddingTop()) / hgt);
    }

    private void toggleMenu() {
        dockOpen = !dockOpen;
        // при затваряне снеми фокуса от адресното поле
        if (!dockOpen) addr.clearFocus();
        syncDock();
    }

    private void hideMenu() {
        if (dockOpen){ dockOpen = false; syncDock(); }
    }

    private void scheduleFabFade() {
        // Removing the callback first keeps at most one fade pending. The fade is scheduled only
        // while the FAB is shown and the dock is closed.
        h.removeCallbacks(fabFade);
        if (fabShown && !dockOpen) h.postDelayed(fabFade, 5000);
    }

    private void arrowTip() {
        // показва се веднъж
        if (!fabShown || tipView != null || Store.getInt(act, "tipArrow", 0) != 0) return;
        // The flag is stored before the tip is built, so the tip appears only once.
        Store.setInt(act, "tipArrow", 1);

        LinearLayout tip = new LinearLayout(act);
        tip.setOrientation(LinearLayout.HORIZONTAL);
        int pad = (int) (unit * 0.03f);
        tip.setPadding(pad, pad, pad, pad);
        tip.setBackground(Glass.shape(act, Color.argb(240, 31, 42, 77), Color.argb(240, 14, 20, 40), Color.argb(150, 160, 190, 255), 22f));
        tip.setElevation(Glass.dp(act, 10f));

        ImageView mascot = new ImageView(act);
        mascot.setImageResource(R.drawable.mauto);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams((int) (unit * 0.13f), (int) (unit * 0.11f));
        mp.rightMargin = pad;
        tip.addView(mascot, mp);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(act);
        tv.setTextColor(Color.rgb(238, 243, 255));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.04f);
        tv.setLineSpacing(0, 1.15f);
        tv.setText(Html.fromHtml("Аз съм <b>MAuto</b> 🚗 Лентата с бутоните се прибра в <b>стрелката</b>. Докосни я и лентата излиза, плъзни я, където ти е удобно. След 5 секунди се скрива – <b>докосни където и да е</b> по екрана и тя се връща.",
                Html.FROM_HTML_MODE_LEGACY));
        col.addView(tv);
        Button ok = new Button(act);
        ok.setAllCaps(false);
        ok.setText("Разбрах 👍");
        ok.setTextColor(Color.WHITE);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.038f);
        ok.setBackground(Glass.shape(act, Color.argb(160, 77, 141, 255), Color.argb(160, 50, 100, 220), Color.argb(200, 160, 190, 255), 14f));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.END;
        bp.topMargin = pad / 2;
        col.addView(ok, bp);
        tip.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                (int) Math.min(unit * 1.5f, areaW() - pad * 2), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        tp.bottomMargin = pad;
        root.addView(tip, tp);
        tipView = tip;
        tip.setAlpha(0f);
        tip.animate().alpha(1f).setDuration(250).start();
        // скрива се сам след 20 секунди или с „Разбрах“
        Runnable dismiss = () -> {
            // Clearing tipView makes dismiss run only once, whichever comes first: the button or
            // the 20 s timer.
            if (tipView == null) return;
            View t = tipView; tipView = null;
            t.animate().alpha(0f).setDuration(200).withEndAction(() -> root.removeView(t)).start();
        };
        ok.setOnClickListener(v -> dismiss.run());
        h.postDelayed(dismiss, 20000);
    }

    private void wakeFab() {
        if (!fabShown || fab == null) return;
        // fabAuto marks a FAB that was faded automatically. Waking always restarts the fade timer.
        if (fabAuto) {
            fabAuto = false;
            fab.setVisibility(View.VISIBLE);
            fab.animate().alpha(0.85f).setDuration(200).start();
        }
        scheduleFabFade();
    }

    private ImageView icon(String path, Runnable onTap) {
        ImageView b = new ImageView(act);
        b.setImageDrawable(new IconDrawable(path));
        b.setBackground(Glass.buttonBg(act, false));
        int pd = (int) (bs * 0.24f);
        b.setPadding(pd, pd, pd, pd);
        b.setOnClickListener(v -> onTap.run());
        var lp = new LinearLayout.LayoutParams(bs, bs);
        int m = (int) (unit * 0.008f);
        lp.setMargins(m, 0, m, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Подрежда таблото.
     * Портрет: адресното поле горе, иконите на ред под него.
     * Ландшафт: един хоризонтален ред, адресното поле е вмъкнато преди четвъртата икона.
     */
    private void arrangeDock(boolean portrait) {
        // Both containers are emptied first, because addr and the icons are moved between them and
        // a view can have only one parent.
        dock.removeAllViews();
        btnRow.removeAllViews();
        int m = (int) (unit * 0.008f);
        if (portrait) {
            dock.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bs);
            ap.setMargins(m, 0, m, dpad);
            dock.addView(addr, ap);
            for (View v : icons) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, bs, 1f);
                lp.setMargins(m, 0, m, 0);
                btnRow.addView(v, lp);
            }
            dock.addView(btnRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dockWrap.setFillViewport(true);
            dock.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Portrait uses two rows of bs, three dpad and two gaps. Example: bs 100, dpad 10, gap
            // 8 gives 246. In landscape the same values give 136.
            dockTotal = bs * 2 + dpad * 3 + dockGap * 2;
        } else {
            dock.setOrientation(LinearLayout.HORIZONTAL);
            for (int n = 0; n < icons.size(); n++) {
                // The address field is inserted before the fourth icon. With three or fewer icons
                // it is not added in landscape.
                if (n == 3) {
                    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams((int) (unit * 0.35f), bs);
                    ap.setMargins(dockGap, 0, dockGap, 0);
                    dock.addView(addr, ap);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bs, bs);
                lp.setMargins(m, 0, m, 0);
                dock.addView(icons.get(n), lp);
            }
            dockWrap.setFillViewport(false);
            dock.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dockTotal = bs + dpad * 2 + dockGap * 2;
        }
        dockPortrait = portrait;
    }

    private void onKeyboardLayout() {
        if (kbd == null || web == null) return;
        int kh = kbd.getVisibility() == View.VISIBLE ? kbd.getHeight() : 0;
        // An unchanged keyboard height only needs the dock margin refreshed. The full syncDock
        // runs only when the height changes.
        if (kh == kbdSeenH) { layoutDock(); return; }
        kbdSeenH = kh;
        syncDock();
        // клавиатурата се отвори за поле в страницата — превърти го да се вижда
        if (kh > 0 && !addr.hasFocus()) {
            web.postDelayed(() -> {
                WebView w = web;
                if (w != null) {
                    w.evaluateJavascript("(function(){var e=document.activeElement;if(e&&e!==document.body&&e.scrollIntoView)e.scrollIntoView({block:'center'})})()",
                            null);
                }
            }, 150);
        }
    }

    // таблото стои над клавиатурата, когато тя е видима
    private void layoutDock() {
        if (dockWrap == null || kbd == null) return;
        // With the keyboard up, the bottom margin is the keyboard height plus two 6dp gaps.
        // Otherwise it falls back to dockGap.
        int bottom = kbd.getVisibility() == View.VISIBLE ? kbd.getHeight() + Glass.dp(act, 6f) * 2 : 0;
        if (bottom <= 0) bottom = dockGap;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dockWrap.getLayoutParams();
        // setLayoutParams requests a new layout, so it is called only when the margin really
        // changes.
        if (lp.bottomMargin != bottom) { lp.bottomMargin = bottom; dockWrap.setLayoutParams(lp); }
        fitChat();
    }

    private Button sized(String text, boolean primary, float textScale) {
        Button b = new Button(act);
        b.setText(text);
        Glass.style(act, b, primary, 0, 0, 16);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * textScale);
        return b;
    }

    /**
     * A null URL is never treated as home.
     */
    private static boolean isHome(String url){ return url != null && url.startsWith("https://mtg.home/"); }

    private WebResourceResponse html(String body){
        // The charset name given here matches the UTF-8 used to encode the bytes.
        return new WebResourceResponse("text/html", "utf-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

}
