package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.garvenor.schoolvanparent.activities.LoginActivity;
import com.garvenor.schoolvanparent.activities.MainActivity;
import com.garvenor.schoolvanparent.activities.SubmitOTPActivity;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void mobileNumberThenOtpStoresSessionAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_number)).setText("9876543210");
        login.findViewById(R.id.txt_login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SubmitOTPActivity.class.getName(), next.getComponent().getClassName());

        final SubmitOTPActivity otp = Robolectric.buildActivity(SubmitOTPActivity.class, next).setup().get();
        ((EditText) otp.findViewById(R.id.et_number)).setText("123456");
        otp.findViewById(R.id.txt_login).performClick();
        StandIn.waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new SharedPreferenceManager(app).getToken().length() > 0);
    }
}
