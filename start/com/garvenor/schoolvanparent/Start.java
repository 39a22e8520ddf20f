package com.garvenor.schoolvanparent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (start.sh runs it; the tests don't): runs the stand-in server, then the app as
 * Android does, the Application from the manifest and then the manifest's launcher activity,
 * prints the texts on its first screen and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandIn server = new StandIn();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Unchecked cast: the class named by the manifest's launcher entry is taken to be an
            // Activity.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
            // A condition that is already true makes waitFor return at once without idling the
            // looper, so only what setup did is printed and drawn.
            StandIn.waitFor(() -> true);
            View root = first.getWindow().getDecorView();
            System.out.println("App " + app.getClass().getSimpleName() + ", first screen " + launcher.getSimpleName() + ":");
            printTexts(root);
            // NATIVE graphics mode lets Robolectric draw real pixels; the size comes from the
            // layout done in setup, and a width or height of 0 makes createBitmap throw
            // IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream png = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Picture: target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints its hint in brackets, or [null] when it has no hint.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
