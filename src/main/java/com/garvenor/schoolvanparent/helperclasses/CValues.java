/*
 * Holds app-wide settings: the web service base URL, the log tag, the GCM sender id and the app
 * version string.
 */
package com.garvenor.schoolvanparent.helperclasses;

public class CValues
{

    public static String WEBSERVICE_URL = "https://api.vanservice.example/v1/";
    public static String TAG = "schoolvan";
    public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String APPVERSION = "5";
}
