/*
 * Exercises MsgService, LocationService and Speaker under Robolectric. These classes keep static
 * state (MsgService.listener and convs, LocationService.running and moving, and Speaker's engine
 * fields), so tests reset what they depend on. freshSpeaker clears Speaker through reflection
 * before any test that makes it speak. postChat and sentReply feed in a chat notification that can
 * be replied to, then read back the text sent through its RemoteInput. The last two tests cover
 * engines that fail: once through the NoSpeechEngine shadow, once by delivering ERROR by hand.
 */
package com.ixsavel.auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Speech is started once per process; each test that hears it starts it afresh. */
    static void freshSpeaker() {
        // Sets private static fields by name, so the names must match Speaker's fields;
        // ReflectionHelpers throws if one is missing.
        ReflectionHelpers.setStaticField(Speaker.class, "tts", null);
        ReflectionHelpers.setStaticField(Speaker.class, "ready", false);
        ReflectionHelpers.setStaticField(Speaker.class, "starting", false);
    }

    /** A WhatsApp message from `from`, with a reply action, as the system hands it to MsgService. */
    static void postChat(String from, String text) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and handed the notification, with no listener binding
        // involved.
        MsgService svc = Robolectric.buildService(MsgService.class).create().get();
        // Mutable, because RemoteInput has to add the reply text to this intent when the reply is
        // sent.
        PendingIntent send = PendingIntent.getBroadcast(app, 0, new Intent("chat.reply"), PendingIntent.FLAG_MUTABLE);
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_home)
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Аз").setKey("me").build())
                        .addMessage(text, System.currentTimeMillis(), new Person.Builder().setName(from).setKey(from).build()))
                .addAction(new Notification.Action.Builder(null, "Отговор", send)
                        .addRemoteInput(new RemoteInput.Builder("text").build())
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build())
                .build();
        // Package com.whatsapp with id 1; the test later finds this chat under "com.whatsapp|"
        // followed by the sender's name.
        svc.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
    }

    /** The text that the last reply sent through the notification's remote input. */
    static String sentReply() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast, so an earlier reply in the same test is ignored; with no
        // broadcast at all, get(-1) throws.
        return RemoteInput.getResultsFromIntent(sent.get(sent.size() - 1)).getCharSequence("text").toString();
    }

    @Test
    public void msgServiceKeepsTheChatAndRepliesThroughRemoteInput() throws Exception {
        List<MsgService.Msg> banners = new ArrayList<>();
        // Static fields: the listener is replaced and the conversations cleared here so earlier
        // tests leave nothing behind.
        MsgService.listener = banners::add;
        MsgService.convs.clear();
        postChat("Ана", "Къде си?");

        MsgService.Conv c = MsgService.conv("com.whatsapp|Ана");
        assertEquals("Къде си?", c.last().text);
        assertEquals("Ана", banners.get(0).who);
        // The reply passed in is padded with spaces; the text sent is expected trimmed, " Идвам "
        // becoming "Идвам".
        assertTrue(MsgService.reply(app, c.reply, " Идвам "));
        assertEquals("Идвам", sentReply());
    }

    @Test
    public void locationServiceRunsInTheForegroundAndFollowsTheSpeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.start(app);
        // start only asks for the service, and that request is what is checked; the service itself
        // is created separately below.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ServiceController<LocationService> sc = Robolectric.buildService(LocationService.class).create();
        assertTrue(LocationService.running);
        assertEquals(R.drawable.ic_home, shadowOf(sc.get()).getLastForegroundNotification().getSmallIcon().getResId());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Speeds in m/s against the expected rule speed > 1: 5 and 1.5 give moving true, 0.5 gives
        // false. Two seconds of looper time pass after each fix.
        for (float speed : new float[]{5f, 1.5f, 0.5f}) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setSpeed(speed);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(speed > 1f, LocationService.moving);
        }
        sc.destroy();
        assertFalse(LocationService.running);
    }

    @Test
    public void speakerReadsLatinTypedBulgarianInCyrillicAndEnglishAsEnglish() throws Exception {
        freshSpeaker();
        Lang.load(app.getAssets().open("bg_words.txt"), app.getAssets().open("en_words.txt"));
        // Marks bg-BG as available so Speaker can set hasBulgarian, which is checked after
        // initialisation.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("bg", "BG"));
        String msg = "Shte zakusneya malko, chakai me. See you soon!";
        Speaker.say(app, "💬 " + msg);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test delivers SUCCESS to the engine's listener itself, after say has already been
        // called.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(Speaker.hasBulgarian);
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // Only the last two utterances are compared: the Latin-typed Bulgarian is expected back in
        // Cyrillic, and the emoji prefix is in neither.
        assertEquals(List.of("Ще закъснея малко, чакай ме.", "See you soon!"), spoken.subList(spoken.size() - 2, spoken.size()));
        assertEquals("[[bg] Ще закъснея малко, чакай ме., [en] See you soon!]",
                Lang.split(msg).toString());
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());
    }

    /** A device whose speech engine cannot start: it reports the failure inside the constructor. */
    @Implements(TextToSpeech.class)
    public static class NoSpeechEngine extends ShadowTextToSpeech {
        @RealObject TextToSpeech engine;

        @Implementation
        protected int initTts() {
            // Calls the framework's private mInitListener with ERROR while TextToSpeech is still
            // being constructed, before its constructor returns.
            ReflectionHelpers.<TextToSpeech.OnInitListener>getField(engine, "mInitListener").onInit(TextToSpeech.ERROR);
            return TextToSpeech.ERROR;
        }
    }

    @Test
    @Config(shadows = NoSpeechEngine.class)
    public void speakerWithoutAnEngineAnswersEveryCheckAndShutsTheEngineDown() {
        freshSpeaker();
        List<Boolean> answers = new ArrayList<>();
        Speaker.check(app, answers::add);
        // Taken before the second check, which may build another engine; the shutdown assertion is
        // about this first one.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Speaker.check(app, answers::add);
        assertEquals(List.of(false, false), answers);
        assertTrue(shadowOf(first).isShutdown());
    }

    @Test
    public void speakerShutsDownAnEngineThatFailsLater() {
        freshSpeaker();
        List<Boolean> answers = new ArrayList<>();
        Speaker.check(app, answers::add);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(List.of(false), answers);
        assertTrue(shadowOf(tts).isShutdown());
    }
}
