package com.ixsavel.auto;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.ScriptHandler;
import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Вграденият браузър: начална страница с плочки, десктоп/мобилен режим по сайт,
 * обаждания и пускане на приложения.
 * A web browser with its own on-screen keyboard (GlassKeyboard), used on the car
 * display and on the phone. The home screen is the local https://mtg.home/ page,
 * which talks back to the app through Bridge; the live map page uses MapBridge.
 * It holds the browser UI and its settings panel.
 */
public class CarBrowser {
    public static final String HOME = "https://mtg.home/";

    /**
     * Login helper injected into https pages. It reports the entered username and
     * password to the MTGL bridge for saving, asks once for stored credentials when
     * a password field shows up, and fills them in when the app answers.
     */
    private static final String LOGIN_JS =
        "(function(){"
      + "if(!window.MTGL||location.protocol!='https:')return;"
      + "var asked=false,last='';"
      + "function pw(){var a=document.querySelectorAll('input[type=password]');"
      // The first visible password box wins; a hidden one only as a fallback.
      + "for(var i=0;i<a.length;i++)if(a[i].offsetParent!==null)return a[i];"
      + "return a[0]||null}"
      // The username is the nearest visible text-like input before the password.
      + "function us(p){var a=[].slice.call(document.querySelectorAll('input')),i=a.indexOf(p);"
      + "for(var k=i-1;k>=0;k--){var t=(a[k].type||'text').toLowerCase();"
      + "if((t=='text'||t=='email'||t=='tel'||t=='')&&a[k].offsetParent!==null)return a[k];}"
      + "return null}"
      + "function cap(){var p=pw();if(!p||!p.value)return;"
      + "var u=us(p),k=(u?u.value:'')+'\u0001'+p.value;"
      + "if(k==last)return;last=k;"
      + "MTGL.postMessage(JSON.stringify({t:'save',u:u?u.value:'',p:p.value}))}"
      + "document.addEventListener('submit',cap,true);"
      + "document.addEventListener('click',function(e){"
      + "var b=e.target.closest&&e.target.closest('button,input[type=submit],input[type=button],[role=button],a');"
      + "if(b&&b.type!='password')setTimeout(cap,0)},true);"
      + "document.addEventListener('keydown',function(e){"
      + "if(e.key=='Enter')cap()},true);"
      + "window.addEventListener('pagehide',cap);"
      + "function set(el,v){var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');"
      + "d.set.call(el,v);"
      + "el.dispatchEvent(new Event('input',{bubbles:true}));"
      + "el.dispatchEvent(new Event('change',{bubbles:true}))}"
      + "MTGL.onmessage=function(ev){try{var d=JSON.parse(ev.data),p=pw();"
      + "if(!p||p.value)return;"
      + "var u=us(p);if(u&&!u.value&&d.u)set(u,d.u);"
      + "set(p,d.p);last=(u?u.value:'')+'\u0001'+d.p;}catch(x){}};"
      + "function chk(){if(!asked&&pw()){asked=true;MTGL.postMessage(JSON.stringify({t:'need'}))}}"
      + "function go(){chk();new MutationObserver(function(){if(!asked)chk()})"
      + ".observe(document.documentElement,{childList:true,subtree:true})}"
      + "if(document.readyState=='loading')document.addEventListener('DOMContentLoaded',go);"
      + "else go();"
      + "})();";

    public static CarBrowser instance;

    /** Selectable user agents: key and display name. */
    public static final String[][] AGENTS = {
            {"chrome",  "Chrome"},
            {"firefox", "Firefox"},
            {"edge",    "Edge"},
            {"vivaldi", "Vivaldi"}};

    private static final String[] EN = {"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm.-/"};
    private static final String[] BG = {"1234567890", "явертъуиопшщ", "асдфгхйклю", "зьцжбнмч.-"};
    private static final int V_BG     = Color.rgb(14, 14, 18);
    private static final int V_BAR    = Color.rgb(24, 24, 30);
    private static final int V_IN     = Color.rgb(38, 38, 46);
    private static final int V_OUT    = Color.rgb(64, 68, 88);
    private static final int V_PURPLE = Color.rgb(115, 96, 242);
    private static final int V_MUTED  = Color.rgb(150, 152, 166);

    private EditText addr;
    private View askBar;
    private LinearLayout banner;
    private MsgService.Msg bannerMsg;
    private Button bannerReply;
    private TextView bannerText;
    private boolean bg;
    private int iconSize;
    private LinearLayout btnRow;
    private boolean carDisplay;
    private String chatList;
    private String chatBack;
    private MsgService.Conv chatNow;
    private View chatPanel;
    private TextView cover;        // shown over the page while the car is moving
    private int keyH, creditPx, homePad;
    private WebChromeClient.CustomViewCallback customCb;
    private View customView;       // fullscreen view handed over by the page
    private boolean desk;
    private Button dictBtn;
    private ScriptHandler docStart;
    private LinearLayout dock;
    private int fabSize, dockTotal, dockGap;
    private boolean dockOpen, dockShown, fabShown;
    private boolean dockPortrait;
    private HorizontalScrollView dockWrap;
    private int dockPad;
    private ArrowView fab;
    private boolean fabAuto;       // the pending fade-out was started by fabFade
    private FrameLayout fullHolder;
    private volatile boolean homeNow;
    private boolean jsBusy;
    private GlassKeyboard kbd;
    private int lastW, lastH;
    private long lastRewriteAt;
    private boolean launched;
    private boolean locked;
    private FrameLayout mapPane;
    private ImageView mapTab;
    private WebView mapWeb;
    private SpeechRecognizer rec;
    private EditText replyField;
    private RoadWatch road;
    private FrameLayout root;
    private FrameLayout settingsLayer;
    private boolean shift;
    private ImageView star;
    private GestureDetector taps;
    private View tipView;
    private int unit;
    private WazeAlerts waze;
    private WebView web;

    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<View> icons = new ArrayList<>();
    private final Runnable bannerOff = this::hideBanner;
    private int kbdSeenH = -1;
    private volatile String pendingMsg = "";
    private String defaultUa = "";
    private String lastRewrite = "";
    private String lastSec = "";
    private String lastSrc = "";
    private String lastAlerts = "[]";
    private String lastNext = "";

    // Fades the arrow button out; the end action hides it only while the fade is still ours.
    private final Runnable fabFade = () -> {
        if (fabShown && !dockOpen) {
            ArrowView arrow = fab;
            if (arrow != null) {
                fabAuto = true;
                arrow.animate().alpha(0f).setDuration(450L).withEndAction(() -> {
                    if (fabAuto) {
                        fab.setVisibility(View.INVISIBLE);
                    }
                }).start();
            }
        }
    };

    // Covers the page while the car moves (or location access is missing), unless
    // use while moving is allowed; checks again every second, or every two when allowed.
    private final Runnable lockCheck = new Runnable() {
        @Override
        public void run() {
            if (cover == null) {
                return;
            }
            boolean wasLocked = locked;
            if (Store.movingOk(act)) {
                locked = false;
                cover.setVisibility(View.GONE);
                h.postDelayed(this, 2000L);
                return;
            }
            String msg;
            if (!LocationService.hasPermission(act)) {
                msg = "Отвори MarinAuto на телефона и разреши\nдостъп до местоположение.";
            } else {
                LocationService.start(act);
                if (LocationService.moving) {
                    msg = "Колата е в движение — само звук.\nКартината се връща, когато спреш.";
                } else {
                    msg = null;
                }
            }
            locked = msg != null;
            if (locked) {
                cover.setText(msg);
            }
            cover.setVisibility(locked ? View.VISIBLE : View.GONE);
            if (locked && !wasLocked && launched) {
                bringToFront();
            }
            h.postDelayed(this, 1000L);
        }
    };

    private final List<String[]> jsQueue = new ArrayList<>();

    // Moves the script queue on if it is still marked busy.
    private final Runnable jsUnstick = () -> {
        if (jsBusy) {
            jsNext();
        }
    };

    private final Activity act;

    public CarBrowser(Activity act) {
        this.act = act;
        if (instance == null) {
            instance = this;
        }
    }

