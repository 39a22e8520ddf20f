/*
 * Walks the login flow through the real screens against the test server: number entry, OTP entry,
 * the stored session, and the redirect that skips both when a session exists. Other cases cover
 * the server's refusal message and blank input on each screen. One case checks what
 * RequestSubmitOTP returns when the server answers 500 with no body.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.garvenor.schoolvanparent.activities.LoginActivity;
import com.garvenor.schoolvanparent.activities.MainActivity;
import com.garvenor.schoolvanparent.activities.SubmitOTPActivity;
import com.garvenor.schoolvanparent.helperclasses.CValues;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.garvenor.schoolvanparent.http.RequestSubmitOTP;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class LoginTest extends AppTest {

    @Test
    public void mobileNumberThenOtpStoresSessionAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_number)).setText("9876543210");
        login.findViewById(R.id.txt_login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SubmitOTPActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent so the mobile_no extra reaches the OTP screen just as on
        // a device.
        final SubmitOTPActivity otp = Robolectric.buildActivity(SubmitOTPActivity.class, next).setup().get();
        ((EditText) otp.findViewById(R.id.et_number)).setText("123456");
        otp.findViewById(R.id.txt_login).performClick();
        // The OTP request runs in the background, so the test polls until MainActivity is started.
        StandIn.waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        // Any non-empty token proves the session was written to SharedPreferenceManager.
        assertTrue(new SharedPreferenceManager(app).getToken().length() > 0);
    }

    @Test
    public void wrongOtpShowsTheServersMessageAndStoresNothing() throws Exception {
        Intent intent = new Intent(app, SubmitOTPActivity.class).putExtra("mobile_no", "9876543210");
        SubmitOTPActivity otp = Robolectric.buildActivity(SubmitOTPActivity.class, intent).setup().get();
        ((EditText) otp.findViewById(R.id.et_number)).setText("111111");
        otp.findViewById(R.id.txt_login).performClick();
        assertEquals("Invalid OTP", alertMessage());
        assertNull(shadowOf(otp).getNextStartedActivity());
        // An empty token means the refused login stored nothing.
        assertEquals("", new SharedPreferenceManager(app).getToken());
    }

    @Test
    public void serverErrorWithNoBodyGivesAnEmptyResponse() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        down.start();
        // WEBSERVICE_URL is a static field, so pointing it here redirects every request class that
        // reads it.
        CValues.WEBSERVICE_URL = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
        try {
            assertEquals("", new RequestSubmitOTP(app).requestInit("9876543210", "123456"));
        } finally {
            down.stop(0);
        }
    }

    @Test
    public void blankEntriesAreRefusedOnBothScreens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_number)).setText("  ");
        // The field holds only spaces, which trim to empty, so the toast shows and no screen
        // opens.
        login.findViewById(R.id.txt_login).performClick();
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Started with no extra; a blank OTP is refused with its own toast.
        SubmitOTPActivity otp = Robolectric.buildActivity(SubmitOTPActivity.class).setup().get();
        otp.findViewById(R.id.txt_login).performClick();
        assertEquals("Please enter OTP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(otp).getNextStartedActivity());
    }

    @Test
    public void storedSessionOpensHomeStraightAway() throws Exception {
        login("9876543210", "123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // isFinishing confirms that the redirect also closed the login screen.
        assertTrue(login.isFinishing());
    }
}
