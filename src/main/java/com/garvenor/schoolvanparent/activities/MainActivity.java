/*
 * Parent home screen. On creation it sends the Firebase messaging token to the server, fetches the
 * unread notification count and loads the children list, turning each child into a tab page of a
 * ViewPager. The pages and tab titles live in two parallel lists that this activity owns and the
 * pager adapter reads directly, so a reload clears and refills them and then notifies the adapter.
 * A picked gallery image goes through a fixed chain: a resized copy in the cache, an S3 upload
 * through AWSUtil, a submit of the returned URL for the current child_id, and then a fresh list
 * load. openLocationTracker fetches a child's bus position and hands it to MapsActivity.
 */
package com.garvenor.schoolvanparent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.darsh.multipleimageselect.models.Image;
import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.helperclasses.AWSUtil;
import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.InterfaceAWS;
import com.garvenor.schoolvanparent.helperclasses.Logger;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.garvenor.schoolvanparent.http.RequesSubmitImageUrl;
import com.garvenor.schoolvanparent.http.RequestGetBusLocation;
import com.garvenor.schoolvanparent.http.RequestGetNotificationsCount;
import com.garvenor.schoolvanparent.http.RequestGetStudentsList;
import com.garvenor.schoolvanparent.http.UpdateGCMID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult; results for any other request code are ignored
     * there.
     */
    public static int GALLERY_REQUEST = 1;
    /**
     * Fragment pages, one per child. The same list object is handed to ViewPagerAdapter, so
     * clearing or filling it here changes what the pager shows once notifyDataSetChanged runs.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Tab titles (child first names), kept index-aligned with mFragmentList: entry i titles page
     * i.
     */
    private final List<String> mFragmentTitleList = new ArrayList<>();
    ViewPagerAdapter adapter;
    /**
     * Child that gallery uploads are attributed to. It is null until setChild_id stores a value,
     * and it is passed unchanged to the upload and to the URL submit.
     */
    String child_id;
    ImageView img_notifications, img_settings;
    SharedPreferenceManager spm;
    TextView txt_notification_count;
    SmartTabLayout viewPagerTab;
    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the default font set up in MyApp is applied to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Colors the status bar only on API 21 and above; older versions keep the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        }

        toolbar();

        spm = new SharedPreferenceManager(this);
        img_notifications = (ImageView) findViewById(R.id.img_notifications);
        img_settings = (ImageView) findViewById(R.id.img_settings);
        txt_notification_count = (TextView) findViewById(R.id.txt_notification_count);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter starts over empty lists; pages appear only after AsyncTaskGetStudentsList
        // fills them.
        setupViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        img_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting new intent
                Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
                startActivity(intent);

            }
        });

        img_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting new intent
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });

        // Three cases. A non-empty current token is sent to the server, saved, and used for the
        // count request. An empty or null token falls back to the saved key. If that saved key is
        // also empty, no count request is made.
        String fcmtoken = FirebaseInstanceId.getInstance().getToken();
        Log.e("LocationTracker", "Refreshed token: " + fcmtoken);
        if (fcmtoken != null) {
            if (!fcmtoken.equals("")) {
                UpdateDeviceIDAsyncTask _task = new UpdateDeviceIDAsyncTask(this);
                _task.execute(fcmtoken);


                // Saved so that onResume and later launches can still request the count when
                // getToken returns null.
                spm.setGcm_key(fcmtoken);

                AsyncTaskGetNotificationsCount _task2 = new AsyncTaskGetNotificationsCount("parent", spm.getUser_id(),
                        fcmtoken);
                _task2.execute();
            } else {
                if (!spm.getGcm_key().equals("")) {
                    AsyncTaskGetNotificationsCount _task = new AsyncTaskGetNotificationsCount("parent", spm.getUser_id(),
                            spm.getGcm_key());
                    _task.execute();
                }
            }
        } else {

            if (!spm.getGcm_key().equals("")) {
                AsyncTaskGetNotificationsCount _task = new AsyncTaskGetNotificationsCount("parent", spm.getUser_id(),
                        spm.getGcm_key());
                _task.execute();
            }

        }

        // Runs on every creation, whatever the outcome of the token checks above.
        AsyncTaskGetStudentsList _task = new AsyncTaskGetStudentsList();
        _task.execute();

    }

    private void setupViewPager(ViewPager viewPager) {
        // Both lists are stored by reference in the adapter, which is what lets the list task
        // refresh the pager in place.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragmentList, mFragmentTitleList);
        viewPager.setAdapter(adapter);
    }

    /**
     * Entry point for showing a child's bus. The location is fetched first, and MapsActivity opens
     * only if the server reports status "1".
     */
    public void openLocationTracker(String id, String first_name, String image) {
        AsyncTaskBusLocation _task = new AsyncTaskBusLocation(id, first_name, image);
        _task.execute();
    }

    /**
     * Only the exact string "0" hides the badge. Any other value, including an empty string, is
     * shown as the badge text; for example, "3" shows a badge reading 3.
     */
    public void updateCountUI(String count) {
        if (count.equals("0")) {
            txt_notification_count.setVisibility(View.GONE);
        } else {

            txt_notification_count.setVisibility(View.VISIBLE);
            txt_notification_count.setText(count);

        }
    }

    // Setting up top header for this screen
    public void toolbar() {
        TextView txt_toolbar_title = (TextView) findViewById(R.id.txt_toolbar_title);
        ImageView img_settings = (ImageView) findViewById(R.id.img_settings);


        img_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so on a fresh start the count is requested here
        // too once a key is saved. Later returns to this screen refresh the badge through this
        // path alone.
        if (!spm.getGcm_key().equals("")) {
            AsyncTaskGetNotificationsCount _task = new AsyncTaskGetNotificationsCount("parent", spm.getUser_id(),
                    spm.getGcm_key());
            _task.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for GALLERY_REQUEST is handled. The picks arrive in the
        // "images" extra as a list whose path field is read below.
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {

            ArrayList<Image> images = data.getParcelableArrayListExtra("images");

            Logger.log(images.size());

            for (int i = 0; i < images.size(); i++) {

                // Each image is scaled to exactly 320x480 without filtering, ignoring its aspect
                // ratio. It is then written as PNG to a copy of the same name in the cache, so the
                // picked file stays as it was, and the quality value has no effect for PNG. A file
                // that is not an image is skipped.
                Bitmap b = BitmapFactory.decodeFile(images.get(i).path);
                if (b == null) {
                    continue;
                }
                Bitmap out = Bitmap.createScaledBitmap(b, 320, 480, false);

                // Picked files with the same name from different folders map to the same cache
                // path, and the later one replaces the earlier.
                File file = new File(getCacheDir(), new File(images.get(i).path).getName());
                try {
                    FileOutputStream fOut = new FileOutputStream(file);
                    out.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    b.recycle();
                    out.recycle();

                } catch (Exception e) {
                    Logger.log("Image Upload: " + e.toString());
                }

                // The upload runs even if writing the copy failed, using whatever is at its
                // path. One upload, each with its own loader, starts per image.
                uploadFileToAWSS3(file.getPath(), child_id);

            }

        }
    }

    /**
     * Shows a loader, then uploads the file through AWSUtil with child_id as the last argument. On
     * success it starts SubmitDataAsyncTask to save the returned URL for that child. On error it
     * only logs and closes the loader. Each callback dismisses the dialog only if it is still
     * showing.
     */
    public void uploadFileToAWSS3(String path, final String child_id) {
        final ProgressDialog pd = CMethods.showProgressDialogueLoader(this);

        AWSUtil.uploadFile(this, new File(path), new InterfaceAWS() {
            @Override
            public void onError(String erroMessage) {
                Logger.log(erroMessage);
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void onSuccess(String url) {
                Logger.log("Upload success:" + url);
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                // Uses the child_id captured when this upload began, so a later setChild_id call
                // does not redirect this URL.
                SubmitDataAsyncTask _task = new SubmitDataAsyncTask(child_id, url);
                _task.execute();

            }

            @Override
            public void onProgress(float progress) {
                Logger.log("upload progress: " + progress);
            }
        }, child_id);
    }

    /**
     * Sets the child for later uploads; uploads already started keep the id they were given.
     */
    public void setChild_id(String child_id) {
        this.child_id = child_id;
    }

    /**
     * Loads the parent's children and rebuilds the tabs under a loader. An empty response leaves
     * the current tabs untouched. A status other than "1" shows the server's message in an alert.
     */
    private class AsyncTaskGetStudentsList extends AsyncTask<String, Void, String> {
        String response = "";

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = CMethods.showProgressDialogueLoader(MainActivity.this);
        }

        @Override
        protected String doInBackground(String... params) {
            RequestGetStudentsList _request = new RequestGetStudentsList(MainActivity.this);
            response = _request.requestInit();

            return "executed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!response.equals("")) {
                try {

                    JSONObject jo_main = new JSONObject(response);
                    if (jo_main.getString("status").equals("1")) {

                        // Both lists are cleared together so titles stay aligned with pages before
                        // the new entries are added.
                        mFragmentList.clear();
                        mFragmentTitleList.clear();


                        String data = jo_main.getString("data");
                        JSONArray ja = new JSONArray(data);

                        // Walks the array from the end, so the tab order is the reverse of the
                        // server order: for [A, B, C] the tabs read C, B, A.
                        for (int i = ja.length() - 1; i >= 0; i--) {

                            // Each element is turned into text and parsed again, and the fragment
                            // receives that object's full JSON.
                            JSONObject jo = new JSONObject(ja.get(i).toString());

                            // getString throws JSONException when any of these keys is missing.
                            // That ends the loop, so the lists keep only the children added so far
                            // and the adapter is not notified.
                            String id = jo.getString("id");
                            String first_name = jo.getString("first_name");
                            String last_name = jo.getString("last_name");
                            String standard = jo.getString("standard");
                            String division = jo.getString("division");


                            String title = "Class: " + standard + " - Division: " + division;

                            ChildInfoFragment fragment = ChildInfoFragment.newInstance(jo.toString());


                            mFragmentList.add(fragment);
                            mFragmentTitleList.add(first_name);

                        }


                        // The tab strip is rebound to the pager on every successful load. The
                        // adapter change then makes the pager drop and recreate its pages, as
                        // getItemPosition reports POSITION_NONE.
                        viewPagerTab.setViewPager(viewPager);

                        adapter.notifyDataSetChanged();

                    } else {
                        CMethods.showAlertDialogueOK(MainActivity.this, "Error", jo_main.getString("message"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves an uploaded image's URL for a child on the server. On status "1" it reloads the
     * children list so the tabs pick up the change; other outcomes are only logged.
     */
    class SubmitDataAsyncTask extends AsyncTask<String, String, String> {

        String response = "";
        String childid = "";
        String url = "";
        ProgressDialog pd;

        public SubmitDataAsyncTask(String childid, String url) {
            this.childid = childid;
            this.url = url;
            // The loader appears as soon as the task is built, before execute; onPostExecute
            // dismisses it.
            pd = CMethods.showProgressDialogueLoader(MainActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            RequesSubmitImageUrl _request = new RequesSubmitImageUrl(MainActivity.this);
            response = _request.requestInit(childid, url);
            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {


            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!response.equals("")) {

                try {
                    JSONObject jo = new JSONObject(response);

                    if (jo.getString("status").equals("1")) {


                        Logger.log("url saved on server");

                        AsyncTaskGetStudentsList _task = new AsyncTaskGetStudentsList();
                        _task.execute();


                    } else {
                        Logger.log(jo.getString("message"));
                    }

                } catch (JSONException e) {
                    Logger.log(e.toString());
                }
            }
        }

    }

    /**
     * Sends the Firebase token, given as the first execute argument, to the server. The response
     * is parsed only for its status, and nothing is shown to the user either way.
     */
    class UpdateDeviceIDAsyncTask extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        String response = "";
        Context _ctx;

        public UpdateDeviceIDAsyncTask(Context _ctx) {
            this._ctx = _ctx;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(_ctx);
            pd.setMessage("Please wait...");
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            UpdateGCMID _request = new UpdateGCMID(_ctx);
            // Needs an execute argument; with none, params[0] throws inside the background step.
            response = _request.requestInit(params[0]);

            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!response.equals("")) {

                try {
                    JSONObject jo = new JSONObject(response);

                    if (!jo.getString("status").equals("1")) {
                        String message = jo.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Fetches the unread notification count for the given user type, id and token, and passes it
     * to updateCountUI. It runs without a loader; a status other than "1" shows the server's
     * message in an alert.
     */
    private class AsyncTaskGetNotificationsCount extends AsyncTask<String, Void, String> {
        String response = "";
        String user_type;
        String user_id;
        String gcm_key;

        public AsyncTaskGetNotificationsCount(String user_type, String user_id, String gcm_key) {

            this.user_type = user_type;
            this.user_id = user_id;
            this.gcm_key = gcm_key;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            RequestGetNotificationsCount _request = new RequestGetNotificationsCount(MainActivity.this);
            response = _request.requestInit(user_type, user_id, gcm_key);

            return "executed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!response.equals("")) {
                try {

                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("status").equals("1")) {

                        // The data value is read back as text and parsed as its own object. Its
                        // count string goes to updateCountUI unchanged; for example, data
                        // {"count":"5"} shows a badge of 5.
                        JSONObject jo_data = new JSONObject(jo.getString("data"));
                        String unread = jo_data.getString("count");

                        updateCountUI(unread);


                    } else {
                        CMethods.showAlertDialogueOK(MainActivity.this, "Error", jo.getString("message"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the latest bus position for one child. It then opens MapsActivity with the position
     * JSON plus the child's id, first name and image, which MapsActivity reads under the same
     * extra keys.
     */
    private class AsyncTaskBusLocation extends AsyncTask<String, Void, String> {
        String response = "";

        ProgressDialog pd;
        String id;
        String first_name;
        String image;

        public AsyncTaskBusLocation(String id, String first_name, String image) {

            this.id = id;
            this.first_name = first_name;
            this.image = image;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loader covers only the request; an empty response closes it without opening the
            // map.
            pd = CMethods.showProgressDialogueLoader(MainActivity.this);
        }

        @Override
        protected String doInBackground(String... params) {
            RequestGetBusLocation _request = new RequestGetBusLocation(MainActivity.this);
            response = _request.requestInit(id);

            return "executed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (!response.equals("")) {
                try {

                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("status").equals("1")) {

                        String data = jo.getString("data");

                        Intent intent = new Intent(MainActivity.this, MapsActivity.class);

                        intent.putExtra("data", data);
                        intent.putExtra("student_id", id);
                        intent.putExtra("first_name", first_name);
                        intent.putExtra("image", image);

                        startActivity(intent);

                    } else {
                        CMethods.showAlertDialogueOK(MainActivity.this, "Error", jo.getString("message"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pager adapter over lists owned by the activity. It keeps the references it is given, so its
     * count and titles follow the activity's current list contents.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        final List<Fragment> mFragmentList_tmp;
        final List<String> mFragmentTitleList_tmp;
        int baseId = 0;

        public ViewPagerAdapter(FragmentManager manager, List<Fragment> mFragmentList,
                                List<String> mFragmentTitleList) {
            super(manager);
            this.mFragmentList_tmp = mFragmentList;
            this.mFragmentTitleList_tmp = mFragmentTitleList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored fragment instance. FragmentStatePagerAdapter may save and destroy
            // a page when it goes off screen, and calls this again when the page returns.
            return mFragmentList_tmp.get(position);
        }

        /**
         * Always reports {@link #POSITION_NONE} so every page is recreated
         * when the data set changes.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mFragmentList_tmp.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList_tmp.add(fragment);
            mFragmentTitleList_tmp.add(title);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the title list by page position, so the title list must be at least as long
            // as the fragment list.
            return mFragmentTitleList_tmp.get(position);
        }
    }
}
