/*
 * Runs one shared TextToSpeech engine in static state, created lazily on the first say or check,
 * with Google's engine preferred when it is installed. Until the engine's init callback fires,
 * texts queue in waiting and check callbacks in checks. The callback then picks Bulgarian or the
 * default locale and drains both lists. Each text is cleaned, split into parts with their own
 * language and framed by silences. Audio focus is requested per text and let go 1.5 s after an
 * utterance finishes with nothing else speaking. The class lock guards the shared state.
 */
package com.ixsavel.auto;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Реч на български (и английски за английските части), с кратки паузи преди и след
 * и временен аудио фокус, който се освобождава след края на изговора.
 */
public final class Speaker {

    public static final String GOOGLE_TTS = "com.google.android.tts";

    // null, докато речта не е инициализирана
    public static volatile Boolean hasBulgarian = null; 
    /**
     * starting covers the gap between building the engine and its callback, so a second say does
     * not build another; ready is set only on success.
     */
    private static boolean ready, starting;
    private static TextToSpeech tts;
    private static final Locale BG = new Locale("bg", "BG");
    private static final List<String> waiting = new ArrayList<>();
    private static final List<Result> checks = new ArrayList<>();

    public interface Result { void done(boolean ok); }

    private Speaker() { }

    private static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    private static final AudioAttributes ATTRS =
            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

    private static AudioManager am;
    private static AudioFocusRequest focus;
    private static final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Runs after speech ends and keeps focus if another utterance has started meanwhile.
     */
    private static final Runnable letGo = () -> {
        synchronized (Speaker.class) {
            if (tts == null || tts.isSpeaking()) return;
            if (am != null && focus != null) am.abandonAudioFocusRequest(focus);
        }
    };

