package com.garvenor.schoolvanparent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.garvenor.schoolvanparent.http.RequestSubmitOTP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each test gets its own stand-in server with a fresh copy of the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandIn server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        server = new StandIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** The pool that runs the screens' AsyncTasks. */
    static final ThreadPoolExecutor TASKS = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

    /** Lets the screens' AsyncTasks finish first, so none posts its result into the next test. */
    @After
    public void stopServer() throws Exception {
        waitForTasks();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the main looper until no AsyncTask is running or queued. */
    static void waitForTasks() throws Exception {
        StandIn.waitFor(() -> TASKS.getActiveCount() == 0 && TASKS.getQueue().isEmpty());
    }

    /** Logs in through the app's own request and stores the session as SubmitOTPActivity does. */
    protected void login(String mobile_no, String otp) throws Exception {
        JSONObject jo = new JSONObject(new RequestSubmitOTP(app).requestInit(mobile_no, otp));
        SharedPreferenceManager spm = new SharedPreferenceManager(app);
        spm.setData(jo.getString("data"));
        spm.setToken(jo.getString("token"));
        spm.setUser_id(jo.getString("user_id"));
    }

    /** The stand-in server's data file, as it stands now. */
    protected JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(server.data.toPath()), StandardCharsets.UTF_8));
    }

    protected void saveData(JSONObject data) throws Exception {
        Files.write(server.data.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the alert of CMethods.showAlertDialogueOK and returns its message. */
    protected static String alertMessage() throws Exception {
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_subtitle) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(R.id.txt_subtitle)).getText().toString();
    }
}
