/*
 * Robolectric tests that drive voice calls end to end against the server reached through StandIn:
 * outgoing calls start from ChatActivity and open LegacyCallsActivity, and incoming calls arrive
 * as a LegacyBackgroundService notification that opens the same screen. setUp logs in as `me`,
 * creates `bob`, grants the microphone, feeds a steady fake microphone signal and registers a
 * ringtone sound. Tests act as bob through StandIn.call and the HTTP voice relay, and they read
 * screen state through views looked up by name and private fields read by reflection. Controllers
 * kept in `screen` and `service` are torn down after each test, so screens and services must be
 * opened through `open` or `incoming` to be released.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowVoiceTrack is registered for every test here, so the call audio can write 16-bit samples
 * without failing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsJobsTest.ShadowVoiceTrack.class)
public class CallsJobsTest {
    /** The speaker: Robolectric's AudioTrack shadow takes byte writes only; this one takes the 16-bit ones too. */
    @Implements(AudioTrack.class)
    public static class ShadowVoiceTrack extends ShadowAudioTrack {
        /**
         * Reports the whole requested size as written and plays nothing; the format and blocking
         * flags are ignored.
         */
        @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) { return size; }
    }

    /**
     * Id of the logged-in user, as returned by StandIn.login; the call screen is compared against
     * it as the caller.
     */
    int me;
    /**
     * Index 0 holds bob's Integer user id and index 1 his token String, which is passed to
     * StandIn.call and sent as the Bearer token by relay.
     */
    Object[] bob;
    /**
     * Kept in fields so tearDown can release them; a test that destroys one itself sets the field
     * to null.
     */
    ActivityController<LegacyCallsActivity> screen;
    ServiceController<LegacyBackgroundService> service;

    @Before
    public void setUp() throws Exception {
        StandIn.fresh();
        me = StandIn.login("Анна", "Петрова");
        bob = StandIn.user("Борис", "Иванов");
        // The microphone is granted by default so calls start without a prompt; denial tests
        // revoke it themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // The microphone: a steady tone at the real pace of 8000 samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // At 8000 samples a second there are 8 samples per millisecond, so a read of 1600
                // samples sleeps 200 ms. An interrupt ends the read with 0 samples and leaves the
                // buffer untouched.
                try { Thread.sleep(size / 8); } catch (InterruptedException e) { return 0; }
                // Every sample is 1000, so the first byte bob hears is
                // LegacyVoiceAudio.encode(1000) unless the microphone is muted.
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // Clears tones left by earlier tests, so the check in talking() for exactly one played
        // tone counts only this call.
        ShadowToneGenerator.reset();
        // The phone's ringtone: a 30 s sound behind the default ringtone address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() {
        // Lifecycle calls run in Android's order; the null check covers tests that never opened a
        // screen or already destroyed it.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /**
     * Pops the next activity intent the application started, or null if there is none.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The activity is built and taken through setup but not stored, so tearDown does not destroy
     * it.
     */
    ChatActivity chat(int peer) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        i.putExtra(ChatActivity.EXTRA_PEER_ID, peer);
        i.putExtra(ChatActivity.EXTRA_TITLE, "Борис Иванов");
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    LegacyCallsActivity open(Intent i) {
        screen = Robolectric.buildActivity(LegacyCallsActivity.class, i).setup();
        return screen.get();
    }

    /**
     * Views are found by resource name with the "agent_" prefix, so "call_status" resolves to
     * agent_call_status. An unknown name yields id 0 and a null view.
     */
    static View v(LegacyCallsActivity a, String name) {
        return a.findViewById(a.getResources().getIdentifier("agent_" + name, "id", "com.syvitix.android"));
    }

    static String text(LegacyCallsActivity a, String name) {
        return ((TextView) v(a, name)).getText().toString();
    }

    /**
     * Private field holding the call id string, the same id the server reports in calls.poll.
     */
    static String call(LegacyCallsActivity a) {
        return ReflectionHelpers.getField(a, "call");
    }

    /**
     * Asks the server, as user u, for the call's state string; the tests expect "ringing",
     * "active" or "ended".
     */
    static String state(Object[] u, String id) throws Exception {
        return ((JSONObject) StandIn.call((String) u[1], "calls.state", "id", id)).getString("state");
    }

    /** The other side's voice relay: POST one frame as u, or GET u's incoming frames. */
    static HttpURLConnection relay(Object[] u, String id, String query) throws Exception {
        // The query chooses the direction: "sequence=0" with a POST body sends a frame, while a
        // GET returns frames already delivered to u.
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.server.baseUrl() + "/voice/" + id + "/frames?" + query).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + u[1]);
        return c;
    }

    /** The last frame u has received in the call. */
    static byte[] heard(Object[] u, String id) throws Exception {
        HttpURLConnection c = relay(u, id, "after=-1");
        assertEquals(200, c.getResponseCode());
        // The whole body is read into memory first so available() can tell when the records run
        // out.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(c.getInputStream().readAllBytes()));
        byte[] f = null;
        // Each record is an int that is skipped, an int length, then that many bytes. f is
        // replaced on each pass, so only the last frame is returned, and null is returned for an
        // empty body.
        while (in.available() > 0) { in.readInt(); in.readFully(f = new byte[in.readInt()]); }
        return f;
    }

    /**
     * Places a call from the chat view 2114191377 to bob, waits for the dialing status and exactly
     * one tone, checks that bob's poll shows this call id with `me` as peer, then accepts as bob
     * and waits for the talking status.
     */
    LegacyCallsActivity talking() throws Exception {
        ChatActivity c = chat((Integer) bob[0]);
        c.findViewById(2114191377).performClick();
        LegacyCallsActivity a = open(next());
        StandIn.until(() -> "Вызов…".equals(text(a, "call_status")) && ShadowToneGenerator.getPlayedTones().size() == 1);
        JSONArray ring = ((JSONObject) StandIn.call((String) bob[1], "calls.poll")).getJSONArray("calls");
        assertEquals(call(a), ring.getJSONObject(0).getString("id"));
        assertEquals(me, ring.getJSONObject(0).getInt("peer"));
        StandIn.call((String) bob[1], "calls.accept", "id", call(a));
        StandIn.until(() -> "Разговор".equals(text(a, "call_status")));
        // Once the call is connected, the static tone field must have been cleared.
        assertNull(ReflectionHelpers.getStaticField(LegacyCallSounds.class, "tone"));
        return a;
    }

    @Test
    public void callFromChatTitleButtonTalksAndHangsUp() throws Exception {
        LegacyCallsActivity a = talking();
        assertEquals("Борис Иванов", text(a, "contact_name"));
        String id = call(a);
        HttpURLConnection say = relay(bob, id, "sequence=0");
        say.setDoOutput(true);
        // Bob sends 1600 zero bytes as frame 0.
        say.getOutputStream().write(new byte[1600]);
        assertEquals(200, say.getResponseCode());
        LegacyVoiceAudio audio = ReflectionHelpers.getField(a, "audio");
        // Waits until the screen's audio has counted exactly those 1600 received bytes and has
        // sent at least some of its own.
        StandIn.until(() -> audio.received == 1600 && audio.sent > 0);
        // Each heard call fetches again; the frame bob receives is 1600 bytes and starts with the
        // encoded fake microphone sample.
        assertEquals(1600, heard(bob, id).length);
        assertEquals(LegacyVoiceAudio.encode(1000), heard(bob, id)[0]);
        // The screen finishes at once, but the server marks the call ended asynchronously, hence
        // the wait.
        v(a, "stop_the_call").performClick();
        assertTrue(a.isFinishing());
        StandIn.until(() -> "ended".equals(state(bob, id)));
    }

    @Test
    public void callFromChatMenuOnlyInPersonalChats() throws Exception {
        ChatActivity c = chat((Integer) bob[0]);
        Menu menu = new RoboMenu(c);
        c.onCreateOptionsMenu(menu);
        assertEquals("Позвонить", menu.getItem(0).getTitle());
        ((RoboMenuItem) menu.getItem(0)).click();
        // The menu item starts the call screen with bob's id in the "peer" extra.
        assertEquals((int) (Integer) bob[0], next().getIntExtra("peer", 0));
        // Peer id 2000000001 opens a chat that gets neither the call view nor any menu item.
        ChatActivity group = chat(2000000001);
        assertNull(group.findViewById(2114191377));
        menu = new RoboMenu(group);
        group.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void outgoingCallWaitsForMicrophoneAndClosesWhenDenied() throws Exception {
        // Denied before opening, so the screen shows the permission prompt status and requests the
        // permission instead of calling.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LegacyCallsActivity.class).putExtra("peer", (Integer) bob[0]);
        LegacyCallsActivity a = open(i);
        assertEquals("Разрешите доступ к микрофону", text(a, "call_status"));
        assertEquals(940, shadowOf(a).getLastRequestedPermission().requestCode);
        // Answers the screen's own request code 940 with a denial; the screen finishes, and bob's
        // empty poll shows that no call was created.
        a.onRequestPermissionsResult(940, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(0, ((JSONObject) StandIn.call((String) bob[1], "calls.poll")).getJSONArray("calls").length());
    }

    @Test
    public void callRefusedByTheServerShowsItsErrorAndCloses() throws Exception {
        // Calling one's own id is refused by the server, and the toast shows the server's error
        // text containing "denied".
        LegacyCallsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), LegacyCallsActivity.class).putExtra("peer", me));
        StandIn.until(() -> a.isFinishing());
        StandIn.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("denied"));
    }

    @Test
    public void threeNetworkFailuresInARowEndTheCallWithAToast() throws Exception {
        LegacyCallsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), LegacyCallsActivity.class).putExtra("peer", (Integer) bob[0]));
        StandIn.until(() -> "Вызов…".equals(text(a, "call_status")));
        // Binding port 0 and then closing it yields a local port with no listener, so every
        // request to it is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // Switching serverHost after the call is dialing makes the screen's following requests
        // fail until it gives up with a "refused" toast.
        android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putString("serverHost", "https://localhost:" + closed.getLocalPort()).commit();
        StandIn.until(() -> a.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    /**
     * Starts the background service from the intent that kick() issued, has bob call `me`, and
     * waits for notification id 94.
     */
    Notification incoming() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        LegacyBackgroundService.kick(RuntimeEnvironment.getApplication());
        // Flags 0 and start id 1 for the single start command.
        service = Robolectric.buildService(LegacyBackgroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        StandIn.call((String) bob[1], "calls.create", "peer", "" + me);
        StandIn.until(() -> shadowOf(nm).getNotification(94) != null);
        return shadowOf(nm).getNotification(94);
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        Notification n = incoming();
        assertEquals("Входящий звонок", shadowOf(n).getContentTitle());
        assertEquals("Борис Иванов", shadowOf(n).getContentText());
        assertNotNull(n.fullScreenIntent);
        // While the call rings, the static ringtone is set and playing.
        assertTrue(ReflectionHelpers.<android.media.Ringtone>getStaticField(LegacyCallSounds.class, "ringtone").isPlaying());
        // Opening the notification's saved content intent stands for the user tapping it.
        LegacyCallsActivity a = open(shadowOf(n.contentIntent).getSavedIntent());
        // On an incoming call the call_again button is shown and acts as accept; it is hidden
        // again once the call is active.
        assertEquals(View.VISIBLE, v(a, "call_again").getVisibility());
        v(a, "call_again").performClick();
        StandIn.until(() -> "Разговор".equals(text(a, "call_status")));
        assertEquals("active", state(bob, call(a)));
        // Accepting stops the ringtone and clears the static field.
        assertNull(ReflectionHelpers.getStaticField(LegacyCallSounds.class, "ringtone"));
        assertEquals(View.GONE, v(a, "call_again").getVisibility());
    }

    @Test
    public void incomingCallDeclinedEndsItAndClearsTheNotification() throws Exception {
        Notification n = incoming();
        LegacyCallsActivity a = open(shadowOf(n.contentIntent).getSavedIntent());
        v(a, "stop_the_call").performClick();
        StandIn.until(() -> "ended".equals(state(bob, call(a))));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Declining also removes notification 94, which may happen after the server update.
        StandIn.until(() -> shadowOf(nm).getNotification(94) == null);
    }

    @Test
    public void callerHangingUpClosesTheRingingScreen() throws Exception {
        Notification n = incoming();
        LegacyCallsActivity a = open(shadowOf(n.contentIntent).getSavedIntent());
        // Bob ends the call himself while it is still ringing on this side.
        StandIn.call((String) bob[1], "calls.end", "id", call(a));
        StandIn.until(() -> "Звонок завершён".equals(text(a, "call_status")) && a.isFinishing());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.until(() -> shadowOf(nm).getNotification(94) == null && ReflectionHelpers.getStaticField(LegacyCallSounds.class, "ringtone") == null);
    }

    @Test
    public void acceptWithMicrophoneDeniedWaitsAndKeepsTheCallOpen() throws Exception {
        Notification n = incoming();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        LegacyCallsActivity a = open(shadowOf(n.contentIntent).getSavedIntent());
        v(a, "call_again").performClick();
        a.onRequestPermissionsResult(940, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied microphone after accepting keeps the screen open and leaves the call ringing on
        // the server.
        assertFalse(a.isFinishing());
        assertEquals("ringing", state(bob, call(a)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // A later grant through the same request code completes the accept, and the server shows
        // the call as active.
        a.onRequestPermissionsResult(940, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{PackageManager.PERMISSION_GRANTED});
        StandIn.until(() -> "active".equals(state(bob, call(a))));
    }

    @Test
    public void inCallMuteAndSpeakerAndAudioModeRestored() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starts from MODE_NORMAL so the restore at the end is measurable.
        am.setMode(AudioManager.MODE_NORMAL);
        LegacyCallsActivity a = talking();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        v(a, "mic_status").performClick();
        assertEquals("Микрофон выкл.", text(a, "mic_status"));
        // After muting, the frames bob receives start with encode(0) instead of the microphone
        // sample.
        StandIn.until(() -> heard(bob, call(a))[0] == LegacyVoiceAudio.encode(0));
        v(a, "speaker_status").performClick();
        assertEquals("Громкая связь", text(a, "speaker_status"));
        assertTrue(am.isSpeakerphoneOn());
        v(a, "speaker_status").performClick();
        assertEquals("Динамик", text(a, "speaker_status"));
        assertFalse(am.isSpeakerphoneOn());
        v(a, "mic_status").performClick();
        assertEquals("Микрофон", text(a, "mic_status"));
        // Destroyed here to check that the audio mode is restored; screen is nulled so tearDown
        // does not destroy it a second time.
        screen.pause().stop().destroy();
        screen = null;
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }
}
