package com.ixsavel.auto;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

/** Читает уведомления мессенджеров как диалоги: только чатовые приложения
 *  (вшитый список + свои правила). */
public class MsgService extends NotificationListenerService {

    /** Вшитый список чат-приложений. */
    private static final java.util.Set<String> CHAT_APPS = new java.util.HashSet<>(
            java.util.Arrays.asList(
                    "com.viber.voip", "com.facebook.orca", "com.facebook.mlite", "com.whatsapp",
                    "com.whatsapp.w4b", "org.telegram.messenger", "org.thoughtcrime.securesms",
                    "com.google.android.apps.messaging", "com.samsung.android.messaging",
                    "com.skype.raider", "com.instagram.android", "jp.naver.line.android",
                    "com.discord", "com.microsoft.teams", "com.snapchat.android"));

    /** Приходит сообщение в чат (для уведомления-баннера). */
    public interface Listener { void onMessage(Msg msg); }

    /** Слушатель уведомлений подключён. */
    public static volatile boolean connected;
    /** Слушатель новых сообщений. */
    public static volatile Listener listener;
    /** Чаты с последним сообщением — новые сверху. */
    public static final List<Conv> convs = new ArrayList<>();
    /** Последние входящие сообщения — новые сверху. */
    public static final List<Msg> recent = new ArrayList<>();

    public static final class Msg {
        public final String pkg;
        public final String app;    // «Viber»
        /**
         * In a group this is "Chat – Sender". In a direct chat it is just the chat name.
         */
        public final String who;    // имя в баннере (группа — «Чат – Отправитель»)
        public String chat = "";    // заголовок чата (ключ беседы)
        public String sender = "";  // отправитель
        public final String text;
        public final long time;
        public boolean mine;                 // исходящее моё
        public Notification.Action reply;    // инлайн-ответ этого чата
        /** Собрано из заголовка и текста уведомления, без MessagingStyle:
         *  повторы ищутся в более широком окне времени. */
        boolean loose;

        Msg(String pkg, String app, String who, String text, long time) {
            this.pkg = pkg;
            this.app = app;
            this.who = who;
            this.text = text;
            this.time = time;
        }

        /** Фраза для озвучки: «Имя, Telegram, пише: ...». */
        public String spoken() {
            // Example: who "Anna", app "" gives "Anna, пише: hi".
            return who + (app.isEmpty() ? "" : ", " + app) + ", пише: " + text;
        }
    }

    public static final class Conv {
        public final String key;    // pkg|chat
        public final String pkg;    // пакет мессенджера
        public final String app;    // «Viber»
        public final String name;   // заголовок чата
        public final List<Msg> msgs = new ArrayList<>();
        public Bitmap photo;
        public Notification.Action reply;
        public long time;
        public int unread;
        public boolean group;       // групповая беседа

        Conv(String key, String pkg, String app, String name) {
            this.key = key;
            this.pkg = pkg;
            this.app = app;
            this.name = name;
        }

        public Msg last() {
            return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        }

