package com.garvenor.schoolvanparent.helperclasses;

import android.util.Log;

/**
 * Logs messages at error level under CValues.TAG; a null message throws.
 */
public class Logger
{
    public static void log(Object message)
    {
        Log.e(CValues.TAG, message.toString());
    }
}
