/*
 * Fetches the bus location of one student with an authenticated GET and returns the raw response
 * body, or "" if the request fails. The constructor builds the preference manager, and that
 * manager supplies the token on each call.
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

public class RequestGetBusLocation {

    Context ctx;
    SharedPreferenceManager spm;

    public RequestGetBusLocation(Context ctx)
    {
        this.ctx = ctx;
        spm = new SharedPreferenceManager(ctx);
    }

    /**
     * Does blocking network I/O, so it must run off the Android main thread.
     */
    public String requestInit(String student_id)
    {
        String response = "";
        try {
            // student_id is joined into the path unescaped: "42" gives WEBSERVICE_URL +
            // "student/bus_location/42".
            URL url = new URL(CValues.WEBSERVICE_URL + "student/bus_location/" + student_id);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Ostype", "android");
            conn.setRequestProperty("Mobileidentifier", CMethods.getUniqueDeviceID(ctx));
            conn.setRequestProperty("token", spm.getToken());
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // This call sends the request. A connect longer than 15 s, or a read gap longer than
            // 10 s, raises an IOException that the catch below turns into a "" result.
            int responseCode = conn.getResponseCode();
            response = CommonCode.getResponse(responseCode, conn, "RequestGetBusLocation");

        } catch (IOException e) {
            Log.e(CValues.TAG, "Error: RequestGetBusLocation: " + e.toString());
        }

        return response;
    }

}
