/*
 * Starts MainActivity under Robolectric, with HostShadow choosing the display, and checks the
 * start menu on a phone, the browser on a second display, the settings and help dialogs, the trial
 * lock screen and back. start is shared with CarBrowserTest and keeps the controller in a static
 * field so tests can drive the lifecycle later. The tap helper clicks a labelled view, runs posted
 * work and returns whatever intent was started, so a test can check both the screen and the
 * launched intent in one step. Each test resets the display to the default one first.
 */
package com.ixsavel.auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadow.class)
public class MainActivityTest {
    /**
     * Static so CarBrowserTest can pause, stop and destroy the activity it started.
     */
    static ActivityController<MainActivity> started;

    @Before
    public void phone() {
        HostShadow.displayId = 0;
    }

    static MainActivity start(boolean browser) {
        // The browser extra asks for browser mode directly; false leaves the choice to the
        // display.
        Intent i = new Intent(Intent.ACTION_MAIN).putExtra("browser", browser);
        // setup runs create, start and resume and makes the activity visible; idling then runs the
        // work those callbacks posted.
        started = Robolectric.buildActivity(MainActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return started.get();
    }

    static void lockTrial() {
        // Writes start = 1 to the licence preferences, which these tests expect to end the trial
        // and show the lock screen. commit writes at once, before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("mtg_lic", 0).edit().putLong("start", 1).commit();
    }

    static View screen(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    static View dialog() {
        // The latest dialog's decor view, so label searches reach its contents.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static Intent tap(MainActivity a, View root, String label) {
        Start.find(root, View.class, label).performClick();
        ShadowLooper.idleMainLooper();
        // null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void phoneShowsStartMenuAndCarDisplayTheBrowser() {
        String s = Start.text(screen(start(false)));
        assertTrue(s, s.contains("MarinAuto") && s.contains("Пробен период: остават 3 дни"));
        assertNull(ReflectionHelpers.getField(started.get(), "browser"));
        // carDisplay moves the activity to a second display, where the same start opens the
        // browser.
        HostShadow.carDisplay();
        assertNotNull(ReflectionHelpers.getField(start(false), "browser"));
    }

    @Test
    public void startMenuWarnsOfAMissingVoiceTestsItAndItsLogoOpensTheBrowser() {
        ServicesTest.freshSpeaker();
        MainActivity a = start(false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls its listener, so init is reported by hand. The test
        // expects the missing-voice warning afterwards, whose button opens the store page.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        Intent install = tap(a, screen(a), "⚠ Липсва български глас");
        assertEquals("market://details?id=" + Speaker.GOOGLE_TTS, install.getDataString());
        assertNotNull(Start.find(screen(a), CreditView.class, null));
        tap(a, screen(a), "≡");
        tap(a, dialog(), "Пробвай гласа");
        assertTrue(shadowOf(tts).getSpokenTextList().get(0).startsWith("Пробно съобщение от"));

        View logo = ReflectionHelpers.getField(a, "startLogo");
        logo.performClick();
        // The browser opens only after a delay, so the looper is advanced one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ReflectionHelpers.getField(started.get(), "browser"));
    }

    @Test
    public void helpAndModesPanelsStoreTheirSettings() {
        MainActivity a = start(false);
        tap(a, screen(a), "?");
        assertTrue(Start.text(dialog()).contains("Настройка (еднократно)"));
        assertEquals("https://autoapp.example/#install", tap(a, dialog(), "Инструкции").getDataString());
        // Back must close the help dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(a, screen(a), "≡");
        View p = dialog();
        String[] toggles = {"Видео в движение", "Десктоп", "Показвай съобщенията", "Чети съобщенията",
                "Блокиране на реклами", "Докът"};
        // Each switch is toggled once. The first two are expected on afterwards; the others are
        // compared with their saved setting, and the ad block switch also with the live flag.
        for (String t : toggles) Start.find(p, Switch.class, t).toggle();
        assertTrue(Store.movingOk(a) && Store.desktop(a));
        assertEquals(Start.find(p, Switch.class, "Показвай").isChecked(), Store.msgShow(a));
        assertEquals(Start.find(p, Switch.class, "Чети").isChecked(), Store.msgRead(a));
        assertEquals(Start.find(p, Switch.class, "Блокиране").isChecked(), Store.adBlock(a));
        assertEquals(Store.adBlock(a), AdBlock.enabled);
        assertEquals(Start.find(p, Switch.class, "Докът").isChecked(), Store.barPinned(a));

        tap(a, p, "Браузърът се представя като");
        // Picking list item 1 must save AGENTS[1][0] and show AGENTS[1][1] in the row label.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(CarBrowser.AGENTS[1][0], Store.agent(a));
        assertTrue(Start.text(p).contains("Браузърът се представя като: " + CarBrowser.AGENTS[1][1]));

        int code = 1;
        // The three permission buttons are expected to request codes 1, 2 and 3 in this order.
        for (String b : new String[]{"Разреши местоположение", "Разреши обаждания", "Разреши микрофона"}) {
            tap(a, p, b);
            assertEquals(code++, shadowOf(a).getLastRequestedPermission().requestCode);
        }
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", tap(a, p, "Достъп до известията").getAction());
        shadowOf(a).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(a, screen(a), "≡");
        // The panel is reopened so it reads the newly granted permission.
        assertTrue(Start.text(dialog()).contains("Обаждания: разрешени ✓"));
    }

    @Test
    public void lockRefusesTypedAndEmptyCode() {
        lockTrial();
        MainActivity a = start(false);
        View root = screen(a);
        EditText code = Start.find(root, EditText.class, null);
        // Both a well-formed code and an empty one are refused, and the app stays locked.
        for (String typed : new String[]{"MarinAuto-ABCDEFGHIJ", ""}) {
            code.setText(typed);
            Start.find(root, View.class, "Отключи").performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Кодът не е за това ID"));
            assertTrue(License.locked(a));
        }
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        tap(a, root, "Копирай ID");
        assertEquals(License.id(a), cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Paste keeps only the code from the surrounding text, as the next assertion shows.
        cm.setPrimaryClip(ClipData.newPlainText("", "код: marin-auto-0123456789 !"));
        tap(a, root, "Постави");
        assertEquals("marin-auto-0123456789", code.getText().toString());
        assertEquals(License.pay(a)[0], tap(a, root, "Плати").getDataString());
        assertTrue(tap(a, root, "Изпрати ID").getDataString().startsWith("https://autoapp.example/?id="));

        HostShadow.carDisplay();
        // On the car display the lock screen must show the device ID as well.
        assertTrue(Start.text(screen(start(false))).contains("ID: " + License.id(a)));
    }

    @Test
    public void backLeavesTheStartMenu() {
        MainActivity a = start(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
