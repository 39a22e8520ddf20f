/*
 * Drives the track-bus flow from a child's tab on home. Tapping the track row must start
 * MapsActivity with the student id and the child's JSON. The map must then show the van's marker
 * with the camera on it. A refresh after the van is moved in the server data must move both, and
 * destroying the screen must end its refresh timer thread. A second case points the first student
 * at van 9 and expects the server's message in an alert and no new activity.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garvenor.schoolvanparent.activities.MainActivity;
import com.garvenor.schoolvanparent.activities.MapsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

public class MapsTest extends AppTest {

    @Test
    public void trackBusShowsVanAndRefreshMovesIt() throws Exception {
        login("9876543210", "123456");
        MainActivity main = ChildTabTest.home();
        ChildTabTest.child(main, "Aarav").findViewById(R.id.rl_location_track).performClick();
        StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("11", next.getStringExtra("student_id"));
        assertEquals("MH12 AB 1234", new JSONObject(next.getStringExtra("data")).getString("vehicle_identifier"));

        // Timer threads already running are noted first so that exactly one new one, the map's
        // refresh timer, can be picked out after setup by difference.
        List<Thread> others = timers();
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, next).setup();
        MapsActivity maps = screen.get();
        List<Thread> refresh = timers().stream().filter(t -> !others.contains(t)).collect(Collectors.toList());
        assertEquals(1, refresh.size());
        TextView map = (TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // getMapAsync posts its callback to the main looper, so the marker text appears only once
        // waitFor has idled it.
        StandIn.waitFor(() -> map.getText().toString().contains("Marker at 18.5204, 73.8567"));
        assertTrue(map.getText().toString().contains("Camera at 18.5204, 73.8567"));
        assertEquals("Aarav", ((TextView) maps.findViewById(R.id.txt_toolbar_title)).getText().toString());

        JSONObject data = data();
        // The intent still holds the old position, so a new marker at 18.5312, 73.8441 after
        // refresh shows the screen refetched rather than reusing the intent's data.
        data.getJSONArray("vans").getJSONObject(0).put("latitude", "18.5312").put("longitude", "73.8441");
        saveData(data);
        maps.findViewById(R.id.img_refresh).performClick();
        StandIn.waitFor(() -> map.getText().toString().contains("Marker at 18.5312, 73.8441"));
        assertTrue(map.getText().toString().contains("Camera at 18.5312, 73.8441"));

        // Leaving the map stops its 30 s refresh.
        screen.pause().stop().destroy();
        // Waits up to 5 s; a Timer thread that was never cancelled keeps waiting for tasks, so
        // isAlive would stay true.
        refresh.get(0).join(5000);
        assertFalse(refresh.get(0).isAlive());
    }

    /**
     * java.util.Timer names its thread Timer-N by default, which is how the map's timer is found
     * among all live threads.
     */
    private static List<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
    }

    @Test
    public void noVanShowsServerMessageInsteadOfMap() throws Exception {
        login("9876543210", "123456");
        MainActivity main = ChildTabTest.home();
        JSONObject data = data();
        // With the first student pointed at van 9, the track tap must end in an alert with the
        // server's message and start nothing.
        data.getJSONArray("students").getJSONObject(0).put("van_id", "9");
        saveData(data);
        ChildTabTest.child(main, "Aarav").findViewById(R.id.rl_location_track).performClick();
        assertEquals("No van assigned", alertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
