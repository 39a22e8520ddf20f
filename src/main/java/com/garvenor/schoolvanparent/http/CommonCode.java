/*
 * Reads the body of an HttpURLConnection that has already been sent, returns it as one string and
 * logs it under CValues.TAG. Each request class in this package calls it right after
 * getResponseCode(). No IOException leaves the method: the caller gets a non-null string, which is
 * empty when nothing could be read.
 */
package com.garvenor.schoolvanparent.http;

import android.util.Log;

import com.garvenor.schoolvanparent.helperclasses.CValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class CommonCode {

    /**
     * responseCode must come from conn.getResponseCode() on the same connection, and that call has
     * already sent the request; log is only a label that prefixes the log lines.
     */
    public static String getResponse(int responseCode, HttpURLConnection conn, String log)
    {
        BufferedReader br = null;
        String response = "";
        try {

            // Codes 200–399 read the normal stream. Any other code reads the error stream, so
            // error bodies are returned to the caller as well; an error with no body gives "".
            if (responseCode >= 200 && responseCode < 400) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String strCurrentLine;
                // Lines are joined with no separator, so line breaks are lost: a body of "ab\ncd"
                // is returned as "abcd".
                while ((strCurrentLine = br.readLine()) != null) {
                    response += strCurrentLine;
                }
                Log.e(CValues.TAG, "response: " + log + ": " + response);
            } else if (conn.getErrorStream() != null) {
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String strCurrentLine;
                while ((strCurrentLine = br.readLine()) != null) {
                    response += strCurrentLine;
                }
                Log.e(CValues.TAG, "Error: " + log + ": " + response);
            }
            if (br != null) {
                br.close();
            }
        } catch (IOException e) {
            // A failure while reading or closing throws away anything read so far, so the caller
            // gets the same "" as for an error response with no body.
            response = "";
            Log.e(CValues.TAG, "Error: " + log + ": " + e.toString());
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignored) {
            }
        }

        return response;
    }
}
