/*
 * Sends a refreshed Firebase instance ID token to the server on a background thread.
 * onTokenRefresh reads the new token and passes it to UpdateDeviceIDAsyncTask. That task's
 * doInBackground hands the token to UpdateGCMID.requestInit and keeps the reply in the response
 * field. onPostExecute then parses that reply as JSON on the main thread.
 */
package com.garvenor.schoolvanparent;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garvenor.schoolvanparent.http.UpdateGCMID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("LocationTracker", "Refreshed token: " + refreshedToken);
        UpdateDeviceIDAsyncTask _task = new UpdateDeviceIDAsyncTask(this);
        _task.execute(refreshedToken);
    }

    class UpdateDeviceIDAsyncTask extends AsyncTask<String, String, String> {
        Context _ctx;
        String response = "";

        public UpdateDeviceIDAsyncTask(Context _ctx) {
            this._ctx = _ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            UpdateGCMID _request = new UpdateGCMID(_ctx);
            response = _request.requestInit(params[0]);
            // The reply travels through the response field rather than the return value, so
            // onPostExecute's argument is always null.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {

            // An empty reply skips parsing. A reply that is not JSON, or that lacks "status", is
            // caught and only printed.
            if (!response.equals("")) {

                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("status").equals("1")) {

                    } else {
                        String message = jo.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
    }
}
