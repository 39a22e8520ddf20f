/*
 * Stores the user id, token, GCM key and a data string in the private "MyPrefs" file. A single
 * editor is created per instance, and each setter commits synchronously before returning.
 */
package com.garvenor.schoolvanparent.helperclasses;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager
{
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    Context ctx;

    public SharedPreferenceManager(Context ctx)
    {
        sharedpreferences = ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        this.ctx = ctx;
    }

    public void setData(String data)
    {
        editor.putString("data", data);
        editor.commit();
    }

    public String getData()
    {
        // Defaults to "[]" when nothing has been stored yet; the other getters default to "".
        return sharedpreferences.getString("data", "[]");
    }

    public void setUser_id(String user_id)
    {
        editor.putString("user_id", user_id);
        editor.commit();
    }

    public String getUser_id()
    {
        return sharedpreferences.getString("user_id", "");
    }

    public void setToken(String Token)
    {
        editor.putString("Token", Token);
        editor.commit();
    }

    public String getToken()
    {
        return sharedpreferences.getString("Token", "");
    }

    public void setGcm_key(String gcm_key)
    {
        editor.putString("gcm_key", gcm_key);
        editor.commit();
    }

    public String getGcm_key()
    {
        return sharedpreferences.getString("gcm_key", "");
    }

    public void logOut()
    {
        // Clears every key in the file, including the data string, not only the login values.
        editor.clear();
        editor.commit();
    }
}
