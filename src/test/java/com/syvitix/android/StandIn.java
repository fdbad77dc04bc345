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

    /** Runs the main looper until done gives true, for up to thirty seconds. */
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Uploads mp3 as token's track the way UploaderService does (audio.getUploadServer, POST, audio.save); returns the saved audio. */
    static JSONObject track(String token, String artist, String title, byte[] mp3) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(((JSONObject) call(token, "audio.getUploadServer")).getString("upload_url")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"B\"");
        java.io.OutputStream out = c.getOutputStream();
        out.write("\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.mp3\"\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
        out.write(mp3);
        out.write("\r\n--B--\r\n".getBytes());
        out.close();
        JSONObject r = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        return (JSONObject) call(token, "audio.save", "server", r.get("server") + "", "audio", r.getString("audio"), "hash", r.getString("hash"), "artist", artist, "title", title);
    }
    /** Uploads a picture to token's album aid as UploaderService does (photos.getUploadServer, POST file1, photos.save); returns the photo. */
    static JSONObject photo(String token, int aid, String caption) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        JSONObject r = new JSONObject(post(((JSONObject) call(token, "photos.getUploadServer", "aid", aid + "")).getString("upload_url"),
                "multipart/form-data; boundary=\"B\"", ("\r\n--B\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"image.png\"\r\nContent-Type: image/png\r\n\r\n"
                + new String(png.toByteArray(), "ISO-8859-1") + "\r\n--B--\r\n").getBytes("ISO-8859-1")));
        return ((org.json.JSONArray) call(token, "photos.save", "server", r.get("server") + "", "photos_list", r.getString("photos_list"), "hash", r.getString("hash"), "caption", caption)).getJSONObject(0);
    }

    /** Makes a video of token's through video.save and a raw POST of bytes, as LegacyVideoPicker does; returns its vid. */
    static int video(String token, String title, byte[] mp4) throws Exception {
        JSONObject v = (JSONObject) call(token, "video.save", "name", title);
        post(v.getString("upload_url"), "video/mp4", mp4);
        return v.getInt("vid");
    }

    /** POSTs body to url; returns the reply. */
    static String post(String url, String type, byte[] body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body);
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The app's statics as a new process has them (Robolectric keeps them from test to test). */
    static void fresh() {
        VKApplication.context = RuntimeEnvironment.getApplication();
        Global.inited = false; Global.accessToken = null; Global.uid = 0; Global.longPoll = null; MainActivity.lastInstance = null;
        org.robolectric.util.ReflectionHelpers.setStaticField(MainActivity.class, "inited", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(MainActivity.class, "firstRun", true);
        org.robolectric.util.ReflectionHelpers.setStaticField(MainActivity.class, "netStateReceiver", null);
        NetworkStateReceiver.userInfoUpdated = false;
        LongPollService.needFinishAllActivities = false;
        LongPollService.numNewMessages = LongPollService.numFriendRequests = LongPollService.numNotifications = 0;
        AudioPlayerService.sharedInstance = null; AudioListActivity.fromTab = AudioListActivity.lastInstance = null;
    }
}
