package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.garvenor.schoolvanparent.activities.ChildInfoFragment;
import com.garvenor.schoolvanparent.activities.MainActivity;
import com.garvenor.schoolvanparent.helperclasses.AWSUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class PhotoUploadTest extends AppTest {

    /** Aarav's (child 11) tab on home, or null while the tabs are not loaded. */
    private static JSONObject aarav(MainActivity main) throws Exception {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragments that are not child tabs parse "{}", so optString gives "" and never
            // matches id 11.
            JSONObject child = new JSONObject(f instanceof ChildInfoFragment ? f.getArguments().getString("data") : "{}");
            // A tab counts only once it is added and has a view, since the test clicks inside that
            // view.
            if (f.isAdded() && f.getView() != null && child.optString("id").equals("11")) {
                // Each call parses a fresh JSON, so adding the fragment under "fragment" leaves
                // the argument string untouched while callers get child data and tab from one
                // lookup.
                child.put("fragment", f);
                return child;
            }
        }
        return null;
    }

    @Test
    public void pickedPhotoIsScaledUploadedSavedAndTabsReload() throws Exception {
        login("9876543210", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tabs appear only after the server replies, so the looper is run until Aarav's tab is
        // ready.
        StandIn.waitFor(() -> aarav(main) != null);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File png = new File(pictures, "aarav.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 100×150 PNG: its 2:3 shape must survive in the 320×480 upload checked at the end,
            // while this file keeps height 150.
            Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Fragment tab = (Fragment) aarav(main).get("fragment");
        tab.getView().findViewById(R.id.rl_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AlbumSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(MainActivity.GALLERY_REQUEST, pick.requestCode);
        // A limit of 1 makes the picker finish after the first pick.
        assertEquals(1, pick.intent.getIntExtra("limit", 0));

        // A picked file that is not a picture is skipped (decoding it gives null, as on a device).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(pictures, "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        // The result is handed to MainActivity with the original request's intent so it matches
        // GALLERY_REQUEST; the missing notes.txt object checked at the end shows nothing was
        // uploaded.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", new ArrayList<>(Arrays.asList(new Image(notes.getPath())))));

        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, pick.intent).setup().get();
        ListView list = (ListView) ((LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // List rows exist only after layout, so the looper is run until some are there.
        StandIn.waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by full path, so only aarav.png is picked even when other image
            // files sit in the folder.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(png.getPath())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        StandIn.waitFor(() -> picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is passed to MainActivity by hand, with the same request intent, as
        // the real pick would arrive.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // StandIn sets POST_IMAGES_LINK to the server's base plus the bucket name, so the expected
        // URL is that plus the object key for child 11.
        String url = AWSUtil.POST_IMAGES_LINK + "/uploads/childpics/11/aarav.png";
        StandIn.waitFor(() -> aarav(main) != null && aarav(main).getString("image").equals(url));
        File object = new File(server.dir, "s3/uploads.example/uploads/childpics/11/aarav.png");
        // 320×480 is 100×150 scaled by 3.2 on each side, so the upload is scaled while the aspect
        // ratio is kept.
        assertEquals(320, ImageIO.read(object).getWidth());
        assertEquals(480, ImageIO.read(object).getHeight());
        assertEquals(150, ImageIO.read(png).getHeight());
        assertFalse(new File(object.getParentFile(), "notes.txt").exists());
        // The first student in the server data is expected to be child 11 and to hold the new URL.
        assertEquals(url, data().getJSONArray("students").getJSONObject(0).getString("image"));
    }
}
