/*
 * Under Robolectric, checks that the application is MyApp and that MyApp.getInstance returns that
 * same object. It also checks that Calligraphy's default font path names an asset that exists and
 * opens.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garvenor.schoolvanparent.activities.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithItsDefaultFont() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertSame(app, MyApp.getInstance());
        assertEquals("font/proximanova_regular.ttf", CalligraphyConfig.get().getFontPath());
        try (InputStream font = app.getAssets().open(CalligraphyConfig.get().getFontPath())) {
            // Reads the first four bytes as one big-endian int, so a missing or truncated asset
            // fails here rather than when text is drawn.
            assertEquals(0x00010000, new java.io.DataInputStream(font).readInt());
        }
    }
}
