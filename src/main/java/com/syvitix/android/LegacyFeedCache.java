/*
 * Refreshes the stored news feed cache while the main activity lacks window focus. It fetches 20
 * feed items and builds a fingerprint from the session token, the items and the profile fields. It
 * stops if that fingerprint equals the one stored by the last successful run. Otherwise it runs
 * the app's own feed parser through a proxy callback, checks that the token still matches the
 * saved session, then replaces the cache and stamps the update time. The static previous value is
 * the only state shared between calls.
 */
package com.syvitix.android;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class LegacyFeedCache {
    /**
     * Fingerprint of the last stored feed; it changes only after a cache write completes.
     */
    private static String previous = "";

    public static void sync(Context context) throws Exception {
        Class<?> app = Class.forName("com.syvitix.android.Global");
        Object active = app.getClassLoader().loadClass("com.syvitix.android.MainActivity").getField("lastInstance").get(null);
        // Returns early while the activity has window focus, so the cache is rewritten only when
        // it is not in front.
        if (active instanceof android.app.Activity && ((android.app.Activity) active).hasWindowFocus()) return;
        String sid = (String) app.getField("accessToken").get(null);
        org.json.JSONObject response = LegacyPlatformApi.call(context, "newsfeed.get", "count", "20");
        org.json.JSONObject body = response.getJSONObject("response");
        StringBuilder fingerprint = new StringBuilder(body.getJSONArray("items").toString());
        org.json.JSONArray profiles = body.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                org.json.JSONObject profile = profiles.getJSONObject(i);
                fingerprint.append(profile.optInt("uid")).append(profile.optString("first_name"))
                        .append(profile.optString("last_name")).append(profile.optString("photo_rec"));
            }
        }
        // Prefixing the token makes a change of session count as a change even when the feed text
        // is identical.
        String current = sid + fingerprint;
        if (current.equals(previous)) return;
        // A one-slot array lets the anonymous handler hand back the result, since captured locals
        // cannot be reassigned.
        Object[][] parsed = new Object[1][];
        Class<?> parserType = Class.forName("com.syvitix.android.api.NewsfeedGet");
        Class<?> callbackType = Class.forName("com.syvitix.android.api.NewsfeedGet$Callback");
        Object parser = parserType.getConstructor(int.class, int.class).newInstance(0, 20);
        // The proxy stands in for the parser's callback interface; only a call named success is
        // recorded, and every other call is ignored.
        Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("success")) parsed[0] = (Object[]) args[0];
                return null;
            }
        });
        parserType.getMethod("setCallback", callbackType).invoke(parser, callback);
        parserType.getMethod("parse", org.json.JSONObject.class).invoke(parser, response);
        // The parser may return without calling success, so missing data becomes an error here.
        if (parsed[0] == null) throw new Exception("Feed parser did not return data");
        // If the saved session changed during the request, the result is dropped and previous
        // stays unchanged, so the next call tries again.
        if (!sid.equals(context.getSharedPreferences("null", Context.MODE_PRIVATE).getString("sid", ""))) return;
        Class<?> cache = Class.forName("com.syvitix.android.cache.NewsfeedCache");
        // The replace method is looked up by the runtime class of the parsed array.
        cache.getMethod("replace", parsed[0].getClass(), Context.class).invoke(null, parsed[0], context);
        // The update time is stored in Unix seconds, cast to int.
        cache.getMethod("setUpdateTime", Context.class, int.class).invoke(null, context, (int) (System.currentTimeMillis() / 1000L));
        previous = current;
    }
}
