package com.ixsavel.auto;

import android.hardware.display.DisplayManager;
import android.view.Display;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplayManager;

/** Host: gives the activity a display as a device does; carDisplay() moves it to a second one. */
@Implements(className = "android.app.ContextImpl")
public class HostShadow extends ShadowContextImpl {
    static int displayId = Display.DEFAULT_DISPLAY;

    static void carDisplay() {
        displayId = ShadowDisplayManager.addDisplay("w800dp-h480dp-land");
    }

    @Implementation
    protected Display getDisplay() {
        return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(displayId);
    }
}
