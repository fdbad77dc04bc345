/*
 * Drives the app's audio features end to end under Robolectric against StandIn, which here creates
 * users, uploads tracks and answers API calls such as audio.get. Helpers open the Audio tab or an
 * AudioListActivity, tap rows, replay the service start intents that the app queued, and wait with
 * StandIn.until while idle advances the paused main looper. Most tests follow the same path: add
 * tracks, load the list, and play a row through play. They then act through the sliding player's
 * popup menu, the notification, the widget, media keys or the phone state, and check the service,
 * the list, toasts and server data.
 */
package com.syvitix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.media.RemoteControlClientCompat;
import com.syvitix.android.ui.SlidingDrawer;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    int uid;
    String token;
    Context app;
    ActivityController<MainActivity> main;
    ServiceController<AudioPlayerService> service;

    @Before
    public void setUp() throws Exception {
        // Logs in and returns the user's id; token is read from Global.accessToken only after this
        // call, so the two lines must stay in this order.
        uid = StandIn.login("Ольга", "Звукова");
        token = Global.accessToken;
        app = RuntimeEnvironment.getApplication();
        // Every data source handed to a MediaPlayer reports a 60000 ms duration with no
        // preparation delay, which the seek check in tapPlaysTrackInBackgroundWithControls depends
        // on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The player's progress timer outlives the test otherwise. */
    @After
    public void tearDown() {
        // The timer field is read by reflection; the null check covers tests that never created a
        // service.
        java.util.Timer t = AudioPlayerService.sharedInstance == null ? null : ReflectionHelpers.getField(AudioPlayerService.sharedInstance, "timer");
        if (t != null) t.cancel();
        // Clearing the static keeps the next test from seeing this test's service.
        AudioPlayerService.sharedInstance = null;
    }

    /**
     * Builds n bytes of track data: three fixed leading bytes, then each later byte set to its own
     * index truncated to a byte. Tests vary n, for example 17000 against 16000, to give tracks
     * different contents.
     */
    static byte[] mp3(int n) {
        byte[] b = new byte[n];
        b[0] = (byte) 0xff; b[1] = (byte) 0xfb; b[2] = (byte) 0x90;
        for (int i = 3; i < n; i++) b[i] = (byte) i;
        return b;
    }

    AudioListActivity tab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        // The Audio tab is tab index 3, and its activity is registered in the local activity
        // manager as "a3".
        main.get().tabbar.setCurrentTab(3, false);
        return (AudioListActivity) main.get().getLocalActivityManager().getActivity("a3");
    }

    static void idle(int ms) {
        // Runs the main looper's tasks that fall due within the next ms milliseconds, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps list row pos (after the search bar) as the user does. */
    static void tap(AudioListActivity a, int pos) {
        ListView lv = a.getListView();
        // The search bar sits in the list as a header, so row pos of the data is adapter position
        // pos + header count; for one header, row 0 is position 1.
        int p = pos + lv.getHeaderViewsCount();
        // getView with a null convertView builds a fresh row, and the click passes p as both
        // position and id, as a real tap would.
        lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
    }

    /** Runs the service the app asked for with its intent, as the system does. */
    AudioPlayerService started() {
        Intent i;
        // Drains the queue of started services until it reaches the player's intent; other
        // services' intents are consumed and skipped.
        do i = shadowOf((Application) app).getNextStartedService();
        while (!i.getComponent().getClassName().equals(AudioPlayerService.class.getName()));
        // The controller is built only once per test, so every later start delivers onStartCommand
        // to the same service instance.
        if (service == null) service = Robolectric.buildService(AudioPlayerService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        return service.get();
    }

    /** The player's menu button: its popup menu. */
    static PopupMenu popup(AudioPlayerView v) {
        ViewGroup right = v.findViewById(R.id.title_buttons_container_right);
        // The menu button is the last child of the title bar's right-hand container.
        right.getChildAt(right.getChildCount() - 1).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu pm, int id) {
        // Calls the popup's listener directly with the item found by id, the same path a user's
        // choice takes.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
    }

    /** The sliding player: the tab's (MainActivity's) or a's own. */
    AudioPlayerView drawer(AudioListActivity... a) {
        // With no argument this is the Audio tab's player, which needs main from tab(); otherwise
        // it is the slidingPlayer field of the given activity.
        return (AudioPlayerView) ((SlidingDrawer) (a.length > 0 ? ReflectionHelpers.getField(a[0], "slidingPlayer") : main.get().slidingPlayerView)).getContent();
    }

    /** The Audio tab with the tracks loaded and row pos playing. */
    AudioPlayerService play(AudioListActivity a, int n, int pos) throws Exception {
        // Waits until own tracks plus search results total n, so the tapped row exists before tap
        // runs.
        StandIn.until(() -> a.audios.length + a.searchResults.length == n);
        tap(a, pos);
        idle(200);
        AudioPlayerService s = started();
        // Playback counts as started only once the service is playing and no longer initing;
        // waiting on isPlaying alone could return mid-start.
        StandIn.until(() -> s.isPlaying() && !s.initing);
        return s;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int id) {
        return app.getString(id);
    }

    static String texts(View v) {
        // Plain TextView rows, such as the search results header, are read directly; track rows
        // are read through their audio_item_text child.
        return v instanceof TextView ? ((TextView) v).getText().toString() : ((TextView) v.findViewById(R.id.audio_item_text)).getText().toString();
    }

    static String row(AudioListActivity a, int pos) {
        ListView lv = a.getListView();
        return texts(lv.getAdapter().getView(pos + lv.getHeaderViewsCount(), null, lv));
    }

    @Test
    public void audioTabListsOwnTracksAndRefreshes() throws Exception {
        // Two tracks exist before the tab opens; the newer one, "ДДТ - Осень", is expected at row
        // 0, so the list runs newest first.
        StandIn.track(token, "Кино", "Группа крови", mp3(16000));
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        AudioListActivity a = tab();
        StandIn.until(() -> a.audios.length == 2);
        assertEquals("ДДТ - Осень", row(a, 0));
        StandIn.track(token, "Аквариум", "Город", mp3(16000));
        // Pull to refresh.
        long t = android.os.SystemClock.uptimeMillis();
        // A pull-to-refresh gesture at x = 50: down at y = 10, move to 20, move to 900, release at
        // 900. The long drag is what triggers the reload that picks up the third track.
        for (int[] e : new int[][]{{android.view.MotionEvent.ACTION_DOWN, 10}, {android.view.MotionEvent.ACTION_MOVE, 20}, {android.view.MotionEvent.ACTION_MOVE, 900}, {android.view.MotionEvent.ACTION_UP, 900}})
            a.getListView().onTouchEvent(android.view.MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        StandIn.until(() -> a.audios.length == 3);
        assertEquals("Аквариум - Город", row(a, 0));
    }

    @Test
    public void tapPlaysTrackInBackgroundWithControls() throws Exception {
        byte[] bytes = mp3(20000);
        StandIn.track(token, "Кино", "Звезда", bytes);
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        // With newest first, row 1 is the older "Звезда", which the next assertion checks.
        AudioPlayerService s = play(tab(), 2, 1);
        assertEquals("Звезда", s.getCurrentFile().title);
        // The service is expected to post its playback notification under id 300.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(300);
        assertNotNull(n);
        // The player streams the stand-in's bytes through the local proxy.
        assertArrayEquals(bytes, new URL(LegacyAudioTransport.resolve(app, s.getCurrentFile().url)).openStream().readAllBytes());

        AudioPlayerView v = drawer();
        idle(300);
        assertEquals("Звезда", ((TextView) v.findViewById(R.id.aplayer_title)).getText().toString());
        // Prev moves from row 1 to row 0, "Осень", and next returns to "Звезда".
        v.findViewById(R.id.aplayer_prev).performClick();
        StandIn.until(() -> "Осень".equals(s.getCurrentFile().title) && s.isPlaying() && !s.initing);
        v.findViewById(R.id.aplayer_next).performClick();
        StandIn.until(() -> "Звезда".equals(s.getCurrentFile().title) && s.isPlaying() && !s.initing);
        // The play button toggles, so while playing it pauses.
        v.findViewById(R.id.aplayer_play).performClick();
        assertFalse(s.isPlaying());
        v.findViewById(R.id.aplayer_repeat).performClick();
        v.findViewById(R.id.aplayer_shuffle).performClick();
        assertTrue(s.isLoop() && s.isRandom() && v.findViewById(R.id.aplayer_repeat).isSelected());
        SeekBar bar = v.findViewById(R.id.aplayer_progress);
        bar.setProgress(500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(50);
        // Progress 500 is expected to land at 30000 ms, half of the 60000 ms duration set in
        // setUp.
        assertEquals(30000, ((MediaPlayer) ReflectionHelpers.getField(s, "player")).getCurrentPosition());

        // Leaving the app, the notification opens AudioPlayerActivity.
        main.pause();
        // Replays the notification's content intent into the same service as start id 2, as if the
        // notification were tapped while the app is paused.
        service.withIntent(shadowOf(n.contentIntent).getSavedIntent()).startCommand(0, 2);
        Intent open = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        AudioPlayerActivity pa = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        idle(300);
        assertEquals("Звезда", ((TextView) pa.contentView.findViewById(R.id.aplayer_title)).getText().toString());
        pa.contentView.findViewById(R.id.aplayer_play).performClick();
        StandIn.until(() -> s.isPlaying());
    }

    @Test
    public void anotherUsersTracksFromProfileCanBeAdded() throws Exception {
        Object[] b = StandIn.user("Борис", "Гребнев");
        StandIn.track((String) b[1], "Чиж", "Вечная молодость", mp3(16000));
        // The username extra feeds the users_audio title checked below, and oid selects whose
        // tracks load.
        Intent i = new Intent(app, AudioListActivity.class).putExtra("oid", (Integer) b[0]).putExtra("username", "Бориса");
        AudioListActivity a = Robolectric.buildActivity(AudioListActivity.class, i).setup().get();
        idle(200);
        StandIn.until(() -> a.audios.length == 1);
        assertEquals(app.getString(R.string.users_audio, "Бориса"), a.getTitle().toString());
        AudioPlayerService s = play(a, 1, 0);
        PopupMenu pm = popup(drawer(a));
        // A track owned by another user can be added but not deleted.
        assertFalse(pm.getMenu().findItem(R.id.audio_delete).isEnabled());
        assertTrue(pm.getMenu().findItem(R.id.audio_add).isEnabled());
        choose(pm, R.id.audio_add);
        StandIn.until(() -> str(R.string.audio_added).equals(toast()));
        // After adding, the current track's owner is expected to switch to the logged-in user,
        // that is, the player now holds the user's own copy.
        assertEquals(uid, s.getOid());
        assertEquals(1, ((JSONArray) StandIn.call(token, "audio.get")).length());
    }

    @Test
    public void deleteOwnTrackFromPlayer() throws Exception {
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        AudioListActivity a = tab();
        // Row 0 is the newer "Осень"; deleting it must leave one track and move the player to
        // "Звезда".
        AudioPlayerService s = play(a, 2, 0);
        PopupMenu pm = popup(drawer());
        // Own tracks cannot be added again.
        assertFalse(pm.getMenu().findItem(R.id.audio_add).isEnabled());
        choose(pm, R.id.audio_delete);
        StandIn.until(() -> str(R.string.audio_deleted).equals(toast()));
        assertEquals(1, a.audios.length);
        assertEquals("Звезда", s.getCurrentFile().title);
        assertEquals(1, ((JSONArray) StandIn.call(token, "audio.get")).length());
    }

    @Test
    public void saveTrackOfflineAndRemoveIt() throws Exception {
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        AudioListActivity a = tab();
        AudioPlayerService s = play(a, 1, 0);
        choose(popup(drawer()), R.id.audio_cache);
        AudioFile f = s.getCurrentFile();
        assertTrue(AudioCache.isCachedByUser(f.oid, f.aid));
        // Once a track is saved, the cache item is hidden, so the same track cannot be saved
        // twice.
        assertFalse(popup(drawer()).getMenu().findItem(R.id.audio_cache).isVisible());
        assertEquals("Звезда", AudioCache.getCachedList(app)[0].title);
        choose(popup(drawer()), R.id.audio_uncache);
        assertFalse(AudioCache.isCachedByUser(f.oid, f.aid));
        assertEquals(0, AudioCache.getCachedList(app).length);
    }

    @Test
    public void listButtonSwitchesToRecommendedAlbumAndSaved() throws Exception {
        Object[] b = StandIn.user("Борис", "Гребнев");
        // Both sides call friends.add so the two users end up mutual friends.
        StandIn.call(token, "friends.add", "uid", "" + b[0]);
        StandIn.call((String) b[1], "friends.add", "uid", "" + uid);
        JSONObject t = StandIn.track((String) b[1], "Чиж", "Полонез", mp3(16000));
        StandIn.track((String) b[1], "Чиж", "Вечная молодость", mp3(16000));
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        int album = ((JSONObject) StandIn.call(token, "audio.addAlbum", "title", "Дорога")).getInt("album_id");
        // Copies the friend's "Полонез" into the user's own new album "Дорога", so the own list
        // holds two tracks: "Звезда" and the copy.
        StandIn.call(token, "audio.add", "aid", "" + t.getInt("aid"), "oid", "" + b[0], "album_id", "" + album);
        AudioListActivity a = tab();
        // Waiting for four list IDs as well ensures the list dialog is fully filled before its
        // items are clicked by index.
        StandIn.until(() -> a.audios.length == 2 && ((int[]) ReflectionHelpers.getField(a, "listsIds")).length == 4);
        a.playlistBtn.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 shows only the friend's track that the user has not added.
        StandIn.until(() -> a.audios.length == 1 && a.audios[0].title.equals("Вечная молодость"));
        a.playlistBtn.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Item 3 is the album, whose only track is the user's copy of "Полонез"; the album's title
        // becomes the screen title.
        StandIn.until(() -> a.audios.length == 1 && a.audios[0].oid == uid && a.audios[0].title.equals("Полонез"));
        assertEquals("Дорога", a.getTitle().toString());
        a.playlistBtn.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 is the saved list, id -2; with nothing saved, it shows the no_audios text.
        StandIn.until(() -> a.currentPlaylistID == -2 && a.audios.length == 0 && ((TextView) a.findViewById(R.id.alist_text)).getText().toString().equals(str(R.string.no_audios)));
    }

    @Test
    public void searchFiltersLocallyAndAsksServerOnEnter() throws Exception {
        // Suffixing the user id makes the band name unique, so server search matches only the
        // tracks this test uploads.
        String band = "Кино" + uid;
        StandIn.track(token, band, "Звезда", mp3(16000));
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        Object[] b = StandIn.user("Борис", "Гребнев");
        StandIn.track((String) b[1], band, "Кукушка", mp3(17000));
        AudioListActivity a = tab();
        StandIn.until(() -> a.audios.length == 2);
        EditText q = a.findViewById(R.id.search_edit);
        // Typing only filters the loaded list locally: it drops "Осень" and contacts no server.
        q.setText(band.toLowerCase());
        assertEquals(1, a.audios.length);
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.until(() -> a.searchResults.length == 2);
        // Row 0 is the local match, row 1 the results header, and row 3 the other user's track
        // after the own match at row 2.
        assertEquals(str(R.string.search_results), row(a, 1));
        assertEquals(band + " - Кукушка", row(a, 3));
        // The same query again is not sent.
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Repeating the query leaves the progress bar hidden, which shows no new request was
        // started.
        assertEquals(View.GONE, a.findViewById(R.id.alist_progress).getVisibility());
        q.setText("");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching with an empty query clears the results and restores both own tracks.
        assertEquals(0, a.searchResults.length);
        assertEquals(2, a.audios.length);
        // The cleared query is asked again.
        q.setText(band.toLowerCase());
        // The same text asked after a clear is sent again, because clearing resets the last query.
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.until(() -> a.searchResults.length == 2);
        q.setText("Ляпис");
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.until(() -> a.findViewById(R.id.alist_progress).getVisibility() == View.GONE);
        idle(50);
        // A query with no matches shows audio_nothing_found filled with the query, and the list
        // button stays visible.
        assertEquals(String.format(str(R.string.audio_nothing_found), "Ляпис"), ((TextView) a.findViewById(R.id.alist_text)).getText().toString());
        assertEquals(View.VISIBLE, a.playlistBtn.getVisibility());
    }

    @Test
    public void searchByCurrentArtistOpensServerSearch() throws Exception {
        String band = "Кино" + uid;
        StandIn.track(token, band, "Звезда", mp3(16000));
        Object[] b = StandIn.user("Борис", "Гребнев");
        StandIn.track((String) b[1], band, "Кукушка", mp3(17000));
        AudioListActivity a = tab();
        play(a, 1, 0);
        choose(popup(drawer()), R.id.audio_search_artist);
        Intent i = shadowOf((Application) app).getNextStartedActivity();
        // The popup item starts a new AudioListActivity with the current track's artist as the
        // search_query extra.
        assertEquals(band, i.getStringExtra("search_query"));
        AudioListActivity s = Robolectric.buildActivity(AudioListActivity.class, i).setup().get();
        // The new activity starts the server search by itself; both tracks by the band are
        // expected as results.
        idle(600);
        StandIn.until(() -> s.searchResults.length == 2);
    }

    /** A headset key as the system broadcasts it. */
    static void key(int code) {
        // Sends ACTION_MEDIA_BUTTON with a key-down event as an ordered broadcast; the short idle
        // lets the receiver and the service react.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)), null);
        idle(10);
    }

    @Test
    public void mediaButtonsAndPhoneCallsControlPlayback() throws Exception {
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        AudioPlayerService s = play(tab(), 2, 0);
        // Playback must request permanent audio focus (AUDIOFOCUS_GAIN).
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
        // Row 0 "Осень" is playing, so next moves to "Звезда".
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        StandIn.until(() -> "Звезда".equals(s.getCurrentFile().title) && s.isPlaying() && !s.initing);
        // The headset hook toggles, pausing here.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(s.isPlaying());
        // The lock screen's play button goes through the remote control client's media button intent.
        Object rcc = ((RemoteControlClientCompat) ReflectionHelpers.getField(s, "remoteControlClient")).getActualRemoteControlClientObject();
        ((PendingIntent) ReflectionHelpers.getField(rcc, "mRcMediaIntent")).send(app, 0,
                new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle(10);
        assertTrue(s.isPlaying());
        // A call pauses the music and turns the media keys off; hanging up resumes it.
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call must pause playback and also make media keys ignored, so the following
        // play key changes nothing.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(s.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(s.isPlaying());
        // Returning to idle resumes playback without any key.
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(s.isPlaying());
    }

    @Test
    public void playerWidgetShowsTrackAndControlsIt() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        int id = wm.createWidget(PlayerWidget.class, R.layout.widget_player);
        // Before anything plays, a widget shows its welcome view.
        assertEquals(View.VISIBLE, wm.getViewFor(id).findViewById(R.id.w_player_welcome).getVisibility());
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        AudioListActivity a = tab();
        AudioPlayerService s = play(a, 2, 0);
        // A widget added now is filled by PlayerWidget; the service pushes its views on every change.
        int id2 = wm.createWidget(PlayerWidget.class, R.layout.widget_player);
        // The new widget shows "Осень", the track playing from row 0.
        assertEquals("Осень", ((TextView) wm.getViewFor(id2).findViewById(R.id.w_player_title)).getText().toString());
        // The service keeps its latest widget RemoteViews in widgetViews; applying them inflates
        // real views whose buttons can be clicked.
        View w = ((RemoteViews) ReflectionHelpers.getField(s, "widgetViews")).apply(app, null);
        assertEquals(View.GONE, w.findViewById(R.id.w_player_welcome).getVisibility());
        w.findViewById(R.id.w_player_next).performClick();
        // The widget's next button reaches the player as a service start intent, which started()
        // delivers.
        started();
        StandIn.until(() -> "Звезда".equals(s.getCurrentFile().title) && s.isPlaying() && !s.initing);
        w = ((RemoteViews) ReflectionHelpers.getField(s, "widgetViews")).apply(app, null);
        assertEquals("Звезда", ((TextView) w.findViewById(R.id.w_player_title)).getText().toString());
    }

    @Test
    public void offlineTabOpensSavedList() throws Exception {
        AudioCache.fillIDs(app);
        AudioPlayerService.sharedInstance = new AudioPlayerService();
        AudioPlayerService.sharedInstance.setCurrentFile(new AudioFile(5, uid, "Кино", "Сохранённая", 60, null));
        // Marks a track as saved with only a bare service as the shared instance; no track file is
        // written here.
        AudioCache.saveCurrent(true);
        AudioPlayerService.sharedInstance = null;
        // A null active network makes the app treat itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioListActivity a = tab();
        StandIn.until(() -> a.audios.length == 1);
        // Offline, the tab opens the saved list (id -2) under the audio_saved title instead of
        // loading from the server.
        assertEquals(-2, a.currentPlaylistID);
        assertEquals("Кино - Сохранённая", row(a, 0));
        assertEquals(str(R.string.audio_saved), a.getTitle().toString());
    }

    @Test
    public void rowButtonPausesCurrentTrackAndStartsAnother() throws Exception {
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        StandIn.track(token, "ДДТ", "Осень", mp3(16000));
        AudioListActivity a = tab();
        AudioPlayerService s = play(a, 2, 0);
        ListView lv = a.getListView();
        int h = lv.getHeaderViewsCount();
        // The play button in the playing row pauses.
        lv.getAdapter().getView(h, null, lv).findViewById(R.id.audio_item_playing).performClick();
        assertFalse(s.isPlaying());
        // The button in the other row starts "Звезда" through a new service intent, which
        // started() delivers.
        lv.getAdapter().getView(h + 1, null, lv).findViewById(R.id.audio_item_playing).performClick();
        started();
        StandIn.until(() -> "Звезда".equals(s.getCurrentFile().title) && s.isPlaying() && !s.initing);
    }

    @Test
    public void playerErrorStopsServiceAndSaysSo() throws Exception {
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        AudioPlayerService s = play(tab(), 1, 0);
        // Simulates the media server dying mid-playback; the service is expected to show
        // audio_play_error and stop itself.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(s, "player")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(10);
        assertEquals(str(R.string.audio_play_error), toast());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void deletingLastTrackInPlayerScreenClosesIt() throws Exception {
        StandIn.track(token, "Кино", "Звезда", mp3(16000));
        AudioPlayerService s = play(tab(), 1, 0);
        AudioPlayerActivity pa = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        // Deletes the only track from the full-screen player; with nothing left to play, the
        // screen finishes and the service holds no current file.
        assertTrue(shadowOf(pa).clickMenuItem(R.id.audio_delete));
        StandIn.until(() -> str(R.string.audio_deleted).equals(toast()));
        assertTrue(pa.isFinishing());
        assertEquals(null, s.getCurrentFile());
    }

    @Test
    public void attachedTrackWithoutUrlAsksServerForIt() throws Exception {
        JSONObject t = StandIn.track(token, "Кино", "Звезда", mp3(16000));
        AudioAttachView v = (AudioAttachView) View.inflate(app, R.layout.attach_audio, null);
        // A null url forces the service to ask the server for the address before playing; the
        // played URL must match the one from upload.
        v.playlist = new AudioFile[]{new AudioFile(t.getInt("aid"), uid, "Кино", "Звезда", 60, null)};
        v.performClick();
        AudioPlayerService s = started();
        StandIn.until(() -> s.isPlaying() && !s.initing);
        assertEquals(t.getString("url"), s.getCurrentFile().url);
    }

    @Test
    public void attachedTrackWhoseUrlCannotBeFetchedSaysItFailed() throws Exception {
        JSONObject t = StandIn.track(token, "Кино", "Звезда", mp3(16000));
        // Points the app's server host at localhost port 1 so the URL request is expected to fail,
        // which must end in the play error toast with playback stopped.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverHost", "https://localhost:1").commit();
        AudioAttachView v = (AudioAttachView) View.inflate(app, R.layout.attach_audio, null);
        v.playlist = new AudioFile[]{new AudioFile(t.getInt("aid"), uid, "Кино", "Звезда", 60, null)};
        v.performClick();
        AudioPlayerService s = started();
        StandIn.until(() -> str(R.string.audio_play_error).equals(toast()));
        assertFalse(s.isPlaying());
    }

    @Test
    public void addingVanishedTrackSaysItFailed() throws Exception {
        Object[] b = StandIn.user("Борис", "Гребнев");
        JSONObject t = StandIn.track((String) b[1], "Чиж", "Вечная молодость", mp3(16000));
        AudioListActivity a = Robolectric.buildActivity(AudioListActivity.class, new Intent(app, AudioListActivity.class).putExtra("oid", (Integer) b[0])).setup().get();
        idle(200);
        play(a, 1, 0);
        // The owner deletes the track after playback starts, so the add request later fails and
        // must show audio_add_error.
        StandIn.call((String) b[1], "audio.delete", "aid", "" + t.getInt("aid"), "oid", "" + b[0]);
        choose(popup(drawer(a)), R.id.audio_add);
        StandIn.until(() -> str(R.string.audio_add_error).equals(toast()));
    }
}
