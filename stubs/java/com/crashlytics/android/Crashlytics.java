package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (a crash-report service, not served): sends nothing.
 */
public class Crashlytics extends Kit {
}
