/*
 * Follows log out from the settings icon on home: SettingsActivity opens, the log-out text empties
 * the stored token and starts LoginActivity as a fresh task, and that login screen shows its phone
 * field and starts nothing further.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvenor.schoolvanparent.activities.LoginActivity;
import com.garvenor.schoolvanparent.activities.MainActivity;
import com.garvenor.schoolvanparent.activities.SettingsActivity;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    @Test
    public void logOutFromSettingsClearsSessionAndShowsLoginForm() throws Exception {
        login("9876543210", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.img_settings).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settings.findViewById(R.id.txt_logout).performClick();
        // Log out stores an empty string as the token rather than removing it, so "" is the
        // expected value.
        assertEquals("", new SharedPreferenceManager(app).getToken());
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps other flags out of the check; both bits must be set so the back stack of
        // home and settings is dropped.
        assertEquals(flags, next.getFlags() & flags);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.et_number));
        // No next activity means the login screen stays on its form instead of moving on with a
        // session.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
