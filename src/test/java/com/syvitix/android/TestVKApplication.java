package com.syvitix.android;

/** Robolectric's test application: the stand-in is up and named in serverHost before the app starts. */
public class TestVKApplication extends VKApplication {
    @Override
    public void onCreate() {
        try {
            StandIn.start(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
        // Robolectric keeps statics from test to test: each test starts as a new process would.
        StandIn.fresh();
    }
}
