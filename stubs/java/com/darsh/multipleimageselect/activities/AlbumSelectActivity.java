/*
 * Builds its screen in code, a Done button above a plain list of file paths, where the library
 * shows album thumbnails from the device's media store.
 */
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the multiple-image picker (not served): lists the image files in the device's
 * pictures folder; tapping one picks it, and reaching the "limit" extra or tapping Done returns
 * the picked ones as the "images" list with RESULT_OK.
 */
public class AlbumSelectActivity extends Activity {
    private final ArrayList<Image> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int limit = getIntent().getIntExtra("limit", 1);
        final ArrayList<String> paths = new ArrayList<>();
        // Only this folder's top level is scanned, and files are chosen by extension.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
                    paths.add(file.getPath());
                }
            }
        }

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPicked();
            }
        });
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                picked.add(new Image(paths.get(position)));
                view.setEnabled(false);
                if (picked.size() >= limit) {
                    finishWithPicked();
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        root.addView(list);
        setContentView(root);
    }

    private void finishWithPicked() {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        finish();
    }
}