    public View build() {
        Context c = act;
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        unit = Math.min(m.widthPixels, m.heightPixels);
        fabSize = (int) (unit * 0.12f);
        android.view.Display d = act.getDisplay();
        carDisplay = d != null && d.getDisplayId() != android.view.Display.DEFAULT_DISPLAY;
        desk = Store.desktop(act);
        if (carDisplay) instance = this;
        if (carDisplay) h.post(this::roadWatch);
        AdBlock.init(c);
        taps = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                wakeFab();
                return false;
            }
        });

        root = new FrameLayout(c) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) wakeFab();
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
        web.setBackgroundColor(Color.rgb(20, 24, 31));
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
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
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
                if (u.equals(HOME)) return html(Store.homeHtml(act, homePad,
                        Math.round(dockTotal / act.getResources().getDisplayMetrics().density) + 6, !carDisplay));
                if (u.startsWith(HOME)) return html(u.equals(HOME + "msg") ? pendingMsg : "");
                if (!req.isForMainFrame() && AdBlock.blocked(req.getUrl().getHost()))
                    return html("");
                return null;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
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
                CookieManager.getInstance().flush();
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
        fullHolder.setBackgroundColor(Color.BLACK);
        fullHolder.setVisibility(View.GONE);
        root.addView(fullHolder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mapPane = new FrameLayout(c);
        mapPane.setVisibility(View.GONE);
        mapPane.setBackground(Glass.shape(c, Color.rgb(14, 20, 34), Color.rgb(14, 20, 34),
                Glass.white(70), 18));
        mapPane.setClipToOutline(true);
        root.addView(mapPane, new FrameLayout.LayoutParams(0, 0, Gravity.END | Gravity.TOP));

        iconSize = (int) (unit * 0.095f);
        dockGap = (int) (unit * 0.015f);
        dockPad = (int) (unit * 0.012f);

        dock = new LinearLayout(c);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setPadding(dockPad, dockPad, dockPad, dockPad);
        dock.setBackground(Glass.shape(c, Color.argb(228, 22, 28, 48),
                Color.argb(240, 10, 13, 24), Glass.white(80), 26));

        icons.add(icon(IconDrawable.HOME, () -> {
            if (!atHome()) { home(); return; }
            if (act instanceof MainActivity) ((MainActivity) act).showStart();
        }));
        icons.add(icon(IconDrawable.BACK, () -> {
            if (web != null && web.canGoBack()) web.goBack(); else home();
        }));
        icons.add(icon(IconDrawable.FORWARD, () -> {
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

        star = icon(IconDrawable.STAR, this::toggleFavourite);
        icons.add(star);

        icons.add(icon(IconDrawable.RELOAD, () -> {
            if (web != null) web.reload();
        }));
        icons.add(icon(IconDrawable.KEYBOARD, this::toggleKeyboard));

        icons.add(icon(IconDrawable.MAP, this::toggleSplit));

        icons.add(icon(IconDrawable.CHAT, this::showMessages));

        icons.add(icon(IconDrawable.SETTINGS, this::showSettings));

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
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && dockOpen) {
                dockOpen = false;
                addr.clearFocus();
                h.post(this::syncDock);
            }
            return false;
        });
        web.setOnLongClickListener(v -> atHome()
                && web.getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE);

        kbd = new GlassKeyboard(c, this::typeKey);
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
        root.addView(fab, new FrameLayout.LayoutParams(fabSize, fabSize));
        int slop = ViewConfiguration.get(c).getScaledTouchSlop();
        fab.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy, sx, sy;
            boolean moved;

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = v.getX() - e.getRawX();
                        dy = v.getY() - e.getRawY();
                        sx = e.getRawX();
                        sy = e.getRawY();
                        moved = false;
                        h.removeCallbacks(fabFade);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!moved && Math.hypot(e.getRawX() - sx, e.getRawY() - sy) > slop) {
                            moved = true;
                            hideMenu();
                        }
                        if (moved) moveFab(e.getRawX() + dx, e.getRawY() + dy);
                        return true;
                    case MotionEvent.ACTION_UP:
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
            MsgService.Conv cv = bannerMsg != null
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
            int needW = icons.size() * (iconSize + (int) (unit * 0.008f) * 2) + (int) (unit * 0.35f)
                    + dockPad * 2 + dockGap * 4;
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

    // Запомняне и попълване на пароли: страницата праща съобщения през MTGL.
    private void setupLogins() {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                    || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            WebViewCompat.addWebMessageListener(web, "MTGL", Collections.singleton("*"),
                    (view, message, sourceOrigin, isMainFrame, reply) -> {
                String origin = sourceOrigin == null ? "" : sourceOrigin.toString();
                // само от https страници
                if (!origin.startsWith("https://") || message == null || message.getData() == null) return;
                try {
                    JSONObject j = new JSONObject(message.getData());
                    if ("need".equals(j.optString("t"))) {
                        String[] cr = Logins.get(act, origin);
                        if (cr != null)
                            reply.postMessage(new JSONObject().put("u", cr[0]).put("p", cr[1]).toString());
                    } else if ("save".equals(j.optString("t"))) {
                        String u = j.optString("u"), p = j.optString("p");
                        if (!p.isEmpty() && !Logins.never(act, origin)) {
                            String[] old = Logins.get(act, origin);
                            if (old == null || !old[0].equals(u) || !old[1].equals(p))
                                askSave(origin, u, p, old != null);
                        }
                    }
                } catch (Exception ignored) {}
            });
            WebViewCompat.addDocumentStartJavaScript(web, LOGIN_JS, Collections.singleton("*"));
        } catch (Throwable ignored) {}
    }

    // Лента отгоре с въпрос дали да се запомни паролата; изчезва сама след 20 s.
    private void askSave(String origin, String u, String p, boolean changed) {
        if (askBar != null) root.removeView(askBar);
        LinearLayout b = new LinearLayout(act); b.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (unit * 0.02f); b.setPadding(pad * 2, pad, pad, pad);
        b.setBackground(Glass.shape(act, Color.argb(235, 26, 33, 58), Color.argb(245, 12, 16, 30), Glass.white(90), 22));
        b.setClickable(true);   // докосванията не минават към страницата отдолу
        TextView t = new TextView(act);
        t.setText((changed ? "Да сменя ли запазената парола за " : "Да запомня ли паролата за ") + Logins.host(origin) + (u.isEmpty() ? "" : " (" + u + ")") + "?");
        t.setTextColor(Color.WHITE); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.040f);
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button no = sized(changed ? "Остави" : "Никога", false, 0.038f);
        no.setPadding(pad * 2, 0, pad * 2, 0);
        Button yes = sized(changed ? "Смени" : "Запомни", true, 0.038f);
        yes.setPadding(pad * 2, 0, pad * 2, 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (unit * 0.10f)); blp.leftMargin = pad;
        b.addView(no, blp); b.addView(yes, new LinearLayout.LayoutParams(blp));
        Runnable close = () -> { if (askBar == b) { root.removeView(b); askBar = null; } };
        yes.setOnClickListener(z -> { Logins.put(act, origin, u, p); Toast.makeText(act, "Запомних входа за " + Logins.host(origin), Toast.LENGTH_SHORT).show(); close.run(); });
        no.setOnClickListener(z -> { if (!changed) Logins.setNever(act, origin); close.run(); });
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) Math.min(unit * 1.6f, areaW() - pad * 2), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        flp.topMargin = pad; root.addView(b, flp); askBar = b;
        h.postDelayed(close, 20000);
    }

    private void toggleSplit() {
        if (root.getWidth() < root.getHeight()) { Toast.makeText(act, "Картата се показва само когато екранът е хоризонтален", Toast.LENGTH_SHORT).show(); return; }
        setSplit(Store.getInt(act, "split", 0) == 0 ? 1 : 0);
    }

    // split: 0 без карта, 1 карта вдясно, 2 картата на цялата площ.
    private void setSplit(int mode) {
        if (mode != 0 && root.getWidth() < root.getHeight()) { Toast.makeText(act, "Картата се показва само когато екранът е хоризонтален", Toast.LENGTH_SHORT).show(); return; }
        Store.setInt(act, "split", mode);
        layoutSplit();
    }

    // Създава картата при първа нужда; повторни извиквания не правят нищо.
    private void makeMap() {
        if (mapWeb != null) return;
        mapWeb = new WebView(act);
        mapWeb.setBackgroundColor(Color.rgb(14, 20, 34));
        WebSettings s = mapWeb.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
        CookieManager.getInstance().setAcceptThirdPartyCookies(mapWeb, true);
        mapWeb.setWebViewClient(new WebViewClient() {
            // Страницата на картата и ресурсите ѝ се зареждат от assets.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                String u = req.getUrl().toString();
                if (!u.startsWith(HOME + "map")) return null;
                String rest = u.substring((HOME + "map").length());
                String asset;
                if (rest.isEmpty() || rest.equals("/")) asset = "map.html";
                else if (rest.equals("/sections.json")) asset = "sections.json";
                else if (rest.startsWith("/leaflet/")) asset = rest.substring(1);
                else return html("");
                if (asset.contains("..")) return html("");
                try {
                    String mime = asset.endsWith(".js") ? "application/javascript"
                              : asset.endsWith(".css") ? "text/css"
                              : asset.endsWith(".json") ? "application/json" : "text/html";
                    return new WebResourceResponse(mime, "utf-8", act.getAssets().open(asset));
                } catch (Exception e) { return html(""); }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                return scheme == null || !(scheme.equals("http") || scheme.equals("https"));
            }
        });
        mapWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback cb) {
                // геолокация само за нашия произход
                boolean ours = origin != null && origin.startsWith("https://mtg.home");
                cb.invoke(origin, ours, false);
            }
        });
        mapPane.addView(mapWeb, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        roadWatch();
        mapWeb.addJavascriptInterface(new MapBridge(), "MAP");
        mapWeb.loadUrl(HOME + "map/");
    }

    // Сигналите и участъците се препращат към картата; следенето тръгва при автомобилен дисплей.
    private void roadWatch() {
        if (waze == null) waze = new WazeAlerts(act, new WazeAlerts.Out() {
            @Override public void draw(String j) { h.post(() -> { lastAlerts = j; js2map("setAlerts(" + j + ")"); }); }
            @Override public void next(String text) { h.post(() -> { lastNext = text; js2map("setNext(" + JSONObject.quote(text) + ")"); }); }
            @Override public void status(String s) { h.post(() -> { lastSrc = s; js2map("setSrc(" + JSONObject.quote(s) + ")"); }); }
            @Override public void ask(String t, String hint) { h.post(() -> {
                if (Store.getInt(act, "split", 0) != 0) js2map("setAsk(" + JSONObject.quote(t) + "," + JSONObject.quote(hint) + ")");
            }); }
            @Override public void toast(String m) { h.post(() -> {
                if (Store.getInt(act, "split", 0) != 0) js2map("toast(" + JSONObject.quote(m) + ")"); else
                    Toast.makeText(act, m, Toast.LENGTH_SHORT).show();
            }); }
        });
        if (road == null) road = new RoadWatch(act, waze, (sec, rec) -> {
            lastSec = sec;
            js2map("setSection(" + JSONObject.quote(sec) + "," + rec + ")");
        });
        if (carDisplay) road.start();
    }

    // Картата е заредена: изпраща ѝ последното известно състояние.
    private void mapReady() {
        js2map("setAlerts(" + lastAlerts + ");setNext(" + JSONObject.quote(lastNext)
            + ");setSrc(" + JSONObject.quote(lastSrc) + ");setSection(" + JSONObject.quote(lastSec) + ",false)");
    }

    private void js2map(final String js) {
        if (mapWeb != null && mapWeb.getUrl() != null && mapWeb.getUrl().startsWith(HOME + "map"))
            mapWeb.evaluateJavascript(js, null);
    }

    // Разполага браузъра и картата според режима split; в портрет картата е скрита.
    private void layoutSplit() {
        if (web == null) return;
        int w = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        int hgt = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        boolean landscape = w > 0 && w >= hgt;
        int split = landscape ? Store.getInt(act, "split", 0) : 0;
        boolean on = split != 0;
        FrameLayout.LayoutParams wlp = (FrameLayout.LayoutParams) web.getLayoutParams();
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fullHolder.getLayoutParams();
        FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) mapPane.getLayoutParams();
        int gap = (int) (unit * 0.012f);
        wlp.setMargins(0, 0, 0, 0);
        flp.setMargins(0, 0, 0, 0);
        int mapW = Math.round(w * 0.4f);
        int bottom = dockWrap.getVisibility() == View.VISIBLE ? dockWrap.getHeight() + dockGap * 2 : gap;
        if (on) {
            makeMap();
            mapPane.setVisibility(View.VISIBLE);
            mapWeb.onResume();
            mlp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            mlp.gravity = Gravity.TOP | Gravity.END;
            if (split == 2) {
                mlp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                mlp.setMargins(gap, gap, gap, bottom);
            } else {
                mlp.width = mapW - gap;
                mlp.setMargins(0, gap, gap, bottom);
                flp.rightMargin = mapW;
                wlp.rightMargin = mapW;
            }
            mapPane.setLayoutParams(mlp);
            h.postDelayed(() -> js2map("map.invalidateSize()"), 120);
        } else {
            mapPane.setVisibility(View.GONE);
            if (mapWeb != null) mapWeb.onPause();
        }
        web.setLayoutParams(wlp);
        fullHolder.setLayoutParams(flp);
        placeMapButton(landscape, split);
    }

    // Мост от JS на картата (window.MAP).
    private class MapBridge {
        // A position fix from the map (heading in degrees, speed in km/h); passed on to the
        // alerts only while RoadWatch isn't running.
        @JavascriptInterface public void pos(double lat, double lon, double head, int kmh) {
            RoadWatch r = road;
            if (r == null || !r.running()) { WazeAlerts w = waze; if (w != null) w.pos(lat, lon, head, kmh); }
        }
        @JavascriptInterface public void report(final String jsonObj) { if (waze != null) waze.send(jsonObj); }
        @JavascriptInterface public void vote(final String id, final boolean up) {
            if (waze != null) waze.vote(id, up);
        }
        @JavascriptInterface public void ready() { h.post(() -> mapReady()); }
    }

    private void placeMapButton(boolean shown, int split) {
        int rootW = areaW();
        int rootH = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        if (mapTab == null) {
            mapTab = new ImageView(act);
            mapTab.setImageDrawable(new IconDrawable(IconDrawable.MAP));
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
        int w = areaW() - fabSize, hgt = areaH() - fabSize;
        // Before the first layout, or when the FAB does not fit, the area is 0 or negative. The
        // method then returns and nothing is placed.
        if (w <= 0 || hgt <= 0) return;
        // The stored FAB position is a fraction from 0 to 1 of the travel range on each axis.
        fab.setX(root.getPaddingLeft() + Store.fabX(act) * w);
        fab.setY(root.getPaddingTop() + Store.fabY(act) * hgt);
        fab.setFlip(fab.getX() + fabSize / 2f > root.getWidth() / 2f); // обърната, когато е в дясната половина
        // В ландшафт адресното поле заема мястото, останало след иконите в реалната област.
        if (!dockPortrait) {
            int dockRoom = areaW() - dockGap * 2 - dock.getPaddingLeft() - dock.getPaddingRight();
            int pad = (int) (unit * 0.008f);
            // The address field gets the landscape width left after every icon, each iconSize plus
            // two margins, and after the gaps. It never gets less than 0.35 of unit.
            int addrW = Math.max((int) (unit * 0.35f), dockRoom - icons.size() * (iconSize + pad * 2) - dockGap * 2);
            ViewGroup.LayoutParams lp = addr.getLayoutParams();
            if (lp.width != addrW){ lp.width = addrW; addr.setLayoutParams(lp); }
        }
    }

    private void moveFab(float rawX, float rawY) {
        float lo = root.getPaddingLeft(), to = root.getPaddingTop();
        fab.setX(Math.max(lo, Math.min(areaW() + lo - fabSize, rawX)));
        fab.setY(Math.max(to, Math.min(areaH() + to - fabSize, rawY)));
        fab.setFlip(fab.getX() + fabSize / 2f > root.getWidth() / 2f);
    }

    private void saveFab() {
        int w = areaW() - fabSize, hgt = areaH() - fabSize;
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
        int pd = (int) (iconSize * 0.24f);
        b.setPadding(pd, pd, pd, pd);
        b.setOnClickListener(v -> onTap.run());
        var lp = new LinearLayout.LayoutParams(iconSize, iconSize);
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
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize);
            ap.setMargins(m, 0, m, dockPad);
            dock.addView(addr, ap);
            for (View v : icons) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, iconSize, 1f);
                lp.setMargins(m, 0, m, 0);
                btnRow.addView(v, lp);
            }
            dock.addView(btnRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dockWrap.setFillViewport(true);
            dock.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Portrait uses two rows of iconSize, three dockPad and two gaps. Example: iconSize 100,
            // dockPad 10, gap 8 gives 246. In landscape the same values give 136.
            dockTotal = iconSize * 2 + dockPad * 3 + dockGap * 2;
        } else {
            dock.setOrientation(LinearLayout.HORIZONTAL);
            for (int n = 0; n < icons.size(); n++) {
                // The address field is inserted before the fourth icon. With three or fewer icons
                // it is not added in landscape.
                if (n == 3) {
                    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams((int) (unit * 0.35f), iconSize);
                    ap.setMargins(dockGap, 0, dockGap, 0);
                    dock.addView(addr, ap);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
                lp.setMargins(m, 0, m, 0);
                dock.addView(icons.get(n), lp);
            }
            dockWrap.setFillViewport(false);
            dock.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dockTotal = iconSize + dockPad * 2 + dockGap * 2;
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
    private static boolean isHome(String url){ return url != null && url.startsWith(HOME); }

    private WebResourceResponse html(String body){
        // The charset name given here matches the UTF-8 used to encode the bytes.
        return new WebResourceResponse("text/html", "utf-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private void syncDock() {
        if (Store.getInt(act, "split", 0) != 0 && mapPane != null) h.post(this::layoutSplit);
        if (web == null || dock == null || fab == null) return;
        String u = web.getUrl();
        boolean page = u != null && !isHome(u);
        // Volatile because this flag can be read off the main thread.
        homeNow = !page;
        boolean vertical = Store.barPinned(act);
        boolean custom = customView != null;

        boolean kbdUp = kbd.getVisibility() == View.VISIBLE;
        // The dock shows only outside fullscreen, never under the keyboard unless the address
        // field has focus, and on a page only when the bar is pinned, opened from the arrow, or
        // the address is being edited.
        boolean show = !custom && (!kbdUp || addr.hasFocus())
                && (!page || vertical || dockOpen || addr.hasFocus());
        // The arrow is the only control in fullscreen and on pages with an unpinned bar, so it
        // takes over when the dock hides.
        boolean fabShow = custom || (page && !vertical);

        if (show != dockShown) {
            dockShown = show;
            // Cancelling first stops a half-finished opposite animation from fighting the new one.
            dockWrap.animate().cancel();
            if (show) {
                dockWrap.setVisibility(View.VISIBLE);
                dockWrap.setAlpha(0f);
                dockWrap.setScaleX(0.6f);
                dockWrap.setScaleY(0.6f);
                dockWrap.setTranslationY(dockTotal);
                dockWrap.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .translationY(0f).setDuration(260).start();
            } else {
                dockWrap.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f)
                        .translationY(dockTotal).setDuration(220)
                        .withEndAction(() -> {
                            // This end action can run after a later show has set dockShown again,
                            // so it hides the dock only if it is still meant to be hidden.
                            if (!dockShown) dockWrap.setVisibility(View.GONE);
                        }).start();
            }
        }
        if (fabShow != fabShown) {
            fabShown = fabShow;
            fab.animate().cancel();
            if (fabShow) {
                if (Store.getInt(act, "tipArrow", 0) == 0) {
                    h.postDelayed(this::arrowTip, 900);
                }
                fabAuto = false;
                fab.setAlpha(0.85f);
                fab.setVisibility(View.VISIBLE);
                fab.setScaleX(0f);
                fab.setScaleY(0f);
                fab.setRotation(-360f);
                fab.animate().scaleX(1f).scaleY(1f).rotation(0f)
                        .setDuration(450).start();
            } else {
                fab.animate().scaleX(0f).scaleY(0f).rotation(360f)
                        .setDuration(320)
                        .withEndAction(() -> {
                            // Same guard as the dock: only hide if the arrow was not shown again
                            // in the meantime.
                            if (!fabShown) fab.setVisibility(View.GONE);
                        }).start();
            }
        }
        fab.setOpen(dockOpen && page);
        if (dockOpen && fabAuto) wakeFab();
        scheduleFabFade();

        // The keyboard reserve is its height plus twice Glass.dp(act, 6); a 300 px keyboard with
        // an 18 px step gives 336.
        int kbH = !kbdUp ? 0 : kbd.getHeight() + Glass.dp(act, 6) * 2;
        // With the keyboard up, the page also clears the dock if it shows; otherwise only a pinned
        // bar on a page outside fullscreen takes space.
        int bottomPad = kbH > 0 ? kbH + (show ? dockTotal : 0) : (vertical && page && !custom ? dockTotal : 0);

        FrameLayout.LayoutParams wlp = (FrameLayout.LayoutParams) web.getLayoutParams();
        // Layout params are reassigned only on change, since each assignment triggers a relayout.
        if (wlp.bottomMargin != bottomPad) {
            wlp.bottomMargin = bottomPad;
            web.setLayoutParams(wlp);
        }
        layoutDock();
        // The address is not rewritten while the user is typing in it.
        if (!addr.hasFocus()) {
            String shown = page ? u : "";
            if (!shown.contentEquals(addr.getText())) addr.setText(shown);
        }
        ((IconDrawable) star.getDrawable()).setFill(page && Store.indexOf(act, u)>=0);
    }

    private void go() {
        String q = Store.fixUrl(addr.getText().toString());
        if (q.isEmpty()||web==null) return;
        addr.clearFocus();
        kbd.setVisibility(View.GONE);
        InputMethodManager imm = act.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(addr.getWindowToken(), 0);
        web.requestFocus();
        dockOpen = false; hideMenu();
        Store.addHistory(act, q);
        // Desktop mode is decided before applyAgent and loading, so the first request already uses
        // the matching agent.
        desk = deskFor(q);
        applyAgent();
        web.loadUrl(deskUrl(q));
        /* адресът се отваря и на дисплея в колата, ако там има друг браузър */
        CarBrowser other = instance;
        // The address is mirrored only from a non-car screen to a different instance that is on
        // the car display.
        if (!carDisplay && other!= null && other!= this && other.carDisplay) {
            other.open(q);
            Toast.makeText(act, "Отваря се и в колата", Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleFavourite() {
        String u = web == null ? null : web.getUrl();
        if (u==null || isHome(u) || !u.startsWith("http")) {
            Toast.makeText(act, "Отвори сайт, за да го добавиш в любими",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        List<String[]> list = Store.load(act);
        // The index comes from a separate lookup and is used on the freshly loaded list, so both
        // must see the same stored order.
        int i = Store.indexOf(act, u);
        if (i >= 0) {
            list.remove(i);
            Toast.makeText(act, "Премахнато от любими",
                    Toast.LENGTH_SHORT).show();
        } else {
            String t = web.getTitle();
            if (t == null||t.trim().isEmpty()||t.startsWith("http")) {
                // With no host this yields the text "null".
                t = String.valueOf(Uri.parse(u).getHost());
            }
            t = t.trim();
            // Titles over 26 characters are cut, e.g. a 30-character title keeps its first 26
            // (trimmed) plus "…".
            if (t.length() > 26) t = t.substring(0, 26).trim() + "…";
            // The third field records whether the page was open in desktop ("d") or mobile ("m")
            // mode.
            list.add(new String[]{t, u, desk ? "d" : "m"});
            Toast.makeText(act, "Добавено в любими",
                    Toast.LENGTH_SHORT).show();
        }
        Store.save(act, list);
        syncDock();
    }

    /* t = вмъкни текст, b = изтрий, e = отвори адреса */
    private void editAddr(String code, String text) {
        // Codes other than t, b and e are handled by the keyboard's own editing.
        if (!code.equals("t")&&!code.equals("b")&&!code.equals("e")) {
            GlassKeyboard.edit(addr, code, text);
            return;
        }
        Editable ed = addr.getText();
        // Selection can be -1, past the end or backwards; clamping keeps 0 ≤ a ≤ b ≤ length, so -1
        // becomes 0.
        int s = addr.getSelectionStart(), e = addr.getSelectionEnd();
        int a = Math.max(0, Math.min(ed.length(), Math.min(s, e)));
        int b = Math.max(a, Math.min(ed.length(), Math.max(s, e)));
        if (code.equals("t")) {
            ed.replace(a, b, text);
        } else if (code.equals("b")) {
            // Backspace removes the selection if there is one, else the single character before
            // the cursor.
            if (b > a) ed.delete(a, b);
            else if (a > 0) ed.delete(a - 1, a);
        } else if (code.equals("e")) {
            go();
        }
    }

    private void hideSettings() {
        settingsLayer.setVisibility(View.GONE);
        chatPanel = null;
        chatNow = null;
        chatList = null;
        stopDictation();
        // The keyboard is hidden only when a reply field was using it.
        if (replyField != null) { replyField = null; if (kbd != null) kbd.setVisibility(View.GONE); }
    }

    public void showReply(MsgService.Msg m) {
        if (m == null) return;
        MsgService.Conv c = MsgService.conv(m.pkg+"|"+m.chat);
        // An unknown conversation falls back to that app's message list.
        if (c == null) {
            showMessages(m.pkg);
            return;
        }
        chatList = null;
        openChat(c, true);
    }

    private void keyboardOverPanel() {
        kbd.setVisibility(View.VISIBLE);
        kbd.bringToFront();
        // The cover stays above the keyboard that was just raised.
        if(cover!= null) cover.bringToFront();
    }

    private void sendReply() {
        if (replyField== null ||chatNow == null) return;
        String text = replyField.getText().toString().trim();
        if (text.isEmpty()) return;
        // The field is cleared and the message recorded only on success, so failed text stays for
        // another try.
        if (MsgService.reply(act, chatNow.reply, text)) {
            replyField.setText("");
            MsgService.addMine(chatNow, text);
        } else Toast.makeText(act, "Не успях да изпратя – отговори от телефона",
                Toast.LENGTH_LONG).show();
    }

    private void dictate() {
        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(act, "Разреши микрофона от телефона: MarinAuto → меню ≡",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(act)) {
            Toast.makeText(act, "На телефона няма разпознаване на говор",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // One recognizer is created and reused for every dictation.
        if (rec == null) {
            ComponentName g = googleRecognizer();
            rec = g != null ? SpeechRecognizer.createSpeechRecognizer(act, g)
                    : SpeechRecognizer.createSpeechRecognizer(act);
        }

        EditText tgt = replyField;
        // Text present at start is kept and each result replaces what follows it: base "ok" plus
        // "on my way" gives "ok on my way".
        String base = tgt == null ? "" : tgt.getText().toString().trim();
        rec.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {
                if (dictBtn!= null) dictBtn.setText("…");
            }
            @Override public void onEndOfSpeech() {
                if (dictBtn!= null) dictBtn.setText("🎤");
            }
            @Override public void onError(int e) {
                if (dictBtn!= null) dictBtn.setText("🎤");
                if (e == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                    Toast.makeText(act, "Липсва български за диктовка: "
                                    + "Google → Настройки → Глас → Офлайн разпознаване → Български",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(act, "Не разбрах – опитай пак",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override public void onResults(Bundle res) {
                if (dictBtn!= null) dictBtn.setText("🎤");
                ArrayList<String> m = res.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                if (m != null && !m.isEmpty() && replyField != null) {
                    replyField.setText(base.isEmpty() ? m.get(0) : base + " "+ m.get(0));
                    replyField.setSelection(replyField.length());
                }
            }

            @Override public void onPartialResults(Bundle p) {
                ArrayList<String> m = p.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                // Empty partials are skipped so they don't erase the text.
                if (m != null&&!m.isEmpty() && !m.get(0).isEmpty()
                        && replyField != null) {
                    replyField.setText(base.isEmpty() ? m.get(0) : base + " "+ m.get(0));
                    replyField.setSelection(replyField.length());
                }
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float dB) {}
            @Override public void onBufferReceived(byte[] buf) {}
            @Override public void onEvent(int type, Bundle p) {}
        });
        // Speech output is stopped before listening starts.
        Speaker.stop();
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bg-BG")
                .putExtra("android.speech.extra.LANGUAGE_PREFERENCE", "bg-BG")
                .putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE",
                        true)
                .putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES",
                        new String[]{"bg-BG"})
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                        act.getPackageName());
        rec.startListening(i);
    }

    /* предпочита услугата за разпознаване на Google, ако е инсталирана */
    private ComponentName googleRecognizer() {
        try {
            List<ResolveInfo> svcs = act.getPackageManager().queryIntentServices(
                    new Intent(RecognitionService.SERVICE_INTERFACE), 0);
            // Packages are tried in this order; the first one that offers a recognition service
            // wins.
            for (String pkg : new String[]{"com.google.android.googlequicksearchbox",
                    "com.google.android.tts", "com.google.android.as"}) {
                for (ResolveInfo r : svcs) {
                    if (r.serviceInfo!= null && pkg.equals(r.serviceInfo.packageName)) {
                        return new ComponentName(r.serviceInfo.packageName,
                                r.serviceInfo.name);
                    }
                }
            }
        } catch (Exception ignored) {}
        // Any failure or no match leaves the system default recognizer.
        return null;
    }

    private void stopDictation() {
        if (rec!= null) {
            try { rec.cancel(); } catch (Exception ignored) {}
        }
    }

    private void showBanner(MsgService.Msg m) {
        // No banner is shown while locked.
        if (banner == null||locked) return;
        bannerMsg = m;
        // The reply button appears only when the message carries a reply target.
        bannerReply.setVisibility(m.reply == null ? View.GONE : View.VISIBLE);
        // Sender, app and text are HTML-escaped so message content cannot inject markup.
        bannerText.setText(Html.fromHtml("<b>"
                + TextUtils.htmlEncode(m.who) + "</b>"
                + (m.app.isEmpty() ? "" : " · "
                + TextUtils.htmlEncode(m.app))
                + "<br>" + TextUtils.htmlEncode(m.text), Html.FROM_HTML_MODE_LEGACY));
        banner.animate().cancel();
        banner.setVisibility(View.VISIBLE);
        banner.setAlpha(0f);
        // The banner slides in from 15% of unit above, e.g. -60 px when unit is 400.
        banner.setTranslationY(-unit * 0.15f);
        banner.animate().alpha(1f).translationY(0f).setDuration(260).start();
        /* банерът се скрива сам след 10 секунди */
        h.removeCallbacks(bannerOff);
        h.postDelayed(bannerOff, 10000);
    }

    private void hideBanner() {
        // A manual hide also drops the pending auto-hide.
        h.removeCallbacks(bannerOff);
        if (banner != null&&banner.getVisibility() == View.VISIBLE) {
            banner.animate().alpha(0f).translationY(-unit * 0.15f)
                    .setDuration(200)
                    .withEndAction(() -> banner.setVisibility(View.GONE))
                    .start();
        }
    }

    public void showMessages() {
        showMessages(null);
    }

    /* един разговор се отваря направо, иначе се показва списъкът */
    public void showMessages(String pkg) {
        List<MsgService.Conv> cs = new ArrayList<>();
        for (MsgService.Conv c : MsgService.convs) {
            if (pkg == null||pkg.equals(c.pkg)) cs.add(c);
        }
        // Exactly one matching conversation opens directly; none or several show the list.
        if (cs.size() == 1) {
            chatList = null;
            openChat(cs.get(0), false);
        } else listChats(pkg);
    }

    private void listChats(String appPkg) {
        List<MsgService.Conv> list = new ArrayList<>();
        for (MsgService.Conv c : MsgService.convs)
            if (appPkg == null || appPkg.equals(c.pkg)) list.add(c);
        // Chat state is cleared so that chatsChanged rebuilds this list and not a chat.
        settingsLayer.removeAllViews();
        stopDictation();
        replyField = null;
        chatNow = null;
        chatPanel = null;
        // Null (all apps) is stored as "", because null here means no list is open; chatsChanged
        // and the back button map "" back to null.
        chatList = appPkg == null ? "" : appPkg;
        if (kbd != null) kbd.setVisibility(View.GONE);

        LinearLayout frame = chatFrame();
        int pad = (int) (unit * 0.03f);

        LinearLayout head = bar();
        TextView title = label(appPkg == null ? "Чатове" : MsgService.label(act, appPkg), 0.055f, Color.WHITE, true);
        title.setPadding(pad, 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(roundBtn("■", Glass.white(30), v -> Speaker.stop()), roundLp());
        head.addView(roundBtn("✕", Glass.white(30), v -> hideSettings()), roundLp());
        frame.addView(head);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        // The access notice takes precedence over the empty notice, but any stored conversations
        // are still listed.
        if (!Store.notifAccess(act)) {
            body.addView(note("Отвори MarinAuto на телефона → меню ≡ → „Достъп до известията“ и включи MarinAuto."));
        } else if (list.isEmpty()) {
            body.addView(note(appPkg == null ? "Още няма съобщения от Viber, Messenger и др."
                    : "Още няма съобщения от " + MsgService.label(act, appPkg) + "."));
        }
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(act);
        final int photoSize = (int) (unit * 0.12f);
        for (MsgService.Conv c : list) {
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            // The white ColorDrawable serves only as the ripple mask; the row itself stays
            // transparent.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(Glass.white(40)), null, new ColorDrawable(Color.WHITE)));

            row.addView(new Avatar(act, c.photo, c.name), new LinearLayout.LayoutParams(photoSize, photoSize));

            LinearLayout txt = new LinearLayout(act);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(pad, 0, pad / 2, 0);
            TextView name = line(c.name, 0.046f, Color.WHITE, true);
            MsgService.Msg last = c.last();
            // Own messages get "Ти: ", group messages the sender's name if it is non-empty, and
            // other messages no prefix.
            String preview = last == null ? "" : (last.mine ? "Ти: " : c.group && !last.sender.isEmpty() ? last.sender + ": " : "") + last.text;
            TextView sub = line(preview, 0.036f, c.unread > 0 ? Color.WHITE : V_MUTED, false);
            txt.addView(name);
            txt.addView(sub);
            row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout right = new LinearLayout(act);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            right.addView(line(tf.format(new Date(c.time)) + (c.app.isEmpty() ? "" : " · " + c.app), 0.030f, V_MUTED, false));
            if (c.unread > 0) {
                TextView badge = line(String.valueOf(c.unread), 0.030f, Color.WHITE, true);
                badge.setGravity(Gravity.CENTER);
                int badgeH = (int) (unit * 0.05f);
                badge.setMinWidth(badgeH);
                badge.setPadding(badgeH / 4, 0, badgeH / 4, 0);
                badge.setBackground(Glass.shape(act, V_PURPLE, V_PURPLE, V_PURPLE, 99));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badgeH);
                bp.topMargin = (int) (unit * 0.01f);
                bp.gravity = Gravity.END;
                right.addView(badge, bp);
            }
            row.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            row.setOnClickListener(v -> openChat(c, false));
            body.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View sep = new View(act);
            sep.setBackgroundColor(Glass.white(18));
            // The indent equals row padding + avatar + text padding, so the line starts under the
            // name column.
            body.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1) {{ leftMargin = pad * 2 + photoSize; }});
        }
        ScrollView sc = new ScrollView(act);
        sc.addView(body);
        frame.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        showChatFrame(frame);
    }

    private void openChat(MsgService.Conv conv, boolean keepReply) {
        settingsLayer.removeAllViews();
        stopDictation();
        // Captured before chatList is cleared below, so the back button can return to the list it
        // came from; a refresh of the same chat keeps the list it was opened from.
        String backApp = chatNow == conv && chatList == null ? chatBack : chatList;
        chatBack = backApp;
        // Must be read before chatNow is overwritten; it decides whether the typed reply is
        // carried over.
        boolean sameChat = chatNow == conv;
        chatNow = conv;
        chatList = null;
        // Opening a chat counts as reading it, so its badge is gone on the next list.
        conv.unread = 0;

        LinearLayout frame = chatFrame();
        int pad = (int) (unit * 0.025f);

        LinearLayout head = bar();
        head.addView(roundBtn("‹", 0, v -> {
            // Clearing chatNow first keeps a later chatsChanged from reopening this chat.
            chatNow = null;
            chatList = null;
            listChats(backApp == null || backApp.isEmpty() ? null : backApp);
        }), roundLp());
        int photoSize = (int) (unit * 0.09f);
        LinearLayout.LayoutParams apLp = new LinearLayout.LayoutParams(photoSize, photoSize);
        apLp.leftMargin = pad / 2;
        head.addView(new Avatar(act, conv.photo, conv.name), apLp);
        LinearLayout htitle = new LinearLayout(act);
        htitle.setOrientation(LinearLayout.VERTICAL);
        htitle.setPadding(pad, 0, pad, 0);
        htitle.addView(line(conv.name, 0.046f, Color.WHITE, true));
        if (!conv.app.isEmpty()) htitle.addView(line(conv.app, 0.030f, V_MUTED, false));
        head.addView(htitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button readAll = sized("Прочети", false, 0.034f);
        readAll.setPadding(pad, 0, pad, 0);
        readAll.setOnClickListener(v -> readChat(conv));
        LinearLayout.LayoutParams raLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (unit * 0.09f));
        raLp.rightMargin = pad / 2;
        head.addView(readAll, raLp);
        head.addView(roundBtn("■", Glass.white(30), v -> Speaker.stop()), roundLp());
        head.addView(roundBtn("✕", Glass.white(30), v -> hideSettings()), roundLp());
        frame.addView(head);

        LinearLayout msgs = new LinearLayout(act);
        msgs.setOrientation(LinearLayout.VERTICAL);
        msgs.setPadding(pad, pad / 2, pad, pad);
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(act);
        DateFormat df = android.text.format.DateFormat.getMediumDateFormat(act);
        String lastDay = "";
        for (final MsgService.Msg m : conv.msgs) {
            // A day header is added whenever the label differs from the previous message's, so a
            // run of messages from one day gets a single header.
            String day = DateUtils.isToday(m.time) ? "Днес" : df.format(new Date(m.time));
            if (!day.equals(lastDay)) {
                lastDay = day;
                TextView sep = line(day, 0.030f, V_MUTED, false);
                sep.setPadding(pad, pad / 4, pad, pad / 4);
                sep.setBackground(Glass.shape(act, V_BAR, V_BAR, V_BAR, 99));
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sp.gravity = Gravity.CENTER_HORIZONTAL;
                sp.setMargins(0, pad / 2, 0, pad / 2);
                msgs.addView(sep, sp);
            }
            msgs.addView(bubble(m, conv.group, tf));
        }
        if (conv.msgs.isEmpty()) msgs.addView(note("Няма съобщения."));
        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        sv.addView(msgs);
        frame.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Posted so the scroll runs after the messages are measured; called directly it would
        // scroll an unmeasured view.
        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));

        if (conv.reply == null) {
            TextView note = note(conv.app + " не позволява отговор от тук – отговори от телефона.");
            note.setPadding(pad * 2, pad / 2, pad * 2, pad);
            frame.addView(note);
            // A null field tells the ⌫ handler and chatsChanged that there is no reply input.
            replyField = null;
        } else {
            LinearLayout reply = new LinearLayout(act);
            reply.setGravity(Gravity.CENTER_VERTICAL);
            reply.setPadding(pad, pad / 2, pad, pad / 2);
            reply.setBackgroundColor(V_BAR);

            // при обновяване на същия чат написаното досега се запазва
            String carried = sameChat && replyField != null ? replyField.getText().toString() : "";
            replyField = new EditText(act);
            replyField.setHint("Съобщение…");
            replyField.setText(carried);
            replyField.setHintTextColor(V_MUTED);
            replyField.setTextColor(Color.WHITE);
            replyField.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.042f);
            replyField.setMaxLines(3);
            replyField.setShowSoftInputOnFocus(false);   // вместо системната се ползва вградената клавиатура
            replyField.setBackground(Glass.shape(act, Color.rgb(36, 36, 44), Color.rgb(36, 36, 44), Glass.white(30), 99));
            replyField.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
            replyField.setOnFocusChangeListener((vw, has) -> { if (has) keyboardOverPanel(); });
            replyField.setOnClickListener(vw -> keyboardOverPanel());

            dictBtn = roundBtn("🎤", Glass.white(30), v -> dictate());
            LinearLayout.LayoutParams mb = roundLp();
            mb.leftMargin = 0;
            reply.addView(dictBtn, mb);
            reply.addView(roundBtn("➤", V_PURPLE, v -> sendReply()), roundLp());
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            fp.leftMargin = (int) (unit * 0.02f);
            reply.addView(replyField, fp);
            // бекспейс трие последната дума, задържането изчиства всичко
            reply.addView(roundBtn("⌫", 0, v -> {
                if (replyField == null) return;
                // Trims, then cuts at the last space, e.g. "see you soon " becomes "see you". A
                // single word, or text with no space, leaves the field empty.
                String s = replyField.getText().toString().trim();
                int k = s.lastIndexOf(' ');
                replyField.setText(k > 0 ? s.substring(0, k) : "");
                replyField.setSelection(replyField.length());
            }), roundLp());
            // The last child is the ⌫ button just added, so this must stay directly after that
            // addView.
            reply.getChildAt(reply.getChildCount() - 1).setOnLongClickListener(v -> {
                if (replyField != null) replyField.setText("");
                return true;
            });
            frame.addView(reply);
        }
        showChatFrame(frame);
        chatPanel = frame;

        // Only when refreshing while the user types; otherwise the keyboard is hidden for the new
        // panel.
        if (keepReply && replyField != null) {
            replyField.requestFocus();
            keyboardOverPanel();
        } else if (kbd != null) {
            kbd.setVisibility(View.GONE);
        }
        // Posted so the keyboard has been laid out and getHeight() is no longer 0.
        h.post(this::fitChat);
    }

    private View bubble(final MsgService.Msg m, boolean group, DateFormat tf) {
        LinearLayout row = new LinearLayout(act);
        row.setGravity(m.mine ? Gravity.END : Gravity.START);
        LinearLayout bub = new LinearLayout(act);
        bub.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (unit * 0.025f);
        bub.setPadding(pad + pad / 2, pad / 2, pad + pad / 2, pad / 3);
        int tint = m.mine ? V_OUT : V_IN;
        bub.setBackground(Glass.shape(act, tint, tint, tint, 20));
        if (group && !m.mine && !m.sender.isEmpty())
            bub.addView(line(m.sender, 0.032f, Color.rgb(160, 145, 255), true));
        TextView t = new TextView(act);
        t.setText(m.text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.044f);
        // Capped at unit*1.9, and the cap is also used when areaW() is not yet known. With unit =
        // 1000 and areaW = 1200, text may be up to 864px wide; it is never below 300px.
        int chatW = (int) Math.min(areaW() > 0 ? areaW() : unit * 1.9f, unit * 1.9f);
        t.setMaxWidth(Math.max((int) (unit * 0.30f), (int) (chatW * 0.72f)));
        t.setSingleLine(false);
        bub.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView time = line(tf.format(new Date(m.time)), 0.028f, V_MUTED, false);
        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tparams.gravity = Gravity.END;
        bub.addView(time, tparams);
        // Tapping a bubble reads it aloud; own messages are prefixed instead of using spoken().
        bub.setOnClickListener(v -> Speaker.say(act, m.mine ? "Ти написа: " + m.text : m.spoken()));
        row.addView(bub, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bub.setMinimumWidth((int) (unit * 0.16f));
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrap.topMargin = (int) (unit * 0.012f);
        row.setLayoutParams(wrap);
        return row;
    }

    /**
     * Walks back from the newest message. Own messages are skipped until an incoming one is found;
     * the next own message then ends the run. At most 5 are kept, and inserting at index 0
     * restores chronological order.
     */
    private void readChat(MsgService.Conv conv) {
        // чете до 5 последни входящи съобщения след последното собствено
        List<MsgService.Msg> run = new ArrayList<>();
        for (int i = conv.msgs.size() - 1; i >= 0; i--) {
            MsgService.Msg m = conv.msgs.get(i);
            if (m.mine) { if (!run.isEmpty()) break; continue; }
            run.add(0, m);
            if (run.size() >= 5) break;
        }
        if (run.isEmpty()) return;
        // Only the first message is spoken through spoken(); the rest are spoken as their bare
        // text.
        Speaker.say(act, run.get(0).spoken());
        for (int i = 1; i < run.size(); i++) Speaker.say(act, run.get(i).text);
    }

    private void chatsChanged() {
        // Refreshes only while the overlay is shown; otherwise the next open rebuilds from
        // MsgService.convs anyway.
        if (settingsLayer == null || settingsLayer.getVisibility() != View.VISIBLE) return;
        if (chatNow != null && chatPanel != null) {
            // The panel is rebuilt only to keep the reply focused when the user is typing with the
            // built-in keyboard shown.
            boolean keep = replyField != null && replyField.hasFocus()
                    && kbd != null && kbd.getVisibility() == View.VISIBLE;
            openChat(chatNow, keep);
        } else if (chatList != null) {
            listChats(chatList.isEmpty() ? null : chatList);
        }
    }

    // Чатът стои над клавиатурата, а не зад нея: променя се само долният марджин.
    private void fitChat() {
        if (chatPanel == null || kbd == null) return;
        int dp6 = Glass.dp(act, 6);
        // Keyboard height plus 6dp above and below it when visible and measured, otherwise just
        // 6dp. For example, dp6 = 18px and a 600px keyboard give 636.
        int kbdH = kbd.getVisibility() == View.VISIBLE && kbd.getHeight() > 0 ? kbd.getHeight() + dp6 * 2 : dp6;
        ViewGroup.LayoutParams lp = chatPanel.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // The layout params are reassigned only on a change, to avoid an extra layout pass on
            // every refresh.
            if (flp.bottomMargin != kbdH) {
                flp.bottomMargin = kbdH;
                chatPanel.setLayoutParams(lp);
            }
        }
    }

    private LinearLayout chatFrame() {
        LinearLayout f = new LinearLayout(act);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setBackground(Glass.shape(act, V_BG, V_BG, Glass.white(60), 22));
        // Clipping makes children respect the rounded corners of the background.
        f.setClipToOutline(true);
        // Clickable so touches on the panel do not reach views underneath.
        f.setClickable(true);
        return f;
    }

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
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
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
            if (!bg) Toast.makeText(act, "Липсва български глас – отвори MarinAuto на телефона, за да го изтеглиш", Toast.LENGTH_LONG).show();
            Speaker.say(act, "Пробно съобщение от MarinAuto. Kaji mu da proveri brake chamber.");
        })));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
        plp.setMargins(gap, gap, gap, gap);
        p.addView(probe, plp);

        p.addView(label("Сигнали от Waze на картата (полиция, катастрофи, опасности)", 0.038f, Glass.MUTED, false));
        // A missing value reads as 1, so spoken alerts start out on.
        boolean wz = Store.getInt(act, "wazeSay", 1) == 1;
        Button waze = sized("Казвай ги на глас: " + (wz ? "ВКЛ" : "ИЗКЛ"), wz, 0.040f);
        waze.setOnClickListener(v -> { Store.setInt(act, "wazeSay", wz ? 0 : 1); showSettings(); });
        LinearLayout.LayoutParams wzlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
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
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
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
        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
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
        LinearLayout.LayoutParams pnlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
        pnlp.setMargins(gap, gap, gap, gap);
        p.addView(pinb, pnlp);

        Button close = sized("Затвори", false, 0.045f);
        close.setOnClickListener(v -> hideSettings());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (unit * 0.12f));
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

    // document-start скрипт: D – десктоп режим (подменя platform и viewport),
    // F – скрива userAgentData, W0 – ширина на viewport-а в десктоп режим,
    // A – скрива рекламни обвивки. При фокус в поле за въвеждане вика MTG.kb().
    private static String startScript(boolean d, boolean f, int w0, boolean A) {
        // The order inside this script matters. F hides userAgentData even in mobile mode, because
        // it runs before the D check. Everything after the D check is skipped on mtg.home. The
        // viewport part is also skipped when W0 is 0 or the screen is at least 1100 px wide. Focus
        // and click listeners use the capture phase, so they run before the page's own handlers.
        return "(function(){var D=" + d + ",F=" + f + ",W0=" + w0 + ",A=" + A + ";"
            + "function ed(t){return t&&(t.isContentEditable||t.tagName=='TEXTAREA'"
            + "||(t.tagName=='INPUT'&&!/^(button|submit|checkbox|radio|range|file|color|hidden|image|reset)$/i.test(t.type||'')))}"
            + "function kb(e){if(ed(e.target))try{MTG.kb()}catch(x){}}"
            + "function fo(e){kb(e);if(ed(e.target))setTimeout(function(){try{e.target.scrollIntoView({block:'center'})}catch(x){}},300)}"
            + "document.addEventListener('focusin',fo,true);document.addEventListener('click',kb,true);"
            + "if(A)document.addEventListener('DOMContentLoaded',function(){"
            + "var s=document.createElement('style');s.textContent='ins.adsbygoogle,"
            + "iframe[src*=doubleclick],iframe[src*=googlesyndication],"
            + "[id^=google_ads_iframe],[id^=div-gpt-ad]{display:none!important}';(document.head"
            + "||document.documentElement).appendChild(s);});"
            + "try{if(F)Object.defineProperty(Navigator.prototype,'userAgentData',"
            + "{get:function(){return undefined},configurable:true});}catch(e){}"
            + "if(!D||location.hostname==='mtg.home')return;"
            + "try{Object.defineProperty(Navigator.prototype,'platform',"
            + "{get:function(){return 'Win32'},configurable:true});}catch(e){}"
            + "if(!W0||screen.width>=1100)return;"
            + "var W='width='+W0;"
            + "function fix(m){if(m.getAttribute('content')!==W)m.setAttribute('content',W);}"
            + "function scan(){var l=document.querySelectorAll('meta[name=viewport]');"
            + "for(var i=0;i<l.length;i++)fix(l[i]);return l.length;}"
            + "var o=new MutationObserver(scan);o.observe(document,{childList:true,subtree:true});"
            + "document.addEventListener('DOMContentLoaded',function(){o.disconnect();"
            + "if(!scan()&&document.head){var m=document.createElement('meta');"
            + "m.name='viewport';m.content=W;document.head.appendChild(m);}"
            + "if(document.head)o.observe(document.head,{childList:true,subtree:true,"
            + "attributes:true,attributeFilter:['content']});});})();";
    }

    /** Нулира зума: за миг добавя maximum-scale=1 към viewport-а и после го връща.
     *  Само в мобилен режим. */
    private void resetZoom() {
        // Skipped in desktop mode. The script also does nothing if the viewport already limits
        // scale. The original content is restored after 400 ms.
        if (web == null || desk) return;
        web.evaluateJavascript("(function(){var m=document.querySelector('meta[name=viewport]');"
            + "if(!m)return;var c=m.getAttribute('content')||'';if(/maximum-scale/.test(c))return;"
            + "m.setAttribute('content',c+',maximum-scale=1');"
            + "setTimeout(function(){m.setAttribute('content',c)},400);})()", null);
    }

    private String ua() {
        String c = chromeMajor();
        String ch = "Chrome/" + c + ".0.0.0";
        // Firefox version is the Chrome major plus 2, so "138" gives rv:140. If chromeMajor is not
        // numeric, the fallback is 140.
        int fv = 140; try { fv = Integer.parseInt(c) + 2; } catch (Exception ignored) {}
        String base = desk
            ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                + ch + " Safari/537.36"
            : "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) "
                + ch + " Mobile Safari/537.36";
        // Only "firefox" and "edge" change the string; any other value uses the Chrome string.
        switch (Store.agent(act)) {
            case "firefox":
                return desk
                    ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:" + fv + ".0) Gecko/20100101 Firefox/" + fv + ".0"
                    : "Mozilla/5.0 (Android 14; Mobile; rv:" + fv + ".0) Gecko/" + fv + ".0 Firefox/" + fv + ".0";
            case "edge":
                return base + (desk ? " Edg/" : " EdgA/") + c + ".0.0.0";
            default: return base;
        }
    }

    // В десктоп режим мобилният хост m. се сменя с www.
    private String deskUrl(String u) {
        return (desk && u != null) ? u.replaceFirst("^(https?://)m\\.", "$1www.") : u;
    }

    /** Без document-start скрипт: задава ширината на viewport-а за десктоп режим,
     *  ако прозорецът е по-тесен от 1200 px. */
    private void desktopViewport() {
        // Runs only when no document-start script is registered, and only when a desktop width is
        // set. The home page is left alone.
        if (docStart == null && web != null && desk && Store.deskWidth(act) != 0) {
            String u = web.getUrl();
            if (u != null && !u.startsWith(HOME))
                web.evaluateJavascript("(function(){if(window.innerWidth>=1200)return;"
                    + "var m=document.querySelector('meta[name=viewport]');"
                    + "if(!m){m=document.createElement('meta');m.name='viewport';"
                    + "(document.head||document.documentElement).appendChild(m);}"
                    + "m.content='width=" + Store.deskWidth(act) + "';})()", null);
        }
    }

    /** Прилага настройките към текущата страница и я презарежда. */
    public void applySettings(boolean agentChanged) {
        if (web == null) return;
        // Without an agent change, desk keeps the mode chosen per site or per tile.
        if (agentChanged) desk = Store.desktop(act);
        applyAgent();
        syncDock();
        String u = web.getUrl();
        // Only http(s) pages other than the home page are reloaded. The reload goes through
        // deskUrl so the host matches the new mode.
        if (u != null && u.startsWith("http") && !u.startsWith(HOME))
            web.loadUrl(deskUrl(u));
    }

    /** UA по текущия режим. */
    private void applyAgent() {
        if (web == null) return;
        web.getSettings().setUserAgentString(ua());
        applyAgentExtras();
    }

    private void openTile(int idx) {
        var list = Store.load(act);
        if (web == null || idx < 0 || idx >= list.size()) return;
        var t = list.get(idx);
        if (t[1].startsWith("app://")) { launchApp(t[1].substring(6)); return; }
        if (t[1].startsWith("tel:")) { call(t[1]); return; }
        desk = "d".equals(t[2]);
        String site = site(t[1]);
        // The tile's mode is stored for its site as well.
        if (site != null) Store.setSiteMode(act, site, t[2]);
        applyAgent();
        web.loadUrl(deskUrl(t[1]));
    }

    private static String site(String url) {
        try {
            // A site is the last two host labels, so "m.news.example.com" gives "example.com".
            // Mobile and www hosts therefore share one mode. A host with a single label is
            // returned whole, lowercased. Any parse failure returns null.
            String h = Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
            if (h == null) return null;
            String[] s = h.toLowerCase(java.util.Locale.ROOT).split("\\.");
            return s.length >= 2 ? s[s.length - 2] + "." + s[s.length - 1]
                                 : h.toLowerCase(java.util.Locale.ROOT);
        } catch (Exception e) { return null; }
    }

    private boolean deskFor(String url) {
        String s = site(url);
        if (s == null) return Store.desktop(act);
        // A tile for the same site overrides the stored site mode.
        for (String[] t : Store.load(act))           // режимът на плочката е с предимство
            if (t[1].startsWith("http") && s.equals(site(t[1])))
                return "d".equals(t[2]);
        String m = Store.siteMode(act, s);           // иначе – запазен режим за сайта
        // On the first visit, the current global default is stored for the site, so a later global
        // change does not flip this site.
        if (m == null) { m = Store.desktop(act) ? "d" : "m"; Store.setSiteMode(act, s, m); }
        return "d".equals(m);
    }

    private Bundle displayOptions() {
        var o = ActivityOptions.makeBasic();
        var d = act.getDisplay();
        // Launches on the same display the activity is on, when one is known.
        if (d != null) o.setLaunchDisplayId(d.getDisplayId());
        return o.toBundle();
    }

    private void bringToFront() {
        try {
            Intent i = new Intent(act, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("browser", true);
            act.startActivity(i, displayOptions());
        } catch (Exception ignored) {}
    }

    /** Връща към началната страница. */
    public void home() {
        if (web == null) return;
        exitFullscreen();
        web.loadUrl(HOME);
    }

    public boolean atHome() {
        // A missing WebView or URL also counts as home.
        return web == null || web.getUrl() == null || isHome(web.getUrl());
    }

    /** Назад: настройки › лента › фулскрийн › клавиатура › история. */
    public boolean back() {
        if (web == null) return false;
        if (settingsLayer.getVisibility() == View.VISIBLE) { hideSettings(); return true; }
        if (dockOpen) { dockOpen = false; addr.clearFocus(); syncDock(); return true; }
        if (customView != null) { exitFullscreen(); return true; }
        if (kbd.getVisibility() == View.VISIBLE) { kbd.setVisibility(View.GONE); return true; }
        if (web.canGoBack()) { web.goBack(); return true; }
        return false;
    }

    public void toggleKeyboard() {
        if (kbd != null) kbd.setVisibility(kbd.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void open(String url) {
        // Posted to the main looper because the WebView may only be touched on its own thread, and
        // open may be called from elsewhere.
        h.post(() -> {
            if (web != null) {
                exitFullscreen();
                desk = deskFor(url);
                applyAgent();
                web.loadUrl(deskUrl(url));
            }
        });
    }

    private void exitFullscreen() {
        if (customView == null) return;
        fullHolder.removeAllViews(); fullHolder.setVisibility(View.GONE);
        // The page must be told the custom view is gone. This is done before the fields are
        // cleared so that customCb is still set.
        try { customCb.onCustomViewHidden(); } catch (Exception ignored) {}
        customView = null; customCb = null;
        syncDock();
    }

    /** Набиране директно през TelecomManager (нужно е CALL_PHONE). */
    private void call(String url) {
        if (act.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            message("Обажданията не са разрешени",
                "Отвори MarinAuto на телефона → меню ≡ → „Разреши обаждания“.");
            return;
        }
        try {
            act.getSystemService(android.telecom.TelecomManager.class)
               .placeCall(Uri.parse(url), new Bundle());
        } catch (Exception e) {
            message("Не успях да набера", String.valueOf(e));
        }
    }

    /**
     * Добавя избрания контакт като плочка за обаждане: име, номер и снимка 96×96.
     */
    public void addContact(Uri uri) {
        if (uri == null) return;
        var cr = act.getContentResolver();
        try (Cursor c = cr.query(uri, new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {

            if (c == null || !c.moveToFirst())
                return;
            String name = c.getString(0), num = c.getString(1),
                   pu = c.getString(2);
            // A contact without a number is skipped, so no tile is added.
            if (num == null) return;         // без номер – без плочка
            String pic = "";
            if (pu != null)
                try (java.io.InputStream in = cr.openInputStream(Uri.parse(pu))) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null)
                        pic = Store.pngData(Bitmap.createScaledBitmap(b, 96, 96, true));
                } catch (Exception ignored) {}
            var list = Store.load(act);
            // The number keeps only digits and + * #, so "+359 (88) 123-45" becomes "+3598812345".
            // A missing name falls back to the number. The picture stays "" if there is no photo
            // or decoding fails.
            list.add(new String[]{name == null ? num : name, "tel:" + num.replaceAll("[^0-9+*#]",""), "m", pic});
            Store.save(act, list);
            home();
        } catch (Exception ex) {
            message("Не успях да прочета контакта", String.valueOf(ex));
        }
    }

    /**
     * Пуска приложение по пакет. На дисплея на колата чат приложенията се показват
     * като съобщения, а другите се отварят на телефона; иначе – само ако колата
     * не е в движение.
     */
    public void launchApp(String pkg) {
        if (web == null || pkg == null) return;
        if (carDisplay) {
            // чат приложения – през съобщенията
            if (MsgService.isChatApp(act, pkg)) { showMessages(pkg); return; }
            var launch = act.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch == null) { message("Приложението не е намерено", pkg); return; }
            try {
                var o = ActivityOptions.makeBasic();
                // The phone's default display, so the app opens there instead of the car display.
                o.setLaunchDisplayId(android.view.Display.DEFAULT_DISPLAY);
                act.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), o.toBundle());
                Toast.makeText(act, "Android Auto не позволява чужди приложения тук – отворено е на телефона", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                message("Android Auto не позволява това приложение тук", "Отвори го от телефона.");
            }
            return;
        }
        if (locked) {
            message("Колата е в движение", "Приложения не се пускат, докато колата се движи.");
            return;
        }
        Intent i = act.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) { message("Приложението не е намерено", pkg); return; }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            act.startActivity(i, displayOptions());
            // Set only after the start succeeded.
            launched = true;
        } catch (Exception ex) {
            message("Не успях да пусна приложението", String.valueOf(ex));
        }
    }

    private void message(String title, String body) {
        // pendingMsg must be set before mtg.home/msg loads, since that page is built from it.
        // Title and body are HTML-encoded. The top padding is homePad + 16, so a homePad of 64
        // gives 80 px.
        pendingMsg = "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
            + "<body style='background:#14181f;color:#fff;font-family:sans-serif;padding:32px;padding-top:"
            + (homePad + 16) + "px;font-size:24px'>"
            + "<h2>" + TextUtils.htmlEncode(title) + "</h2>"
            + "<p>" + TextUtils.htmlEncode(body) + "</p>"
            + "<p><a style='color:#8ab4f8' href='app://home'>← Начало</a></p></body></html>";
        web.loadUrl(HOME + "msg");
    }

    /** Fit the keyboard: key height is the smaller of a minimum finger-sized key (11 mm,
     *  or 14% of the screen unit) and an even share of the space over six rows, but
     *  never below 7% of the unit. */
    private void fillKeyboard() {
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        int kbH = areaH() > 0 ? areaH() : dm.heightPixels;
        int minKey = (int) Math.max(unit * 0.14f, dm.ydpi * 11f / 25.4f); // 11 mm
        float avail = kbH - Glass.dp(act, 12f);
        keyH = Math.max((int) (unit * 0.07f), Math.min(minKey, (int) (avail * (carDisplay ? 0.85f : 0.70f) / 6f)));
        // Sizing is kept per display kind and orientation.
        boolean land = dm.heightPixels <= dm.widthPixels;
        kbd.setSizing("kb_" + (carDisplay ? "car" : "phone") + (land ? "_l" : "_p"),
                (int) (unit * 0.055f), (int) ((kbH - Glass.dp(act, 12f)) * 0.92f / 6f));
        kbd.fill(keyH);
    }

    /** A key sent from a keyboard button, routed to whichever field has focus —
     *  the reply field, the address field, or the page's focused field. */
    private void typeKey(String op, String s) {
        if (replyField != null && replyField.hasFocus()) {
            if (op.equals("e")) sendReply();
            else GlassKeyboard.edit(replyField, op, s);
            return;
        }
        if (addr != null && addr.hasFocus()) { editAddr(op, s); return; }
        if (web == null) return;
        // Consecutive text merges into one queued insert; every other op is queued on its own.
        if (op.equals("t") && !jsQueue.isEmpty() && jsQueue.get(jsQueue.size() - 1)[0].equals("t")) {
            String[] last = jsQueue.get(jsQueue.size() - 1);
            last[1] = last[1] + s;
        } else jsQueue.add(new String[]{op, s});
        if (!jsBusy) jsNext();
    }

    private void jsNext() {
        if (jsQueue.isEmpty() || web == null) { jsBusy = false; jsQueue.clear(); return; }
        jsBusy = true;
        String[] op = jsQueue.remove(0);
        jsSend(op[0], op[1]);
        // Watchdog: if no reply arrives, the queue moves on after 1.5 s.
        h.postDelayed(jsUnstick, 1500);
    }

    private void jsSend(String op, String s) {
        String lit = JSONObject.quote(s);   // JS string literal: handles all quoting/newlines
        // Edits the page's focused field directly from JavaScript.
        web.evaluateJavascript("(function(op,t){var e=document.activeElement;if(!e)return;"
                + "function k(n){e.dispatchEvent(new KeyboardEvent(n,{key:'Enter',code:'Enter',"
                + "keyCode:13,which:13,bubbles:true}));}"
                // Enter: key events, then submit the field's form.
                + "if(op=='e'){k('keydown');k('keypress');k('keyup');"
                + "if(e.form){e.form.requestSubmit?e.form.requestSubmit():e.form.submit();}return;}"
                // Arrows move the caret; up/down go by line in a textarea, to the ends elsewhere.
                + "if(op=='l'||op=='r'||op=='u'||op=='d'){"
                + "if(e.isContentEditable){getSelection().modify('move',op=='l'||op=='u'?'backward':'forward',op=='l'||op=='r'?'character':'line');return;}"
                + "var p=null;try{p=e.selectionStart}catch(x){}if(p==null)return;var L=e.value.length,n=p;"
                + "if(op=='l')n=Math.max(0,p-1);"
                + "else if(op=='r')n=Math.min(L,p+1);"
                + "else if(e.tagName!='TEXTAREA')n=op=='u'?0:L;"
                + "else{var s=e.value,ls=s.lastIndexOf('\\n',p-1)+1,col=p-ls;"
                + "if(op=='u'){if(ls==0)n=0;else{var ps=s.lastIndexOf('\\n',ls-2)+1;n=Math.min(ps+col,ls-1)}}"
                + "else{var le=s.indexOf('\\n',p);if(le<0)n=L;else{var ne=s.indexOf('\\n',le+1);if(ne<0)ne=L;n=Math.min(le+1+col,ne)}}}"
                + "try{e.setSelectionRange(n,n)}catch(x){}return;}"
                // contenteditable: insert or delete through execCommand.
                + "if(e.isContentEditable){document.execCommand(op=='t'?'insertText':'delete',false,t);return;}"
                + "if(e.value===undefined)return;"
                // Inputs: insert at the caret (or the end, without selection support), or delete
                // the selection / the character before the caret; the value goes through the
                // native setter and an input event follows.
                + "var a=null,z=null,v,c;try{a=e.selectionStart;z=e.selectionEnd}catch(x){}"
                + "if(a==null||z==null){a=z=e.value.length}"
                + "if(op=='t'){v=e.value.slice(0,a)+t+e.value.slice(z);c=a+t.length}"
                + "else if(z>a){v=e.value.slice(0,a)+e.value.slice(z);c=a}"
                + "else{c=Math.max(0,a-1);v=e.value.slice(0,c)+e.value.slice(a)}"
                + "var p=e.tagName=='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;"
                + "var d=Object.getOwnPropertyDescriptor(p,'value');"
                + "d&&d.set?d.set.call(e,v):e.value=v;"
                + "try{e.setSelectionRange(c,c)}catch(x){}"
                + "e.dispatchEvent(new Event('input',{bubbles:true}));})('"
                + op + "'," + lit + ")",
                // The reply disarms the watchdog and sends the next op.
                r -> { h.removeCallbacks(jsUnstick); jsNext(); });
    }

    private class Bridge {
        // Called from the page on a background thread, so work is posted to the handler.
        // Most methods act only while the home page is loaded (ok()).
        private boolean ok() { return web != null && isHome(web.getUrl()); }
        @JavascriptInterface public void open(int i) { h.post(() -> { if (ok()) openTile(i); }); }
        // Help and mode screens belong to the activity, shown only when it is a MainActivity.
        @JavascriptInterface public void help() { h.post(() -> { if (ok() && act instanceof MainActivity) ((MainActivity) act).showHelp(); }); }
        @JavascriptInterface public void menu() { h.post(() -> { if (ok() && act instanceof MainActivity) ((MainActivity) act).showModes(); }); }
        // Whether notification access is granted; answered for any page.
        @JavascriptInterface public boolean notif() { return Store.notifAccess(act); }
        // Opens the system screen for granting notification access.
        @JavascriptInterface public void notifOpen() {
            h.post(() -> { try {
                act.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            } catch (Exception ignored) {} });
        }
        // Anything that isn't "d" is stored as "m".
        @JavascriptInterface public void mode(int i, String m) {
            h.post(() -> { if (ok()) Store.setMode(act, i,
                    "d".equals(m) ? "d" : "m"); });
        }
        // Tile order reported by the home page; taken only while the home page is current.
        @JavascriptInterface public void reorder(String csv) {
            if (homeNow) Store.reorder(act, csv);
        }

        // Asks for the call permission if it is missing and opens the phone contact picker.
        @JavascriptInterface public void contact() {
            h.post(() -> { if (!ok()) return;
                if (act.checkSelfPermission(Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED)
                    act.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 78);
                try { act.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 77);
                } catch (Exception e) { message("Не успях да отворя контактите", String.valueOf(e)); }
            });
        }

        // Deletes a tile; an index out of range is ignored.
        @JavascriptInterface public void remove(int i) {
            h.post(() -> { if (!ok()) return;
                List<String[]> s = Store.load(act);
                if (i < 0 || i >= s.size()) return;
                s.remove(i);
                Store.save(act, s);
                home();
            });
        }
        // Opens the address from the address bar in the browser on the car display.
        @JavascriptInterface public void toCar() {
            h.post(() -> { if (!ok()) return;
                String u = addr == null ? "" : Store.fixUrl(addr.getText().toString());
                if (u.isEmpty() || u.startsWith(HOME)) {
                    Toast.makeText(act, "Въведи адрес в лентата долу", Toast.LENGTH_SHORT).show();
                    if (addr != null) { addr.requestFocus(); addr.performClick(); }
                    return;
                }
                CarBrowser c = CarBrowser.instance;
                if (c == null || c == CarBrowser.this || !c.carDisplay) {
                    Toast.makeText(act, "MarinAuto не е отворено в колата", Toast.LENGTH_SHORT).show();
                    return;
                }
                Store.addHistory(act, u);
                c.open(u);
                Toast.makeText(act, "Отваря се в колата", Toast.LENGTH_SHORT).show();
            });
        }

        // Edits a tile in place: a new title, and a new address unless the tile is an icon
        // tile or the address is empty.
        @JavascriptInterface public void edit(int i, String title, String url) {
            h.post(() -> { if (!ok() || title == null) return;
                List<String[]> s = Store.load(act);
                if (i < 0 || i >= s.size() || title.trim().isEmpty()) return;
                String[] t = s.get(i);
                t[0] = title.trim();
                if (!Store.isIcon(t[1]) && url != null && !url.trim().isEmpty()) {
                    String u = Store.fixUrl(url);
                    if (!u.isEmpty()) t[1] = u;
                }
                Store.save(act, s);
                home();
            });
        }

        // Appends a site tile.
        @JavascriptInterface public void addSite(String title, String url) {
            h.post(() -> { if (!ok() || title == null || url == null) return;
                String t = title.trim(), u = Store.fixUrl(url);
                if (t.isEmpty() || u.isEmpty()) return;
                List<String[]> s = Store.load(act);
                s.add(new String[]{t, u, "m"});
                Store.save(act, s);
                home();
            });
        }

        // Launcher apps other than this one, sorted by label, as a JSON array of
        // [label, package]; empty unless the home page is current.
        @JavascriptInterface public String apps() {
            org.json.JSONArray out = new org.json.JSONArray();
            if (!homeNow) return out.toString();
            try {
                PackageManager pm = act.getPackageManager();
                Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                List<String[]> a = new ArrayList<>();
                for (ResolveInfo r : pm.queryIntentActivities(q, 0)) {
                    if (r.activityInfo.packageName.equals(act.getPackageName())) continue;
                    a.add(new String[]{r.loadLabel(pm).toString(), r.activityInfo.packageName});
                }
                Collections.sort(a, (x, y) -> x[0].compareToIgnoreCase(y[0]));
                for (String[] r : a) out.put(new org.json.JSONArray().put(r[0]).put(r[1]));
            } catch (Exception ignored) {}
            return out.toString();
        }

        // Appends an app tile, if the package can be launched.
        @JavascriptInterface public void addApp(String label, String pkg) {
            h.post(() -> { if (!ok() || label == null || pkg == null) return;
                if (act.getPackageManager().getLaunchIntentForPackage(pkg) == null) return;
                List<String[]> s = Store.load(act);
                s.add(new String[]{label, "app://" + pkg, "m"});
                Store.save(act, s);
                home();
            });
        }

        // Shows the on-screen keyboard; any page may ask.
        @JavascriptInterface public void kb() {
            h.post(() -> { if (kbd != null) kbd.setVisibility(View.VISIBLE); });
        }

        // Starts an app, only while an mtg.home page is loaded.
        @JavascriptInterface public void launch(String pkg) {
            h.post(() -> { if (web != null && web.getUrl() != null
                    && web.getUrl().startsWith(HOME)) launchApp(pkg); });
        }
    }

    /** A round picture, or a coloured circle with the name's first letter or digit. */
    static final class Avatar extends View {
        private final Bitmap bmp; private final String ini; private final int col;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Avatar(Context c, Bitmap b, String name) {
            super(c); bmp = b;
            String u = name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}]", "");
            ini = u.isEmpty() ? "?" : u.substring(0, u.offsetByCodePoints(0, 1)).toUpperCase();
            int[] pal = {0xFF7360F2, 0xFF3DDC84, 0xFF4D8DFF, 0xFFFF7A59, 0xFFB266FF, 0xFF1FD1C1};
            col = pal[Math.floorMod((name == null ? "" : name).hashCode(), pal.length)];
        }
        @Override protected void onDraw(Canvas cv) {
            float r = Math.min(getWidth(), getHeight()) / 2f, cx = getWidth() / 2f, cy = getHeight() / 2f;
            if (bmp != null) {
                BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                float s = r * 2f / Math.min(bmp.getWidth(), bmp.getHeight());
                m.setScale(s, s);
                m.postTranslate(cx - bmp.getWidth() * s / 2, cy - bmp.getHeight() * s / 2);
                sh.setLocalMatrix(m);
                p.setShader(sh); cv.drawCircle(cx, cy, r, p); p.setShader(null);
            } else {
                p.setColor(col); cv.drawCircle(cx, cy, r, p);
                p.setColor(Color.WHITE); p.setTextSize(r); p.setTextAlign(Paint.Align.CENTER);
                p.setFakeBoldText(true);
                cv.drawText(ini, cx, cy - (p.descent() + p.ascent()) / 2f, p);
            }
        }
    }

    /** A round dark button with a chevron (‹ or › when flipped), or a cross while open. */
    static class ArrowView extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean open, flip;

        ArrowView(Context c) {
            super(c);
            fill.setColor(Color.argb(185, 22, 28, 48));
            edge.setStyle(Paint.Style.STROKE);
            edge.setColor(Color.argb(140, 255, 255, 255));
            line.setStyle(Paint.Style.STROKE);
            line.setColor(Color.WHITE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }
        void setOpen(boolean on) { open = on; invalidate(); }
        void setFlip(boolean on) { if (flip != on) { flip = on; invalidate(); } }

        @Override protected void onDraw(Canvas cv) {
            float s = getWidth(), cx = s / 2, cy = s / 2, k = s * 0.17f;
            edge.setStrokeWidth(Math.max(2f, s * 0.025f));
            line.setStrokeWidth(s * 0.075f);
            cv.drawCircle(cx, cy, cx - edge.getStrokeWidth(), fill);
            cv.drawCircle(cx, cy, cx - edge.getStrokeWidth(), edge);
            Path ch = new Path();
            if (open) {                             // ✕ close
                ch.moveTo(cx - k, cy - k); ch.lineTo(cx + k, cy + k);
                ch.moveTo(cx + k, cy - k); ch.lineTo(cx - k, cy + k);
            } else {                                // chevron
                float d = flip ? -k : k;            // flipped → points the other way
                ch.moveTo(cx - d * 0.5f, cy - k); ch.lineTo(cx + d * 0.6f, cy);
                ch.lineTo(cx - d * 0.5f, cy + k);
            }
            cv.drawPath(ch, line);
        }
    }
}
