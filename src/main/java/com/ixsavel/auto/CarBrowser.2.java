package com.ixsavel.auto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class CarBrowser {

    public static CarBrowser instance;

    private final Activity act;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<View> icons = new ArrayList<>();

    private FrameLayout root, fullHolder, mapPane;
    private WebView web;
    private LinearLayout dock, btnRow;
    private HorizontalScrollView dockWrap;
    private EditText addr;
    private GlassKeyboard kbd;
    private ImageView star;
    private ArrowView fab;
    private FrameLayout settingsLayer;
    private LinearLayout banner;
    private TextView bannerText, cover;
    private GestureDetector taps;

    private int bs, dockGap, dpad, creditPx, homePad, unit;
    private int dockTotal;
    private volatile String pendingMsg = "";
    private MsgService.Msg bannerMsg;
    private Button bannerReply;
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    private boolean carDisplay, dockPortrait, desk, dockOpen;
    private int fs, lastW, lastH;
    private String defaultUa = "", lastRewrite = "";
    private String chatList;
    private long lastRewriteAt;

    public View build() {
        Context c = act;
        android.util.DisplayMetrics m = c.getResources().getDisplayMetrics();
        unit = Math.min(m.widthPixels, m.heightPixels);
        fs = (int) (unit * 0.12f);
        android.view.Display d = act.getDisplay();
        carDisplay = d != null && d.getDisplayId() != android.view.Display.DEFAULT_DISPLAY;
        desk = Store.desktop(act);
        if (carDisplay) instance = this;
        if (carDisplay) h.post(this::roadWatch);
        AdBlock.init(c);
        taps = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(android.view.MotionEvent e) {
                wakeFab();
                return false;
            }
        });

        root = new FrameLayout(c) {
            @Override public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) wakeFab();
                return super.dispatchTouchEvent(ev);
            }
        };
        root.setBackground(Glass.background(c));
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets i = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout()
                    | android.view.WindowInsets.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return android.view.WindowInsets.CONSUMED;
        });

        web = new WebView(c);
        web.setBackgroundColor(android.graphics.Color.rgb(20, 24, 31));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        defaultUa = s.getUserAgentString();
        s.setUserAgentString(ua());
        applyAgentExtras();
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        setupLogins();
        web.addJavascriptInterface(new Bridge(), "MTG");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String scheme = req.getUrl().getScheme();
                if ("app".equals(scheme)) {
                    String host = req.getUrl().getHost();
                    if ("home".equals(host)) home(); else launchApp(host);
                    return true;
                }
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    if (req.isForMainFrame()) {
                        String u = req.getUrl().toString(), repl = deskUrl(u);
                        long now = System.currentTimeMillis();
                        if (!repl.equals(u) && (!repl.equals(lastRewrite)
                                || now - lastRewriteAt >= 5000)) {
                            lastRewrite = repl;
                            lastRewriteAt = now;
                            view.loadUrl(repl);
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                String u = req.getUrl().toString();
                if (u.equals("https://mtg.home/")) return html(Store.homeHtml(act, homePad,
                        Math.round(dockTotal / act.getResources().getDisplayMetrics().density) + 6, !carDisplay));
                if (u.startsWith("https://mtg.home/")) return html(u.equals("https://mtg.home/msg") ? pendingMsg : "");
                if (!req.isForMainFrame() && AdBlock.blocked(req.getUrl().getHost()))
                    return html("");
                return null;
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                syncDock();
            }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                syncDock();
            }
            @Override public void onPageCommitVisible(WebView view, String url) {
                desktopViewport();
                syncDock();
            }
            @Override public void onPageFinished(WebView view, String url) {
                desktopViewport();
                syncDock();
                android.webkit.CookieManager.getInstance().flush();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                for (String r : req.getResources())
                    if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(r)) {
                        req.grant(new String[] { r });
                        return;
                    }
                req.deny();
            }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view;
                customCb = cb;
                fullHolder.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                fullHolder.setVisibility(View.VISIBLE);
                syncDock();
            }
            @Override public void onHideCustomView() {
                exitFullscreen();
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fullHolder = new FrameLayout(c);
        fullHolder.setBackgroundColor(android.graphics.Color.BLACK);
        fullHolder.setVisibility(View.GONE);
        root.addView(fullHolder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mapPane = new FrameLayout(c);
        mapPane.setVisibility(View.GONE);
        mapPane.setBackground(Glass.shape(c, Color.rgb(14, 20, 34), Color.rgb(14, 20, 34),
                Glass.white(70), 18));
        mapPane.setClipToOutline(true);
        root.addView(mapPane, new FrameLayout.LayoutParams(0, 0, Gravity.END | Gravity.TOP));

        bs = (int) (unit * 0.095f);
        dockGap = (int) (unit * 0.015f);
        dpad = (int) (unit * 0.012f);

        dock = new LinearLayout(c);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setPadding(dpad, dpad, dpad, dpad);
        dock.setBackground(Glass.shape(c, Color.argb(228, 22, 28, 48),
                Color.argb(240, 10, 13, 24), Glass.white(80), 26));

        icons.add(icon("M3 11 L12 3 L21 11 M5 9.5 V20 H10 V14 H14 V20 H19 V9.5", () -> {
            if (!atHome()) { home(); return; }
            if (act instanceof MainActivity) ((MainActivity) act).showStart();
        }));
        icons.add(icon("M15 5 L8 12 L15 19", () -> {
            if (web != null && web.canGoBack()) web.goBack(); else home();
        }));
        icons.add(icon("M9 5 L16 12 L9 19", () -> {
            if (web != null && web.canGoForward()) web.goForward();
        }));

        addr = new EditText(c);
        addr.setHint("Въведи URL или търси");
        addr.setHintTextColor(Glass.MUTED);
        addr.setTextColor(Color.WHITE);
        addr.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.042f);
        addr.setSingleLine(true);
        addr.setSelectAllOnFocus(true);
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addr.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addr.setBackground(Glass.shape(c, Glass.white(34), Glass.white(16), Glass.white(70), 14));
        addr.setPadding((int) (unit * 0.03f), 0, (int) (unit * 0.03f), 0);
        addr.setOnEditorActionListener((tv, actionId, event) -> {
            if (event == null || event.getAction() == android.view.KeyEvent.ACTION_DOWN) go();
            return true;
        });
        addr.setShowSoftInputOnFocus(false);
        addr.setOnFocusChangeListener((v, focused) -> {
            if (focused) kbd.setVisibility(View.VISIBLE);
            h.post(this::syncDock);
        });
        addr.setOnClickListener(v -> kbd.setVisibility(View.VISIBLE));

        star = icon("M12 3.5 L14.6 9 L20.6 9.7 L16.2 13.8 L17.4 19.8 L12 16.8 L6.6 19.8 L7.8 13.8 L3.4 9.7 L9.4 9 Z",
                this::toggleFavourite);
        icons.add(star);

        icons.add(icon("M20 12 A8 8 0 1 1 17.7 6.3 M20 3 V7.5 H15.5", () -> {
            if (web != null) web.reload();
        }));
        icons.add(icon("M3 6 H21 V18 H3 Z M6.5 10 H7.5 M10.5 10 H11.5 M14.5 10 H15.5 M17.5 10 H18"
                + " M7 14.5 H17", this::toggleKeyboard));

        icons.add(icon("M3 6.5 L9 4 L15 6.5 L21 4 V17.5 L15 20 L9 17.5 L3 20 Z M9 4 V17.5 M15 6.5 V20",
                this::toggleSplit));

        icons.add(icon("M4 5 H20 V16 H10 L6 20 V16 H4 Z M8 9 H16 M8 12.5 H13", this::showMessages));

        icons.add(icon("M12 6.5 A5.5 5.5 0 1 0 12 17.5 A5.5 5.5 0 1 0 12 6.5 Z M12 10 A2 2 0 1 0 12 14"
                        + " A2 2 0 1 0 12 10 Z M12 3.2 V5.4 M12 18.6 V20.8 M3.2 12 H5.4 M18.6 12 H20.8"
                        + " M16.67 7.33 L18.22 5.78 M7.33 16.67 L5.78 18.22 M7.33 7.33 L5.78 5.78"
                        + " M16.67 16.67 L18.22 18.22",
                this::showSettings));

        dockWrap = new HorizontalScrollView(c);
        dockWrap.setHorizontalScrollBarEnabled(false);
        dockWrap.setOverScrollMode(View.OVER_SCROLL_NEVER);
        dockWrap.addView(dock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dockWrap.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        lp.setMargins(dockGap, 0, dockGap, dockGap);
        root.addView(dockWrap, lp);

        btnRow = new LinearLayout(c);
        arrangeDock(m.heightPixels > m.widthPixels);

        creditPx = Math.round(58 * m.density);
        homePad = 0;

        web.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN && dockOpen) {
                dockOpen = false;
                addr.clearFocus();
                h.post(this::syncDock);
            }
            return false;
        });
        web.setOnLongClickListener(v -> atHome()
                && web.getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE);

        kbd = new GlassKeyboard(c, this::js);
        kbd.setVisibility(View.GONE);
        FrameLayout.LayoutParams klp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int dp = Glass.dp(c, 6);
        klp.setMargins(dp, dp, dp, dp);
        root.addView(kbd, klp);
        fillKeyboard();
        kbd.getViewTreeObserver().addOnGlobalLayoutListener(this::onKeyboardLayout);

        fab = new ArrowView(c);
        fab.setAlpha(0.85f);
        fab.setVisibility(View.GONE);
        root.addView(fab, new FrameLayout.LayoutParams(fs, fs));
        int slop = ViewConfiguration.get(c).getScaledTouchSlop();
        fab.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy, sx, sy;
            boolean moved;

            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        dx = v.getX() - e.getRawX();
                        dy = v.getY() - e.getRawY();
                        sx = e.getRawX();
                        sy = e.getRawY();
                        moved = false;
                        h.removeCallbacks(fabFade);
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        if (!moved && Math.hypot(e.getRawX() - sx, e.getRawY() - sy) > slop) {
                            moved = true;
                            hideMenu();
                        }
                        if (moved) moveFab(e.getRawX() + dx, e.getRawY() + dy);
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        if (moved) { saveFab(); scheduleFabFade(); }
                        else toggleMenu();
                        return true;
                }
                return false;
            }
        });

        settingsLayer = new FrameLayout(c);
        settingsLayer.setBackgroundColor(Color.argb(150, 0, 0, 0));
        settingsLayer.setVisibility(View.GONE);
        settingsLayer.setOnClickListener(v -> hideSettings());
        root.addView(settingsLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        banner = new LinearLayout(c);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        int bp = (int) (unit * 0.02f);
        banner.setPadding(bp * 2, bp, bp, bp);
        banner.setBackground(Glass.shape(c, Color.argb(235, 26, 33, 58),
                Color.argb(245, 12, 16, 30), Glass.white(90), 22));
        bannerText = new TextView(c);
        bannerText.setTextColor(Color.WHITE);
        bannerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.04f);
        bannerText.setMaxLines(3);
        bannerText.setEllipsize(TextUtils.TruncateAt.END);
        banner.addView(bannerText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button read = sized("Прочети", false, 0.038f);
        read.setPadding(bp * 2, 0, bp * 2, 0);
        read.setOnClickListener(v -> { if (bannerMsg != null) Speaker.say(act, bannerMsg.spoken()); });
        LinearLayout.LayoutParams bbp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (unit * 0.1f));
        bbp.leftMargin = bp;
        banner.addView(read, bbp);

        bannerReply = sized("Отговори", true, 0.038f);
        bannerReply.setPadding(bp * 2, 0, bp * 2, 0);
        bannerReply.setOnClickListener(v -> {
            if (bannerMsg != null) { hideBanner(); showReply(bannerMsg); }
        });
        banner.addView(bannerReply, new LinearLayout.LayoutParams(bbp));

        Button x = sized("✕", false, 0.04f);
        x.setOnClickListener(v -> hideBanner());
        LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(
                (int) (unit * 0.1f), (int) (unit * 0.1f));
        xp.leftMargin = bp;
        banner.addView(x, xp);
        banner.setOnClickListener(v -> {
            hideBanner();
            com.ixsavel.auto.MsgService.Conv cv = bannerMsg != null
                    ? MsgService.conv(bannerMsg.pkg + "|" + bannerMsg.chat) : null;
            if (cv != null) { chatList = null; openChat(cv, false); } else showMessages();
        });
        banner.setVisibility(View.GONE);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                (int) Math.min(unit * 1.6f, 99999),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        blp.topMargin = bp;
        root.addView(banner, blp);
        MsgService.listener = this::showBanner;
        MsgService.changed = this::chatsChanged;

        cover = new TextView(c);
        cover.setBackgroundColor(Color.BLACK);
        cover.setTextColor(Color.WHITE);
        cover.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        cover.setGravity(Gravity.CENTER);
        cover.setVisibility(View.GONE);
        cover.setClickable(true);
        root.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            placeFab();
            int w = r - l, height = b - t;
            if (w != lastW || height != lastH) {
                h.post(this::layoutSplit);
                h.postDelayed(this::layoutSplit, 450);
            }
            if (w == lastW && height == lastH) return;
            lastW = w;
            lastH = height;
            // width the dock needs to fit in one row beside the address field
            int needW = icons.size() * (bs + (int) (unit * 0.008f) * 2) + (int) (unit * 0.35f)
                    + dpad * 2 + dockGap * 4;
            boolean pt = lastH > lastW || areaW() < needW;
            if (pt != dockPortrait) {
                h.post(() -> {
                    arrangeDock(pt);
                    if (atHome()) home();
                    syncDock();
                });
            }
            h.post(this::fillKeyboard);
            h.postDelayed(this::resetZoom, 350);
        });

        home();
        syncDock();
        h.post(lockCheck);
        return root;
    }
}
