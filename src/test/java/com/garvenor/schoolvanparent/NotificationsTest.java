package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvenor.schoolvanparent.activities.NotificationsActivity;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends AppTest {
    /**
     * Unread rows are expected on GREY and read rows on WHITE, compared as ARGB ints read from
     * each row's ColorDrawable.
     */
    static final int GREY = Color.parseColor("#F3F4F6"), WHITE = Color.WHITE;

    /** Logged in with the push key MainActivity stores, on the notifications screen. */
    private ActivityController<NotificationsActivity> open() throws Exception {
        login("9876543210", "123456");
        // Saves the current Firebase token as the push key directly, so the screen can be built
        // without first running MainActivity.
        new SharedPreferenceManager(app).setGcm_key(FirebaseInstanceId.getInstance().getToken());
        return Robolectric.buildActivity(NotificationsActivity.class).setup();
    }

    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int bg(RecyclerView rv, int row) {
        // Reads the background of the row's rl_main; it must be a ColorDrawable or the cast throws
        // ClassCastException.
        return ((ColorDrawable) rv.getChildAt(row).findViewById(R.id.rl_main).getBackground()).getColor();
    }

    @Test
    public void listsNewestFirstWithTimeAgoUnreadGreyAndBadge() throws Exception {
        NotificationsActivity a = open().get();
        RecyclerView rv = a.findViewById(R.id.mRecyclerView);
        TextView badge = a.findViewById(R.id.txt_notification_count);
        // Loading is asynchronous, so the looper is run until all three rows are laid out and the
        // badge shows 2, the number of grey rows below.
        StandIn.waitFor(() -> rv.getChildCount() == 3 && badge.getText().toString().equals("2"));
        String[] texts = {"Diya boarded the van", "Aarav reached school", "Aarav boarded the van"};
        int[] colours = {GREY, GREY, WHITE};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], text(rv, i, R.id.txt_text));
            // Only the suffix is checked, so the exact number of days is not pinned.
            assertTrue(text(rv, i, R.id.txt_date).endsWith("days ago"));
            assertEquals(colours[i], bg(rv, i));
        }
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_nodata).getVisibility());
    }

    @Test
    public void tappingUnreadRowMarksItReadAndReloads() throws Exception {
        ActivityController<NotificationsActivity> c = open();
        RecyclerView rv = c.get().findViewById(R.id.mRecyclerView);
        TextView badge = c.get().findViewById(R.id.txt_notification_count);
        StandIn.waitFor(() -> rv.getChildCount() == 3 && badge.getText().toString().equals("2"));
        // Row 0 is the newest, which is the last entry (index 2) of the server's notifications
        // array; that entry must turn is_read "1" while index 1 stays "0".
        rv.getChildAt(0).performClick();
        StandIn.waitFor(() -> bg(rv, 0) == WHITE);
        JSONArray notes = data().getJSONArray("notifications");
        assertEquals("1", notes.getJSONObject(2).getString("is_read"));
        assertEquals("0", notes.getJSONObject(1).getString("is_read"));
        assertEquals(GREY, bg(rv, 1));
        // Pausing and resuming makes the screen recount, and the badge goes from 2 to 1 after the
        // one row read above.
        c.pause().resume();
        StandIn.waitFor(() -> badge.getText().toString().equals("1"));

        // A row the server no longer knows: the server's message is shown, the row stays unread.
        JSONObject d = data();
        // Index 1 of the array is the entry shown on row 1, the second newest, which the screen
        // still lists after the deletion.
        d.getJSONArray("notifications").remove(1);
        saveData(d);
        rv.getChildAt(1).performClick();
        assertEquals("Notification not found", alertMessage());
        assertEquals(GREY, bg(rv, 1));
    }

    @Test
    public void noDataViewThenNotifyBroadcastReloads() throws Exception {
        JSONObject d = data();
        // An empty notifications array on the server makes the screen show ll_nodata.
        d.put("notifications", new JSONArray());
        saveData(d);
        NotificationsActivity a = open().get();
        RecyclerView rv = a.findViewById(R.id.mRecyclerView);
        View noData = a.findViewById(R.id.ll_nodata);
        StandIn.waitFor(() -> noData.getVisibility() == View.VISIBLE);

        d = data();
        // time is in Unix seconds; 120 s before now must show as "2 minutes ago" on the row.
        d.getJSONArray("notifications").put(new JSONObject().put("notification_id", "104").put("parent_id", "1")
                .put("name", "Diya Sharma").put("message", "Diya reached school").put("image", "/files/child.png")
                .put("time", System.currentTimeMillis() / 1000 - 120).put("is_read", "0"));
        saveData(d);
        // ACTION_MAIN with a notify extra is the broadcast the push service sends (see PushTest);
        // it must reload the open screen without a resume.
        app.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("notify", "notify"));
        StandIn.waitFor(() -> rv.getChildCount() == 1 && noData.getVisibility() == View.GONE);
        assertEquals("Diya reached school", text(rv, 0, R.id.txt_text));
        assertEquals("2 minutes ago", text(rv, 0, R.id.txt_date));
    }
}
