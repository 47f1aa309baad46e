package com.ixsavel.auto;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarBrowser {
    private static final int V_BG = Color.rgb(14, 14, 18);
    private static final int V_BAR = Color.rgb(24, 24, 30);
    private static final int V_IN = Color.rgb(38, 38, 46);
    private static final int V_OUT = Color.rgb(64, 68, 88);
    private static final int V_PURPLE = Color.rgb(115, 96, 242);
    private static final int V_MUTED = Color.rgb(150, 152, 166);

    private final Activity act;

    // ---- чат ----
    private FrameLayout settingsLayer;
    private View chatPanel;          // изгледът на отворения чат (за обновяване)
    private EditText replyField;
    private Button dictBtn;
    private GlassKeyboard kbd;
    private int unit;
    private MsgService.Conv chatNow; // кой чат е отворен – за обновяване наживо
    // показаният списък: "" = всички приложения, пакет = едно приложение, null = списъкът не е отворен
    private String chatList;

    private final Handler h = new Handler(Looper.getMainLooper());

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
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(roundBtn("■", Glass.white(30), v -> Speaker.stop()), roundLp());
        head.addView(roundBtn("✕", Glass.white(30), v -> hideSettings()), roundLp());
        frame.addView(head);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        // The access notice takes precedence over the empty notice, but any stored conversations
        // are still listed.
        if (!Store.notifAccess(act)) {
            body.addView(note("Отвори CarMate на телефона → меню ≡ → „Достъп до известията“ и включи CarMate."));
        } else if (list.isEmpty()) {
            body.addView(note(appPkg == null ? "Още няма съобщения от Viber, Messenger и др."
                    : "Още няма съобщения от " + MsgService.label(act, appPkg) + "."));
        }
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(act);
        final int pad2 = pad, photoSize = (int) (unit * 0.12f);
        for (MsgService.Conv c : list) {
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad2, pad2 / 2, pad2, pad2 / 2);
            // The white ColorDrawable serves only as the ripple mask; the row itself stays
            // transparent.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(Glass.white(40)), null, new ColorDrawable(Color.WHITE)));

            row.addView(new Avatar(act, c.photo, c.name), new LinearLayout.LayoutParams(photoSize, photoSize));

            LinearLayout txt = new LinearLayout(act);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(pad2, 0, pad2 / 2, 0);
            TextView name = line(c.name, 0.046f, Color.WHITE, true);
            MsgService.Msg last = c.last();
            // Own messages get "Ти: ", group messages the sender's name if it is non-empty, and
            // other messages no prefix.
            String preview = last == null ? "" : (last.mine ? "Ти: " : c.group && !last.sender.isEmpty() ? last.sender + ": " : "") + last.text;
            TextView sub = line(preview, 0.036f, c.unread > 0 ? Color.WHITE : V_MUTED, false);
            txt.addView(name);
            txt.addView(sub);
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));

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
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, badgeH);
                bp.topMargin = (int) (unit * 0.01f);
                bp.gravity = Gravity.END;
                right.addView(badge, bp);
            }
            row.addView(right, new LinearLayout.LayoutParams(-2, -2));

            row.setOnClickListener(v -> openChat(c, false));
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
            View sep = new View(act);
            sep.setBackgroundColor(Glass.white(18));
            // The indent equals row padding + avatar + text padding, so the line starts under the
            // name column.
            body.addView(sep, new LinearLayout.LayoutParams(-1, 1) {{ leftMargin = pad2 * 2 + photoSize; }});
        }
        ScrollView sc = new ScrollView(act);
        sc.addView(body);
        frame.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        showChatFrame(frame);
    }

    private void openChat(MsgService.Conv conv, boolean keepReply) {
        settingsLayer.removeAllViews();
        stopDictation();
        // Captured before chatList is cleared below, so the back button can return to the list it
        // came from.
        String backApp = chatList;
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
        head.addView(htitle, new LinearLayout.LayoutParams(0, -2, 1));
        Button readAll = sized("Прочети", false, 0.034f);
        readAll.setPadding(pad, 0, pad, 0);
        readAll.setOnClickListener(v -> readChat(conv));
        LinearLayout.LayoutParams raLp = new LinearLayout.LayoutParams(-2, (int) (unit * 0.09f));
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
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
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
        frame.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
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
            replyField.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, unit * 0.042f);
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
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1);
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
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, unit * 0.044f);
        // Capped at unit*1.9, and the cap is also used when areaW() is not yet known. With unit =
        // 1000 and areaW = 1200, text may be up to 864px wide; it is never below 300px.
        int chatW = (int) Math.min(areaW() > 0 ? areaW() : unit * 1.9f, unit * 1.9f);
        t.setMaxWidth(Math.max((int) (unit * 0.30f), (int) (chatW * 0.72f)));
        t.setSingleLine(false);
        bub.addView(t, new LinearLayout.LayoutParams(-2, -2));
        TextView time = line(tf.format(new Date(m.time)), 0.028f, V_MUTED, false);
        LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(-2, -2);
        tparams.gravity = Gravity.END;
        bub.addView(time, tparams);
        // Tapping a bubble reads it aloud; own messages are prefixed instead of using spoken().
        bub.setOnClickListener(v -> Speaker.say(act, m.mine ? "Ти написа: " + m.text : m.spoken()));
        row.addView(bub, new LinearLayout.LayoutParams(-2, -2));
        bub.setMinimumWidth((int) (unit * 0.16f));
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(-1, -2);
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
}
