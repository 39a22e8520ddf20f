/*
 * Shows the signed-in parent's notifications in a scrolling list, and a tap on an unread one marks
 * it read. onCreate wires the views and an adapter over the shared _list, then getNotifications
 * starts a background fetch. That fetch's onPostExecute clears _list, refills it from the JSON
 * reply and tells the adapter to redraw. Tapping an unread row sends a mark-read request, and on
 * success the whole list is fetched again, so a row's read state comes from the server rather than
 * being changed locally. While the screen is resumed, a broadcast carrying a "notify" extra also
 * triggers a refetch, and each resume asks for the unread count shown in the badge.
 */
package com.garvenor.schoolvanparent.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.PicassoImageHandler;
import com.garvenor.schoolvanparent.helperclasses.SharedPreferenceManager;
import com.garvenor.schoolvanparent.http.RequestGetNotifications;
import com.garvenor.schoolvanparent.http.RequestGetNotificationsCount;
import com.garvenor.schoolvanparent.http.RequestNotificationMarkRead;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NotificationsActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mAdapter;
    /**
     * Backing list shared by reference with the adapter and changed in place by
     * AsyncTaskGetNotifications; assigning a new list here would leave the adapter showing the old
     * one.
     */
    List<ListItemNotifications> _list;
    /**
     * Holds only the most recently parsed row; each one is added to _list as soon as it is built.
     */
    ListItemNotifications _item;
    /**
     * A new receiver is created in every onResume and unregistered in onPause, so each
     * registration has a matching unregistration.
     */
    private BroadcastReceiver mReceiver;
    LinearLayout ll_nodata;
    ImageView img_notifications;
    TextView txt_notification_count;
    SharedPreferenceManager spm;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated by this activity go through
        // that library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // Setting the status bar color needs the Lollipop window API, so older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        spm = new SharedPreferenceManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        TextView txt_toolbar_title = (TextView) findViewById(R.id.txt_toolbar_title);
        img_notifications = (ImageView) findViewById(R.id.img_notifications);
        txt_notification_count = (TextView) findViewById(R.id.txt_notification_count);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The list and adapter exist before the first fetch starts, so onPostExecute always has an
        // adapter to notify.
        _list = new ArrayList<ListItemNotifications>();
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new AdapterNotifications(this, _list);
        mRecyclerView.setAdapter(mAdapter);
        getNotifications();

    }
    /**
     * User type is fixed as "parent" and the id and key come from stored preferences; each call
     * starts a new task, so overlapping fetches each clear and refill the same list.
     */
    public void getNotifications() {
        AsyncTaskGetNotifications _task = new AsyncTaskGetNotifications("parent", spm.getUser_id(), spm.getGcm_key());
        _task.execute();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; broadcasts that arrive while the screen is
        // paused no longer cause a refetch.
        unregisterReceiver(mReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Matches intents with this action, but only those carrying a "notify" extra trigger a
        // reload.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("notify")) {
                    getNotifications();
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
        // The count is requested only when a key is stored; with an empty key the badge stays in
        // whatever state the layout gives it.
        if (!spm.getGcm_key().equals("")) {
            AsyncTaskGetNotificationsCount _task = new AsyncTaskGetNotificationsCount("parent", spm.getUser_id(), spm.getGcm_key());
            _task.execute();
        }

    }
    public void updateCountUI(String count) {
        // The count string is compared as text, so "0" hides the badge, while a value such as "3"
        // is shown as is.
        if(count.equals("0")){
            txt_notification_count.setVisibility(View.GONE);
        }else{
            txt_notification_count.setVisibility(View.VISIBLE);
            txt_notification_count.setText(count);
        }
    }
    /**
     * Fetches the unread count behind a loader dialog and updates the badge on the UI thread when
     * the reply arrives.
     */
    private class AsyncTaskGetNotificationsCount extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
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
            pd = CMethods.showProgressDialogueLoader(NotificationsActivity.this);
        }

        @Override
        protected String doInBackground(String... params) {
            RequestGetNotificationsCount _request = new RequestGetNotificationsCount(NotificationsActivity.this);
            // The raw reply is kept in a field rather than returned; onPostExecute reads it and
            // ignores the "executed" result, and an empty reply skips all handling.
            response = _request.requestInit(user_type, user_id, gcm_key);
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
                    // Status "1" means success, and "data" holds a JSON object encoded as a
                    // string, so it is parsed a second time to read "count"; any other status
                    // shows the server's "message" in an alert.
                    if (jo.getString("status").equals("1")) {
                        JSONObject jo_data= new JSONObject(jo.getString("data"));
                        String count = jo_data.getString("count");
                        updateCountUI(count);
                    } else {
                        CMethods.showAlertDialogueOK(NotificationsActivity.this, "Error", jo.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * One notification row; every field is the string as received, except date, which already
     * holds the text from CMethods.getTimeAgo.
     */
    class ListItemNotifications {
        private String _id;
        private String img;
        private String name;
        private String date;
        private String notification;
        private String is_read;

        public ListItemNotifications(String _id, String img, String name, String date, String notification, String is_read) {
            this._id = _id;
            this.img = img;
            this.name = name;
            this.date = date;
            this.notification = notification;
            this.is_read = is_read;
        }

        public String get_id() {
            return _id;
        }

        public String getImg() {
            return img;
        }

        public String getName() {
            return name;
        }

        public String getDate() {
            return date;
        }

        public String getNotification() {
            return notification;
        }

        public String getIs_read() {
            return is_read;
        }
    }

    /**
     * Binds itemcard_notifications rows to the shared list; getItemCount reads the list size live,
     * so refills appear after notifyDataSetChanged.
     */
    class AdapterNotifications extends RecyclerView.Adapter<AdapterNotifications.ViewHolder> {
        Context mContext;
        List<ListItemNotifications> mItems;

        public AdapterNotifications(Context ctx, List<ListItemNotifications> mItems) {
            this.mContext = ctx;
            this.mItems = mItems;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout rl_main;
            public ImageView img_child;
            public TextView txt_name;
            public TextView txt_date;
            public TextView txt_text;

            public ViewHolder(View itemView) {
                super(itemView);
                rl_main = (RelativeLayout) itemView.findViewById(R.id.rl_main);
                img_child = (ImageView) itemView.findViewById(R.id.img_child);
                txt_name = (TextView) itemView.findViewById(R.id.txt_name);
                txt_date = (TextView) itemView.findViewById(R.id.txt_date);
                txt_text = (TextView) itemView.findViewById(R.id.txt_text);
            }
        }

        @Override
        public AdapterNotifications.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemcard_notifications, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            final ListItemNotifications item = mItems.get(i);
            // Loads the sender image through the shared Picasso instance and uses the profile
            // placeholder both while loading and when loading fails.
            PicassoImageHandler.getSharedInstance(NotificationsActivity.this).load(item.getImg()).placeholder(R.drawable.icon_placeholder_profile).error(R.drawable.icon_placeholder_profile).into(viewHolder.img_child);
            viewHolder.txt_name.setText(item.getName());
            viewHolder.txt_date.setText(item.getDate());
            viewHolder.txt_text.setText(item.getNotification());
            // Rows with is_read "0" get a distinct unread background; any other value gets the
            // white one.
            if(item.getIs_read().equals("0")){
                viewHolder.rl_main.setBackgroundColor(Color.parseColor("#F3F4F6"));
            }else{
                viewHolder.rl_main.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            // The id and read flag are stored as tags on the row view, so the listener reads the
            // values of the item bound most recently, even after a recycled view is rebound to
            // another position.
            viewHolder.rl_main.setTag(R.id.id1, item.get_id());
            viewHolder.rl_main.setTag(R.id.id2, item.getIs_read());
            viewHolder.rl_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = v.getTag(R.id.id1).toString();
                    String is_read = v.getTag(R.id.id2).toString();
                    // A tap on a row that is already read does nothing.
                    if(is_read.equals("0")){
                        AsyncTaskNotificationMarkRead _task= new AsyncTaskNotificationMarkRead(id);
                        _task.execute();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
    /**
     * Sends mark-read for a single notification id; on status "1" the full list is fetched again,
     * so the row's background follows the server's new is_read value.
     */
    private class AsyncTaskNotificationMarkRead extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String response = "";
        String notification_id;
        public AsyncTaskNotificationMarkRead(String notification_id) {
            this.notification_id = notification_id;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = CMethods.showProgressDialogueLoader(NotificationsActivity.this);
        }
        @Override
        protected String doInBackground(String... params) {
            RequestNotificationMarkRead _request = new RequestNotificationMarkRead(NotificationsActivity.this);
            response = _request.requestInit(notification_id);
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
                        getNotifications();
                    } else {
                        CMethods.showAlertDialogueOK(NotificationsActivity.this, "Error", jo.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Fetches the full notification list behind a loader dialog and rebuilds _list from the reply.
     */
    private class AsyncTaskGetNotifications extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        String response = "";
        String user_type;
        String user_id;
        String gcm_key;
        public AsyncTaskGetNotifications(String user_type, String user_id, String gcm_key) {
            this.user_type = user_type;
            this.user_id = user_id;
            this.gcm_key = gcm_key;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = CMethods.showProgressDialogueLoader(NotificationsActivity.this);
        }
        @Override
        protected String doInBackground(String... params) {
            RequestGetNotifications _request = new RequestGetNotifications(NotificationsActivity.this);
            response = _request.requestInit(user_type,user_id,gcm_key);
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
                    // On success the list is cleared before parsing so earlier rows are not
                    // duplicated, and "data" is a JSON array encoded as a string.
                    if (jo.getString("status").equals("1")) {
                        _list.clear();
                        JSONArray ja_data = new JSONArray(jo.getString("data"));
                        // The empty-state view is shown only when the array has zero entries.
                        if(ja_data.length() > 0){
                            ll_nodata.setVisibility(View.GONE);
                        }else{
                            ll_nodata.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < ja_data.length(); i++) {
                            // Each element is parsed again from its string form; a missing key
                            // throws JSONException, which ends the loop and keeps the rows parsed
                            // so far.
                            JSONObject jo_data = new JSONObject(ja_data.get(i).toString());
                            String id = jo_data.getString("notification_id");
                            String name = jo_data.getString("name");
                            String message = jo_data.getString("message");
                            String image = jo_data.getString("image");
                            String time = jo_data.getString("time");
                            String is_read = jo_data.getString("is_read");
                            // The raw "time" value is turned into relative text by getTimeAgo
                            // before it is stored, so rows never hold the original timestamp.
                            _item = new ListItemNotifications(id, image, name, CMethods.getTimeAgo(time), message,is_read);
                            _list.add(_item);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        CMethods.showAlertDialogueOK(NotificationsActivity.this, "Error", jo.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The list may have been cleared or partly refilled; the view must follow it.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
