/*
 * Tells the server that one notification has been read by POSTing its id, form-encoded, to
 * notification/mark_read. It carries the same OS, device and token headers as the other requests
 * here. The call blocks the calling thread, so on Android it has to run off the main thread. The
 * token header is read from SharedPreferenceManager at call time, so it reflects the latest stored
 * session.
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

/**
 * Posts one notification id to mark it read.
 */
public class RequestNotificationMarkRead {

    Context ctx;
    SharedPreferenceManager spm;

    public RequestNotificationMarkRead(Context ctx)
    {
        this.ctx = ctx;
        spm = new SharedPreferenceManager(ctx);
    }

    /**
     * Blocking POST. Returns the body for any status code, or "" if connecting, writing or reading
     * throws.
     */
    public String requestInit(String notification_id)
    {
        String response = "";
        try {
            URL url = new URL(CValues.WEBSERVICE_URL + "notification/mark_read");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            // setDoOutput and every request property must be in place before getOutputStream,
            // since opening the output stream connects.
            conn.setDoOutput(true);
            conn.setRequestProperty("Ostype", "android");
            conn.setRequestProperty("Mobileidentifier", CMethods.getUniqueDeviceID(ctx));
            conn.setRequestProperty("token", spm.getToken());
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("notification_id", notification_id);
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The writer is closed before getResponseCode, so the whole body has been handed to
            // the connection when the status is read.
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            response = CommonCode.getResponse(responseCode, conn, "RequestNotificationMarkRead");

        } catch (IOException e) {
            Log.e(CValues.TAG, "Error: RequestNotificationMarkRead: " + e.toString());
        }

        return response;
    }

}
