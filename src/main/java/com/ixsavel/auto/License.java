package com.ixsavel.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Пробен период и отключване с код, обвързан с устройството. */
public final class License {

    /** 3 дни пробен период. */
    public static final long TRIAL_MS = 3L * 24 * 3_600_000;

    /** Връзка за плащане по подразбиране. */
    static final String REVOLUT = "https://checkout.revolut.com/pay/YOUR_PAYMENT_LINK_ID";
    /** Сървър за пробния период. */
    static final String SERVER = System.getProperty("trial", "https://licensing.example/wp-json/app/v1/trial");

    private License() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("mtg_lic", Context.MODE_PRIVATE);
    }

    /** Идентификатор на устройството. */
    public static String id(Context c) {
        String a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Codes.deviceId(a == null ? "none" : a);
    }

    /** Дали запазеният код е валиден за устройството. */
    public static boolean unlocked(Context c) {
        return Codes.ok(id(c), sp(c).getString("code", null));
    }

    /** Проверява кода и при успех го запазва. */
    public static boolean unlock(Context c, String code) {
        if (!Codes.ok(id(c), code)) return false;
        // What is stored is the code computed for this device id, not the typed text. unlocked()
        // checks it against id(c) on every call.
        sp(c).edit().putString("code", Codes.code(id(c))).apply();
        return true;
    }

    /** Текущо време, което не се връща назад, ако часовникът бъде върнат. */
    private static long now(Context c) {
        SharedPreferences p = sp(c);
        // "seen" only moves forward. If the clock is set back, the last seen time is returned, so
        // the trial cannot gain time.
        long now = System.currentTimeMillis(), last = p.getLong("seen", 0);
        if (now > last) p.edit().putLong("seen", now).apply();
        return Math.max(now, last);
    }

    /** Начало на пробния период; записва се при първото извикване. */
    private static long start(Context c) {
        SharedPreferences p = sp(c);
        long s = p.getLong("start", 0);
        // A value of 0 means no start yet, so the first call records the current time.
        if (s == 0) p.edit().putLong("start", s = now(c)).apply();
        return s;
    }

    /** Оставащо време в ms; 0 = изтекъл период. */
    public static long left(Context c) {
        if (unlocked(c)) return Long.MAX_VALUE;
        return Math.max(0, start(c) + TRIAL_MS - now(c));
    }

    /** Дали пробният период е изтекъл. */
    public static boolean locked(Context c) {
        return left(c) == 0;
    }

    /** Оставащото време като текст, напр. "3 дни и 7 часа". */
    public static String leftText(long ms) {
        // This rounds up to whole hours. 1 ms gives "1 час". 25 h plus 1 ms gives 26 h, which is
        // "1 ден и 2 часа".
        long m = (ms + 3_599_999) / 3_600_000, d = m / 24, h = m % 24;
        String D = d == 1 ? "1 ден" : d + " дни";
        String H = h == 1 ? "1 час" : h + " часа";
        if (d == 0) return H;
        if (h == 0) return D;
        return D + " и " + H;
    }

    /** {връзка, цена, контакт}; връзки към revolut.me се заменят с връзката по подразбиране. */
    public static String[] pay(Context c) {
        try {
            String pv = sp(c).getString("pay", "{}");
            JSONObject o = new JSONObject(pv);
            String link = o.optString("link", REVOLUT);
            // Any link containing "revolut.me/" falls back to REVOLUT, even when it came from the
            // server.
            if (link.contains("revolut.me/")) link = REVOLUT;
            return new String[]{link, o.optString("price", "25 €"), o.optString("contact", "")};
        } catch (Exception e) { return new String[]{REVOLUT, "25 €", ""}; }
    }

    /** Синхронизира пробния период и данните за плащане със сървъра; накрая винаги вика done. */
    public static void sync(Context c, Runnable done) {
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                HttpURLConnection u = (HttpURLConnection) new URL(
                        SERVER + "?app=marinauto&d=" + id(app).replace("-", "")).openConnection();
                u.setConnectTimeout(8000);
                u.setReadTimeout(8000);
                // Returning early still goes through finally, so done runs. It runs on this worker
                // thread, not the caller's.
                if (u.getResponseCode() != 200) return;
                InputStream in = u.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] t = new byte[4096];
                int n;
                while ((n = in.read(t)) > 0) b.write(t, 0, n);
                in.close();
                JSONObject j = new JSONObject(b.toString("UTF-8"));
                // A missing field gives 0, which the > 0 and > seen checks below ignore.
                long start = j.optLong("start", 0) * 1000L;       // сървърът връща секунди
                long seen  = j.optLong("now", 0) * 1000L;
                SharedPreferences p = sp(app);
                SharedPreferences.Editor e = p.edit();
                // start(app) first records a local start if none exists. The server value can only
                // move the start earlier, never lengthen the trial.
                if (start > 0 && start < start(app)) e.putLong("start", start);   // по-ранното начало печели
                // A server time later than the local one also stops the clock from moving back,
                // through now().
                if (seen > p.getLong("seen", 0)) e.putLong("seen", seen);
                // данните за плащане идват като обект или като JSON низ
                Object payRaw = j.opt("pay");
                if (payRaw instanceof JSONObject)
                    e.putString("pay", payRaw.toString());
                else if (payRaw instanceof String && ((String) payRaw).startsWith("{"))
                    e.putString("pay", (String) payRaw);
                e.apply();
            } catch (Throwable ignored) {
                // без връзка: остават локалните данни
            } finally {
                if (done != null) done.run();
            }
        }).start();
    }
}
