/*
 * Checks how APIRequest and a request built on it deliver replies. An asynchronous reply should
 * reach success, and an API error should reach fail with its code. cancel should silence every
 * callback, and a GetUserNameAndPhoto reply should reach its parser. A pooled connection that was
 * shut by an abort must not break the next call. setUp logs in one user through StandIn and keeps
 * its uid for the requests. Asynchronous results land in AtomicReferences that StandIn.until
 * polls.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.api.GetUserNameAndPhoto;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {
    int uid;

    @Before
    public void setUp() throws Exception {
        // The uid is passed as the uids parameter. The last test also compares it with the uid in
        // the reply.
        uid = StandIn.login("Анна", "Петрова");
    }

    @Test
    public void replyReachesSuccessOverTls() throws Exception {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        new APIRequest("users.get").param("uids", uid).param("fields", "photo_rec").handler(new APIRequest.APIHandler() {
            public void success(JSONObject o) { got.set(o); }
        }).exec(RuntimeEnvironment.getApplication());
        // exec returns at once, so the test waits until the handler has stored the reply.
        StandIn.until(() -> got.get() != null);
        assertEquals("Анна", got.get().getJSONArray("response").getJSONObject(0).getString("first_name"));
    }

    @Test
    public void apiErrorReachesFailWithItsCode() throws Exception {
        // This token makes the call fail. execSync then returns false, and the handler's fail
        // receives code 5 rather than success.
        Global.accessToken = "revoked";
        AtomicReference<Integer> code = new AtomicReference<>();
        APIRequest r = new APIRequest("users.get").handler(new APIRequest.APIHandler() {
            public void success(JSONObject o) { code.set(0); }
            public void fail(int ecode, String emsg) { code.set(ecode); }
        });
        assertFalse(r.execSync());
        assertEquals(5, (int) code.get());
    }

    @Test
    public void cancelSilencesTheCallback() throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        APIRequest r = new APIRequest("users.get").param("uids", uid).handler(new APIRequest.APIHandler() {
            public void success(JSONObject o) { got.set("success"); }
            public void fail(int ecode, String emsg) { got.set("fail"); }
        }).exec(RuntimeEnvironment.getApplication());
        // The request is cancelled right after exec. The sleep and the main-looper idle give a
        // late reply time to be delivered, and null proves that none reached the handler.
        r.cancel();
        Thread.sleep(1500);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, got.get());
    }

    @Test
    public void executeReplyReachesItsParser() throws Exception {
        AtomicReference<String> name = new AtomicReference<>();
        new GetUserNameAndPhoto(uid).setCallback(new GetUserNameAndPhoto.Callback() {
            public void success(String n, String photo) { name.set(n); }
            public void fail(int ecode, String emsg) { name.set("fail " + ecode); }
        }).exec(RuntimeEnvironment.getApplication());
        StandIn.until(() -> name.get() != null);
        assertTrue(name.get(), name.get().contains("Анна"));
    }

    @Test
    public void connectionShutByAnAbortIsNotHandedToTheNextCall() throws Exception {
        DefaultHttpClient client = LegacyHttpClient.create(RuntimeEnvironment.getApplication());
        URI uri = new URI(ServerConfig.getBaseUrl(RuntimeEnvironment.getApplication()) + "/method/users.get");
        // The route and the connection come from the same client's planner and connection manager,
        // opened to the host of the users.get URL.
        HttpRoute route = client.getRoutePlanner().determineRoute(URIUtils.extractHost(uri), new HttpPost(uri), new BasicHttpContext());
        ManagedClientConnection conn = client.getConnectionManager().requestConnection(route, null).getConnection(5, TimeUnit.SECONDS);
        conn.open(route, new BasicHttpContext(), client.getParams());
        // An abort on the main thread while the loading thread reads the end of the reply.
        conn.unmarkReusable();
        // The connection is unmarked, shut down and then marked reusable again. The pool therefore
        // gets back a closed connection flagged for reuse, and the request that follows must still
        // succeed and return this uid.
        conn.shutdown();
        conn.markReusable();
        client.getConnectionManager().releaseConnection(conn, -1, TimeUnit.MILLISECONDS);
        AtomicReference<JSONObject> got = new AtomicReference<>();
        boolean ok = new APIRequest("users.get").param("uids", uid).handler(new APIRequest.APIHandler() {
            public void success(JSONObject o) { got.set(o); }
        }).execSync();
        assertTrue(ok);
        assertEquals(uid, got.get().getJSONArray("response").getJSONObject(0).getInt("uid"));
    }
}
