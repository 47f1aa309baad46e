package com.ixsavel.auto;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadow.class)
public class MainActivityTest {

    @Before
    public void phone() {
        HostShadow.displayId = 0;
    }

    static MainActivity start(boolean browser) {
        Intent i = new Intent(Intent.ACTION_MAIN).putExtra("browser", browser);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void lockTrial() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mtg_lic", 0).edit().putLong("start", 1).commit();
    }

    @Test
    public void phoneShowsStartMenu() {
        String s = Start.text(start(false).getWindow().getDecorView());
        assertTrue(s, s.contains("MarinAuto") && s.contains("Пробен период: остават 3 дни"));
    }

    @Test
    public void lockRefusesTypedAndEmptyCode() {
        lockTrial();
        MainActivity a = start(false);
        View root = a.getWindow().getDecorView();
        EditText code = Start.find(root, EditText.class, null);
        for (String typed : new String[]{"MarinAuto-ABCDEFGHIJ", ""}) {
            code.setText(typed);
            Start.find(root, View.class, "Отключи").performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Кодът не е за това ID"));
            assertTrue(License.locked(a));
        }
    }
}
