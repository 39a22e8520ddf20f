/*
 * Starts the push service directly with a message extra. With no session nothing is posted or
 * broadcast; after login one notification carries the text and opens MainActivity, and one notify
 * broadcast goes out for open screens. A second push then checks that every posted notification
 * still starts MainActivity when fired in turn. The token refresh case waits until the current
 * Firebase token is the first parent's gcm_key on the server.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garvenor.schoolvanparent.activities.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

public class PushTest extends AppTest {

    /**
     * The message travels as an Intent extra delivered through onStartCommand, with flags 0 and
     * start id 1.
     */
    private void push(String message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("message", message))
                .create().startCommand(0, 1);
    }

    /**
     * Counts only ACTION_MAIN broadcasts with a notify extra, the kind the notifications screen
     * reloads on.
     */
    private List<Intent> notifyBroadcasts() {
        return shadowOf((Application) app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MAIN.equals(i.getAction()) && i.hasExtra("notify"))
                .collect(Collectors.toList());
    }

    @Test
    public void pushPostsNotificationOpeningHomeOnlyWithSession() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("dropped while logged out");
        // Before login is called no session exists, so the push must post nothing and broadcast
        // nothing.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(notifyBroadcasts().isEmpty());

        login("9876543210", "123456");
        push("Aarav left school");
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Aarav left school", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Exactly one notify broadcast, from the one push after login, shows the logged-out push
        // sent none.
        assertEquals(1, notifyBroadcasts().size());

        // Each notification still opens home after another one was tapped.
        push("Aarav reached home");
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            // Fires each notification's PendingIntent and reads the next activity started on the
            // application, so each one must start MainActivity.
            each.contentIntent.send();
            assertEquals(MainActivity.class.getName(),
                    shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tokenRefreshSendsTokenToServer() throws Exception {
        login("9876543210", "123456");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is sent in the background, so the looper is run until the server's first
        // parent holds it.
        StandIn.waitFor(() -> token.equals(data().getJSONArray("parents").getJSONObject(0).getString("gcm_key")));
    }
}
