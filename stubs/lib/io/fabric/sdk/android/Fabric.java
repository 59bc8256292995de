// Stands in for the Fabric SDK (io.fabric.sdk.android), which starts crash-reporting kits. The
// crash-reporting service is not rebuilt here: starting it records nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
    }
}
