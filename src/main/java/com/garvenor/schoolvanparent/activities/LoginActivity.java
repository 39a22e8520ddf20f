/*
 * Entry screen for a parent's session. If SharedPreferenceManager already holds a non-empty token,
 * it forwards straight to MainActivity and closes itself. Otherwise it shows the number field and,
 * on a non-blank entry, starts SubmitOTPActivity with that number.
 */
package com.garvenor.schoolvanparent.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Launcher. Opens MainActivity when a session token is stored; otherwise takes the mobile number
 * and passes it to SubmitOTPActivity in the "mobile_no" extra.
 */
public class LoginActivity extends AppCompatActivity {
    TextView txt_login;
    EditText et_number;
    /**
     * Wraps the base context with Calligraphy so views inflated here take the app's configured
     * default font.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so a logged-in parent never sees the login layout. finish
        // drops this screen from the back stack, and return skips the listener setup below.
        if (!new SharedPreferenceManager(this).getToken().equals("")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        txt_login = (TextView) findViewById(R.id.txt_login);
        et_number = (EditText) findViewById(R.id.et_number);

        txt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so an entry of only spaces counts as empty and gets the toast
                // instead of opening the OTP screen.
                String mobile_no = et_number.getText().toString().trim();
                if (mobile_no.equals("")) {
                    CMethods.ShowToast(LoginActivity.this, "Please enter mobile number");
                } else {
                    Intent intent = new Intent(LoginActivity.this, SubmitOTPActivity.class);
                    intent.putExtra("mobile_no", mobile_no);
                    startActivity(intent);
                }
            }
        });
    }
}
