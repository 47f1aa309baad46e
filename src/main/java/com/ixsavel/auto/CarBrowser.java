package com.ixsavel.auto;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.webkit.ScriptHandler;
import java.util.ArrayList;
import java.util.List;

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
    private int bs;
    private LinearLayout btnRow;
    private boolean carDisplay;
    private String chatList;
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
    private int fs, dockTotal, dockGap;
    private boolean dockOpen, dockShown, fabShown;
    private boolean dockPortrait;
    private HorizontalScrollView dockWrap;
    private int dpad;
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
}
