/*
 * Tests MainActivity after a login: one tab per child with name, class and division, and an alert
 * carrying the server's message when the stored token is refused. They also cover the startup work
 * of sending the push token and showing the unread notification count. home() opens a fresh
 * activity and waits for the two tabs. One test edits the server's data file between openings to
 * change what the next start sees.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvenor.schoolvanparent.activities.MainActivity;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

    private MainActivity home() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AsyncTasks run in order, so once the tabs are there the first count has come back too.
        StandIn.waitFor(() -> pager(a).getAdapter().getCount() == 2);
        return a;
    }

    private static ViewPager pager(MainActivity a) {
        return a.findViewById(R.id.viewpager);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void oneTabPerChildInReverseServerOrder() throws Exception {
        login("9876543210", "123456");
        MainActivity a = home();
        FragmentStatePagerAdapter ad = (FragmentStatePagerAdapter) pager(a).getAdapter();
        // The tab layout's first child holds one TextView per tab, in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.viewpagertab)).getChildAt(0);
        String[][] want = {{"Diya", "Diya Sharma", "Class: 1 - Division: B"},
                {"Aarav", "Aarav Sharma", "Class: 3 - Division: A"}};
        for (int i = 0; i < 2; i++) {
            // Copied into an effectively final variable for the lambda below.
            int p = i;
            assertEquals(want[i][0], ad.getPageTitle(i));
            assertEquals(want[i][0], ((TextView) strip.getChildAt(i)).getText().toString());
            // A fragment's view is not there at once, so each is waited for before its text is
            // read.
            StandIn.waitFor(() -> ad.getItem(p).getView() != null);
            assertEquals(want[i][1], text(ad.getItem(i).getView(), R.id.txt_class));
            assertEquals(want[i][2], text(ad.getItem(i).getView(), R.id.txt_class2));
        }
    }

    @Test
    public void refusedTokenShowsServerMessage() throws Exception {
        new SharedPreferenceManager(app).setToken("made-up");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Invalid token", alertMessage());
        // The refused start leaves the pager with no pages.
        assertEquals(0, pager(a).getAdapter().getCount());
    }

    @Test
    public void startSendsPushTokenAndShowsUnreadBadge() throws Exception {
        login("9876543210", "123456");
        MainActivity a = home();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Proves UpdateGCMID ran, because the first parent in the server data now holds this
        // device's Firebase token.
        StandIn.waitFor(() -> token.equals(data().getJSONArray("parents").getJSONObject(0).getString("gcm_key")));
        TextView badge = a.findViewById(R.id.txt_notification_count);
        StandIn.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        JSONObject d = data();
        JSONArray n = d.getJSONArray("notifications");
        for (int i = 0; i < n.length(); i++) {
            n.getJSONObject(i).put("is_read", "1");
        }
        saveData(d);
        // With every notification marked is_read 1, a new home screen hides the badge rather than
        // showing 0.
        assertEquals(View.GONE, home().findViewById(R.id.txt_notification_count).getVisibility());
    }
}
