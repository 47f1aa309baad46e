/*
 * Keeps the app's saved links and settings in one private SharedPreferences file and renders the
 * home page as a single HTML string. Links live as a JSON array under "links". load turns each
 * entry into a four-slot String[] of name, URL, mode and image, and save, setMode and reorder
 * write such lists back. homeHtml reads the links through load, turns runs of icon links into icon
 * rows and web links into tiles, and adds inline CSS and a script. The script packs them into
 * swipeable pages, handles drag reordering, dialogs and a guided tour, and calls back through a
 * global MTG object. Most other methods are getters and setters for one preference key, each with
 * a fixed default.
 */
package com.ixsavel.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved links and settings (SharedPreferences) plus the home page HTML.
 * Links are stored as [{"n":name,"u":url,"m":mode,"i":image},...].
 */
public final class Store {

    // Links used when none have been saved yet.
    public static final String DEFAULTS =
            "[{\"n\":\"YouTube\",\"u\":\"https://m.youtube.com\"}"
                    + ",{\"n\":\"EON TV\",\"u\":\"https://eontv.bg\",\"m\":\"d\"}]";

    /**
     * Shared opening tag for the small line icons at the bottom of the class. They draw with
     * strokes in currentColor, so the .m buttons recolour them through the CSS color property:
     * grey when off, white when .on. Each ICON_ constant appends its shapes and a closing </svg>.
     */
    private static final String SVG = "<svg viewBox='0 0 24 24' fill='none' stroke='currentColor' stroke-width='2' stroke-linecap='round' stroke-linejoin='round'>";

    /**
     * Every setting and the link list share this one app-private file. All writers below use
     * apply(), which updates the in-memory values at once and writes to disk in the background, so
     * a read right after a write in the same process sees the new value.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mtg", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved links as String[4] {name, url, mode, image}. A missing "m" becomes "m" and
     * a missing "i" becomes "", so callers can index [2] and [3] without length checks. Any JSON
     * error is swallowed, such as unparsable text or an entry without "n" or "u". The entries read
     * before the error are returned, so a damaged store yields a shorter or empty list rather than
     * an exception.
     */
    public static List<String[]> load(Context c) {
        List<String[]> out = new ArrayList<>();
        try {
            // DEFAULTS is used only when the key is absent. A stored empty array "[]" stays empty,
            // so deleting every link does not bring the defaults back.
            JSONArray a = new JSONArray(prefs(c).getString("links", DEFAULTS));
            // Old eon.tv links are rewritten to eontv.bg and the list is saved again.
            boolean mig = false;
            for (int i = 0; i < a.length(); i++) {
                // getJSONObject throws when an entry is not an object, and getString throws when
                // it lacks "u". Either one ends the loop through the catch below.
                JSONObject o = a.getJSONObject(i);
                String u = o.getString("u");
                if (u.matches("(?i)https?://(www\\.)?eon\\.tv/?")) { u = "https://eontv.bg"; mig = true; }
                // optString supplies the defaults for a missing mode or image. The name uses
                // getString, so an entry without "n" throws just like one without a URL.
                out.add(new String[]{o.getString("n"), u, o.optString("m", "m"), o.optString("i", "")});
            }
            // Saving here means the rewrite is stored on the first load that needs it, and later
            // loads find the new host with mig staying false. The list saved is out, so every
            // stored entry also gains explicit "m" and "i" fields.
            if (mig) save(c, out);
        } catch (Exception ignore) {
        }
        // Never null. On any failure the caller gets whatever was collected before it.
        return out;
    }

    /**
     * Serialises each String[] back into the {"n","u","m","i"} shape. Arrays of length 2 or 3 are
     * accepted, with mode filled as "m" and image as "". It always writes, even an empty array,
     * replacing whatever was stored.
     */
    public static void save(Context c, List<String[]> links) {
        JSONArray a = new JSONArray();
        try {
            for (String[] p : links) {
                // An array with fewer than two slots throws inside the try. The loop stops there,
                // and the entries already added are still written below.
                a.put(new JSONObject().put("n", p[0]).put("u", p[1])
                        .put("m", p.length > 2 ? p[2] : "m")
                        .put("i", p.length > 3 ? p[3] : ""));
            }
        } catch (Exception ignore) {
        }
        // This sits outside the try, so a failure partway through still stores the entries built
        // so far.
        prefs(c).edit().putString("links", a.toString()).apply();
    }

    public static boolean movingOk(Context c) {
        // Defaults to false until setMovingOk stores a value.
        return prefs(c).getBoolean("moving_ok", false);
    }

    public static void setMovingOk(Context c, boolean v) {
        prefs(c).edit().putBoolean("moving_ok", v).apply();
    }

    // ---- Browser agent / desktop mode -------------------------------------
    public static String agent(Context c) {
        // Returns the stored agent name, or "chrome" when none is stored. The value is free text
        // and is not checked against any list here.
        return prefs(c).getString("agent", "chrome");
    }

    public static void setAgent(Context c, String v) {
        prefs(c).edit().putString("agent", v).apply();
    }

    public static boolean desktop(Context c) {
        // Off by default. setDesktop stores only the flag; nothing in this class reads it besides
        // this getter.
        return prefs(c).getBoolean("desktop", false);
    }

    public static void setDesktop(Context c, boolean on) {
        prefs(c).edit().putBoolean("desktop", on).apply();
    }

    // ---- Floating button position -----------------------------------------
    // Stored as fractions of the screen (0..1).
    public static float fabX(Context c) {
        // With nothing saved, the button sits at 98% of the screen width (the right edge) and half
        // the height.
        return prefs(c).getFloat("fab_x", 0.98f);
    }

    public static float fabY(Context c) {
        return prefs(c).getFloat("fab_y", 0.5f);
    }

    /**
     * Both coordinates go into one edit, so they are stored together. The values are not clamped
     * to 0..1 here.
     */
    public static void setFab(Context c, float x, float y) {
        prefs(c).edit().putFloat("fab_x", x).putFloat("fab_y", y).apply();
    }

    /** Icon-row links use "app://pkg" or "tel:..." instead of http(s) URLs. */
    public static boolean isIcon(String u) {
        return u.startsWith("app://") || u.startsWith("tel:");
    }

