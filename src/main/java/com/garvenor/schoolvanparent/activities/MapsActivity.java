/*
 * Map screen for a child's vehicle. It draws the position passed in from MainActivity once the map
 * is ready, then keeps it current. Each refresh fetches the position by student id; on status "1"
 * it replaces the stored data string and redraws, so data is the one source every draw reads.
 * Refreshes come from the refresh button, with a loader, and from a timer every 30 seconds without
 * one; onDestroy stops the timer.
 */
package com.garvenor.schoolvanparent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.Logger;
import com.garvenor.schoolvanparent.helperclasses.PicassoImageHandler;
import com.garvenor.schoolvanparent.http.RequestGetBusLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Location JSON as text: first the "data" extra, then each successful refresh's result.
     * showVehicleLocation parses it again on every draw.
     */
    String data;
    String student_id;
    String first_name;
    String image;
    TextView txt_toolbar_title;
    ImageView img_child;
    ImageView img_back, img_refresh;
    /**
     * Null until onMapReady. A draw attempted before then fails inside showVehicleLocation's try
     * and is only logged; onMapReady later draws the latest data.
     */
    private GoogleMap mMap;
    Timer myTimer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        }


        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, which performs the first draw.
        mapFragment.getMapAsync(this);

        img_back = (ImageView) findViewById(R.id.img_back);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        img_child = (ImageView) findViewById(R.id.img_child);
        txt_toolbar_title = (TextView) findViewById(R.id.txt_toolbar_title);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual refresh shows a loader; the timed refresh below does not.
                AsyncTaskBusLocation _task = new AsyncTaskBusLocation(true);
                _task.execute(student_id);
            }
        });

        // These keys match the extras written by MainActivity's bus-location task; a missing extra
        // reads as null.
        data = getIntent().getStringExtra("data");
        student_id = getIntent().getStringExtra("student_id");
        first_name = getIntent().getStringExtra("first_name");
        image = getIntent().getStringExtra("image");

        txt_toolbar_title.setText(first_name);

        // The same placeholder covers both the load in progress and a failed load of the child's
        // image URL.
        PicassoImageHandler.getSharedInstance(this).load(image).
                placeholder(R.drawable.icon_placeholder_profile).
                error(R.drawable.icon_placeholder_profile).
                into(img_child);

        // Refresh the bus location every 30 seconds
        myTimer = new Timer();
        // The TimerTask runs on the Timer's own background thread. The first tick waits a full 30
        // seconds because the first draw already uses the passed-in data.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AsyncTaskBusLocation _task = new AsyncTaskBusLocation(false);
                _task.execute(student_id);
            }

        }, 30000, 30000);
    }

    @Override
    protected void onDestroy() {
        // Stops the timed refreshes once the screen is gone.
        myTimer.cancel();
        super.onDestroy();
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the vehicle's last known location is shown on the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        showVehicleLocation();
    }

    /**
     * Clears the map, then draws one marker at the latitude and longitude in data and zooms the
     * camera to level 17 on it. All four keys must exist and both coordinates must parse as
     * doubles; otherwise the exception is logged. If the failure comes after clear, the map is
     * left empty; for example, latitude "abc" fails in parseDouble and no marker is drawn.
     */
    public void showVehicleLocation() {
        try {

            mMap.clear();
            JSONObject jo = new JSONObject(data);

            String latitude = jo.getString("latitude");
            String longitude = jo.getString("longitude");
            String vehicle_identifier = jo.getString("vehicle_identifier");
            String vehicle_id = jo.getString("id");

            LatLng vehicle_location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

            mMap.addMarker(new MarkerOptions().position(vehicle_location)
                    .title("")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.vanmarker)));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehicle_location, 17));

            // Also turns on the device's own location layer, so the user's position shows
            // alongside the vehicle marker.
            mMap.setMyLocationEnabled(true);

        } catch (Exception ex) {
            Logger.log(ex.toString());
        }
    }

    /**
     * Fetches the vehicle position for the student id given as the first execute argument. On
     * status "1" it stores the new data and redraws; otherwise it shows the server's message in an
     * alert.
     */
    private class AsyncTaskBusLocation extends AsyncTask<String, Void, String> {
        String response = "";

        ProgressDialog pd;
        boolean isProgressShow = false;

        public AsyncTaskBusLocation(boolean isProgressShow) {
            this.isProgressShow = isProgressShow;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isProgressShow) {
                pd = CMethods.showProgressDialogueLoader(MapsActivity.this);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            RequestGetBusLocation _request = new RequestGetBusLocation(MapsActivity.this);
            response = _request.requestInit(params[0]);

            return "executed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // pd exists only when the task was built to show a loader.
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
            // An empty response leaves the current marker in place.
            if (!response.equals("")) {
                try {

                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("status").equals("1")) {

                        data = jo.getString("data");
                        showVehicleLocation();

                    } else {
                        CMethods.showAlertDialogueOK(MapsActivity.this, "Error", jo.getString("message"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
