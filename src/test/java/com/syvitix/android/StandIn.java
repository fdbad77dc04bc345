package com.syvitix.android;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import apistub.ApiServer;

/** Test helper: the API stand-in in this JVM, the app pointed at it, users made on it. */
final class StandIn {
    static ApiServer server;

    /** Starts the stand-in once, trusts its CA and points the app's serverHost preference at it. */
    static ApiServer start() throws Exception {
        return start(RuntimeEnvironment.getApplication());
    }

    static ApiServer start(Context c) throws Exception {
        if (server == null) {
            ApiServer.trustByDefault();
            server = ApiServer.start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("serverHost", server.baseUrl()).commit();
        return server;
    }

    /** A new user on the stand-in: {uid, token}. */
    static Object[] user(String first, String last) throws Exception {
        String phone = "+7900" + (1000000 + (int) (Math.random() * 8999999));
        int uid = start().addUser(phone, "secret1", first, last, 2);
        return new Object[]{uid, server.token(uid), phone};
    }

    /** Stores a login as AuthActivity does, so MainActivity starts signed in. */
    static int login(String first, String last) throws Exception {
        Object[] u = user(first, last);
        Context c = RuntimeEnvironment.getApplication();
        LegacyDeviceCompat.preferences(c, null, Context.MODE_PRIVATE).edit()
                .putString("sid", (String) u[1]).putInt("uid", (Integer) u[0]).putString("secret", "").commit();
        Global.accessToken = (String) u[1];
        Global.uid = (Integer) u[0];
        return (Integer) u[0];
    }

    /** Calls a method on the stand-in as the holder of token; returns its "response". */
    static Object call(String token, String method, String... pairs) throws Exception {
        JSONObject o = new JSONObject(server.call(token, method, pairs));
        if (o.has("error")) throw new AssertionError(o.toString());
        return o.get("response");
    }

    /** Runs the main looper until done gives true, for up to ten seconds. */
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
