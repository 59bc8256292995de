package com.welvidex.zaro;

/**
 * Inside this package, this class hides android.Manifest and only holds the app's own permission
 * name. LivestreamActivity imports android.Manifest explicitly, so that import wins there.
 */
public final class Manifest {
    public static final class permission {
        // Private permission of this application for receiving cloud messages.
        public static final String C2D_MESSAGE = "com.welvidex.zaro.permission.C2D_MESSAGE";
    }
}
