package com.ixsavel.auto;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.webkit.ScriptHandler;
import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Browser UI and its settings panel. */
public class CarBrowser {
    private final Activity act;
    private final Handler h = new Handler(Looper.getMainLooper());
    private WebView web;
    private View chatPanel;            // chat panel shown over the settings layer, or null
    private FrameLayout settingsLayer;
    private static final int V_MUTED = 0xFF9698A6;  // secondary text
    private static final int V_BAR = 0xFF18181E;     // dark bar strip
    private int unit;
    private boolean desk;                  // desktop mode active (for agent UA + metadata)
    private String defaultUa = "";        // native WebView UA

    // agent -> label
    public static final String[][] AGENTS = {
            {"chrome", "Chrome"}, {"firefox", "Firefox"},
            {"edge", "Edge"}, {"vivaldi", "Vivaldi"},
    };

    private ScriptHandler docStart;

    private void showChatFrame(LinearLayout p) {
        // Bounded card, top-centred over the settings layer
        int marg = Glass.dp(act, 6);
        // Example: unit 1000 caps the card at 1900px. If areaW minus both margins is zero or
        // negative, the card falls back to MATCH_PARENT.
        int w = (int) Math.min(areaW() - marg * 2, unit * 1.9f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w > 0 ? w : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.setMargins(marg, marg, marg, marg);
        settingsLayer.addView(p, lp);
        settingsLayer.setVisibility(View.VISIBLE);
        // Keep a reference to the card added to the layer.
        chatPanel = p;
    }

    /* ---- helpers ---- */
    private LinearLayout bar() {
        LinearLayout l = new LinearLayout(act);
        l.setGravity(Gravity.CENTER_VERTICAL);
        int p = (int) (unit * 0.02f);
        l.setPadding(p, p, p, p);
        l.setBackgroundColor(V_BAR);
        return l;
    }

    private Button roundBtn(String text, int bg, View.OnClickListener l) {
        Button b = new Button(act);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        // The "‹" glyph gets a larger size, 0.07 of unit instead of 0.04, so it reads at the same
        // visual weight.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * (text.equals("‹") ? 0.07f : 0.04f));
        b.setPadding(0, 0, 0, 0);
        // Clearing the default minimum sizes lets roundLp's small square size take effect.
        b.setMinWidth(0);
        b.setMinHeight(0);
        // Removing the state list animator drops the default press elevation, so the button stays
        // flat.
        b.setStateListAnimator(null);
        // A zero bg passes 0 in place of the white(40) colour.
        b.setBackground(Glass.shape(act, bg, bg, bg != 0 ? Glass.white(40) : 0, 99));
        b.setOnClickListener(l);
        return b;
    }

    private LinearLayout.LayoutParams roundLp() {
        // Example: unit 1000 gives a 100px square with a 12px left margin.
        int s = (int) (unit * 0.10f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.leftMargin = (int) (unit * 0.012f);
        return lp;
    }

    /**
     * Single line, cut with an ellipsis. Use label for text that may wrap.
     */
    private TextView line(String text, float textPct, int color, boolean bold) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * textPct);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private TextView note(String text) {
        TextView t = label(text, 0.038f, V_MUTED, false);
        int p = (int) (unit * 0.04f);
        t.setPadding(p, p, p, p);
        return t;
    }

    /**
     * Wraps freely and adds a small top and bottom gap, so each heading sits apart from the row
     * below.
     */
    private TextView label(String text, float textPct, int color, boolean bold) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * textPct);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, (int) (unit * 0.02f), 0, (int) (unit * 0.01f));
        return t;
    }

    /** Settings panel: user agent, desktop mode, messages, voice, Waze, passwords, ads, dock, close. */
    public void showSettings() {
        // Clear first, because every toggle calls showSettings again. Without this, panels would
        // stack on top of each other.
        settingsLayer.removeAllViews();
        LinearLayout p = new LinearLayout(act);
        p.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (unit * 0.04f);
        int gap = (int) (unit * 0.008f);   // breathing room between buttons so the frosted frame reads
        p.setPadding(pad, pad / 2, pad, pad);
        p.setBackground(Glass.shape(act, Color.argb(240, 26, 33, 58),
                Color.argb(248, 10, 13, 24), Glass.white(90), 28));
        // A clickable panel consumes taps, so taps inside it never reach the layer behind.
        p.setClickable(true);

        p.addView(label("Настройки", 0.06f, Color.WHITE, true));

        // User-agent picker: how the browser identifies itself to websites.
        p.addView(label("Браузърът се представя като", 0.038f, Glass.MUTED, false));
        LinearLayout row = new LinearLayout(act);
        String cur = Store.agent(act);
        for (String[] a : AGENTS) {
            Button b = sized(a[1], a[0].equals(cur), 0.040f);
            // Store the choice, reapply it to the page, then rebuild the panel so the highlighted
            // button follows the new value.
            b.setOnClickListener(v -> {
                Store.setAgent(act, a[0]);
                applySettings(false);
                showSettings();
            });
            LinearLayout.LayoutParams rp =
                    new LinearLayout.LayoutParams(0, (int) (unit * 0.12f), 1f);
            rp.setMargins(gap, gap, gap, gap);
            row.addView(b, rp);
        }
        p.addView(row);

        // Note on the entered addresses: each tile keeps its own choice.
        p.addView(label("Въведени адреси (всяка плочка има свой избор)", 0.038f, Glass.MUTED, false));

        // Global default desktop mode.
        boolean dm = Store.desktop(act);
        Button dsk = sized("Десктоп по подразбиране: " + (dm ? "ВКЛ" : "ИЗКЛ"), dm, 0.045f);
        // Every toggle lambda captures the value read when the panel was built and writes its
        // inverse. The panel must be rebuilt after each write, or a second tap would write the
        // same value again.
        dsk.setOnClickListener(v -> { Store.setDesktop(act, !dm); applySettings(true); showSettings(); });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        dlp.setMargins(gap, gap, gap, gap);
        p.addView(dsk, dlp);

        // Desktop viewport width presets; 0 follows the phone's width.
        p.addView(label("Десктоп изглед на тесен екран", 0.038f, Glass.MUTED, false));
        LinearLayout wrow = new LinearLayout(act);
        // Kept in step with wlabels by index. If the stored width matches none of these values, no
        // button is highlighted.
        int[] wopts = {1280, 900, 0};
        String[] wlabels = {"Широк", "Среден", "Като телефон"};
        int cw = Store.deskWidth(act);
        for (int i = 0; i < wopts.length; i++) {
            int w = wopts[i];
            boolean on = (w == cw);
            Button wb = sized(wlabels[i], on, 0.040f);
            wb.setOnClickListener(v -> { Store.setDeskWidth(act, w); applySettings(false); showSettings(); });
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, (int) (unit * 0.12f), 1f);
            wlp.setMargins(gap, gap, gap, gap);
            wrow.addView(wb, wlp);
        }
        p.addView(wrow);

        // Messenger notifications: shown on screen and/or read aloud.
        String notifNote = "Съобщения от Viber, Messenger и др."
                + (Store.notifAccess(act) ? ""
                : " — няма достъп до известията: включи го от телефона, меню ≡");
        p.addView(label(notifNote, 0.038f, Glass.MUTED, false));
        LinearLayout mrow = new LinearLayout(act);
        boolean mshow = Store.msgShow(act), mread = Store.msgRead(act);
        Button bshow = sized("На екрана: " + (mshow ? "ВКЛ" : "ИЗКЛ"), mshow, 0.040f);
        bshow.setOnClickListener(v -> { Store.setMsgShow(act, !mshow); showSettings(); });
        Button bread = sized("На глас: " + (mread ? "ВКЛ" : "ИЗКЛ"), mread, 0.040f);
        bread.setOnClickListener(v -> { Store.setMsgRead(act, !mread); showSettings(); });
        for (Button mb : new Button[]{bshow, bread}) {
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, (int) (unit * 0.12f), 1f);
            mlp.setMargins(gap, gap, gap, gap);
            mrow.addView(mb, mlp);
        }
        p.addView(mrow);

        Button probe = sized("Пробвай гласа", false, 0.040f);
        // Posting to the main-looper handler runs the Toast and the speech on the UI thread,
        // whatever thread the check reports on. The test sentence is spoken even when the check
        // fails.
        probe.setOnClickListener(v -> Speaker.check(act, bg -> h.post(() -> {
            if (!bg) Toast.makeText(act, "Липсва български глас – отвори RoadPilot на телефона, за да го изтеглиш", Toast.LENGTH_LONG).show();
            Speaker.say(act, "Пробно съобщение от RoadPilot. Kaji mu da proveri brake chamber.");
        })));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        plp.setMargins(gap, gap, gap, gap);
        p.addView(probe, plp);

        p.addView(label("Сигнали от Waze на картата (полиция, катастрофи, опасности)", 0.038f, Glass.MUTED, false));
        // A missing value reads as 1, so spoken alerts start out on.
        boolean wz = Store.getInt(act, "wazeSay", 1) == 1;
        Button waze = sized("Казвай ги на глас: " + (wz ? "ВКЛ" : "ИЗКЛ"), wz, 0.040f);
        waze.setOnClickListener(v -> { Store.setInt(act, "wazeSay", wz ? 0 : 1); showSettings(); });
        LinearLayout.LayoutParams wzlp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        wzlp.setMargins(gap, gap, gap, gap);
        p.addView(waze, wzlp);

        p.addView(label("Запазени пароли", 0.038f, Glass.MUTED, false));
        int stored = Logins.count(act);
        Button forget = sized(stored == 0 ? "Няма запазени пароли"
                : "Забрави запазените пароли (" + stored + ")", false, 0.045f);
        forget.setOnClickListener(v -> {
            // With nothing stored, the button only displays the empty state and does nothing when
            // tapped.
            if (stored <= 0) return;
            Logins.clear(act);
            Toast.makeText(act, "Паролите са изтрити", Toast.LENGTH_SHORT).show();
            showSettings();
        });
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        flp.setMargins(gap, gap, gap, gap);
        p.addView(forget, flp);

        // Ad blocking switch.
        p.addView(label("Реклами", 0.038f, Glass.MUTED, false));
        boolean ab = Store.adBlock(act);
        Button adblk = sized("Блокиране на реклами: " + (ab ? "ВКЛ" : "ИЗКЛ"), ab, 0.045f);
        adblk.setOnClickListener(v -> {
            Store.setAdBlock(act, !ab);
            AdBlock.enabled = !ab;              // applied at once as well as stored
            applySettings(false);
            showSettings();
        });
        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        albp.setMargins(gap, gap, gap, gap);
        p.addView(adblk, albp);

        p.addView(label("Док с бутоните, докато гледаш сайт", 0.038f, Glass.MUTED, false));
        boolean pin = Store.barPinned(act);
        Button pinb = sized(pin ? "Винаги видим" : "Прибира се в стрелката", pin, 0.045f);
        pinb.setOnClickListener(v -> {
            Store.setBarPinned(act, !pin);
            syncDock();
            showSettings();
        });
        LinearLayout.LayoutParams pnlp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        pnlp.setMargins(gap, gap, gap, gap);
        p.addView(pinb, pnlp);

        Button close = sized("Затвори", false, 0.045f);
        close.setOnClickListener(v -> hideSettings());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, (int) (unit * 0.12f));
        clp.setMargins(gap, (int) (unit * 0.03f), gap, gap);
        p.addView(close, clp);

        // Example: with areaW 1200 and unit 1000, w = min(1128, 1500) = 1128.
        int w = (int) Math.min(areaW() * 0.94f, unit * 1.5f);
        ScrollView sv = new ScrollView(act);
        // The scroll view lets the long list of options scroll on short screens.
        sv.addView(p);
        settingsLayer.addView(sv, new FrameLayout.LayoutParams(w,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        settingsLayer.setVisibility(View.VISIBLE);
    }

    private String chromeMajor() {
        Matcher m =
                Pattern.compile("Chrome/(\\d+)").matcher(defaultUa);
        // Used whenever the native UA has no "Chrome/<digits>" token, for example before defaultUa
        // is filled.
        return m.find() ? m.group(1) : "130";   // fallback when the native UA has no Chrome token
    }

    private static UserAgentMetadata.BrandVersion brand(String b, String major) {
        return new UserAgentMetadata.BrandVersion.Builder()
                .setBrand(b).setMajorVersion(major).setFullVersion(major + ".0.0.0").build();
    }

    /** Apply the chosen agent: send matching UA-CH brands and metadata,
     *  and (re)install the document-start script. */
    private void applyAgentExtras() {
        // Does nothing until the WebView exists.
        if (web == null) return;
        String a = Store.agent(act);
        String major = chromeMajor();
        boolean ff = a.equals("firefox");
        // Client-hint brands matching the chosen agent.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                List<UserAgentMetadata.BrandVersion> brands = new ArrayList<>();
                // The placeholder brand is always listed, including for Firefox.
                brands.add(brand("Not?A_Brand", "99"));
                // Firefox is sent only the placeholder brand. Adding Chromium or Chrome brands
                // would contradict a Firefox user agent in the client hints.
                if (!ff) {
                    brands.add(brand("Chromium", major));
                    brands.add(brand(a.equals("edge") ? "Microsoft Edge" : "Google Chrome", major));
                }
                WebSettingsCompat.setUserAgentMetadata(web.getSettings(),
                        new UserAgentMetadata.Builder()
                                .setBrandVersionList(brands)
                                .setFullVersion(major + ".0.0.0")
                                .setPlatform(desk ? "Windows" : "Android")
                                .setPlatformVersion(desk ? "10.0.0" : "14.0.0")
                                .setArchitecture(desk ? "x86" : "").setModel("").setMobile(!desk)
                                .setBitness(64).build());
            }
        } catch (Throwable ignored) {}
        // Document-start script, reinstalled with the current settings.
        try {
            // Drop the previously installed script before adding a new one. Each call to
            // addDocumentStartJavaScript adds another script, so without this every settings
            // change would stack one more copy on every page load.
            if (docStart != null) { docStart.remove(); docStart = null; }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                docStart = WebViewCompat.addDocumentStartJavaScript(web,
                        startScript(desk, ff, Store.deskWidth(act), Store.adBlock(act)),
                        Collections.singleton("*"));
            }
        } catch (Throwable ignored) {}
    }

}
