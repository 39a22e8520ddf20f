/*
 * Posts the user type, user id and gcm key as a URL-encoded form to the unread-notification
 * endpoint and returns the raw response body, or "" on failure. It builds the connection like the
 * other request classes: the headers are set first, then the body is written, and only then is the
 * response code read, which completes the request.
 */
package com.garvenor.schoolvanparent.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.CValues;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestGetNotificationsCount {

    Context ctx;
    SharedPreferenceManager spm;

    public RequestGetNotificationsCount(Context ctx)
    {
        this.ctx = ctx;
        spm = new SharedPreferenceManager(ctx);
    }

    /**
     * Performs blocking network I/O and must therefore run on a background thread; any IOException
     * on the way yields "".
     */
    public String requestInit(String user_type, String user_id, String gcm_key)
    {
        String response = "";
        try {
            URL url = new URL(CValues.WEBSERVICE_URL + "notification/unread");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            // This must come before getOutputStream(). Otherwise that call throws a
            // ProtocolException, an IOException subclass, and the result is "".
            conn.setDoOutput(true);
            conn.setRequestProperty("Ostype", "android");
            conn.setRequestProperty("Mobileidentifier", CMethods.getUniqueDeviceID(ctx));
            conn.setRequestProperty("token", spm.getToken());
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);

            // Each value is percent-encoded by Uri.Builder: "parent", "7" and "a&b" become
            // "user_type=parent&user_id=7&gcm_key=a%26b".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("user_type", user_type)
                    .appendQueryParameter("user_id", user_id)
                    .appendQueryParameter("gcm_key", gcm_key);
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The whole body must be flushed and closed before getResponseCode() sends the
            // request; the body cannot be written after that point.
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            response = CommonCode.getResponse(responseCode, conn, "RequestGetNotificationsCount");

        } catch (IOException e) {
            Log.e(CValues.TAG, "Error: RequestGetNotificationsCount: " + e.toString());
        }

        return response;
    }

}