    private static synchronized void start(Context c) {
        if (tts != null || starting) return;
        starting = true;
        Context app = c.getApplicationContext();
        // The word lists load on their own thread, and speech does not wait for them.
        if (!Lang.ready()) new Thread(() -> {
            try {
                Lang.load(app.getAssets().open("bg_words.txt"),
                          app.getAssets().open("en_words.txt"));
            } catch (Exception ignored) { }
        }, "word-lists").start();
        if (am == null) {
            am = app.getSystemService(AudioManager.class);
            // Transient focus that may duck lets other audio lower its volume rather than stop.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(ATTRS).build();
        }
        TextToSpeech.OnInitListener onInit = status -> {
            synchronized (Speaker.class) {
                starting = false;
                // On failure, queued texts are dropped and callers get false; the engine is shut
                // down and tts cleared so the next say tries again.
                if (status != TextToSpeech.SUCCESS) {
                    if (tts != null) tts.shutdown();
                    tts = null;
                    hasBulgarian = false;
                    waiting.clear();
                    for (Result cb : checks) cb.done(false);
                    checks.clear();
                    return;
                }
                int r = tts.setLanguage(BG);
                // Missing data or an unsupported language both count as having no Bulgarian voice.
                hasBulgarian = (r != TextToSpeech.LANG_MISSING_DATA
                        && r != TextToSpeech.LANG_NOT_SUPPORTED);
                if (!hasBulgarian) tts.setLanguage(Locale.getDefault());   // без български глас – езикът по подразбиране
                tts.setAudioAttributes(ATTRS);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    // Finishing or failing schedules release. The closing silence is the last
                    // utterance of a text, so focus outlasts the words.
                    @Override public void onDone(String id) { release(); }
                    @Override public void onError(String id) { release(); }
                });
                ready = true;
                for (Result cb : checks) cb.done(hasBulgarian);
                checks.clear();
                // Queued texts are spoken in the order they arrived, still under the lock.
                for (String s : waiting) speak(s);
                waiting.clear();
            }
        };
        if (installed(app, GOOGLE_TTS)) {
            tts = new TextToSpeech(app, onInit, GOOGLE_TTS);
        } else
            tts = new TextToSpeech(app, onInit);
        // A failure reported inside the constructor came before tts was set: that engine goes too.
        if (!starting && !ready) { tts.shutdown(); tts = null; }
    }

    public static synchronized void say(Context c, String text) {
        // Blank text returns before the engine is started.
        if (text == null || text.trim().isEmpty()) return;
        start(c);
        if (ready) speak(text);
        else waiting.add(text);   // изговаря се след инициализацията
    }

    /** Инициализира речта при нужда и съобщава дали има български глас. */
    public static synchronized void check(Context c, Result cb) {
        // Once ready, the answer comes at once; otherwise the callback waits in checks for the
        // init result.
        if (ready) { cb.done(hasBulgarian != null && hasBulgarian); return; }
        checks.add(cb);
        start(c);
    }

    /** Спира текущата реч и проверява наново. */
    public static synchronized void recheck(Context c, Result cb) {
        // Shutting down a ready engine forces a fresh one, whose init looks at the installed
        // voices again. During startup it just joins the pending checks.
        if (tts != null && ready) { tts.shutdown(); tts = null; ready = false; }
        check(c, cb);
    }

    /** Отваря Google TTS в магазина, ако липсва, иначе инсталирането на гласове; при грешка – настройките за реч. */
    public static void openInstall(Context c) {
        try {
            if (!installed(c, GOOGLE_TTS)) {
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + GOOGLE_TTS))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                c.startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
                        .setPackage(GOOGLE_TTS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            try { c.startActivity(new Intent("com.android.settings.TTS_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) { }
        }
    }

    private static void speak(String text) {
        String clean = clean(text);
        if (clean.isEmpty()) return;

        h.removeCallbacks(letGo);
        if (am != null && focus != null) am.requestAudioFocus(focus);
        // 350 ms of silence before and 900 ms after. QUEUE_ADD keeps each text behind anything
        // already speaking, and nanoTime keeps the utterance ids distinct.
        tts.playSilentUtterance(350, TextToSpeech.QUEUE_ADD, "mtg-pre" + System.nanoTime());
        // всяка част се изговаря на своя език
        for (Lang.Part p : Lang.split(clean)) {
            // Bulgarian parts use BG only when that voice exists. Other parts try US English and
            // fall back to UK English when setLanguage returns a negative code.
            if (p.bg) tts.setLanguage(hasBulgarian != null && hasBulgarian ? BG : Locale.getDefault());
            else if (tts.setLanguage(Locale.US) < 0) tts.setLanguage(Locale.UK);
            tts.speak(p.text, TextToSpeech.QUEUE_ADD, null, "mtg" + System.nanoTime());
        }
        tts.playSilentUtterance(900, TextToSpeech.QUEUE_ADD, "mtg-end" + System.nanoTime());
    }

    /**
     * Маха емоджи и символи, после подрежда интервалите и препинателните знаци.
     */
    static String clean(String s) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(cp -> {
            int ty = Character.getType(cp);
            // For example, "Внимание 🚗 , ok" loses the emoji, its two spaces collapse into one,
            // and the space before the comma goes, giving "Внимание, ok".
            if (ty == Character.OTHER_SYMBOL || ty == Character.SURROGATE
                    || ty == Character.PRIVATE_USE
                    || cp == 0xFE0F || cp == 0x200D                                               // съединения
                    || (cp >= 0x1F3FB && cp <= 0x1F3FF)                                           // тонове на кожата
                    ) return;
            b.appendCodePoint(cp);
        });
        // Leading commas are removed too, for text that began with an emoji followed by a comma.
        return b.toString().replaceAll("\\s+", " ").replaceAll("\\s+([,.!?])", "$1")
                .replaceAll("^[\\s,]+", "").trim();
    }

    private static synchronized void release() {
        // Restarting the timer makes focus go 1.5 s after the latest finish, not an earlier one.
        h.removeCallbacks(letGo);
        h.postDelayed(letGo, 1500);
    }

    public static synchronized void stop() {
        if (tts != null && ready) tts.stop();
        // Posting letGo rather than calling it runs it on the main thread, and after tts.stop it
        // finds nothing speaking and gives up focus.
        h.removeCallbacks(letGo); h.post(letGo);
    }
}
