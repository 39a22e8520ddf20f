/*
 * Takes the one-time code for the number passed in the "mobile_no" extra and submits both to the
 * server. On a status "1" reply, the returned data, token and user id are saved through
 * SharedPreferenceManager. MainActivity then starts as the root of a fresh task, which clears the
 * existing task so this screen is no longer in the back stack. Any other status shows the server's
 * message, and an empty reply or bad JSON leaves the user on this screen.
 */
package com.garvenor.schoolvanparent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.garvenor.schoolvanparent.http.RequestSubmitOTP;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SubmitOTPActivity extends AppCompatActivity {
    TextView txt_login;
    EditText et_number;
    SharedPreferenceManager spm;
    String mobile_no;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_otp);
        spm = new SharedPreferenceManager(this);
        mobile_no = getIntent().getStringExtra("mobile_no");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        txt_login = (TextView) findViewById(R.id.txt_login);
        et_number = (EditText) findViewById(R.id.et_number);

        txt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so whitespace-only input counts as empty and only shows a
                // toast.
                String otp = et_number.getText().toString().trim();
                if (otp.equals("")) {
                    CMethods.ShowToast(SubmitOTPActivity.this, "Please enter OTP");
                }else{
                    LoginAsyncTask _task = new LoginAsyncTask(SubmitOTPActivity.this);
                    // Argument order matters: doInBackground reads params[0] as the mobile number
                    // and params[1] as the code.
                    _task.execute(mobile_no,otp);
                }
            }
        });
    }
    class LoginAsyncTask extends AsyncTask<String, String, String> {
        Context ctx;
        ProgressDialog pd;
        String response = "";
        public LoginAsyncTask(Context ctx) {
            this.ctx = ctx;
        }
        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the user cannot dismiss it before the reply
            // arrives.
            pd = new ProgressDialog(ctx);
            pd.setMessage("Please wait...");
            pd.setCancelable(false);
            pd.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            RequestSubmitOTP _request = new RequestSubmitOTP(ctx);
            response = _request.requestInit(params[0], params[1]);
            // Returns null; the reply travels in the response field, which onPostExecute reads.
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {

        }
        @Override
        protected void onPostExecute(String result) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (!response.equals("")) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // Only status "1" stores the session; the three values are read before any is
                    // saved, so a missing key throws before the first save and nothing is written.
                    if (jo.getString("status").equals("1")) {
                        String data = jo.getString("data");
                        String token = jo.getString("token");
                        String user_id = jo.getString("user_id");
                        spm.setData(data);
                        spm.setToken(token);
                        spm.setUser_id(user_id);
                        Intent intent = new Intent(SubmitOTPActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task before
                        // MainActivity starts, so Back does not return to the login screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        CMethods.showAlertDialogueOK(SubmitOTPActivity.this, "Error", jo.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
