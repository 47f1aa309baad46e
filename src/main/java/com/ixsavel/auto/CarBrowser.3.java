package com.ixsavel.auto;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.Collections;
import org.json.JSONObject;

public class CarBrowser {

    private final Activity act;
    private WebView web;

    // Разделен екран: вляво е браузърът, вдясно е картата (създава се при първа нужда).
    private WebView mapWeb;
    private FrameLayout root, mapPane, fullHolder;
    private WazeAlerts waze;
    private RoadWatch road;
    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean carDisplay;
    private HorizontalScrollView dockWrap;
    private View askBar;
    private int unit, dockGap;
    private String lastAlerts = "[]", lastNext = "", lastSrc = "", lastSec = "";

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
            String js = "(function(){"
                + "if(!window.MTGL||location.protocol!='https:')return;"
                + "var asked=false,last='';"
                + "function pw(){var a=document.querySelectorAll('input[type=password]');for(var i=0;i<a.length;i++)if(a[i].offsetParent!==null)return a[i];return a[0]||null}"
                + "function us(p){var a=[].slice.call(document.querySelectorAll('input')),i=a.indexOf(p);"
                + "for(var k=i-1;k>=0;k--){var t=(a[k].type||'text').toLowerCase();if((t=='text'||t=='email'||t=='tel'||t=='')&&a[k].offsetParent!==null)return a[k];}return null}"
                + "function cap(){var p=pw();if(!p||!p.value)return;var u=us(p),k=(u?u.value:'')+'\\u0001'+p.value;if(k==last)return;last=k;"
                + "MTGL.postMessage(JSON.stringify({t:'save',u:u?u.value:'',p:p.value}))}"
                + "document.addEventListener('submit',cap,true);"
                + "document.addEventListener('click',function(e){var b=e.target.closest&&e.target.closest('button,input[type=submit],input[type=button],[role=button],a');if(b&&b.type!='password')setTimeout(cap,0)},true);"
                + "document.addEventListener('keydown',function(e){if(e.key=='Enter')cap()},true);"
                + "window.addEventListener('pagehide',cap);"
                + "function set(el,v){var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');d.set.call(el,v);"
                + "el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}))}"
                + "MTGL.onmessage=function(ev){try{var d=JSON.parse(ev.data),p=pw();if(!p||p.value)return;"
                + "var u=us(p);if(u&&!u.value&&d.u)set(u,d.u);set(p,d.p);last=(u?u.value:'')+'\\u0001'+d.p;}catch(x){}};"
                + "function chk(){if(!asked&&pw()){asked=true;MTGL.postMessage(JSON.stringify({t:'need'}))}}"
                + "function go(){chk();new MutationObserver(function(){if(!asked)chk()}).observe(document.documentElement,{childList:true,subtree:true})}"
                + "if(document.readyState=='loading')document.addEventListener('DOMContentLoaded',go);else go();"
                + "})();";
            WebViewCompat.addDocumentStartJavaScript(web, js, Collections.singleton("*"));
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
        t.setTextColor(Color.WHITE); t.setTextSize(0, unit * 0.040f);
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
                if (!u.startsWith("https://mtg.home/map")) return null;
                String rest = u.substring("https://mtg.home/map".length());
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
        mapWeb.loadUrl("https://mtg.home/map/");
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
        if (mapWeb != null && mapWeb.getUrl() != null && mapWeb.getUrl().startsWith("https://mtg.home/map"))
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
        @JavascriptInterface public void pos(double lat, double lon, double sp, int acc) {
            RoadWatch r = road;
            if (r == null || !r.running()) { WazeAlerts w = waze; if (w != null) w.pos(lat, lon, sp, acc); }
        }
        @JavascriptInterface public void report(final String jsonObj) { if (waze != null) waze.send(jsonObj); }
        @JavascriptInterface public void vote(final String id, final boolean up) {
            if (waze != null) waze.vote(id, up);
        }
        @JavascriptInterface public void ready() { h.post(() -> mapReady()); }
    }
}
