package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import apistub.ApiServer;

/**
 * Starts the app under Robolectric against a running API stand-in and prints what the screen shows.
 * Only the host's part: the serverHost preference names the stand-in, its CA is trusted, and
 * MainActivity starts as Android starts the launcher. Not a test (surefire skips the name).
 * Usage: StartExample https://localhost:8443
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.App.class)
public class StartExample {
    /** The app with serverHost set before its own onCreate, as a user would have set it. */
    public static class App extends VKApplication {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("serverHost", System.getProperty("start.server")).commit();
            super.onCreate();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("start.server", args[0]);
        ApiServer.trustByDefault();
        Result r = JUnitCore.runClasses(StartExample.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        // A screen the app opened over it (the login form when none is stored) is what the user sees.
        Intent next;
        while ((next = Shadows.shadowOf(top).getNextStartedActivity()) != null && next.getComponent() != null)
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
    }

    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
            if (t != null && t.length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