        /** Последнее входящее — кому отвечать. */
        public Msg lastIn() {
            // Searches from the newest message back. Returns null when every message is mine.
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (!msgs.get(i).mine) return msgs.get(i);
            }
            return null;
        }
    }

    /**
     * Linear search, which stays small because convs holds at most 25.
     */
    public static Conv conv(String key) {
        for (Conv c : convs) {
            if (c.key.equals(key)) return c;
        }
        return null;
    }

    public static void addMine(Conv c, String text) {
        if (c == null) return;
        // Sent from here, so the time is now. This message is not counted as unread and gets no
        // reply action.
        Msg m = new Msg(c.pkg, c.app, c.name, text, System.currentTimeMillis());
        m.chat = c.name;
        m.mine = true;
        c.msgs.add(m);
        c.time = m.time;
        // Своё сообщение не озвучиваем — только перерисовать список.
        Runnable ch = changed;
        if (ch != null) ch.run();
    }

    /** Меняется список диалогов → перерисовать «Сообщения», не ждать нового уведомления. */
    public static volatile Runnable changed;

    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onListenerConnected() {
        connected = true;    // доступ подтверждён — слушатель живой
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;   // слушатель отключён
    }

    /** Есть ли пакет во вшитом списке чат-приложений. */
    public static boolean isChatApp(Context ctx, String pkg) {
        return CHAT_APPS.contains(pkg);
    }

    /** Чатовый мессенджер: вшитый список или правило «app://пакет». */
    private boolean isChat(String pkg) {
        if (CHAT_APPS.contains(pkg)) return true;
        String key = "app://" + pkg;
        for (String[] r : Store.load(this)) {
            if (r[1].equals(key)) return true;
        }
        return false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Ни читать, ни показывать — уведомление не разбираем.
        if (!Store.msgShow(this) && !Store.msgRead(this)) return;
        String pkg = sbn.getPackageName();
        // Drops our own notifications and packages that are not chat apps.
        if (pkg.equals(getPackageName()) || !isChat(pkg)) return;
        Notification n = sbn.getNotification();
        // Summaries repeat their child messages. Ongoing notifications are not messages.
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        if (sbn.isOngoing()) return;

        Bundle x = n.extras;
        if (x == null) return;
        CharSequence titleCs = x.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence textCs = x.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence conversation = x.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        boolean isGroupConv = x.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false);
        String app = label(this, pkg);
        long now = System.currentTimeMillis();

        // Берём все реплики из MessagingStyle, не только последнюю;
        // своя — если отправитель совпадает с нами.
        Bitmap photo = null;
        // The conversation title wins over the plain title. Either one may be replaced below by a
        // sender name.
        String chat = conversation != null ? conversation.toString().trim()
                : (titleCs == null ? "" : titleCs.toString().trim());
        List<Msg> incoming = new ArrayList<>();
        Parcelable[] msgs = x.getParcelableArray(Notification.EXTRA_MESSAGES);
        android.app.Person me = null;
        try {
            // On failure me stays null. Then only a message with no sender at all counts as mine.
            me = x.getParcelable(Notification.EXTRA_MESSAGING_PERSON, android.app.Person.class);
        } catch (Exception ignored) {}
        if (msgs != null && msgs.length > 0) {
            try {
                List<Notification.MessagingStyle.Message> list =
                        Notification.MessagingStyle.Message.getMessagesFromBundleArray(msgs);
                for (Notification.MessagingStyle.Message m : list) {
                    if (m.getText() == null || m.getText().toString().trim().isEmpty()) continue;
                    android.app.Person p = m.getSenderPerson();
                    String pn = p != null && p.getName() != null
                            ? p.getName().toString().trim() : "";
                    String pk = p != null && p.getKey() != null ? p.getKey().trim() : "";
                    String un = me != null && me.getName() != null
                            ? me.getName().toString().trim() : "";
                    String uk = me != null && me.getKey() != null ? me.getKey().trim() : "";
                    // «Я» — отправителя нет вовсе либо он совпадает с нами по ключу или имени;
                    // но не если имя отправителя равно заголовку личного чата.
                    boolean mine = ((p == null && m.getSender() == null)
                            || (p != null && ((!pk.isEmpty() && pk.equals(uk))
                            || (pk.isEmpty() && !pn.isEmpty() && pn.equals(un)))))
                            && !(!pn.isEmpty()
                            && pn.equals(conversation != null ? conversation.toString().trim()
                                    : titleCs == null ? "" : titleCs.toString().trim())
                            && !isGroupConv);
                    String sender = p != null && p.getName() != null
                            ? p.getName().toString().trim()
                            : m.getSender() != null ? m.getSender().toString().trim() : "";
                    // Личный чат без заголовка беседы: шапка — имя отправителя чужой реплики.
                    if (conversation == null && !mine && !sender.isEmpty() && !isGroupConv) {
                        // Each incoming sender overwrites chat, so the last foreign sender in the
                        // array wins.
                        chat = sender;
                    }
                    // A timestamp of zero or less falls back to the time the notification was
                    // posted.
                    long msgTime = m.getTimestamp() > 0 ? m.getTimestamp() : now;
                    Msg o = new Msg(pkg, app, "", m.getText().toString().trim(), msgTime);
                    o.sender = sender;
                    o.mine = mine;
                    incoming.add(o);
                    // Лицо беседы — иконка первого чужого отправителя.
                    if (photo == null && !mine && p != null && p.getIcon() != null) {
                        photo = bitmap(p.getIcon());
                    }
                }
            } catch (Exception ignored) {}
        }
        if (incoming.isEmpty()) {
            // Нет MessagingStyle: берём заголовок и текст, если это сообщение или есть ответ.
            if (!Notification.CATEGORY_MESSAGE.equals(n.category) && findReply(n) == null) return;
            if (titleCs == null || textCs == null || textCs.toString().trim().isEmpty()) return;
            String text = textCs.toString().trim();
            Msg m = new Msg(pkg, app, "", text, now);
            m.sender = titleCs.toString().trim(); // свободный текст: не угадываем, чья реплика
            m.loose = true;
            incoming.add(m);
        }

        // Without a title there is no conversation key, so the notification is dropped.
        if (chat.isEmpty()) return;
        // Нет лица из MessagingStyle — изображение из уведомления.
        if (photo == null && n.getLargeIcon() != null) photo = bitmap(n.getLargeIcon());
        Notification.Action reply = findReply(n);
        // A group when flagged, or when the conversation title differs from the title (e.g.
        // "Family" vs "Bob").
        boolean group = isGroupConv
                || (conversation != null && titleCs != null
                    && !conversation.toString().equals(titleCs.toString()));
        final String fchat = chat;
        final Bitmap fphoto = photo;
        // convs and recent are plain ArrayLists, so they are mutated from the main looper.
        main.post(() -> add(pkg, app, fchat, group, fphoto, reply, incoming));
    }

    // ===== общая лента диалогов =====

    private void add(String pkg, String app, String chat, boolean group,
                     Bitmap photo, Notification.Action reply, List<Msg> incoming) {
        // A renamed chat gets a new key and therefore a new conversation.
        String key = pkg + "|" + chat;
        Conv c = conv(key);
        boolean fresh = c == null;
        if (fresh) c = new Conv(key, pkg, app, chat);
        // Once marked as a group, a conversation stays a group.
        c.group = c.group || group;
        // Новое фото и действие ответа заменяют прежние.
        if (photo != null) c.photo = photo;
        if (reply != null) c.reply = reply; // ответ всегда этому чату
        List<Msg> arrived = new ArrayList<>();
        for (Msg m : incoming) {
            m.chat = chat; // заголовок беседы
            // В группе — «Чат – Отправитель», в личке — только имя чата.
            String who = c.group && !m.sender.isEmpty() && !m.sender.equals(chat)
                    ? chat + " – " + m.sender : chat;
            Msg o = new Msg(m.pkg, m.app, who, m.text, m.time);
            o.chat = chat;
            o.sender = m.sender;
            o.mine = m.mine;
            // If this notification had no reply action, the conversation's earlier one is kept.
            o.reply = c.reply;
            // Уже известные реплики пропускаем.
            o.loose = m.loose;
            // Notifications repeat the whole MessagingStyle history, so this check keeps
            // already-stored lines from being added again.
            if (has(c, o)) continue;
            c.msgs.add(o);
            if (!o.mine) arrived.add(o);
        }
        // Sorted by time before trimming, so the oldest messages are the ones removed.
        c.msgs.sort((a, b) -> Long.compare(a.time, b.time));
        // Историю храним не длиннее 80 реплик.
        while (c.msgs.size() > 80) c.msgs.remove(0);
        Msg lastMsg = c.last();
        if (lastMsg != null) {
            // Uses max so the time never goes back, for example after addMine set a later time.
            c.time = Math.max(c.time, lastMsg.time);
        }
        if (fresh) {
            if (c.msgs.isEmpty()) return; // пустых новых бесед не заводим
            convs.add(c);
            // В новой беседе объявляем только последнюю реплику.
            if (arrived.size() > 1) arrived = arrived.subList(arrived.size() - 1, arrived.size());
        }
        // Беседа наверх; в списке не больше 25.
        convs.remove(c);
        convs.add(0, c);
        while (convs.size() > 25) convs.remove(convs.size() - 1);

        // Unread is counted before the lock check, so a locked license still accumulates unread.
        c.unread += arrived.size();
        // Лицензия заблокирована: диалоги копятся, но без озвучки и баннеров.
        if (License.locked(this)) arrived.clear();
        for (Msg m : arrived) {
            recent.add(0, m);
            while (recent.size() > 30) recent.remove(recent.size() - 1);
            if (Store.msgRead(this)) Speaker.say(this, m.spoken());
            Listener l = listener;
            // Баннер — только если включён показ сообщений.
            if (l != null && Store.msgShow(this)) l.onMessage(m);
        }
        Runnable ch = changed;
        if (ch != null) ch.run();
    }

    /** Реплика уже есть в беседе? Окно совпадения по времени: своя — 3 мин,
     *  без MessagingStyle — 10 мин, иначе 1,5 с. */
    private static boolean has(Conv c, Msg m) {
        for (Msg e : c.msgs) {
            if (!e.text.equals(m.text) || e.mine != m.mine) continue;
            // Example: the same incoming text 2 s apart through MessagingStyle counts as two
            // messages. Mine 2 min apart counts as one.
            long win = m.mine ? 180_000L : m.loose ? 600_000L : 1500L;
            if (e.time == m.time || Math.abs(e.time - m.time) < win) return true;
        }
        return false;
    }

    /** Иконку — в Bitmap (сторона не больше 192 px). */
    private Bitmap bitmap(Icon icon) {
        try {
            Drawable d = icon.loadDrawable(this);
            if (d == null) return null;
            if (d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            }
            // A missing intrinsic width uses 128. Size is clamped to 1..192, so 512 becomes 192. A
            // BitmapDrawable is returned unchanged.
            int sz = Math.max(1, Math.min(192, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 128));
            Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
            d.setBounds(0, 0, sz, sz);
            d.draw(cv);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /** Действие ответа с RemoteInput — из уведомления и его WearableExtender.
     *  Предпочитаем помеченное SEMANTIC_ACTION_REPLY. */
    private static Notification.Action findReply(Notification n) {
        // Notification actions are checked before wearable ones. The first SEMANTIC_ACTION_REPLY
        // wins; otherwise the first usable action is returned.
        List<Notification.Action> pool = new ArrayList<>();
        if (n.actions != null) {
            pool.addAll(java.util.Arrays.asList(n.actions));
        }
        try {
            Notification.WearableExtender w =
                    new Notification.WearableExtender(n);
            pool.addAll(w.getActions());
        } catch (Exception ignored) {}
        Notification.Action fallback = null;
        for (Notification.Action a : pool) {
            RemoteInput[] in = a.getRemoteInputs();
            // Usable only with a RemoteInput and an intent to send.
            if (in == null || in.length == 0 || a.actionIntent == null) continue;
            if (a.getSemanticAction()
                    == Notification.Action.SEMANTIC_ACTION_REPLY) {
                return a;
            }
            if (fallback == null) fallback = a;
        }
        return fallback;
    }

    /** Ответить в диалог инлайном. */
    public static boolean reply(Context ctx, Notification.Action a, String text) {
        if (a == null || text == null || text.trim().isEmpty()) return false;
        try {
            RemoteInput[] in = a.getRemoteInputs();
            Intent out = new Intent();
            Bundle results = new Bundle();
            for (RemoteInput ri : in) {
                // The same trimmed text goes into every RemoteInput of the action.
                results.putCharSequence(ri.getResultKey(), text.trim());
            }
            RemoteInput.addResultsToIntent(in, out, results);
            // Any send failure, such as a cancelled intent, returns false.
            a.actionIntent.send(ctx, 0, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String label(Context ctx, String pkg) {
        try {
            return ctx.getPackageManager().getApplicationLabel(
                    ctx.getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            // An unknown package gives "", and spoken() then omits the app.
            return "";
        }
    }
}
