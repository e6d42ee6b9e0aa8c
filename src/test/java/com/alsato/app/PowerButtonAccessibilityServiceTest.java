/*
 * Robolectric tests of PowerButtonAccessibilityService that feed it synthetic key events and check
 * which activity the application was asked to start. PowerButtonLaunchController is a singleton
 * whose press history outlives each test, so setup presses until it reports a launch and then
 * discards the recorded starts. The tests check the manifest entry, that three quick power
 * key-downs open MainActivity with fixed flags, and that key-ups, other keys, a fourth press and
 * presses spread over 2500 ms launch nothing.
 */
package com.alsato.app;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import android.view.KeyEvent;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PowerButtonAccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PowerButtonAccessibilityService service = Robolectric.setupService(PowerButtonAccessibilityService.class);

    @Before
    public void startWithNoPresses() {
        // The controller keeps its presses from one test to the next; a launch clears them.
        while (!PowerButtonLaunchController.INSTANCE.registerPowerPress(app)) {}
        shadowOf(app).clearNextStartedActivities();
    }

    private boolean press(int action, int keyCode) {
        // false means the event is not consumed, so the power key keeps its usual effect.
        return service.onKeyEvent(new KeyEvent(action, keyCode));
    }

    private Intent powerDownLaunches() {
        press(ACTION_DOWN, KEYCODE_POWER);
        // Each read removes the intent, so null means nothing started since the last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void threeQuickPowerPressesOpenMainActivity() {
        ServiceInfo info = app.getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService"), PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(service.getClass().getName(), info.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", info.permission);
        // The service's configuration is found through meta-data named
        // android.accessibilityservice.
        assertEquals(R.xml.accessibility_service_config, info.metaData.getInt("android.accessibilityservice"));
        // None of the three presses is consumed, including the one that launches.
        for (int i = 0; i < 3; i++) assertFalse(press(ACTION_DOWN, KEYCODE_POWER));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Compared with equals, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                intent.getFlags());
    }

    @Test
    public void onlyThreePowerKeyDownsWithin2200MsLaunchOnce() throws InterruptedException {
        // Neither a power key-up nor another key counts, so the launch waits for the third power
        // key-down below.
        press(ACTION_UP, KEYCODE_POWER);
        press(ACTION_DOWN, KEYCODE_VOLUME_DOWN);
        assertNull(powerDownLaunches());
        assertNull(powerDownLaunches());
        assertNotNull(powerDownLaunches());
        assertNull(powerDownLaunches()); // a fourth quick press
        Thread.sleep(1200);
        assertNull(powerDownLaunches());
        Thread.sleep(1300);
        // The first and third presses are 2500 ms apart, past 2200 ms, so three presses alone do
        // not launch.
        assertNull(powerDownLaunches()); // presses at 0, 1200 and 2500 ms
    }
}
