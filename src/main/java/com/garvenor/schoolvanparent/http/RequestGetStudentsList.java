/*
 * Fetches the list of students for the current parent with an authenticated GET and returns the
 * raw response body, or "" on failure. No id is passed, so the server can identify the parent only
 * from the token and device headers.
 */
package com.garvenor.schoolvanparent.http;

import android.content.Context;
import android.util.Log;

import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.CValues;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestGetStudentsList {

    Context ctx;
    SharedPreferenceManager spm;

    public RequestGetStudentsList(Context ctx)
    {
        this.ctx = ctx;
        spm = new SharedPreferenceManager(ctx);
    }

    /**
     * Synchronous network call; run it off the Android main thread.
     */
    public String requestInit()
    {
        String response = "";
        try {
            URL url = new URL(CValues.WEBSERVICE_URL + "parents/student_list");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Ostype", "android");
            conn.setRequestProperty("Mobileidentifier", CMethods.getUniqueDeviceID(ctx));
            // The token is read from the preference manager on every call, so a token stored after
            // construction is still sent.
            conn.setRequestProperty("token", spm.getToken());
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // This sends the request. A 15 s connect timeout or a 10 s read timeout becomes an
            // IOException, and the caller receives "".
            int responseCode = conn.getResponseCode();
            response = CommonCode.getResponse(responseCode, conn, "RequestGetStudentsList");

        } catch (IOException e) {
            Log.e(CValues.TAG, "Error: RequestGetStudentsList: " + e.toString());
        }

        return response;
    }

}
