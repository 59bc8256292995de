// Stands in for Crashlytics (com.crashlytics.android), the crash-reporting kit. Nothing is reported;
// crash() fails the way its test crash does, with a RuntimeException.
package com.crashlytics.android;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
