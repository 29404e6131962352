/*
 * Robolectric tests start WelcomeActivity with a launcher intent and check where it goes. With
 * nothing stored it shows the login and register buttons and starts no activity; with a stored
 * login it starts MainActivity. The listed permissions are granted to the shadow application
 * before each test, and any login is persisted before the launch so it is present when the
 * activity starts.
 */
package com.cynenix.mirhythm;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start job: the launcher opens the welcome controls, or the main screen for a stored login. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_ADMIN);
    }

    private WelcomeActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs tasks posted up to 200 ms ahead, so a redirect posted with a longer delay would not
        // be seen.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        return welcome;
    }

    @Test
    public void firstStartShowsWelcomeControls() {
        WelcomeActivity welcome = launch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_login_btn).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_register_btn).getVisibility());
        // getNextStartedActivity gives null when nothing was started, so this shows the welcome
        // screen stayed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storedPhoneLoginGoesToMainScreen() {
        // Login type "1" with a phone number as the state, the same pair that
        // TestSupport.storePhoneLogin stores.
        PreferenceUtil.getInstance().persist("persist_login_type", "1");
        PreferenceUtil.getInstance().persist("persist_login_state", "13800000000");
        WelcomeActivity welcome = launch();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_login_btn).getVisibility());
    }
}
