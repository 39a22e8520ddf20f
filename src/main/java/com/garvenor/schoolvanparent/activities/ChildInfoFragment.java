/*
 * Shows one child's page inside MainActivity: the name, class and photo parsed from the JSON
 * string given to newInstance, plus a pager of adverts fetched for that child. onCreateView binds
 * the views, parses the arguments and starts AsyncTaskGetDashboardData. That task's reply goes
 * through processData into arrayList, the same list object that CustomPagerAdapter reads. While
 * the fragment is resumed, a broadcast receiver for action "KEY" feeds more adverts through the
 * same processData. Three buttons open the location tracker, dial the number fetched by
 * AsyncTaskGetContactNumber, or record the child id in MainActivity and open the album picker.
 */
package com.garvenor.schoolvanparent.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.garvenor.schoolvanparent.Manifest;
import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.helperclasses.CMethods;
import com.garvenor.schoolvanparent.helperclasses.Logger;
import com.garvenor.schoolvanparent.helperclasses.ModelAdv;
import com.garvenor.schoolvanparent.helperclasses.PicassoImageHandler;
import com.garvenor.schoolvanparent.http.RequestGetContactNumber;
import com.garvenor.schoolvanparent.http.RequestGetDashboardAdv;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildInfoFragment extends Fragment {
    ViewPager viewpager;

    /**
     * The adapter keeps this same reference, so the list must be changed in place and never
     * replaced, or the pager stops seeing updates.
     */
    ArrayList<ModelAdv> arrayList = new ArrayList<>();

    CustomPagerAdapter adapter;

    ImageView img_photo;

    TextView txt_class;
    TextView txt_class2;
    String image;

    View rootView;
    /**
     * These are set only from the arguments in onCreateView. If parsing fails before them, the
     * buttons pass null.
     */
    String id;String first_name;

    RelativeLayout rl_location_track,rl_call,rl_pic;


    /**
     * Passed as the picker's "limit", so one image is chosen per pick.
     */
    int allowedpicscount = 1;

    /**
     * data must be a JSON object string with id, first_name, last_name, standard, division and
     * image. A missing key stops the parse at that point, leaving the later fields unset and no
     * adverts fetched.
     */
    public static ChildInfoFragment newInstance(String data) {
        ChildInfoFragment fragment = new ChildInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_studentitem, container, false);
        viewpager = (ViewPager) rootView.findViewById(R.id.viewpager);
        img_photo = (ImageView) rootView.findViewById(R.id.img_photo);
        txt_class = (TextView) rootView.findViewById(R.id.txt_class);
        txt_class2 = (TextView) rootView.findViewById(R.id.txt_class2);
        rl_location_track = (RelativeLayout) rootView.findViewById(R.id.rl_location_track);
        rl_call = (RelativeLayout) rootView.findViewById(R.id.rl_call);
        rl_pic = (RelativeLayout)rootView.findViewById(R.id.rl_pic);

        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException on tap.
        rl_location_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openLocationTracker(id,first_name,image);
            }
        });

        rl_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child id goes in through the constructor, so execute takes no parameters.
                AsyncTaskGetContactNumber _task = new AsyncTaskGetContactNumber(id);
                _task.execute();
            }
        });


        try {
            // Without arguments, as when not created through newInstance, getArguments is null;
            // the resulting exception is caught below and only logged.
            JSONObject jo = new JSONObject(getArguments().getString("data"));
              id = jo.getString("id");
             first_name = jo.getString("first_name");
            String last_name = jo.getString("last_name");
            String standard = jo.getString("standard");
            String division = jo.getString("division");
            image = jo.getString("image");

            // The same drawable serves as both placeholder and error image, so a failed load looks
            // like a photo that has not yet loaded.
            PicassoImageHandler.getSharedInstance(getActivity()).load(image).placeholder(R.drawable.icon_placeholder_profile_big).error(R.drawable.icon_placeholder_profile_big).into(img_photo);

            String name = first_name+" "+last_name;
            // For example, standard "5" and division "B" give "Class: 5 - Division: B".
            String str_class = "Class: "+standard+" - Division: "+division;

            txt_class.setText(name);
            txt_class2.setText(str_class);

            // A recreated view loads its adverts afresh instead of adding them again.
            arrayList.clear();
            // The adapter is created only further down, but onPostExecute runs on the main thread
            // after onCreateView returns, so processData always finds it set.
            AsyncTaskGetDashboardData _task = new AsyncTaskGetDashboardData();
            _task.execute(id);



        }catch (Exception ex){
            Logger.log(ex.toString());
        }

        rl_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ((MainActivity)getActivity()).setChild_id(id);
                imageSelect();
            }
        });


        adapter = new CustomPagerAdapter(getActivity(), arrayList);
        viewpager.setAdapter(adapter);



        return rootView;
    }




    public void imageSelect(){
        Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
        //set limit on number of images that can be selected
        intent.putExtra("limit", allowedpicscount);
        // Starting from the activity routes the result to MainActivity's onActivityResult under
        // GALLERY_REQUEST.
        getActivity().startActivityForResult(intent, MainActivity.GALLERY_REQUEST);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only senders holding C2D_MESSAGE reach this receiver. Broadcasts sent while the fragment
        // is paused are missed, and onReceive runs on the main thread.
        getActivity().registerReceiver(mNotificationReceiver, new IntentFilter("KEY"),
                Manifest.permission.C2D_MESSAGE, null);

    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the receiver is registered exactly
        // while the fragment is resumed.
        getActivity().unregisterReceiver(mNotificationReceiver);

    }
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("Received data");
            // The "data" extra must be a JSON array string; a missing or malformed extra fails
            // inside processData and is only logged.
            processData(intent.getStringExtra("data"));

        }
    };



    /**
     * Appends to arrayList, which only onCreateView clears. Pager visibility follows only this
     * batch's length, so an empty batch hides items that were loaded earlier.
     */
    public void processData(String data){

        try{
            JSONArray ja = new JSONArray(data);


            if(ja.length() == 0){
                viewpager.setVisibility(View.GONE);
            }else{
                viewpager.setVisibility(View.VISIBLE);
            }

            for(int i=0;i<ja.length();i++){
                // If an element lacks type, title, description or url, the loop stops there.
                // Elements already added stay in the list, but notifyDataSetChanged is skipped.
                JSONObject jo = new JSONObject(ja.get(i).toString());
                String type = jo.getString("type");//image text
                String title = jo.getString("title");
                String description = jo.getString("description");
                String url = jo.getString("url");
                // An empty redirect_url means the advert has no link; the click handler tests for
                // exactly this value.
                String redirect_url="";
                if(jo.has("redirect_url")){
                    redirect_url = jo.getString("redirect_url");
                }

                arrayList.add(new ModelAdv(type,title,description,url,redirect_url));

            }

            adapter.notifyDataSetChanged();

        }catch (Exception ex){
            Logger.log(ex.toString());
        }



    }



    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        ArrayList<ModelAdv> arrayList;

        public CustomPagerAdapter(Context context, ArrayList<ModelAdv> arrayList) {
            this.arrayList = arrayList;
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The page count tracks the shared list, so it changes as soon as processData appends.
            return arrayList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.item_pager_scroll_adv, container, false);
            LinearLayout rl_main = (LinearLayout)itemView.findViewById(R.id.rl_main);
            ImageView img_slide = (ImageView)itemView.findViewById(R.id.img_slide);
            TextView txt_title = (TextView)itemView.findViewById(R.id.txt_title);
            TextView txt_text = (TextView)itemView.findViewById(R.id.txt_text);

            ScrollView scrollview_text = (ScrollView)itemView.findViewById(R.id.scrollview_text);


            txt_title.setText(arrayList.get(position).title);

            // Only type "image" shows the picture; any other type, "text" included, shows the
            // scrollable text.
            if(arrayList.get(position).type.equals("image")){
                img_slide.setVisibility(View.VISIBLE);
                scrollview_text.setVisibility(View.GONE);
                Glide.with(getActivity()).load(arrayList.get(position).image).placeholder(R.drawable.img_noimage).into(img_slide);
            }else{
                img_slide.setVisibility(View.GONE);
                scrollview_text.setVisibility(View.VISIBLE);
                txt_text.setText(arrayList.get(position).text);

            }

            // The link is kept on the view's tag, and the click handler reads it back from the
            // view that was tapped.
            rl_main.setTag(R.id.id1,arrayList.get(position).redirect_url);
            rl_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String redirect_url = v.getTag(R.id.id1).toString();
                    // With no link a tap does nothing. Otherwise ACTION_VIEW hands the URL to
                    // whichever app handles it.
                    if(!redirect_url.equals("")){
                        Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                        httpIntent.setData(Uri.parse(redirect_url));
                        startActivity(httpIntent);
                    }



                }
            });

            // PagerAdapter expects instantiateItem to add the page to the container itself.
            container.addView(itemView);


            return itemView;
        }



        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of item_pager_scroll_adv to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }


    private class AsyncTaskGetDashboardData extends AsyncTask<String, Void, String> {

        String response = "";
        ProgressDialog pd;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader appears on the main thread before the request and is dismissed in
            // onPostExecute.
            pd = CMethods.showProgressDialogueLoader(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {


            RequestGetDashboardAdv _request = new RequestGetDashboardAdv(getActivity());
            // params[0] is the child id, and the request blocks this background thread until a
            // reply or an empty string comes back.
            response = _request.requestInit(params[0]);
            return "executed";
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // An empty reply leaves the pager as it was; processData catches its own parse errors.
            if (!response.equals("")) {


                try {
                    processData(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        }
    }



    private class AsyncTaskGetContactNumber extends AsyncTask<String, Void, String> {

        String response = "";
        ProgressDialog pd;
        String student_id;


        public AsyncTaskGetContactNumber(String student_id) {
            this.student_id = student_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = CMethods.showProgressDialogueLoader(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {


            RequestGetContactNumber _request = new RequestGetContactNumber(getActivity());
            // The request uses the id stored by the constructor, not execute's parameters.
            response = _request.requestInit(student_id);
            return "executed";
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // The user may have left the screen while the number was being fetched.
            if (!response.equals("") && isAdded()) {


                try {

                    JSONObject jo = new JSONObject(response);

                    if (jo.getString("status").equals("1")) {



                        // With Android's org.json, getString returns the text of a nested object
                        // as well, so this works whether data arrives as an object or as an object
                        // in string form.
                        JSONObject jo2 = new JSONObject(jo.getString("data"));
                        String contact_no = jo2.getString("contact_no");

                        // A JSON null comes back from getString as the text "null", so it is
                        // treated as missing, just like an empty string.
                        if(contact_no.equals("") || contact_no.equals("null")){
                            CMethods.showAlertDialogueOK(getActivity(),"Error","Contact Number Not Available");
                            // Returning here is enough, because the loader was already dismissed
                            // above.
                            return;
                        }

                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + contact_no));
                        startActivity(intent);

                    } else {

                        // Any status other than "1" shows the server's own message.
                        String msg = jo.getString("message");

                        CMethods.showAlertDialogueOK(getActivity(),"Error",msg);



                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
    }

}
