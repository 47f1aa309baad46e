package com.ixsavel.auto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/** A web browser with its own on-screen keyboard (GlassKeyboard), used on the car
 *  display and on the phone. The home screen is the local https://mtg.home/ page,
 *  which talks back to the app through Bridge; the live map page uses MapBridge. */
public class CarBrowser {
    public static CarBrowser instance;

    private final Activity act;
    private final Handler h = new Handler(Looper.getMainLooper());
    private WebView web;
    private EditText addr;
    private GlassKeyboard kbd;
    private EditText replyField;     // the reply field, when one is open
    private int unit, keyH;          // screen unit + the keyboard's key height
    private boolean carDisplay, jsBusy;
    // Key operations for the page go out one at a time: each waits for the previous
    // evaluateJavascript reply, or for the 1.5 s watchdog. Consecutive text characters
    // merge into one queued insert.
    private final java.util.List<String[]> jsQueue = new java.util.ArrayList<>();
    private final Runnable jsUnstick = () -> { if (jsBusy) jsNext(); };
    private volatile boolean homeNow; // true while the home page is current (bridge guard)
    private WazeAlerts waze;         // road alerts, fed by the map page
    private RoadWatch road;          // while it runs, the map's fixes are not passed to waze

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
    private void js(String op, String s) {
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
                        != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    act.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 78);
                try { act.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 77);
                } catch (Exception e) { message("Не успях да отворя контактите", String.valueOf(e)); }
            });
        }

        // Deletes a tile; an index out of range is ignored.
        @JavascriptInterface public void remove(int i) {
            h.post(() -> { if (!ok()) return;
                java.util.List<String[]> s = Store.load(act);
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
                if (u.isEmpty() || u.startsWith("https://mtg.home/")) {
                    Toast.makeText(act, "Въведи адрес в лентата долу", Toast.LENGTH_SHORT).show();
                    if (addr != null) { addr.requestFocus(); addr.performClick(); }
                    return;
                }
                CarBrowser c = CarBrowser.instance;
                if (c == null || c == CarBrowser.this || !c.carDisplay) {
                    Toast.makeText(act, "RoadDeck не е отворено в колата", Toast.LENGTH_SHORT).show();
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
                java.util.List<String[]> s = Store.load(act);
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
                java.util.List<String[]> s = Store.load(act);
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
                java.util.List<String[]> a = new java.util.ArrayList<>();
                for (ResolveInfo r : pm.queryIntentActivities(q, 0)) {
                    if (r.activityInfo.packageName.equals(act.getPackageName())) continue;
                    a.add(new String[]{r.loadLabel(pm).toString(), r.activityInfo.packageName});
                }
                java.util.Collections.sort(a, (x, y) -> x[0].compareToIgnoreCase(y[0]));
                for (String[] r : a) out.put(new org.json.JSONArray().put(r[0]).put(r[1]));
            } catch (Exception ignored) {}
            return out.toString();
        }

        // Appends an app tile, if the package can be launched.
        @JavascriptInterface public void addApp(String label, String pkg) {
            h.post(() -> { if (!ok() || label == null || pkg == null) return;
                if (act.getPackageManager().getLaunchIntentForPackage(pkg) == null) return;
                java.util.List<String[]> s = Store.load(act);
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
                    && web.getUrl().startsWith("https://mtg.home/")) launchApp(pkg); });
        }
    }

    // ── Bridge for the live map page ──
    private class MapBridge {
        @JavascriptInterface public void report(String j)     { if (waze != null) waze.send(j); }
        @JavascriptInterface public void vote(String id, boolean up) { if (waze != null) waze.vote(id, up); }
        // A position fix from the map; passed on to the alerts only while RoadWatch isn't running.
        @JavascriptInterface public void pos(double a, double o, double acc, int head) {
            if (road == null || !road.running()) if (waze != null) waze.pos(a, o, acc, head);
        }
        @JavascriptInterface public void ready()              { h.post(() -> mapReady()); }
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
            col = pal[Math.abs((name == null ? "" : name).hashCode()) % pal.length];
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
