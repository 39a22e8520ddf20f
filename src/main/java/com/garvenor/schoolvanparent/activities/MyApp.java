/*
 * Application setup that runs before any activity. It records the instance for getInstance, starts
 * Crashlytics through Fabric, and sets the default font that activities apply through
 * CalligraphyContextWrapper. MultiDex is installed when the base context is attached.
 */
package com.garvenor.schoolvanparent.activities;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.garvenor.schoolvanparent.R;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyApp extends Application {

    public static final String TAG = MyApp.class.getSimpleName();
    private static MyApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Fabric.with(this, new Crashlytics());

        initFonts();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApp getInstance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    private void initFonts() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("font/proximanova_regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
}
