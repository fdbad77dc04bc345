package com.syvitix.android;

import static com.syvitix.android.PhotoJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.api.VideoFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * The logged-in user's id, used as owner in intents and API calls.
     */
    int uid;
    String token;

    @Before
    public void setUp() throws Exception {
        StandIn.fresh();
        uid = StandIn.login("Анна", "Петрова");
        token = Global.accessToken;
        // The shadow MediaPlayer plays any source as a 5 s clip: the device's decoders are not here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Seeded by n, so equal sizes give the same bytes and different sizes give different clips.
     */
    static byte[] clip(int n) { byte[] b = new byte[n]; new java.util.Random(n).nextBytes(b); return b; }

    static ListView list(Activity a) { return (ListView) find(root(a), v -> v instanceof ListView); }

    /**
     * The list view's private videos field holds the items currently shown.
     */
    @SuppressWarnings("unchecked")
    static List<VideoFile> shown(Activity a) { return (List<VideoFile>) ReflectionHelpers.getField(find(root(a), v -> v instanceof VideoListView), "videos"); }

    static Activity videos(Intent i, int n) throws Exception {
        Activity a = open(i);
        // Waiting on the count alone is not enough, since a load may still be running and about to
        // change it; dataLoading must also be false.
        StandIn.until(() -> shown(a).size() == n && !ReflectionHelpers.<Boolean>getField(find(root(a), v -> v instanceof VideoListView), "dataLoading"));
        return a;
    }

    /**
     * The user's own videos: type 0 with the logged-in uid.
     */
    Intent own() { return new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("uid", uid).putExtra("type", 0); }

    @Test
    public void profileCountersOpenOwnAndTaggedVideos() throws Exception {
        // One own video, and one of Boris's videos tagged with Anna, so each counter should list
        // exactly one item.
        StandIn.video(token, "Закат", clip(100));
        Object[] b = StandIn.user("Борис", "Иванов");
        int vid = StandIn.video((String) b[1], "С Анной", clip(100));
        StandIn.call((String) b[1], "video.putTag", "owner_id", b[0] + "", "vid", vid + "", "user_id", uid + "");
        Activity a = videos(counter(4), 1);
        assertEquals("Закат", shown(a).get(0).title);
        Activity t = videos(counter(5), 1);
        assertEquals("С Анной", shown(t).get(0).title);
    }

    @Test
    public void emptyListShowsItsText() throws Exception {
        Activity a = open(own());
        // The empty-list text must be visible as well as present.
        StandIn.until(() -> find(root(a), v -> v instanceof TextView && v.isShown() && a.getString(R.string.no_videos).equals(((TextView) v).getText().toString())) != null);
    }

    @Test
    public void albumButtonNarrowsTheListToAnAlbum() throws Exception {
        // Two videos, with only the first moved into a new album.
        int v1 = StandIn.video(token, "Первое", clip(50));
        StandIn.video(token, "Второе", clip(60));
        int album = ((JSONObject) StandIn.call(token, "video.addAlbum", "title", "Отпуск")).getInt("album_id");
        StandIn.call(token, "video.moveToAlbum", "album_id", album + "", "vids", v1 + "");
        Activity a = videos(own(), 2);
        ViewGroup right = a.findViewById(R.id.title_buttons_container_right);
        // The last button in the right title container opens the album choice.
        right.getChildAt(right.getChildCount() - 1).performClick();
        // Waits for the dialog's list to hold two entries before choosing one.
        StandIn.until(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null && dialog().getListView().getCount() == 2);
        // Item 1 narrows the list to the album, which then holds only the first video.
        shadowOf(dialog()).clickOnItem(1);
        StandIn.until(() -> shown(a).size() == 1 && !ReflectionHelpers.<Boolean>getField(find(root(a), v -> v instanceof VideoListView), "dataLoading"));
        assertEquals("Первое", shown(a).get(0).title);
    }

    @Test
    public void searchPutsOwnMatchesFirstAndAnEmptyQueryRestoresTheListWithoutARequest() throws Exception {
        StandIn.video(token, "Кот дома", clip(40));
        StandIn.video(token, "Собака", clip(41));
        Object[] b = StandIn.user("Борис", "Иванов");
        StandIn.video((String) b[1], "Кот на улице", clip(42));
        Activity a = videos(own(), 2);
        VideoListView view = (VideoListView) find(root(a), v -> v instanceof VideoListView);
        EditText q = a.findViewById(R.id.search_edit);
        // Lowercase "кот" matches both "Кот" titles, including Boris's video, so three results
        // come back.
        q.setText("кот");
        view.onEditorAction(q, 0, null);
        StandIn.until(() -> shown(a).size() == 3);
        // Own matches come first.
        assertEquals("Кот дома", shown(a).get(0).title);

        // Submitting the same query again leaves the three results in place.
        view.onEditorAction(q, 0, null);
        assertEquals(3, shown(a).size());
        q.setText("");
        view.onEditorAction(q, 0, null);
        // An empty query starts no request and puts back the two own videos at once.
        assertNull(ReflectionHelpers.getField(view, "currentRequest"));
        assertEquals(2, shown(a).size());
    }

    /** The shadow SurfaceView has no Surface: a view whose holder has a live one stands in for the device's display. */
    static android.view.SurfaceView screen(Activity a) {
        // A Surface backed by a SurfaceTexture is real enough for MediaPlayer to take.
        android.view.Surface s = new android.view.Surface(new android.graphics.SurfaceTexture(false));
        android.view.SurfaceHolder h = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(VideoJobsTest.class.getClassLoader(), new Class<?>[]{android.view.SurfaceHolder.class},
                (o, m, args) -> m.getName().equals("getSurface") ? s : m.getReturnType() == boolean.class ? false : null);
        return new android.view.SurfaceView(a) { public android.view.SurfaceHolder getHolder() { return h; } };
    }

    @Test
    public void tapPlaysTheStandInsFileWithMediaPlayer() throws Exception {
        StandIn.video(token, "Закат", clip(2000));
        Activity a = videos(own(), 1);
        ListView l = list(a);
        // Clicking the first item after the list headers starts playback.
        Intent play = started(() -> l.performItemClick(null, l.getHeaderViewsCount(), 0));
        assertEquals(LegacyVideoPlayback.class.getName(), play.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<LegacyVideoPlayback> c = Robolectric.buildActivity(LegacyVideoPlayback.class, play).create();
        LegacyVideoPlayback p = c.get();
        // The surface is set after create but before start, so playback uses it once the activity
        // is shown.
        ReflectionHelpers.setField(p, "surface", screen(p));
        c.start().resume().visible();
        StandIn.until(() -> p.isPlaying());
        // 5000 comes from the media info provider set in setUp.
        assertEquals(5000, p.getDuration());
    }

    @Test
    public void otherAddressesGoToTheNewPlayer() throws Exception {
        VideoFile f = new VideoFile();
        f.title = "Чужое"; f.oid = uid; f.vid = 1; f.descr = "";
        f.url240 = "https://video.invalid/240.mp4"; f.url360 = "https://video.invalid/360.mp4";
        LegacyVideoPlayback p = open(new Intent(RuntimeEnvironment.getApplication(), LegacyVideoPlayback.class).putExtra("file", f));
        Intent[] next = new Intent[1];
        StandIn.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(NewVideoPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        NewVideoPlayerActivity n = open(next[0]);
        // Item 1 of the dialog the new player shows is picked, and playback is ready once it has
        // loaded.
        shadowOf(dialog()).clickOnItem(1);
        StandIn.until(() -> ReflectionHelpers.<Boolean>getField(n, "ready"));

        // With only an external URL, the player passes it on to an outside viewer.
        f.url240 = f.url360 = null; f.urlExternal = "https://video.invalid/player";
        // Created only: a shown player left without a surface is not a state these tests leave behind, and destroying one ends the process.
        NewVideoPlayerActivity e = Robolectric.buildActivity(NewVideoPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewVideoPlayerActivity.class).putExtra("file", f)).create().get();
        Intent view = shadowOf(e).getNextStartedActivity();
        assertEquals(Uri.parse(f.urlExternal), view.getData());
    }

    /** A picker's provider that names one video of the given size. */
    public static class Picked extends ContentProvider {
        /**
         * Static because the provider is created by Robolectric; each test sets it before picking.
         */
        static long size;
        public boolean onCreate() { return true; }
        /**
         * Ignores the query and returns one row with a name and this size.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{"big.mp4", size});
            return c;
        }
        public String getType(Uri u) { return "video/mp4"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadThroughThePickerToTheStandIn() throws Exception {
        Activity a = open(own());
        Button up = (Button) find(root(a), v -> v instanceof Button && "Загрузить видео".equals(((Button) v).getText().toString()));
        Intent pick = started(up::performClick);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 3000-byte file, picked through a file URI.
        java.io.File f = java.io.File.createTempFile("clip", ".mp4");
        java.nio.file.Files.write(f.toPath(), clip(3000));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        StandIn.until(() -> "Видео загружено".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray list = (JSONArray) StandIn.call(token, "video.get", "uid", uid + "");
        // The first element of the video.get reply is 1 after one upload.
        assertEquals(1, list.getInt(0));
    }

    @Test
    public void pickerRefusesOver25MiBAndSaysWhenNoAppPicks() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        // One byte over 25 MiB, that is 26214401 bytes.
        Picked.size = 25L * 1024 * 1024 + 1;
        Activity a = open(own());
        Button up = (Button) find(root(a), v -> v instanceof Button && "Загрузить видео".equals(((Button) v).getText().toString()));
        Intent pick = started(up::performClick);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        StandIn.until(() -> "Максимальный размер — 25 МиБ".equals(ShadowToast.getTextOfLatestToast()));
        // A refused file is never uploaded, so the count stays 0.
        assertEquals(0, ((JSONArray) StandIn.call(token, "video.get", "uid", uid + "")).getInt(0));

        // With checkActivities on, starting an activity that nothing handles throws, which the
        // button turns into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        up.performClick();
        assertEquals("Установите приложение для выбора видео", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensCommentsAndLikes() throws Exception {
        int vid = StandIn.video(token, "Закат", clip(100));
        StandIn.call(token, "video.createComment", "owner_id", uid + "", "vid", vid + "", "message", "Отлично");
        Activity a = videos(own(), 1);
        ListView l = list(a);
        Intent post = started(() -> {
            // The long-press start happens asynchronously, so the action also waits until an
            // intent is queued.
            l.getOnItemLongClickListener().onItemLongClick(l, null, l.getHeaderViewsCount(), 0);
            try { StandIn.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(PostViewActivity.class.getName(), post.getComponent().getClassName());
        Activity p = open(post);
        StandIn.until(() -> find(root(p), x -> x instanceof TextView && ((TextView) x).getText().toString().contains("Отлично")) != null);
        p.findViewById(R.id.post_btn_like_w).performClick();
        StandIn.until(() -> ((JSONObject) StandIn.call(token, "likes.getList", "type", "video", "owner_id", uid + "", "item_id", vid + "")).getInt("count") == 1);
    }
}
