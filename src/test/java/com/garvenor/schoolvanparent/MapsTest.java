package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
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

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        TextView map = (TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        StandIn.waitFor(() -> map.getText().toString().contains("Marker at 18.5204, 73.8567"));
        assertTrue(map.getText().toString().contains("Camera at 18.5204, 73.8567"));
        assertEquals("Aarav", ((TextView) maps.findViewById(R.id.txt_toolbar_title)).getText().toString());

        JSONObject data = data();
        data.getJSONArray("vans").getJSONObject(0).put("latitude", "18.5312").put("longitude", "73.8441");
        saveData(data);
        maps.findViewById(R.id.img_refresh).performClick();
        StandIn.waitFor(() -> map.getText().toString().contains("Marker at 18.5312, 73.8441"));
        assertTrue(map.getText().toString().contains("Camera at 18.5312, 73.8441"));
    }

    @Test
    public void noVanShowsServerMessageInsteadOfMap() throws Exception {
        login("9876543210", "123456");
        MainActivity main = ChildTabTest.home();
        JSONObject data = data();
        data.getJSONArray("students").getJSONObject(0).put("van_id", "9");
        saveData(data);
        ChildTabTest.child(main, "Aarav").findViewById(R.id.rl_location_track).performClick();
        assertEquals("No van assigned", alertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
