/*
 * Sends an authenticated form POST to the server's "/method/<name>" endpoint and returns the
 * parsed JSON reply. call reads the access token from Global's static field by reflection and
 * prepends it to the caller's name/value pairs. It then hands the request to post, which encodes
 * the form, executes it, parses the body and passes the reply to LegacyBanActivity.inspect. call
 * alone turns an "error" object in the reply into an exception; post aborts the request on any
 * failure.
 */
package com.syvitix.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class LegacyPlatformApi {
    public static JSONObject call(Context app, String method, String... values)
            throws Exception {
        Class g = Class.forName("com.syvitix.android.Global");
        String token = (String) g.getField("accessToken").get(null);
        // A missing or empty token fails here, before any network work.
        if (token == null || token.length() == 0) throw new Exception("Войдите в аккаунт.");
        ArrayList<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
        p.add(new BasicNameValuePair("access_token", token));
        // values are read as alternating name, value pairs; e.g. ("owner_id", "5", "post_id", "7")
        // adds two parameters after access_token.
        for (int i = 0; i < values.length; i += 2)
            p.add(new BasicNameValuePair(values[i], values[i + 1]));
        HttpPost request = new HttpPost(ServerConfig.getBaseUrl(app) + "/method/" + method);
        JSONObject json = post(app, method, request, p);
        if (json.has("error")) {
            // An API error reply aborts the request too before the exception is thrown.
            request.abort();
            // The exception message falls back to a generic server error when error_msg is absent.
            throw new Exception(json.getJSONObject("error").optString("error_msg", "Ошибка сервера"));
        }
        return json;
    }

    /**
     * The HTTP step that APIRequest shares: returns every parsed reply, error replies included,
     * after LegacyBanActivity.inspect has seen it.
     */
    static JSONObject post(Context app, String method, HttpPost request, List<? extends NameValuePair> p)
            throws Exception {
        try {
            request.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
            // Methods in the "calls." namespace get the call-control client; every other method
            // gets the default one.
            org.apache.http.client.HttpClient client = method.startsWith("calls.")
                    ? LegacyHttpClient.createCallControl(app) : LegacyHttpClient.create(app);
            HttpResponse response = client.execute(request);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject json = new JSONObject(body);
            // inspect runs before any error check, so it also sees error replies.
            LegacyBanActivity.inspect(app, json);
            return json;
        } catch (Exception e) {
            // Any failure aborts the request before rethrowing.
            request.abort();
            throw e;
        }
    }
}
