package com.ixsavel.auto;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public class CarBrowser {

    public static CarBrowser instance;

    private final Activity act;
    private WebView web;
    private LinearLayout dock;
    private HorizontalScrollView dockWrap;
    private ImageView star;
    private EditText addr;
    private boolean carDisplay;
    private boolean desk;
    private volatile boolean homeNow;

    private int bs;
    private int dockTotal;
    private final Handler h = new Handler(Looper.getMainLooper());
    private int unit;
    private boolean locked;

    private FrameLayout settingsLayer;
    private View chatPanel;
    private MsgService.Conv chatNow;
    private String chatList;

    private ArrowView fab;
    private Button bannerReply;
    private EditText replyField;
    private boolean dockShown, fabShown, dockOpen, fabAuto;
    private LinearLayout banner;
    private MsgService.Msg bannerMsg;
    private TextView bannerText;
    private TextView cover;
    private GlassKeyboard kbd;
    private FrameLayout mapPane;
    private Button dictBtn;
    private SpeechRecognizer rec;
    private View customView;

    /* показва/скрива дока и бутона според страницата и клавиатурата */
    private void syncDock() {
        if (Store.getInt(act, "split", 0) != 0 && mapPane != null) h.post(this::layoutSplit);
        if (web == null || dock == null || fab == null) return;
        String u = web.getUrl();
        boolean page = u != null && !isHome(u);
        // Volatile because this flag can be read off the main thread.
        homeNow = !page;
        boolean vertical = Store.barPinned(act);
        boolean custom = customView != null;

        boolean fsCap = custom;
        boolean kbdUp = this.kbd.getVisibility() == View.VISIBLE;
        // The dock shows only outside fullscreen, never under the keyboard unless the address
        // field has focus, and on a page only when the bar is pinned, opened from the arrow, or
        // the address is being edited.
        boolean show = !fsCap && (!kbdUp || addr.hasFocus())
                && (!page || vertical || dockOpen || addr.hasFocus());
        // The arrow is the only control in fullscreen and on pages with an unpinned bar, so it
        // takes over when the dock hides.
        boolean fabShow = fsCap || (page && !vertical);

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
        int bottomPad = kbH > 0 ? kbH + (show ? dockTotal : 0) : (vertical && page && !fsCap ? dockTotal : 0);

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
        CarBrowser el = instance;
        // The address is mirrored only from a non-car screen to a different instance that is on
        // the car display.
        if (!carDisplay && el!= null && el!= this && el.carDisplay) {
            el.open(q);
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
        // Selection can be -1 or past the end; clamping keeps 0 ≤ a ≤ b ≤ length, so -1 becomes 0.
        int a = Math.max(0, Math.min(ed.length(), addr.getSelectionStart()));
        int b = Math.max(a, Math.min(ed.length(), addr.getSelectionEnd()));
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
            Toast.makeText(act, "Разреши микрофона от телефона: DriveDeck → меню ≡",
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

    /**
     * A single Runnable instance lets removeCallbacks cancel the pending auto-hide.
     */
    private final Runnable bannerOff = this::hideBanner;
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

}
