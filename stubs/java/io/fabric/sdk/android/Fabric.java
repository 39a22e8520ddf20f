package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (a crash-report service, not served): with() only records that its kits
 * were started.
 */
public class Fabric {
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "started with " + kits.length + " kit(s)");
        }
        return singleton;
    }
}
