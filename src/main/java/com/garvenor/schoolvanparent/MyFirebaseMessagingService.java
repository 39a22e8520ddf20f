/*
 * Turns incoming Firebase data messages into local notifications, but only while
 * SharedPreferenceManager holds a non-empty token. Each data entry is logged. Every entry keyed
 * "message" shows a notification with its value and sends an ACTION_MAIN broadcast carrying the
 * extra notify=notify.
 */
package com.garvenor.schoolvanparent;

import android.content.Intent;

import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.Logger;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.log("Message received");
        SharedPreferenceManager spm = new SharedPreferenceManager(this);
        // With an empty stored token the message is dropped before any data entry is read.
        if(spm.getToken().equals("")){
            return;
        }

        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Logger.log( "key: " + key + " value: " + value);
            if(key.equals("message")){
                CMethods.generateNotification(this,value);
                Intent i = new Intent(Intent.ACTION_MAIN).putExtra("notify", "notify");
                sendBroadcast(i);
            }
        }



    }
}
