package com.ixsavel.auto;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.webkit.ScriptHandler;

/**
 * Вграденият браузър: начална страница с плочки, десктоп/мобилен режим по сайт,
 * обаждания и пускане на приложения.
 */
public class CarBrowser {

    private final Activity act;
    private final Handler h = new Handler(Looper.getMainLooper());

    private WebView web;
    private FrameLayout settingsLayer, fullHolder;

    private GlassKeyboard kbd;
    private EditText addr;
    private boolean dockOpen;
    private int homePad;
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    /**
     * Volatile so a write here is visible to a reader on another thread.
     */
    private volatile String pendingMsg = "";

    private boolean desk;
    private boolean locked, launched, carDisplay;
    private ScriptHandler docStart;   // регистриран document-start скрипт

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
            if (u != null && !u.startsWith("https://mtg.home/"))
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
        if (u != null && u.startsWith("http") && !u.startsWith("https://mtg.home/"))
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

    private android.os.Bundle displayOptions() {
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
        web.loadUrl("https://mtg.home/");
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
        if (act.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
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
            var asAa = act.getPackageManager().getLaunchIntentForPackage(pkg);
            if (asAa == null) { message("Приложението не е намерено", pkg); return; }
            try {
                var o = ActivityOptions.makeBasic();
                // Display 0 is the phone's default display, so the app opens there instead of the
                // car display.
                o.setLaunchDisplayId(0);
                act.startActivity(asAa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), o.toBundle());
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
        web.loadUrl("https://mtg.home/msg");
    }

}