    /**
     * Encodes the bitmap as PNG and wraps it in a data: URI that can go straight into an img src
     * or the "i" image field of a link. NO_WRAP keeps the Base64 text on one line with no line
     * breaks.
     */
    public static String pngData(Bitmap b) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bo);
        return "data:image/png;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Draws an installed app's icon into a 120×120 ARGB bitmap and returns it as a PNG data URI,
     * the same form pngData produces. Any failure, such as the package not being installed,
     * returns null. homeHtml then shows the coloured first letter instead.
     */
    private static String iconData(Context c, String pkg) {
        try {
            Drawable d =
                    c.getPackageManager().getApplicationIcon(pkg);
            Bitmap b = Bitmap.createBitmap(
                    120, 120, Bitmap.Config.ARGB_8888);
            // setBounds must come before draw. It scales the icon to fill the whole 120×120
            // canvas, whatever the icon's own size.
            d.setBounds(0, 0, 120, 120);
            d.draw(new Canvas(b));
            // Same encoding as pngData, applied to the freshly drawn bitmap.
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
            return "data:image/png;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- misc flags / per-site mode / history -----------------------------
    public static int getInt(Context c, String key, int def) {
        // Generic int store for keys that have no named accessor. The caller picks both the key
        // and the default.
        return prefs(c).getInt(key, def);
    }

    public static void setInt(Context c, String key, int v) {
        prefs(c).edit().putInt(key, v).apply();
    }

    public static String siteMode(Context c, String url) {
        return prefs(c).getString("mode_" + url, null);
    }

    public static void setSiteMode(Context c, String url, String m) {
        prefs(c).edit().putString("mode_" + url, m).apply();
    }

    public static boolean msgShow(Context c) {
        // Defaults to true, so the messages option is on until setMsgShow turns it off.
        return prefs(c).getBoolean("msg_show", true);
    }

    public static void setMsgShow(Context c, boolean v) {
        prefs(c).edit().putBoolean("msg_show", v).apply();
    }

    public static boolean msgRead(Context c) {
        // Also defaults to true when nothing has been stored.
        return prefs(c).getBoolean("msg_read", true);
    }

    public static void setMsgRead(Context c, boolean v) {
        prefs(c).edit().putBoolean("msg_read", v).apply();
    }

    /**
     * Asks the system rather than the preference file. The secure setting holds the enabled
     * notification listeners as one string of component names. A plain substring test for this
     * package name counts as granted, and a null setting means none are enabled.
     */
    public static boolean notifAccess(Context c) {
        String s = Settings.Secure.getString(c.getContentResolver(),
                "enabled_notification_listeners");
        return s != null && s.contains(c.getPackageName());
    }

    public static boolean adBlock(Context c) {
        // Ad blocking is on unless setAdBlock(false) has been stored.
        return prefs(c).getBoolean("adblock", true);
    }

    public static void setAdBlock(Context c, boolean v) {
        prefs(c).edit().putBoolean("adblock", v).apply();
    }

    public static int deskWidth(Context c) {
        // 1280 is returned until setDeskWidth stores another width. Values are not range-checked
        // here or in the setter.
        return prefs(c).getInt("desk_width", 1280);
    }

    public static void setDeskWidth(Context c, int v) {
        prefs(c).edit().putInt("desk_width", v).apply();
    }

    /**
     * Returns the stored address history, newest first. The list is empty when nothing is stored
     * or the stored text does not parse.
     */
    public static List<String> history(Context c) {
        List<String> out = new ArrayList<>();
        try {
            // A missing key parses as "[]", giving an empty list without reaching the catch.
            JSONArray a = new JSONArray(prefs(c).getString("history", "[]"));
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getString(i));
            }
        } catch (Exception ignore) {
        }
        return out;
    }

    /**
     * Moves u to the front, drops any earlier copy and keeps at most 30 entries. Example: with
     * history [b, a, c], addHistory(a) gives [a, b, c]. With 30 stored and a new address, the
     * oldest, last entry falls off. Null or empty addresses are ignored.
     */
    public static void addHistory(Context c, String u) {
        if (u == null || u.isEmpty()) {
            return;
        }
        // Reads through history, so a corrupt stored value starts a fresh list instead of failing.
        List<String> lst = history(c);
        // remove(Object) drops only the first equal entry. This method is the only writer of the
        // key in this class and stores no duplicates, so one removal is enough.
        lst.remove(u);
        lst.add(0, u);
        JSONArray a = new JSONArray();
        // Both bounds are checked, so lists shorter than 30 are copied whole.
        for (int i = 0; i < lst.size() && i < 30; i++) {
            a.put(lst.get(i));
        }
        // The array is always rebuilt from the trimmed list, so the stored text never holds more
        // than 30 entries.
        prefs(c).edit().putString("history", a.toString()).apply();
    }

    public static boolean barPinned(Context c) {
        // The bar is unpinned by default.
        return prefs(c).getBoolean("bar_pinned", false);
    }

    public static void setBarPinned(Context c, boolean v) {
        prefs(c).edit().putBoolean("bar_pinned", v).apply();
    }

    /**
     * Sets the mode slot of the link at idx and rewrites the whole list; the page sends "d" or
     * "m". An index out of range changes nothing. The list is re-read with load, so idx must refer
     * to the current saved order, which is the order homeHtml writes into data-i.
     */
    public static void setMode(Context c, int idx, String m) {
        List<String[]> lst = load(c);
        if (idx >= 0 && idx < lst.size()) {
            // Writing into slot 2 is always in bounds, because load builds every entry as
            // String[4].
            lst.get(idx)[2] = m;
            save(c, lst);
        }
    }

    /** Apply the dragged order (comma-separated old indices). */
    public static void reorder(Context c, String csv) {
        // The csv lists old indices in their new order, as the page's drag script sends them; e.g.
        // "2,0,1" moves the third link to the front. The new list is saved only if every index is
        // valid, none repeats and the count equals the saved list's. Otherwise nothing changes.
        List<String[]> lst = load(c);
        List<String[]> out = new ArrayList<>();
        try {
            // seen catches repeats: "0,0,1" returns at the second 0 without saving.
            boolean[] seen = new boolean[lst.size()];
            // "".split(",") yields one empty token, which fails to parse, so an empty csv saves
            // nothing.
            for (String t : csv.split(",")) {
                // A token that is not a number throws here. An index below 0 or past the end
                // throws at seen[i]. Either way the catch below returns without saving.
                int i = Integer.parseInt(t.trim());
                if (seen[i]) {
                    return;
                }
                seen[i] = true;
                // out holds the same array objects as lst, so save writes their fields unchanged,
                // mode and image included.
                out.add(lst.get(i));
            }
        } catch (Exception e) {
            return;
        }
        // Repeats and bad indices are already excluded, so an equal size means every old index
        // appears exactly once. A shorter csv, such as "1,0" for three links, is dropped.
        if (out.size() == lst.size()) {
            save(c, out);
        }
    }

    /** Index of the saved link with this URL (trailing slashes ignored), or -1. */
    public static int indexOf(Context c, String url) {
        if (url == null) {
            return -1;
        }
        String u = url.replaceAll("/+$", "");
        // Reloads on each call, so the index matches the current saved order that setMode and
        // data-i use.
        List<String[]> lst = load(c);
        for (int i = 0; i < lst.size(); i++) {
            if (lst.get(i)[1].replaceAll("/+$", "").equals(u)) {
                return i;
            }
        }
        return -1;
    }

    /** Typed address or search words -> full URL. */
    public static String fixUrl(String in) {
        String t = in.trim();
        if (t.isEmpty() || t.contains("://")) {
            return t;
        }
        if (t.contains(".") && !t.contains(" ")) {
            return "https://" + t;
        }
        // Uri.encode percent-encodes spaces and reserved characters, so all the words arrive as
        // one query value.
        return "https://www.google.com/search?q=" + Uri.encode(t);
    }

    /**
     * HTML-escapes text for element content and double-quoted attributes. & is replaced first so
     * the entities added afterwards are not escaped twice. Single quotes are left as they are, and
     * homeHtml places escaped text only in element text or double-quoted attributes.
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The home page (tiles and icons, tap=open, hold=drag or edit, + adds). */
    public static String homeHtml(Context c, int safeTop, int keyBottom, boolean phone) {
        // Accent colours are picked by saved-list index modulo 6 and handed to CSS as --c; e.g.
        // link 7 gets colors[1]. The index counts icon links too, so an icon row still advances
        // the cycle for the tiles after it.
        String[] colors = {"#ff5252", "#4d8dff", "#3ddc84", "#b266ff", "#ffa940", "#1fd1c1"};
        StringBuilder s = new StringBuilder();
        // The stylesheet is inline, so the page needs no other files. Several sizes here are
        // mirrored by the script. The .pg side padding of 14px and the .rw gap of 10px match
        // pack()'s full=clientWidth-28 and gp=10. The landscape .pg gap of 8px, against 12px
        // otherwise, matches the gap pack() uses to split rows into pages. Changing one side
        // without the other misplaces row and page breaks. safeTop ends up as the body's top
        // padding at the end of this chain.
        s.append("<!doctype html><html><head><meta charset='utf-8'>")
                .append("<meta name='viewport' content='width=device-width,initial-scale=1,")
                .append("maximum-scale=1,user-scalable=no'><style>")
                .append("*{box-sizing:border-box;-webkit-tap-highlight-color:transparent}")
                .append("body{margin:0;height:100vh;overflow:hidden;color:#fff;font-family:sans-serif;")
                .append("display:flex;flex-direction:column;background:")
                .append("radial-gradient(600px 400px at 8% 6%,rgba(110,90,255,.45),transparent 70%),")
                .append("radial-gradient(700px 500px at 95% 95%,rgba(0,190,200,.35),transparent 70%),")
                .append("linear-gradient(135deg,#080b14,#121a33 55%,#0b1424);")
                .append("background-attachment:fixed;user-select:none;-webkit-user-select:none;")
                .append("-webkit-touch-callout:none}")
                // Header grid: title | credit (landscape) | buttons.
                .append(".hd{flex:none;display:grid;grid-template-columns:auto 1fr auto;align-items:center}")
                .append(".hd footer{justify-self:center}")
                .append(".tc .s{display:none}")
                .append(".hd .tc .l{display:none}.hd .tc .s{display:inline}")
                .append("h1{font-size:26px;margin:14px 24px 2px;letter-spacing:.5px;color:#4d8dff;")
                .append("white-space:nowrap}")
                .append(".hd footer{margin:8px 0 0}")
                .append(".w{position:relative;flex:1;display:flex;min-height:0}")
                // Side-swipe pager; the pages are built by the script.
                .append(".g{flex:1;min-width:0;display:flex;overflow-x:auto;overflow-y:hidden;")
                .append("scroll-snap-type:x mandatory;scrollbar-width:none}")
                .append(".g::-webkit-scrollbar{display:none}")
                .append(".pg{flex:0 0 100%;min-width:0;scroll-snap-align:start;display:flex;")
                .append("flex-direction:column;gap:12px;padding:12px 14px}")
                .append(".g>.r,.g>.ir,.g>.ra{flex:none}")
                .append(".rw{display:flex;justify-content:center;gap:10px;min-width:0}")
                .append(".rw>.r,.rw>.ra{flex:1;min-width:0}")
                .append(".wide .rw>.r{flex:none}.wide .t{flex:none;width:auto;max-width:min(300px,30vw)}")
                // Page arrows, positioned by the script.
                .append(".ar{display:none;position:absolute;z-index:4;width:46px;height:46px;")
                .append("padding:0;border-radius:50%;align-items:center;justify-content:center;")
                .append("font-size:34px;line-height:1;color:#fff;")
                .append("border:1px solid rgba(255,255,255,.4);")
                .append("background:linear-gradient(135deg,rgba(255,255,255,.24),rgba(255,255,255,.08));")
                .append("-webkit-backdrop-filter:blur(18px);backdrop-filter:blur(18px);")
                .append("box-shadow:0 6px 16px rgba(0,0,0,.4)}")
                .append(".ar:active{transform:scale(.92)}")
                .append(".r,.ra{min-width:0;display:flex;justify-content:center}")
                .append(".r{display:flex;align-items:center;gap:8px;transition:transform .15s}")
                .append(".r.drag{opacity:.8;transform:scale(1.06);z-index:5}")
                .append(".t{flex:1 1 0;max-width:330px;min-width:0;display:flex;align-items:center;gap:12px;")
                .append("height:clamp(44px,9.5vh,84px);padding:0 14px;border-radius:22px;")
                .append("background:linear-gradient(135deg,rgba(255,255,255,.20),rgba(255,255,255,.06));")
                .append("border:1px solid rgba(255,255,255,.28);-webkit-backdrop-filter:blur(22px);")
                .append("backdrop-filter:blur(22px);")
                .append("box-shadow:inset 0 1px 0 rgba(255,255,255,.35),inset 0 0 44px -12px var(--c),")
                .append("0 8px 22px rgba(0,0,0,.4)}")
                .append(".t:active,.a:active{transform:scale(.97)}")
                .append(".i{flex:none;width:44px;height:44px;border-radius:14px;display:flex;")
                .append("align-items:center;justify-content:center;font-size:22px;font-weight:bold;")
                .append("background:var(--c);box-shadow:0 4px 12px rgba(0,0,0,.35)}")
                .append("img.i{background:none;box-shadow:none;object-fit:cover}")
                // Name can wrap to 2 lines.
                .append(".n{font-size:19px;font-weight:600;line-height:1.12;overflow:hidden;display:-webkit-box;")
                .append("-webkit-box-orient:vertical;-webkit-line-clamp:2;word-break:break-word}")
                .append(".n small{display:block;font-size:13px;font-weight:400;color:#b4bfd0;margin-top:2px}")
                // Mode buttons beside the tile; the active one is highlighted.
                .append(".m{flex:none;width:46px;height:46px;padding:0;border-radius:14px;")
                .append("border:1px solid rgba(255,255,255,.16);background:rgba(255,255,255,.05);")
                .append("color:#77829a;display:flex;align-items:center;justify-content:center}")
                .append(".m svg{width:24px;height:24px}")
                .append(".m.on{background:rgba(124,156,255,.38);border-color:rgba(175,195,255,.85);")
                .append("color:#fff}")
                .append(".m.x{visibility:hidden}")
                .append(".a{flex:1 1 0;max-width:430px;height:clamp(44px,9.5vh,84px);border-radius:22px;")
                .append("border:1.5px dashed rgba(255,255,255,.45);background:rgba(255,255,255,.06);")
                .append("color:#dbe4f5;font-size:34px;display:flex;align-items:center;justify-content:center;}")
                // Icon row: a grip plus up to five icons.
                .append(".ir{display:flex;align-items:center;justify-content:center;gap:6px;")
                .append("transition:transform .15s}")
                .append(".ir.drag{opacity:.85;transform:scale(1.04);z-index:5}")
                .append(".gr{flex:none;width:28px;height:46px;display:flex;align-items:center;")
                .append("justify-content:center;color:#8a95ad}")
                .append(".gr svg{width:22px;height:22px}.gr.x{visibility:hidden}")
                .append(".is{flex:none;display:flex;gap:8px;justify-content:center}")
                .append(".ic{position:relative;flex:none;width:clamp(40px,min(70px,13vh,")
                .append("calc((100vw - 140px) / 5)),70px);aspect-ratio:1/1;padding:6px;")
                .append("border-radius:18px;")
                .append("background:linear-gradient(135deg,rgba(255,255,255,.22),rgba(255,255,255,.07));")
                .append("border:1px solid rgba(255,255,255,.3);-webkit-backdrop-filter:blur(22px);")
                .append("backdrop-filter:blur(22px);")
                .append("box-shadow:inset 0 1px 0 rgba(255,255,255,.35),0 6px 16px rgba(0,0,0,.4);")
                .append("transition:transform .15s}")
                .append(".ic:active{transform:scale(.93)}.ic.drag{transform:scale(1.15);z-index:6;")
                .append("opacity:.9}")
                .append(".ic img,.ic .i{display:flex;width:100%;height:100%;border-radius:12px;")
                .append("object-fit:cover;font-size:22px}")
                .append(".ic.tel img,.ic.tel .i{border-radius:50%}")
                .append(".ic b{position:absolute;right:-3px;bottom:-3px;width:20px;height:20px;")
                .append("border-radius:50%;background:#3ddc84;color:#04342c;font-size:12px;")
                .append("display:flex;align-items:center;justify-content:center}")
                .append(".ds{flex:none;display:flex;justify-content:center;align-items:center;gap:9px;")
                .append("height:18px;margin-bottom:2px}")
                .append(".ds i{width:8px;height:8px;border-radius:50%;background:rgba(255,255,255,.28)}")
                .append(".ds i.on{background:#fff}")
                .append("#pan .del{background:rgba(255,82,82,.3);border-color:rgba(255,120,120,.7);")
                .append("text-align:center}")
                // The registered --a angle lets the conic border gradient of the
                // credit pill rotate.
                .append("@property --a{syntax:'<angle>';initial-value:0deg;inherits:false}")
                .append("footer{flex:none;align-self:center;margin:4px 0 6px;padding:8px 20px;")
                .append("border-radius:999px;border:1.5px solid transparent;color:#3ddc84;")
                .append("font-size:15px;")
                .append("background:linear-gradient(#0f1728,#0f1728) padding-box,")
                .append("conic-gradient(from var(--a),rgba(61,220,132,.22) 0deg,")
                .append("rgba(61,220,132,.22) 290deg,#f4fff8 340deg,")
                .append("rgba(61,220,132,.22) 360deg) border-box;")
                .append("animation:run 3.2s linear infinite}")
                .append("@keyframes run{to{--a:360deg}}")
                .append(".tc{flex:none;align-self:center;margin:2px 0 6px;padding:9px 20px;")
                .append("border-radius:999px;font:inherit;font-size:15px;color:#fff;")
                .append("border:1px solid rgba(255,255,255,.35);")
                .append("background:linear-gradient(135deg,rgba(255,255,255,.2),rgba(255,255,255,.06))}")
                .append(".tc{white-space:nowrap}")
                .append(".tc:active{transform:scale(.96)}")
                .append(".hd .tc{justify-self:end;margin:8px 16px 0 10px;padding:6px 14px;font-size:14px}")
                .append("#dlg{display:none;position:fixed;inset:0;z-index:9;background:rgba(0,0,0,.55);")
                .append("align-items:center;justify-content:center}")
                .append("#pan{width:min(92vw,460px);max-height:90vh;overflow:auto;padding:18px;")
                .append("border-radius:24px;display:flex;flex-direction:column;gap:10px;")
                .append("background:linear-gradient(#1a213a,#0c1020);")
                .append("border:1px solid rgba(255,255,255,.3)}")
                .append("#pan h2{margin:0 0 4px;font-size:22px}")
                .append("#pan button,#pan input{font:inherit;font-size:18px;color:#fff;")
                .append("padding:14px;border-radius:14px;border:1px solid rgba(255,255,255,.3);")
                .append("background:rgba(255,255,255,.1);text-align:left;outline:none}")
                .append("#pan input{user-select:text;-webkit-user-select:text}")
                .append("#pan .ok{background:rgba(124,156,255,.4);text-align:center}")
                .append("#pan .x{background:none;color:#b4bfd0;text-align:center}")
                .append(".l{display:flex;flex-direction:column;gap:8px;max-height:50vh;overflow:auto}")
                .append("footer{text-align:center;line-height:1.25}")
                .append(".hd footer{grid-column:2;white-space:nowrap}")
                // Header buttons: help (?) and menu.
                .append(".hb{grid-column:3;justify-self:end;display:flex;gap:8px;margin:10px 16px 0 8px}")
                .append(".hb button{width:44px;height:40px;padding:0;border-radius:14px;font:inherit;")
                .append("font-size:22px;line-height:1;color:#fff;")
                .append("border:1px solid rgba(255,255,255,.35);")
                .append("background:linear-gradient(135deg,rgba(255,255,255,.2),rgba(255,255,255,.06))}")
                .append(".hb button:active{transform:scale(.93)}")
                // The car mascot next to the title opens the tour; it hops until seen.
                .append("h1{display:flex;align-items:center;gap:10px}")
                .append(".hp{flex:none;width:46px;height:40px;padding:0;border:none;")
                .append("background:none;line-height:0}")
                .append(".hp svg{width:100%;height:100%;filter:drop-shadow(0 3px 6px rgba(0,0,0,.45))}")
                .append(".hp:active{transform:scale(.9)}")
                .append(".hp.new svg{animation:hop 1.6s ease-in-out infinite}")
                .append("@keyframes hop{0%,60%,100%{transform:translateY(0)}")
                .append("70%{transform:translateY(-5px) rotate(-4deg)}")
                .append("80%{transform:translateY(0)}88%{transform:translateY(-2px)}}")
                // Tour overlay: a spotlight hole around the target and a chat bubble.
                .append("#tr{display:none;position:fixed;inset:0;z-index:30}")
                .append("#tr .ho{position:fixed;border-radius:18px;")
                .append("box-shadow:0 0 0 9999px rgba(3,6,16,.72),0 0 0 2px rgba(120,170,255,.9),")
                .append("0 0 24px rgba(77,141,255,.6);transition:all .35s ease;pointer-events:none}")
                .append("#tr .bb{position:fixed;width:min(560px,94vw);display:flex;gap:12px;")
                .append("align-items:flex-start;padding:14px 14px 12px;border-radius:22px;")
                .append("background:linear-gradient(160deg,#1f2a4d,#0e1428);")
                .append("border:1px solid rgba(160,190,255,.45);")
                .append("box-shadow:0 14px 34px rgba(0,0,0,.55);transition:top .3s ease,left .3s ease}")
                .append("#tr .bb>svg{flex:none;width:58px;height:50px;margin-top:2px}")
                .append("#tr .bt{flex:1;min-width:0;padding-right:24px}")
                .append("#tr .tx{font-size:17px;line-height:1.38;color:#eef3ff}#tr .tx b{color:#9cc0ff}")
                .append("#tr .nv{display:flex;align-items:center;gap:8px;margin-top:10px}")
                .append("#tr .nv span{flex:1;color:#8e9ab8;font-size:14px}")
                .append("#tr .nv button{font:inherit;font-size:16px;color:#fff;padding:9px 16px;")
                .append("border-radius:14px;border:1px solid rgba(255,255,255,.3);")
                .append("background:rgba(255,255,255,.1)}")
                .append("#tr .nv .nx{background:rgba(77,141,255,.55);border-color:rgba(160,190,255,.8)}")
                .append("#tr .cl{position:absolute;top:6px;right:8px;width:34px;height:34px;")
                .append("padding:0;border:none;background:none;color:#8e9ab8;font-size:22px}")
                // Short screens: smaller tour bubble; landscape phones: a tighter layout.
                .append("@media (max-height:420px){#tr .tx{font-size:15px}#tr .bb{padding:10px 12px 9px}")
                .append("#tr .bb>svg{width:44px;height:38px}#tr .nv{margin-top:6px}")
                .append("#tr .nv button{padding:6px 13px;font-size:15px}.hp{width:40px;height:34px}}")
                .append("@media (orientation:landscape) and (max-height:600px){")
                .append("h1{font-size:22px;margin:8px 20px 0}")
                .append(".pg{gap:8px;padding:6px 14px}")
                .append(".t{height:48px;gap:10px;padding:0 12px;border-radius:18px}")
                .append(".i{width:34px;height:34px;font-size:18px;border-radius:11px}.n{font-size:17px}")
                .append(".m{width:40px;height:40px;border-radius:12px}.m svg{width:21px;height:21px}")
                .append(".a{height:40px;font-size:26px}.gr{height:40px}")
                .append(".ic{width:clamp(40px,min(56px,14vh),56px);padding:4px;border-radius:15px}")
                .append(".ic img,.ic .i{border-radius:10px}footer{font-size:14px;padding:6px 16px}}")
                // Very short screens: the dialog is top-anchored and compact.
                .append("@media (max-height:340px){#dlg{align-items:flex-start}")
                .append("#pan{max-height:100vh;padding:8px 12px;gap:6px}#pan h2{display:none}")
                .append("#pan button,#pan input{padding:8px 12px;font-size:16px}")
                .append(".l{max-height:60vh}}")
                .append("</style></head><body style='padding-top:").append(safeTop).append("px'>");

        // The credit text comes from the app's string resources. It is escaped because it is
        // placed as footer text.
        String full = esc(c.getString(R.string.credit));
        // The mascot SVG is built once and used twice: in the header button that opens the tour
        // and again inside the tour bubble.
        String mark = "<svg viewBox='0 0 64 54'>"
                // wheels
                + "<rect x='9' y='41' width='11' height='11' rx='3.5' fill='#1b2440'/>"
                + "<rect x='44' y='41' width='11' height='11' rx='3.5' fill='#1b2440'/>"
                // body, roof line, windshield and eyes
                + "<path d='M14 19 Q16 8 26 7 H38 Q48 8 50 19 L55 22 Q60 25 60 31 V40 Q60 45 55 45 H9 Q4 45 4 40 V31 Q4 25 9 22 Z' fill='#4d8dff'/>"
                + "<path d='M9 22 Q16 20 32 20 Q48 20 55 22 Q48 18 32 18 Q16 18 9 22 Z' fill='#8fbaff'/>"
                + "<path d='M18 19.5 Q20 12 27.5 11 H36.5 Q44 12 46 19.5 Z' fill='#d6ebff'/>"
                + "<circle cx='27' cy='15.8' r='2.6' fill='#14203a'/>"
                + "<circle cx='37' cy='15.8' r='2.6' fill='#14203a'/>"
                + "<circle cx='27.9' cy='14.9' r='.9' fill='#fff'/>"
                + "<circle cx='37.9' cy='14.9' r='.9' fill='#fff'/>"
                // headlights, cheeks and smile
                + "<circle cx='12.5' cy='31' r='4.2' fill='#fff7c8'/>"
                + "<circle cx='51.5' cy='31' r='4.2' fill='#fff7c8'/>"
                + "<circle cx='20' cy='36' r='2.3' fill='#ff8fb1' opacity='.75'/>"
                + "<circle cx='44' cy='36' r='2.3' fill='#ff8fb1' opacity='.75'/>"
                + "<path d='M25 33 Q32 39.5 39 33' stroke='#14203a' stroke-width='2.4' fill='none' stroke-linecap='round'/>"
                + "</svg>";
        // tour() builds its step list from what is visible at that moment. Steps without a
        // selector always show, and '@phone' steps show only when phone is true. A targeted step
        // shows when tfind finds a visible element. Otherwise it falls back to its third text if
        // it has one, and an empty third text falls back to the main text. Opening it stores
        // tourSeen in localStorage, and the script then stops adding the class new to #hp.
        String tour = "<button id='hp' class='hp' onclick='tour()'"
                + " aria-label='MAuto – помощ'>" + mark + "</button>";

        // The help and menu buttons exist only when phone is true. Without them tfind finds no
        // #hb, and that step, having no third text, is left out of the tour. lay() inserts the
        // footer before #hb in landscape; when #hb is absent the footer is appended at the end of
        // the header.
        s.append("<div class='hd'><h1>MarinAuto").append(tour).append("</h1>")
                .append(phone
                        ? "<div class='hb' id='hb'><button onclick='MTG.help()' aria-label='Настройка'>?</button>"
                        + "<button onclick='MTG.menu()' aria-label='Меню'>&#8801;</button></div>"
                        : "")
                .append("</div>");

        // #al and #ar are page arrows, shown only in wide layouts with more than one page. go(d)
        // wraps around: on 3 pages, going back from page 0 gives (0-1+3)%3 = 2. #g is the
        // horizontal scroller that receives every row and page.
        s.append("<div class='w'><button id='al' class='ar' onclick='go(-1)'>&#8249;</button>")
                .append("<button id='ar' class='ar' onclick='go(1)'>&#8250;</button>")
                .append("<div class='g' id='g'>");
        // Units are first written flat into #g in saved order, and pack() then moves them into .rw
        // rows and .pg pages. In wide layouts, tiles share a row while their widths plus 10px gaps
        // fit in clientWidth-28. With 700px of room and 300px tiles, 300+10+300=610 fits, but a
        // third would reach 920 and starts a new row. A new page starts when the next row's height
        // and gap would exceed the room left.
        List<String[]> lst = load(c);
        // i is advanced inside the body, not in the loop header, because an icon run consumes
        // several links at once.
        for (int i = 0; i < lst.size(); ) {
            String[] p = lst.get(i);
            // In the page, holding an icon row's grip for 150ms drags the whole row and holding an
            // icon for 450ms drags that icon alone. Moving more than 12px before the timer fires
            // cancels the hold, so ordinary swipes still scroll the pages.
            if (isIcon(p[1])) {
                // Consecutive icon links form a row of up to 5 icons with a drag grip.
                s.append("<div class='ir'><span class='gr'>").append(ICON_GRIP).append("</span><div class='is'>");
                // Takes up to five icon links, stopping early at the first web link or at the end
                // of the list. Further icons start a new row on the next pass of the outer loop;
                // e.g. seven consecutive icons give rows of five and two.
                for (int q = 0; q < 5 && i < lst.size() && isIcon(lst.get(i)[1]); q++, i++) {
                    String[] it = lst.get(i);
                    // tel: links get the round tel style and a phone badge, and never look up an
                    // app icon.
                    boolean tel = it[1].startsWith("tel:");
                    // A saved image wins; else app links use the installed app's icon
                    // and tel: links show a letter.
                    String src = !it[3].isEmpty() ? it[3]
                            : (tel ? null : iconData(c, it[1].substring(6)));
                    // Takes the first code point rather than the first char, so a name that starts
                    // with an emoji or another surrogate pair keeps both halves. An empty name
                    // shows "?".
                    String L = it[0].isEmpty() ? "?" :
                            it[0].substring(0, it[0].offsetByCodePoints(0, 1)).toUpperCase();
                    // data-i is the link's index in the saved list, read back by ix() on tap and
                    // by ord() while dragging. data-name fills the edit dialog. Icons carry no
                    // data-url, so edit() shows only the name field for them.
                    s.append("<div class='ic").append(tel ? " tel" : "").append("' data-i='")
                            .append(i).append("' data-name=\"").append(esc(it[0]))
                            .append("\" style='--c:").append(colors[i % 6])
                            .append("' onclick='op(this)'>");
                    // src is either the saved "i" data URI or the one from iconData. When neither
                    // exists, the coloured letter is shown.
                    if (src != null) {
                        s.append("<img src='").append(src).append("'>");
                    } else {
                        s.append("<span class=i>").append(esc(L)).append("</span>");
                    }
                    if (tel) {
                        s.append("<b>&#9742;</b>");
                    }
                    s.append("</div>");
                }
                // A hidden grip placeholder closes the row, balancing the real grip so the icons
                // stay centred.
                s.append("</div><span class='gr x'></span></div>");
                // continue skips the i++ below, because the inner loop has already moved i past
                // this run.
                continue;
            }
            String L = p[0].isEmpty() ? "?" : p[0].substring(0, p[0].offsetByCodePoints(0, 1)).toUpperCase();
            // Any mode other than "d", including the default "m", lights the phone button.
            boolean desk = "d".equals(p[2]);
            // The row div carries data-i, data-name and data-url, and edit() reads all three. md()
            // finds this row through closest('.r') and flips both mode buttons before calling
            // MTG.mode with this index. Only .r rows and .ic icons take part in ord(), so the +
            // tile never enters the reorder list.
            s.append("<div class='r' data-i='").append(i).append("' data-name=\"").append(esc(p[0]))
                    .append("\" data-url=\"").append(esc(p[1])).append("\">")
                    // Desktop and mobile mode buttons flank the tile; the active one is lit.
                    .append("<button class='m d").append(desk ? " on" : "")
                    .append("' onclick=\"md(this,'d')\">").append(ICON_DESK).append("</button>")
                    .append("<div class='t' style='--c:").append(colors[i % 6]).append("'")
                    .append(" onclick='op(this)'><span class=i>").append(esc(L)).append("</span>")
                    .append("<span class=n>").append(esc(p[0])).append("</span></div>")
                    .append("<button class='m p").append(desk ? "" : " on")
                    .append("' onclick=\"md(this,'m')\">").append(ICON_PHONE).append("</button>")
                    .append("</div>");
            // Only web tiles reach this line, one link per pass.
            i++;
        }
        // The + tile is the last unit and is not a saved link. natural() returns 1e9 for it, so it
        // always gets a row of its own. #dk reserves keyBottom pixels at the bottom of the page,
        // and tplace uses its top as the floor for the tour bubble unless that leaves less than
        // the bubble's height plus 40px. The bubble goes below the spotlight if it fits, else
        // above, right or left. Failing all four, it goes to the half of the screen away from the
        // target, kept 8px inside the edges.
        s.append("<div class='ra'><div class='a' onclick='add()'>+</div></div>")
                .append("</div></div>")
                // Page dots are filled in by the script.
                .append("<footer>").append(full).append("</footer>")
                .append("<div class='ds' id='ds'></div>")
                .append("<div id='dk' style='flex:none;height:").append(keyBottom).append("px'></div>")
                .append("<div id='dlg'><div id='pan'></div></div>")
                // Tour overlay: spotlight hole and the chat bubble with the car.
                .append("<div id='tr'><div class='ho' id='ho'></div><div class='bb' id='bb'>")
                .append(mark).append("<div class='bt'><div class='tx' id='tx'></div>")
                .append("<div class='nv'><span id='tn'></span><button id='tb'")
                .append(" onclick='tgo(-1)'>&#8249; Назад</button><button id='tf' class='nx'")
                .append(" onclick='tgo(1)'>Напред &#8250;</button></div></div>")
                .append("<button class='cl' onclick='tend()'>&#10005;</button></div></div>");

        // The script keeps its state in globals. busy blocks taps, the add dialog and the tour
        // while a drag is active. WIDE and PG hold the layout chosen by lay(). lay() runs once at
        // start, and each burst of resizes reruns it 180ms after the last event and again 350ms
        // later. A drag that changes ord() sends it to MTG.reorder and reloads, so the page is
        // rebuilt from the saved list. A long press that changes nothing opens edit() for that
        // item instead.
        s.append("<script>")
                .append("var g=document.getElementById('g'),D=document.getElementById('dlg'),")
                .append("P=document.getElementById('pan'),M=document.getElementById('ds'),busy=false;")
                .append("function units(){return [].slice.call(g.querySelectorAll('.r,.ir'))}")
                .append("function ix(e){return +e.closest('[data-i]').dataset.i}")
                .append("function op(e){if(!busy)MTG.open(ix(e));}")
                .append("function md(b,m){var r=b.closest('.r');r.querySelector('.d').classList.toggle('on',m=='d');r.querySelector('.p').classList.toggle('on',m=='m');MTG.mode(ix(b),m);}")
                .append("function B(t,f,c){var b=document.createElement('button');b.textContent=t;b.onclick=f;if(c)b.className=c;return b}")
                // Inputs scroll into view once the keyboard is up.
                .append("function I(p){var i=document.createElement('input');i.placeholder=p;")
                .append("i.onfocus=function(){MTG.kb();setTimeout(function(){i.scrollIntoView({block:'center'})},300)};return i}")
                .append("function hide(){D.style.display='none'}")
                .append("function show(t,n){P.innerHTML='';var h=document.createElement('h2');h.textContent=t;P.appendChild(h);n.forEach(function(x){P.appendChild(x)});P.appendChild(B('Отказ',hide,'x'));D.style.display='flex'}")
                .append("function add(){if(busy)return;show('Какво да добавя?',[B('Плочка (сайт)',site),B('Приложение от телефона',apps),B('Контакт за обаждане',function(){hide();MTG.contact()})])}")
                .append("function site(){var n=I('Име (напр. Netflix)'),u=I('Адрес (напр. netflix.com)');show('Нова плочка',[n,u,B('Добави',function(){if(n.value&&u.value)MTG.addSite(n.value,u.value)},'ok')]);n.focus()}")
                .append("function edit(d){var i=+d.dataset.i,n=I('Име'),u=d.dataset.url!=null?I('Адрес'):null;n.value=d.dataset.name;var l=[n];if(u){u.value=d.dataset.url;l.push(u);}l.push(B('Запази',function(){if(n.value.trim())MTG.edit(i,n.value,u?u.value:'')},'ok'));l.push(B('Изтрий',function(){MTG.remove(i)},'del'));show(u?'Редактирай плочката':'Редактирай',l)}")
                .append("function apps(){var a=JSON.parse(MTG.apps()),q=I('Търси приложение…'),l=document.createElement('div');l.className='l';")
                .append("function fill(){var f=q.value.trim().toLowerCase();l.innerHTML='';a.forEach(function(x){if(!f||x[0].toLowerCase().indexOf(f)>=0||x[1].toLowerCase().indexOf(f)>=0)l.appendChild(B(x[0],function(){MTG.addApp(x[0],x[1])}))});if(!l.children.length){var e=document.createElement('div');e.textContent='Няма такова приложение';e.style.cssText='color:#b4bfd0;padding:8px 4px';l.appendChild(e)}}q.addEventListener('input',fill);fill();show('Избери приложение',[q,l]);q.focus()}")
                // ---- Pages: tiles are packed into rows (several per row when wide)
                // and rows into pages that fit the available height.
                .append("var WIDE=false,PG=1;")
                .append("function natural(u){if(u.classList.contains('ir')||u.classList.contains('ra'))return 1e9;return u.getBoundingClientRect().width}")
                .append("function pack(){var it=[].slice.call(g.querySelectorAll('.r,.ir,.ra')),rows=[],cur=null,cw=0,full=g.clientWidth-28,gp=10;")
                // When wide, icon rows come first.
                .append("if(WIDE)it=it.filter(function(u){return u.classList.contains('ir')}).concat(it.filter(function(u){return !u.classList.contains('ir')}));")
                .append("it.forEach(function(u){var w=natural(u);if(!WIDE||w>=1e9){rows.push([u]);cur=null;return;}if(!cur||cw+gp+w>full){cur=[];rows.push(cur);cw=w;}else cw+=gp+w;cur.push(u);});")
                .append("var keep=g.scrollLeft;[].slice.call(g.querySelectorAll('.pg')).forEach(function(p){p.dataset.old=1});var pages=[];")
                .append("var land=innerWidth>innerHeight&&innerHeight<600,gap=land?8:12,room=g.clientHeight-(land?12:24),p=null,used=0;")
                .append("rows.forEach(function(r){var h=0;r.forEach(function(u){[].forEach.call(u.querySelectorAll('.t,.m,.ic,.a'),function(x){h=Math.max(h,x.getBoundingClientRect().height)})});")
                .append("if(!p||(used>0&&used+gap+h>room)){p=document.createElement('div');p.className='pg';g.appendChild(p);pages.push(p);used=0;}else if(used>0)used+=gap;used+=h;var rw=document.createElement('div');rw.className='rw';p.appendChild(rw);r.forEach(function(u){rw.appendChild(u)})});")
                .append("[].slice.call(g.querySelectorAll('.pg[data-old]')).forEach(function(p){p.remove()});g.scrollLeft=keep;return pages.length}")
                .append("var F=document.querySelector('footer'),H=document.querySelector('.hd'),W=0,")
                .append("AL=document.getElementById('al'),AR=document.getElementById('ar');")
                .append("function lay(){var land=innerWidth>innerHeight&&innerHeight<600;")
                // Landscape phones move the credit into the header.
                .append("var T=document.getElementById('hb');if(land&&F.parentNode!==H){H.insertBefore(F,T);}")
                .append("else if(!land&&F.parentNode===H){M.parentNode.insertBefore(F,M);}")
                .append("if(W!=innerWidth){W=innerWidth;g.scrollLeft=0;}WIDE=innerWidth>innerHeight||g.clientWidth>=560;")
                .append("document.body.classList.toggle('wide',WIDE);PG=pack();M.innerHTML='';")
                .append("if(PG>1&&!WIDE)for(var i=0;i<PG;i++)M.appendChild(document.createElement('i'));more();}")
                .append("function cur(){return Math.min(PG-1,Math.max(0,Math.round(g.scrollLeft/Math.max(1,g.clientWidth))))}")
                .append("function go(d){var p=(cur()+d+PG)%PG;g.scrollTo({left:p*g.clientWidth,behavior:'smooth'})}")
                .append("function arrows(){if(!WIDE||PG<2){AL.style.display=AR.style.display='none';return;}")
                .append("AL.style.display=AR.style.display='flex';var pg=g.querySelectorAll('.pg')[cur()],wr=g.parentNode.getBoundingClientRect(),")
                .append("l=1e9,r=-1e9,t=1e9,b=-1e9;if(pg)[].forEach.call(pg.querySelectorAll('.ir .is,.ir .gr:first-child'),function(x){var q=x.getBoundingClientRect();")
                .append("l=Math.min(l,q.left);r=Math.max(r,q.right);t=Math.min(t,q.top);b=Math.max(b,q.bottom)});")
                .append("var s=AL.offsetWidth||46,y,xl,xr;if(l<1e9){y=(t+b)/2-wr.top-s/2;xl=l-wr.left-s-12;xr=r-wr.left+12+28;}")
                .append("else{y=wr.height/2-s/2;xl=4;xr=wr.width-s-4;}AL.style.top=AR.style.top=Math.max(0,y)+'px';")
                .append("AL.style.left=Math.max(2,xl)+'px';AR.style.left=Math.min(wr.width-s-2,xr)+'px';}")
                .append("var st;function more(){var d=M.children,p=cur();for(var i=0;i<d.length;i++)d[i].className=i==p?'on':'';")
                .append("clearTimeout(st);st=setTimeout(arrows,120);}")
                .append("g.addEventListener('scroll',more);var rt;window.addEventListener('resize',function(){clearTimeout(rt);rt=setTimeout(function(){lay();setTimeout(lay,350)},180)});lay();")
                // ---- Drag to reorder: hold a tile, an icon or an icon row's grip ----
                .append("(function(){var tm,drag=null,sx,sy,o0;")
                .append("function ord(){var o=[];units().forEach(function(x){if(x.classList.contains('r'))o.push(x.dataset.i);")
                .append("else if(x.classList.contains('ir'))[].forEach.call(x.querySelectorAll('.ic'),function(c){o.push(c.dataset.i)})});return o.join(',')}")
                .append("g.addEventListener('touchstart',function(e){var ic=e.target.closest('.ic'),gr=e.target.closest('.gr'),")
                .append("u=ic||(gr&&gr.closest('.ir'))||e.target.closest('.r');if(!u)return;")
                .append("var t=e.touches[0];sx=t.clientX;sy=t.clientY;clearTimeout(tm);")
                .append("tm=setTimeout(function(){drag=u;busy=true;o0=ord();u.classList.add('drag');},gr?150:450);},{passive:true});")
                .append("g.addEventListener('touchmove',function(e){var t=e.touches[0];")
                .append("if(!drag){if(Math.abs(t.clientX-sx)+Math.abs(t.clientY-sy)>12)clearTimeout(tm);return;}")
                .append("e.preventDefault();if(t.clientX>innerWidth-50)g.scrollLeft+=14;else if(t.clientX<50)g.scrollLeft-=14;")
                .append("var el=document.elementFromPoint(t.clientX,t.clientY);")
                .append("if(drag.classList.contains('ic')){var c=el&&el.closest('.ic');if(c&&c!==drag){var p=c.parentNode,s=[].slice.call(p.children);")
                .append("if(drag.parentNode===p&&s.indexOf(drag)<s.indexOf(c))p.insertBefore(drag,c.nextSibling);else p.insertBefore(drag,c);}}")
                .append("else{var r=el&&el.closest('.r,.ir');if(r&&r!==drag){var k=units();if(k.indexOf(drag)<k.indexOf(r))r.parentNode.insertBefore(drag,r.nextSibling);else r.parentNode.insertBefore(drag,r);pack();}}},{passive:false});")
                .append("function end(){clearTimeout(tm);if(!drag)return;var d=drag;d.classList.remove('drag');drag=null;")
                .append("var o=ord();if(o===o0){if(d.dataset.i!=null)edit(d);}else{MTG.reorder(o);location.reload();}")
                .append("setTimeout(function(){busy=false},80);}")
                .append("g.addEventListener('touchend',end);g.addEventListener('touchcancel',end);})();")
                // ---- The guided tour ----
                .append("var TE=null,TQ,TL=[],TI=0,TR=document.getElementById('tr'),HO=document.getElementById('ho'),BB=document.getElementById('bb');")
                .append("var PH=").append(phone ? "true" : "false").append(";")
                // Steps: [selector, text] or [selector, text, text when the target is
                // missing]; null = no target, '@phone' = shown only on the phone.
                .append("var STEPS=[[null,\"\u0417\u0434\u0440\u0430\u0432\u0435\u0439! \u0410\u0437 \u0441\u044a\u043c <b>MAuto</b> \ud83d\ude97 \u0429\u0435 \u0442\u0438 \u043f\u043e\u043a\u0430\u0436\u0430 \u043d\u0430\u0431\u044a\u0440\u0437\u043e \u043a\u0430\u043a \u0440\u0430\u0431\u043e\u0442\u0438 <b>MarinAuto</b>. \u041c\u043e\u0436\u0435\u0448 \u0434\u0430 \u043c\u0435 \u0438\u0437\u0432\u0438\u043a\u0430\u0448 \u043e\u0442\u043d\u043e\u0432\u043e \u043f\u043e \u0432\u0441\u044f\u043a\u043e \u0432\u0440\u0435\u043c\u0435 \u2013 \u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043c\u0435 \u0433\u043e\u0440\u0435 \u0434\u043e \u0437\u0430\u0433\u043b\u0430\u0432\u0438\u0435\u0442\u043e.\"],")
                .append("[\".r .t\",\"\u0422\u043e\u0432\u0430 \u0435 <b>\u043f\u043b\u043e\u0447\u043a\u0430 \u0437\u0430 \u0441\u0430\u0439\u0442</b>. \u0414\u043e\u043a\u043e\u0441\u043d\u0438 \u044f \u0438 \u0441\u0430\u0439\u0442\u044a\u0442 \u0441\u0435 \u043e\u0442\u0432\u0430\u0440\u044f \u043d\u0430 \u0435\u043a\u0440\u0430\u043d\u0430. <b>\u0417\u0430\u0434\u0440\u044a\u0436 \u0438 \u043f\u043b\u044a\u0437\u043d\u0438</b>, \u0437\u0430 \u0434\u0430 \u044f \u043f\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0448. <b>\u0417\u0430\u0434\u0440\u044a\u0436 \u0438 \u043f\u0443\u0441\u043d\u0438</b> \u043d\u0430 \u043c\u044f\u0441\u0442\u043e \u2013 \u043c\u043e\u0436\u0435\u0448 \u0434\u0430 \u044f \u043f\u0440\u0435\u0438\u043c\u0435\u043d\u0443\u0432\u0430\u0448, \u0434\u0430 \u0441\u043c\u0435\u043d\u0438\u0448 \u0430\u0434\u0440\u0435\u0441\u0430 \u0438\u043b\u0438 \u0434\u0430 \u044f \u0438\u0437\u0442\u0440\u0438\u0435\u0448.\", \"\u0421\u0430\u0439\u0442\u043e\u0432\u0435\u0442\u0435 \u0441\u0442\u043e\u044f\u0442 \u0442\u0443\u043a \u043a\u0430\u0442\u043e <b>\u043f\u043b\u043e\u0447\u043a\u0438</b>. \u0414\u043e\u043a\u043e\u0441\u0432\u0430\u0448 \u043f\u043b\u043e\u0447\u043a\u0430 \u0438 \u0441\u0430\u0439\u0442\u044a\u0442 \u0441\u0435 \u043e\u0442\u0432\u0430\u0440\u044f. \u0417\u0430\u0434\u044a\u0440\u0436\u0438\u0448 \u043b\u0438 \u044f, \u043c\u043e\u0436\u0435\u0448 \u0434\u0430 \u044f \u043f\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0448, \u043f\u0440\u0435\u0438\u043c\u0435\u043d\u0443\u0432\u0430\u0448 \u0438\u043b\u0438 \u0438\u0437\u0442\u0440\u0438\u0435\u0448.\"],")
                .append("[\".r .m.d\",\"\ud83d\udda5 <b>\u041a\u043e\u043c\u043f\u044e\u0442\u044a\u0440\u0435\u043d \u0440\u0435\u0436\u0438\u043c</b> \u2013 \u0441\u0430\u0439\u0442\u044a\u0442 \u0441\u0435 \u043e\u0442\u0432\u0430\u0440\u044f \u043a\u0430\u0442\u043e \u043d\u0430 \u043a\u043e\u043c\u043f\u044e\u0442\u044a\u0440, \u0432 \u043f\u044a\u043b\u043d\u0430\u0442\u0430 \u0441\u0438 \u0432\u0435\u0440\u0441\u0438\u044f. \u041f\u043e\u0434\u0445\u043e\u0434\u044f\u0449 \u0437\u0430 EON, \u0411\u0443\u043b\u0441\u0430\u0442 \u0438 \u0434\u0440\u0443\u0433\u0438 \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u0438\u0438, \u043a\u043e\u0438\u0442\u043e \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438\u0441\u043a\u0430\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u0442\u043e \u0441\u0438.\"],")
                .append("[\".r .m.p\",\"\ud83d\udcf1 <b>\u041c\u043e\u0431\u0438\u043b\u0435\u043d \u0440\u0435\u0436\u0438\u043c</b> \u2013 \u0441\u0430\u0439\u0442\u044a\u0442 \u0441\u0435 \u043e\u0442\u0432\u0430\u0440\u044f \u043a\u0430\u0442\u043e \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d: \u043f\u043e-\u0435\u0434\u044a\u0440 \u0438 \u043f\u043e-\u043e\u043f\u0440\u043e\u0441\u0442\u0435\u043d. \u0418\u0437\u0431\u043e\u0440\u044a\u0442 \u0441\u0435 \u043f\u043e\u043c\u043d\u0438 \u0437\u0430 \u0432\u0441\u044f\u043a\u0430 \u043f\u043b\u043e\u0447\u043a\u0430 \u043f\u043e\u043e\u0442\u0434\u0435\u043b\u043d\u043e.\"],")
                .append("[\".a\",\"\u0421 <b>+</b> \u0434\u043e\u0431\u0430\u0432\u044f\u0448: \u043d\u043e\u0432\u0430 <b>\u043f\u043b\u043e\u0447\u043a\u0430 \u0437\u0430 \u0441\u0430\u0439\u0442</b>, <b>\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043e\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430</b> (Viber, Messenger, WhatsApp\u2026) \u0438\u043b\u0438 <b>\u043a\u043e\u043d\u0442\u0430\u043a\u0442</b> \u0437\u0430 \u0431\u044a\u0440\u0437\u043e \u043e\u0431\u0430\u0436\u0434\u0430\u043d\u0435.\",\"\"],")
                .append("[\".ir\",\"\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u0442\u0430 \u0438 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0438\u0442\u0435 \u0441\u0442\u043e\u044f\u0442 \u043d\u0430 \u0440\u0435\u0434 \u043a\u0430\u0442\u043e \u0438\u043a\u043e\u043d\u043a\u0438. <b>Viber, Messenger</b> \u0438 \u0434\u0440. \u043e\u0442\u0432\u0430\u0440\u044f\u0442 \u0447\u0430\u0442\u043e\u0432\u0435\u0442\u0435 \u043d\u0430\u043f\u0440\u0430\u0432\u043e \u0432 \u043a\u043e\u043b\u0430\u0442\u0430, \u0430 <b>\u043a\u043e\u043d\u0442\u0430\u043a\u0442</b> \u0441\u0435 \u043d\u0430\u0431\u0438\u0440\u0430 \u0441 \u0435\u0434\u043d\u043e \u0434\u043e\u043a\u043e\u0441\u0432\u0430\u043d\u0435. \u0418\u043a\u043e\u043d\u043a\u0430 \u0441\u0435 \u043c\u0435\u0441\u0442\u0438, \u043a\u0430\u0442\u043e \u044f \u0437\u0430\u0434\u044a\u0440\u0436\u0438\u0448 \u0438 \u043f\u043b\u044a\u0437\u043d\u0435\u0448, \u0430 \u0446\u0435\u043b\u0438\u044f\u0442 \u0440\u0435\u0434 \u2013 \u0437\u0430 \u0442\u043e\u0447\u043a\u0438\u0442\u0435 \u0432\u043b\u044f\u0432\u043e.\", \"\u041a\u0430\u0442\u043e \u0434\u043e\u0431\u0430\u0432\u0438\u0448 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0438 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0438 \u0441 <b>+</b>, \u0442\u0435 \u0437\u0430\u0441\u0442\u0430\u0432\u0430\u0442 \u043d\u0430 \u0440\u0435\u0434 \u043a\u0430\u0442\u043e \u0438\u043a\u043e\u043d\u043a\u0438. <b>Viber, Messenger</b> \u0438 \u0434\u0440. \u043e\u0442\u0432\u0430\u0440\u044f\u0442 \u0447\u0430\u0442\u043e\u0432\u0435\u0442\u0435 \u043d\u0430\u043f\u0440\u0430\u0432\u043e \u0432 \u043a\u043e\u043b\u0430\u0442\u0430, \u0430 <b>\u043a\u043e\u043d\u0442\u0430\u043a\u0442</b> \u0441\u0435 \u043d\u0430\u0431\u0438\u0440\u0430 \u0441 \u0435\u0434\u043d\u043e \u0434\u043e\u043a\u043e\u0441\u0432\u0430\u043d\u0435.\"],")
                .append("[\"#ar|#ds i\",\"\u041a\u043e\u0433\u0430\u0442\u043e \u0432\u0441\u0438\u0447\u043a\u043e \u043d\u0435 \u0441\u0435 \u0441\u044a\u0431\u0438\u0440\u0430 \u043d\u0430 \u0435\u0434\u0438\u043d \u0435\u043a\u0440\u0430\u043d, \u0438\u043c\u0430 \u043e\u0449\u0435 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0438. \u041f\u0440\u0435\u0432\u044a\u0440\u0442\u0430\u0448 \u0441\u044a\u0441 \u0441\u0442\u0440\u0435\u043b\u043a\u0438\u0442\u0435 <b>\u2039 \u203a</b> \u0438\u043b\u0438 \u0441 \u043f\u043b\u044a\u0437\u0433\u0430\u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u0430\u043d\u0438.\"],")
                .append("[\"#hb\",\"<b>?</b> \u2013 \u0435\u0434\u043d\u043e\u043a\u0440\u0430\u0442\u043d\u0430\u0442\u0430 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043d\u0430 Android Auto. <b>\u2261</b> \u2013 \u043c\u0435\u043d\u044e\u0442\u043e \u0441 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f\u0442\u0430: \u0438\u0437\u0432\u0435\u0441\u0442\u0438\u044f, \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d, \u043e\u0431\u0430\u0436\u0434\u0430\u043d\u0438\u044f, \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0432\u0438\u0434\u0435\u043e \u0432 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435.\"],")
                .append("[\"@phone\",\"\ud83d\ude97 \u041a\u0430\u043a\u0432\u043e\u0442\u043e \u043d\u0430\u043f\u0438\u0448\u0435\u0448 \u0432 \u043b\u0435\u043d\u0442\u0430\u0442\u0430 \u0437\u0430 \u0430\u0434\u0440\u0435\u0441 \u0442\u0443\u043a \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430, \u0441\u0435 \u043e\u0442\u0432\u0430\u0440\u044f <b>\u0438 \u043d\u0430 \u0435\u043a\u0440\u0430\u043d\u0430 \u0432 \u043a\u043e\u043b\u0430\u0442\u0430</b>, \u0430\u043a\u043e MarinAuto \u0435 \u043e\u0442\u0432\u043e\u0440\u0435\u043d \u0442\u0430\u043c.\"],")
                .append("[\"#dk\",\"\u0414\u043e\u043b\u0443 \u0435 \u043b\u0435\u043d\u0442\u0430\u0442\u0430 \u0441 \u0431\u0443\u0442\u043e\u043d\u0438: <b>\u2302</b> \u043d\u0430\u0447\u0430\u043b\u043e, <b>\u2039 \u203a</b> \u043d\u0430\u0437\u0430\u0434 \u0438 \u043d\u0430\u043f\u0440\u0435\u0434, \u043f\u043e\u043b\u0435 \u0437\u0430 \u0430\u0434\u0440\u0435\u0441 \u0438\u043b\u0438 \u0442\u044a\u0440\u0441\u0435\u043d\u0435, <b>\u2606</b> \u043b\u044e\u0431\u0438\u043c\u0438, <b>\u27f3</b> \u043f\u0440\u0435\u0437\u0430\u0440\u0435\u0436\u0434\u0430\u043d\u0435, <b>\u2328</b> \u043a\u043b\u0430\u0432\u0438\u0430\u0442\u0443\u0440\u0430, <b>\ud83d\uddfa</b> \u043a\u0430\u0440\u0442\u0430, <b>\ud83d\udcac</b> \u0441\u044a\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0438 <b>\u2699</b> \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438.\",\"\"],")
                .append("[null,\"\u279c <b>\u041f\u043b\u0430\u0432\u0430\u0449\u0430\u0442\u0430 \u0441\u0442\u0440\u0435\u043b\u043a\u0430</b> \u2013 \u043a\u043e\u0433\u0430\u0442\u043e \u043e\u0442\u0432\u043e\u0440\u0438\u0448 \u0441\u0430\u0439\u0442, \u043b\u0435\u043d\u0442\u0430\u0442\u0430 \u0441 \u0431\u0443\u0442\u043e\u043d\u0438\u0442\u0435 \u0441\u0435 \u043f\u0440\u0438\u0431\u0438\u0440\u0430 \u0432 \u0441\u0442\u0440\u0435\u043b\u043a\u0430. \u0414\u043e\u043a\u043e\u0441\u043d\u0438 \u044f \u0438 \u043b\u0435\u043d\u0442\u0430\u0442\u0430 \u0438\u0437\u043b\u0438\u0437\u0430. \u041f\u043b\u044a\u0437\u043d\u0438 \u044f, \u043a\u044a\u0434\u0435\u0442\u043e \u0442\u0438 \u0435 \u0443\u0434\u043e\u0431\u043d\u043e. \u0421\u043b\u0435\u0434 5 \u0441\u0435\u043a\u0443\u043d\u0434\u0438 \u0441\u0442\u0440\u0435\u043b\u043a\u0430\u0442\u0430 \u0441\u0435 \u0441\u043a\u0440\u0438\u0432\u0430 \u2013 <b>\u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043a\u044a\u0434\u0435\u0442\u043e \u0438 \u0434\u0430 \u0435</b> \u043f\u043e \u0435\u043a\u0440\u0430\u043d\u0430 \u0438 \u0442\u044f \u0441\u0435 \u0432\u0440\u044a\u0449\u0430.\"],")
                .append("[null,\"\ud83d\udcac <b>\u0421\u044a\u043e\u0431\u0449\u0435\u043d\u0438\u044f</b> \u2013 \u0447\u0430\u0442\u043e\u0432\u0435\u0442\u0435 \u043e\u0442 Viber, Messenger \u0438 \u0434\u0440. \u0438\u0437\u0433\u043b\u0435\u0436\u0434\u0430\u0442 \u043a\u0430\u0442\u043e \u0432\u044a\u0432 Viber \u0438 \u0430\u0437 \u0433\u0438 \u0447\u0435\u0442\u0430 \u043d\u0430 \u0433\u043b\u0430\u0441 \u043d\u0430 \u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438. \u041e\u0442\u0433\u043e\u0432\u0430\u0440\u044f\u0448 \u0441 <b>\ud83c\udfa4</b>: \u043a\u0430\u0437\u0432\u0430\u0448 \u0442\u0435\u043a\u0441\u0442\u0430 \u0438 \u043d\u0430\u0442\u0438\u0441\u043a\u0430\u0448 <b>\u27a4</b>.<br>\u041f\u044a\u0440\u0432\u043e \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430: \u043c\u0435\u043d\u044e <b>\u2261</b> \u0433\u043e\u0440\u0435 \u2192 \u201e\u0414\u043e\u0441\u0442\u044a\u043f \u0434\u043e \u0438\u0437\u0432\u0435\u0441\u0442\u0438\u044f\u0442\u0430\u201c \u0438 \u201e\u0420\u0430\u0437\u0440\u0435\u0448\u0438 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0430\u201c.\"],")
                .append("[null,\"\ud83d\uddfa <b>\u041a\u0430\u0440\u0442\u0430</b> (\u0441\u0430\u043c\u043e \u043f\u0440\u0438 \u0445\u043e\u0440\u0438\u0437\u043e\u043d\u0442\u0430\u043b\u0435\u043d \u0435\u043a\u0440\u0430\u043d) \u2013 \u0438\u0437\u043b\u0438\u0437\u0430 \u0432\u0434\u044f\u0441\u043d\u043e, \u0430 \u0432\u0438\u0434\u0435\u043e\u0442\u043e \u043f\u0440\u043e\u0434\u044a\u043b\u0436\u0430\u0432\u0430 \u0432\u043b\u044f\u0432\u043e. \u041f\u043e\u043a\u0430\u0437\u0432\u0430 \u043a\u044a\u0434\u0435 \u0441\u0442\u0435, \u0441\u0438\u0433\u043d\u0430\u043b\u0438\u0442\u0435 \u043e\u0442 <b>Waze</b>, \u043a\u0430\u043c\u0435\u0440\u0438\u0442\u0435 \u0438 <b>\u043e\u0442\u0441\u0435\u0447\u043a\u0438\u0442\u0435 \u0437\u0430 \u0441\u0440\u0435\u0434\u043d\u0430 \u0441\u043a\u043e\u0440\u043e\u0441\u0442</b> \u2013 \u0432 \u043e\u0442\u0441\u0435\u0447\u043a\u0430 \u043a\u0430\u0437\u0432\u0430\u043c \u0441\u0440\u0435\u0434\u043d\u0430\u0442\u0430 \u0442\u0438 \u0441\u043a\u043e\u0440\u043e\u0441\u0442 \u0438 \u043a\u043e\u0433\u0430 \u0434\u0430 \u043d\u0430\u043c\u0430\u043b\u0438\u0448. \u0421 \u0447\u0435\u0440\u0432\u0435\u043d\u043e\u0442\u043e <b>\ud83d\udce3</b> \u043d\u0430 \u043a\u0430\u0440\u0442\u0430\u0442\u0430 \u043f\u043e\u0434\u0430\u0432\u0430\u0448 \u0441\u0438\u0433\u043d\u0430\u043b \u0437\u0430 \u043f\u043e\u043b\u0438\u0446\u0438\u044f, \u043a\u0430\u043c\u0435\u0440\u0430, \u043a\u0430\u0442\u0430\u0441\u0442\u0440\u043e\u0444\u0430 \u0438\u043b\u0438 \u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442 \u2013 \u0432\u0438\u0436\u0434\u0430\u0442 \u0433\u043e \u0438 \u0447\u0443\u0432\u0430\u0442 \u0432\u0441\u0438\u0447\u043a\u0438 \u0441 MarinAuto. \u041a\u0440\u044a\u0433\u043b\u043e\u0442\u043e \u0431\u0443\u0442\u043e\u043d\u0447\u0435 \u0441 \u043a\u0430\u0440\u0442\u0430\u0442\u0430 \u0441\u0435 \u043c\u0435\u0441\u0442\u0438 \u0441 \u043f\u043b\u044a\u0437\u0433\u0430\u043d\u0435: \u043d\u0430\u0442\u0438\u0441\u043a\u0430\u0448 \u0433\u043e \u0432\u0435\u0434\u043d\u044a\u0436 \u2013 \u043a\u0430\u0440\u0442\u0430\u0442\u0430 \u0438\u0437\u043b\u0438\u0437\u0430 \u0434\u043e \u0432\u0438\u0434\u0435\u043e\u0442\u043e, \u0432\u0442\u043e\u0440\u0438 \u043f\u044a\u0442 \u2013 \u043d\u0430 \u0446\u044f\u043b \u0435\u043a\u0440\u0430\u043d, \u0442\u0440\u0435\u0442\u0438 \u043f\u044a\u0442 \u2013 \u0441\u043a\u0440\u0438\u0432\u0430 \u0441\u0435.\"],")
                .append("[null,\"\u2699 \u0412 <b>\u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438\u0442\u0435</b> \u0441\u0430 \u0433\u043b\u0430\u0441\u044a\u0442, \u0440\u0435\u043a\u043b\u0430\u043c\u0438\u0442\u0435, \u0437\u0430\u043f\u0430\u0437\u0435\u043d\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u0438 \u0438 \u0441\u0438\u0433\u043d\u0430\u043b\u0438\u0442\u0435 \u043e\u0442 Waze. \u041e\u0431\u0430\u0436\u0434\u0430\u043d\u0438\u044f\u0442\u0430, \u0432\u0438\u0434\u0435\u043e\u0442\u043e \u0432 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0438 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u0442\u043e \u0441\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0430\u0432\u0430\u0442 \u043e\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430: \u043c\u0435\u043d\u044e <b>\u2261</b> \u0433\u043e\u0440\u0435.\"],")
                .append("[null,\"\u0422\u043e\u0432\u0430 \u0435! \u041f\u0440\u0438\u044f\u0442\u0435\u043d \u043f\u044a\u0442 \ud83d\ude97\ud83d\udca8 \u0410\u043a\u043e \u0437\u0430\u0431\u0440\u0430\u0432\u0438\u0448 \u043d\u0435\u0449\u043e \u2013 \u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043c\u0435 \u0433\u043e\u0440\u0435 \u0434\u043e \u0437\u0430\u0433\u043b\u0430\u0432\u0438\u0435\u0442\u043e.\"]];")
                // First visible match among '|'-separated selectors; for a page dot
                // the whole dot row is the target.
                .append("function tfind(sel){var a=sel.split('|');for(var i=0;i<a.length;i++){var e=document.querySelector(a[i]); if(e&&e.offsetWidth>0&&e.offsetHeight>0&&getComputedStyle(e).display!='none')return a[i]=='#ds i'?e.parentNode:e;}return null}")
                // The step list is built from the targets visible right now.
                .append("function tour(){if(busy)return;hide();try{localStorage.setItem('tourSeen','1')}catch(x){}document.getElementById('hp').classList.remove('new');")
                .append(" TL=[];STEPS.forEach(function(x){if(!x[0]){TL.push([null,x[1]]);return;}if(x[0]=='@phone'){if(PH)TL.push([null,x[1]]);return;} var e=tfind(x[0]);if(e)TL.push([x[0],x[1]]);else if(x.length>2)TL.push([null,x[2]||x[1]]);}); TI=0;TR.style.display='block';tshow();}")
                .append("function tend(){TR.style.display='none';g.scrollTo({left:0});TA=null;")
                .append("var b=document.getElementById('tb');b.innerHTML='&#8249; Назад';b.onclick=function(){tgo(-1)};}")
                // tnote reuses the tour overlay for a single note; the forward
                // button runs fn.
                .append("var TA=null;function tnote(t,ok,fn){TL=[[null,t]];TI=0;TA=fn;TR.style.display='block';tshow();")
                .append(" var b=document.getElementById('tb');b.style.visibility='visible';b.innerHTML='По-късно';")
                .append(" document.getElementById('tf').innerHTML=ok;document.getElementById('tn').textContent='';}")
                .append("function tact(d){if(TA){var f=TA;if(d>0)f();tend();return true}return false}")
                .append("function tgo(d){if(tact(d))return;TI+=d;if(TI>=TL.length){tend();return;}if(TI<0)TI=0;tshow();}")
                // Scroll the target's page into view, then place spotlight and bubble.
                .append("function tshow(){var x=TL[TI],e=x[0]?tfind(x[0]):null;")
                .append(" if(e){var pg=e.closest('.pg');if(pg){var k=[].indexOf.call(g.querySelectorAll('.pg'),pg);if(k>=0)g.scrollLeft=k*g.clientWidth;}}")
                .append(" document.getElementById('tx').innerHTML=x[1];document.getElementById('tn').textContent=(TI+1)+' / '+TL.length;")
                .append(" document.getElementById('tb').style.visibility=TI?'visible':'hidden';")
                .append(" document.getElementById('tf').innerHTML=TI==TL.length-1?'Готово 👍':'Напред &#8250;';")
                .append(" TE=e;setTimeout(function(){tplace(TE)},e?60:0);}")
                // Spotlight on the target; the bubble goes below, above or beside it,
                // staying above the bottom bar.
                .append("function tplace(e){var W=innerWidth,VH=innerHeight,DK=document.getElementById('dk'),p=8,bw=BB.offsetWidth,bh=BB.offsetHeight,x,y;")
                .append(" var H=Math.min(VH,DK.getBoundingClientRect().top);if(H<bh+40)H=VH;")
                .append(" if(!e){HO.style.cssText='left:'+W/2+'px;top:'+H/2+'px;width:0;height:0;opacity:1';")
                .append("  BB.style.left=Math.round((W-bw)/2)+'px';BB.style.top=Math.round(Math.max(8,(H-bh)/2))+'px';return;}")
                .append(" var r=e.getBoundingClientRect(),L=Math.max(4,r.left-p),T=Math.max(4,r.top-p),R=Math.min(W-4,r.right+p),B=Math.min(VH-4,r.bottom+p);")
                .append(" HO.style.cssText='left:'+L+'px;top:'+T+'px;width:'+(R-L)+'px;height:'+(B-T)+'px;opacity:1';")
                .append(" var g2=12,cx=(L+R)/2,cy=(T+B)/2,b2=Math.min(B,H);")
                .append(" if(H-b2>=bh+g2){y=b2+g2;x=cx-bw/2;}else if(T>=bh+g2){y=T-g2-bh;x=cx-bw/2;}")
                .append(" else if(W-R>=bw+g2){x=R+g2;y=cy-bh/2;}else if(L>=bw+g2){x=L-g2-bw;y=cy-bh/2;}")
                .append(" else{x=cx-bw/2;y=cy<H/2?H-bh-8:8;}")
                .append(" BB.style.left=Math.round(Math.max(8,Math.min(W-bw-8,x)))+'px';BB.style.top=Math.round(Math.max(8,Math.min(H-bh-8,y)))+'px';}")
                .append("g.addEventListener('scroll',function(){if(TR.style.display=='block'&&TE){clearTimeout(TQ);TQ=setTimeout(function(){tplace(TE)},90)}});")
                .append("window.addEventListener('resize',function(){if(TR.style.display=='block')setTimeout(function(){tshow()},400)});")
                // The mascot hops until the tour has been opened once.
                .append("try{if(!localStorage.getItem('tourSeen'))document.getElementById('hp').classList.add('new')}catch(x){}")
                // On the phone, offer notification access at most every 12 hours
                // until it is granted.
                .append("try{if(PH&&!MTG.notif()){var nl=+(localStorage.getItem('notifLater')||0);")
                .append("if(Date.now()-nl>12*3600e3)setTimeout(function(){tnote('Здравей! Аз съм <b>MAuto</b> 🚗 За да виждаш съобщенията от <b>Viber, WhatsApp, Messenger</b> и др. в колата като чат, включи <b>Достъп до известията</b> за MarinAuto.','Включи',function(){MTG.notifOpen()});document.getElementById('tb').onclick=function(){try{localStorage.setItem('notifLater',''+Date.now())}catch(x){}tend()};},700)}}catch(x){}")
                .append("</script></body></html>");
        // Nothing is cached: each call re-reads the links and redraws app icons through iconData.
        // On the phone, when MTG.notif() is false, the script shows a single note 700ms after
        // load. Its forward button calls MTG.notifOpen, and its later button stores the time in
        // localStorage. The note then stays away for 12 hours (12*3600e3 ms). tend() closes the
        // overlay, scrolls back to the first page and restores the back button's normal behaviour.
        return s.toString();
    }

    /**
     * SVG and these icon strings are constant expressions, so they are compile-time constants.
     * Declaring them after homeHtml does not change the values it reads.
     */
    private static final String ICON_DESK = SVG
            + "<rect x='3' y='4' width='18' height='12' rx='2'/><path d='M8 20h8M12 16v4'/></svg>";
    /**
     * The rounded rectangle and the short stroke near its bottom form the phone glyph on the
     * mobile-mode button; ICON_DESK above is the desktop-mode glyph.
     */
    private static final String ICON_PHONE = SVG
            + "<rect x='7' y='2' width='10' height='20' rx='2'/><path d='M11 18h2'/></svg>";
    // Six-dot drag grip.
    private static final String ICON_GRIP = SVG
            + "<circle cx='9' cy='6' r='1'/><circle cx='15' cy='6' r='1'/>"
            + "<circle cx='9' cy='12' r='1'/><circle cx='15' cy='12' r='1'/>"
            + "<circle cx='9' cy='18' r='1'/><circle cx='15' cy='18' r='1'/></svg>";

}
