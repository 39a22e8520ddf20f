/*
 * Static helpers shared across the app's screens: toasts and alert dialogs, tap-to-open
 * notifications, relative time strings, network checks, unit and screen-size conversions, image
 * loading, spinner setup, random codes and a blocking progress dialog. isConnectedToInternet
 * relies on isNetworkAvailable and shows the OK dialog itself when it fails, and LogOut hands off
 * to SharedPreferenceManager. The methods keep no state between calls, apart from what the Android
 * services they call retain.
 */
package com.garvenor.schoolvanparent.helperclasses;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenor.schoolvanparent.R;
import com.garvenor.schoolvanparent.activities.MainActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class CMethods
{

    /**
     * Millisecond units used by getTimeAgo to bucket the time between a timestamp and now.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public static void ShowToast(Context ctx, String msg)
    {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    class CheckInternetAsyncTask extends AsyncTask<String, String, String>
    {
        String response;
        Context _ctx;
        ProgressDialog pd;

        public CheckInternetAsyncTask(Context _ctx)
        {
            this._ctx = _ctx;

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {


            return null;
        }

        protected void onProgressUpdate(String... progress)
        {
        }

        @Override
        protected void onPostExecute(final String file_url)
        {

        }

    }

    public static void generateNotification(Context context, String _msg)
    {
        // create the pending intent and add to the view
        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // setFlags replaces the flags added just above, so the intent carries NEW_TASK and
        // CLEAR_TASK, and tapping opens MainActivity in a fresh task.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Each notification gets its own one-shot intent, under its own id as request code, so
        // tapping one leaves the others working.
        int id = generateRandom();
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context,
                id, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);

        // The title is always the app name, and the message serves as both ticker and collapsed
        // text.
        builder.setSmallIcon(R.drawable.appicon).setWhen(System.currentTimeMillis()).setContentTitle(context.getResources().getString(R.string.app_name)).setTicker(_msg).setContentText(_msg);

        builder.setContentIntent(notifyPendingIntent);

        builder.setStyle(new NotificationCompat.BigTextStyle(builder)).setSmallIcon(R.drawable.appicon);
        builder.setAutoCancel(true);
        // This style replaces the one set above, so the expanded notification shows the whole
        // message.
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(_msg));
        builder.setContentIntent(notifyPendingIntent);

        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Using the same random id for the notification and its intent means that a repeated id
        // replaces the earlier notification.
        nm.notify(id, builder.build());
    }

    public static int generateRandom()
    {
        // nextInt(8999) returns 0 to 8998, so ids fall between 1000 and 9998.
        return new Random().nextInt(9000 - 1) + 1000;
    }


    /**
     * Turns an epoch timestamp string into a phrase such as "5 minutes ago". An empty string is
     * returned unchanged, a future or non-positive time gives null, and text that is not a number
     * throws NumberFormatException.
     */
    public static String getTimeAgo(String strtime)
    {
        if (!strtime.equals(""))
        {
            long time = Long.parseLong(strtime);
            // Values below 10^12 are taken as seconds; for example "1500000000" becomes
            // 1500000000000 ms.
            if (time < 1000000000000L)
            {
                // if timestamp given in seconds, convert to millis
                time *= SECOND_MILLIS;
            }

            long now = System.currentTimeMillis();
            if (time > now || time <= 0)
            {
                return null;
            }

            final long diff = now - time;
            if (diff < MINUTE_MILLIS)
            {
                strtime = "just now";

            }
            else if (diff < 2 * MINUTE_MILLIS)
            {
                strtime = "a minute ago";

            }
            else if (diff < 50 * MINUTE_MILLIS)
            {
                // Example: a 45-minute difference gives 2700000 / 60000 = 45, so the result is "45
                // minutes ago".
                long minutes = diff / MINUTE_MILLIS;
                strtime = minutes + " minutes ago";
            }
            else if (diff < 90 * MINUTE_MILLIS)
            {
                strtime = "an hour ago";

            }
            else if (diff < 24 * HOUR_MILLIS)
            {
                // From 90 minutes up to a day, whole hours are floored; 125 minutes gives "2 hours
                // ago".
                long hours = diff / HOUR_MILLIS;
                strtime = hours + " hours ago";
            }
            else if (diff < 48 * HOUR_MILLIS)
            {
                strtime = "yesterday";

            }
            else
            {
                // At 48 hours or more, days are floored, so 71 hours gives "2 days ago".
                long days = diff / DAY_MILLIS;

                strtime = days + " days ago";

            }

        }
        return strtime;

    }


    public static void LogOut(Context ctx)
    {
        SharedPreferenceManager spm = new SharedPreferenceManager(ctx);
        spm.logOut();
    }

    private static boolean isNetworkAvailable(Context ctx)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever the system reports an active network at all.
        return activeNetworkInfo != null;
    }


    /**
     * Besides returning false when there is no network, this shows the "No Internet!" dialog
     * itself, so ctx must be able to host a dialog.
     */
    public static boolean isConnectedToInternet(Context ctx)
    {

        if (isNetworkAvailable(ctx))
        {

            return true;
        }
        else
        {
            Log.d(CValues.TAG, "No network available!");
            showAlertDialogueOK(ctx, "No Internet!", "Please check your internet connection.");
            return false;
        }
    }

    public static void showAlertDialogueOK(Context ctx, String str_title, String str_subtitle)
    {

        // Uses the custom alert_dialogue_ok layout. The OK text dismisses the dialog, and a
        // transparent window background lets the layout's own shape show.
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.alert_dialogue_ok);
        dialog.setTitle(null);

        TextView txt_title = (TextView) dialog.findViewById(R.id.txt_title);
        TextView txt_subtitle = (TextView) dialog.findViewById(R.id.txt_subtitle);
        TextView txt_ok = (TextView) dialog.findViewById(R.id.txt_ok);

        txt_title.setText(str_title);
        txt_subtitle.setText(str_subtitle);

        txt_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PassChangeDialogAnimation;

        dialog.show();


    }

    /**
     * Example: an actionBarSize of 112 px gives (112 + 10) * 2 = 244 px; the 10 is added in pixels
     * before doubling.
     */
    public static int calculateToolbarHeight(Context ctx)
    {
        int[] textSizeAttr = new int[]{android.R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray typedArray = ctx.obtainStyledAttributes(textSizeAttr);
        int toolbarHeight = (int) typedArray.getDimension(indexOfAttrTextSize, 0);
        typedArray.recycle();

        int topMargin = 10;
        return (toolbarHeight + topMargin) * 2;

    }

    /**
     * Empty or null input returns false without running the pattern.
     */
    public final static boolean isValidEmail(CharSequence target)
    {
        if (TextUtils.isEmpty(target))
        {
            return false;
        }
        else
        {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static void saveTextToClipboard(Context ctx, String text)
    {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                ctx.getSystemService(ctx.CLIPBOARD_SERVICE);
        // The text is copied as plain text, so any app reading the clipboard sees it.
        android.content.ClipData clip = android.content.ClipData.newPlainText("teeevo", text);
        clipboard.setPrimaryClip(clip);
    }

    public static String capitaliseWord(String str)
    {
        // The rest of the word is kept as it is; an empty string throws
        // StringIndexOutOfBoundsException.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Uses the system display density rather than a context's, so no Context is needed; at density
     * 2, 10 dp gives 20 px.
     */
    public static float dpToPx(float dp)
    {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pxToDp(float px)
    {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getScreenHeightInDp(Context ctx)
    {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    public static float getScreenWidthInDp(Context ctx)
    {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static void loadImage(Context ctx, ImageView v, String url, int placeholderid)
    {
        Picasso.with(ctx)
                .load(url)
                .placeholder(placeholderid) // optional
                .error(placeholderid)         // optional
                .tag(ctx)
                .into(v);
    }

    public static void writeToTextFile(String str)
    {
        try
        {

            // FileWriter is opened without append mode, so each call overwrites loc.txt and leaves
            // only the latest string in it.
            File filepath = new File(Environment.getExternalStorageDirectory()
                    + "/loc.txt");

            FileWriter writer = new FileWriter(filepath);
            writer.append(str);

            writer.flush();
            writer.close();

        }
        catch (Exception ex)
        {
            // Write errors, such as missing storage permission, are logged and swallowed, so
            // callers never see them.
            Logger.log("writeToTextFile: " + ex.toString());
        }
    }

    public static void setSpinner(Context ctx, Spinner spinner, List<String> list)
    {
        // Each string becomes one row in both the closed spinner and its drop-down.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                ctx, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

    }

    public static String get6DigitCode()
    {
        // nextInt(900000) returns 0 to 899999, so the code always has six digits, from 100000 to
        // 999999.
        int random = 100000 + new SecureRandom().nextInt(900000);
        return "" + random;
    }

    public static String getUniqueDeviceID(Context ctx)
    {
        // Returns the platform ANDROID_ID for this device.
        return android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static ProgressDialog showProgressDialogueLoader(Context ctx)
    {
        ProgressDialog pd = new ProgressDialog(ctx);
        pd.setMessage("Please wait...");
        // Not cancelable, so the dialog stays up until hideProgressDialogueLoader is called with
        // the instance returned here.
        pd.setCancelable(false);
        pd.show();
        return pd;
    }

    public static void hideProgressDialogueLoader(ProgressDialog pd)
    {
        // The isShowing check makes a second hide call harmless, but a null dialog throws.
        if (pd.isShowing())
        {
            pd.dismiss();
        }
    }
}
