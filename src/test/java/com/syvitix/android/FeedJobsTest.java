/*
 * Robolectric tests that drive the app's news feed pages, post viewer, new-post and upload flow,
 * notifications, announcement dialog and home-screen widget, then check the results on screen and
 * through StandIn.call queries. setUp clears static state in NotificationsView and NewsWidget,
 * signs in one user, creates a second and has each call friends.add on the other. Every test
 * therefore starts with a signed-in user and a friend whose posts reach the feed. Helpers walk
 * view trees (texts, find, row), read private fields by reflection (page, posts, list) and wait on
 * asynchronous work with until and idleFor. host switches the app's server address for failure
 * cases, and tearDown switches it back and empties the windows of activities recorded in opened.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.ui.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Robolectric simulates activities, services, dialogs, toasts, notifications and the main looper
 * inside the JVM, so each test drives the app directly and reads results through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * Filled by setUp: me and tok belong to the signed-in user, fid and ftok to the friend, and
     * tests pass one token or the other to StandIn.call to act as either side.
     */
    int me;
    String tok, ftok;
    int fid;

    @Before
    public void setUp() throws Exception {
        // The replies and the widget keep their state in statics, which a new process starts without.
        ReflectionHelpers.setStaticField(NotificationsView.class, "notifications", new java.util.Vector<>());
        ReflectionHelpers.setStaticField(NotificationsView.class, "preloaded", new java.util.Vector<>());
        ReflectionHelpers.setStaticField(NotificationsView.class, "lastUpdateTime", 0);
        // A null views means no RemoteViews from an earlier test remain, so widget tests only read
        // what the widget pushed in the current one.
        ReflectionHelpers.setStaticField(NewsWidget.class, "views", null);
        ReflectionHelpers.setStaticField(NewsWidget.class, "entries", new NewsEntry[0]);
        ReflectionHelpers.setStaticField(NewsWidget.class, "position", 0);
        ReflectionHelpers.setStaticField(NewsWidget.class, "loggedIn", false);
        me = StandIn.login("Анна", "Петрова");
        tok = StandIn.server.token(me);
        // StandIn.user returns an Object array with the new user's id at index 0 and token at
        // index 1, unpacked below.
        Object[] f = StandIn.user("Борис", "Иванов");
        fid = (Integer) f[0];
        ftok = (String) f[1];
        // Each side calls friends.add on the other, so the friendship exists in both directions
        // before any test posts.
        StandIn.call(tok, "friends.add", "uid", "" + fid);
        StandIn.call(ftok, "friends.add", "uid", "" + me);
    }

    /**
     * Activities built in a test that tearDown must detach; openFeed and friendRequestNotification
     * add to it.
     */
    final java.util.List<Activity> opened = new java.util.ArrayList<>();

    @org.junit.After
    public void tearDown() {
        // The server address is restored first, because host writes it into preferences and a test
        // may end while pointing at a failing address.
        host(StandIn.server.baseUrl());
        // Robolectric keeps old windows alive into the next test; detaching them now lets their views unregister here.
        for (Activity m : opened) ((ViewGroup) m.getWindow().getDecorView()).removeAllViews();
    }

    /**
     * Gathers the text of every visible TextView under v, depth first, one per line. A view that
     * is not VISIBLE hides its whole subtree. For a visible row holding an author name and a post
     * text, the result is "name\ntext\n", the shape newsTabShows... matches. Buttons and EditTexts
     * extend TextView, so their text is included as well.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Returns the first view in depth-first order, v itself included, that is an instance of c
     * and, when text is non-null, is a TextView containing text. It returns null when nothing
     * matches. With a null text any view of class c matches, which the title-bar tests use to take
     * the first ImageView or TextView in a container. Unlike texts, it does not skip hidden views.
     */
    static <T extends View> T find(View v, Class<T> c, String text) {
        if (c.isInstance(v) && (text == null || v instanceof TextView && ((TextView) v).getText().toString().contains(text))) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Builds MainActivity through its full lifecycle and takes the feed from
     * NewsfeedActivity.sharedInstance, so MainActivity must have created that activity by the end
     * of setup. With a non-null waitFor, it blocks until the News page's loaded posts contain that
     * text. A null waitFor returns at once.
     */
    NewsfeedActivity openFeed(String waitFor) throws Exception {
        opened.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        NewsfeedActivity a = NewsfeedActivity.sharedInstance;
        if (waitFor != null) until(() -> posts(page(a, 1)).contains(waitFor));
        return a;
    }

    /**
     * Index 0 gives notificationsView (the replies page), 1 gives newsView, and any other value
     * gives commentsView.
     */
    static View page(NewsfeedActivity a, int n) {
        return ReflectionHelpers.getField(a, n == 0 ? "notificationsView" : n == 1 ? "newsView" : "commentsView");
    }

    /** Turns the feed's pager to page n as a finished swipe does. */
    static void show(NewsfeedActivity a, int n) {
        ReflectionHelpers.<ViewPager>getField(a, "pager").setCurrentItem(n, false);
        // After the jump, the test calls the activity's own scroll-state callback with 0, so the
        // work the activity does for a settled page runs now.
        a.onPageScrollStateChanged(0);
    }

    /** The texts of the posts a feed page holds, in order. */
    static String posts(View page) {
        StringBuilder b = new StringBuilder();
        // Reads the page's private news vector, so the result reflects the loaded entries rather
        // than the rows on screen. Each entry's text is followed by a newline, and an empty page
        // gives an empty string.
        for (NewsEntry e : (java.util.Vector<NewsEntry>) ReflectionHelpers.getField(page, "news")) b.append(e.text).append('\n');
        return b.toString();
    }

    /**
     * For the News page this list is a RefreshableListView, as pullToRefreshAndLoadMore casts it.
     */
    static ListView list(View page) { return ReflectionHelpers.getField(page, "list"); }

    /** The row of list l that shows text. */
    static View row(ListView l, String text) {
        // Finds the TextView first, then climbs parents until it reaches a direct child of l,
        // which is the row itself. If no TextView under l contains text, row is null and the loop
        // throws a NullPointerException, failing the test.
        View row = find(l, TextView.class, text);
        while (row.getParent() != l) row = (View) row.getParent();
        return row;
    }

    static void click(ListView l, String text) {
        // Passes the row's adapter position as both position and id, so the list's item-click
        // listener runs as on a real tap. The row is looked up twice, and both lookups find the
        // same view as long as the list is not laid out again in between.
        int pos = l.getPositionForView(row(l, text));
        l.performItemClick(row(l, text), pos, pos);
    }

    /** StandIn.until with room for a loaded machine: up to thirty seconds. */
    static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Only an AssertionError is caught: the first two are swallowed and retried, and the third
        // is rethrown.
        for (int i = 0; ; i++) try { StandIn.until(done); return; } catch (AssertionError x) { if (i == 2) throw x; }
    }

    /**
     * Advances the paused main-looper clock by the given seconds and runs every task that falls
     * due in that span, such as the feed's poll timers.
     */
    static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * Consumes one recorded activity start from from, checks that it targets c, and builds c from
     * that same intent so the extras the app set reach the new screen.
     */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    // [12] The News tab lists friends' posts newest first; offline it shows them from the cache.
    @Test
    public void newsTabShowsFriendsPostsNewestFirstAndFromCacheOffline() throws Exception {
        // Posted oldest first, so "новый пост" is the newest and must be listed first.
        StandIn.call(ftok, "wall.post", "message", "старый пост");
        StandIn.call(ftok, "wall.post", "message", "новый пост");
        NewsfeedActivity a = openFeed("старый пост");
        assertEquals("новый пост\nстарый пост\n", posts(page(a, 1)));
        assertTrue(texts(page(a, 1)).contains("Борис Иванов\nновый пост"));
        // With the app pointed at a failing address, the second openFeed can only show posts
        // cached by the first, and the same order shows the cache keeps newest first.
        host("https://127.0.0.1:9");
        assertEquals("новый пост\nстарый пост\n", posts(page(openFeed("старый пост"), 1)));
    }

    // [13] Pulling the list down fetches posts made since; reaching the end shows the queued older ones.
    @Test
    public void pullToRefreshAndLoadMore() throws Exception {
        // Twelve posts: the check after the refresh shows that the first load leaves out "пост 1",
        // so the end-of-list scroll has older posts to add.
        for (int i = 1; i <= 12; i++) StandIn.call(ftok, "wall.post", "message", "пост " + i);
        NewsfeedActivity a = openFeed("пост 12");
        ListView l = list(page(a, 1));
        StandIn.call(ftok, "wall.post", "message", "свежий пост");
        ((com.syvitix.android.ui.RefreshableListView) l).refresh();
        until(() -> posts(page(a, 1)).startsWith("свежий пост\nпост 12\n"));
        // The refresh prepends the fresh post without pulling in the oldest one.
        assertFalse(posts(page(a, 1)).contains("пост 1\n"));
        // The list reports its last row as visible, as a scroll to the end does.
        ((android.widget.AbsListView.OnScrollListener) page(a, 1)).onScroll(l, l.getCount() - 3, 3, l.getCount());
        // The endsWith check proves both that the older posts arrived and that they were appended
        // after the newer ones, in order.
        until(() -> posts(page(a, 1)).endsWith("пост 2\nпост 1\n"));
    }

    // [14] While the News page is open, new posts wait behind a badge; tapping it puts them on top.
    @Test
    public void liveBadgeMergesNewPosts() throws Exception {
        StandIn.call(ftok, "wall.post", "message", "первый");
        NewsfeedActivity a = openFeed("первый");
        StandIn.call(ftok, "wall.post", "message", "живой пост");
        // The page polls 3 s after it opens, then every 30 s (a poll during a load is skipped): the clock runs on until one has seen the post.
        until(() -> { idleFor(4); return find(page(a, 1), Button.class, "Новые записи: 1") != null; });
        // The polled post must not enter the list by itself; it waits until the badge is tapped.
        assertEquals("первый\n", posts(page(a, 1)));
        // The badge's text carries the count, "Новые записи: 1" for one post. The merge happens
        // within the click, since the next assertion does not wait.
        find(page(a, 1), Button.class, "Новые записи").performClick();
        assertEquals("живой пост\nпервый\n", posts(page(a, 1)));
    }

    // [15] The Comments page lists the posts the user commented on.
    @Test
    public void commentsPageListsCommentedPosts() throws Exception {
        JSONObject p = (JSONObject) StandIn.call(ftok, "wall.post", "message", "обсуждаемый пост");
        // The user comments on the friend's post, giving the Comments page, selected below with
        // show(a, 2), a post to list.
        StandIn.call(tok, "wall.addComment", "owner_id", "" + fid, "post_id", "" + p.getInt("post_id"), "text", "мой комментарий");
        NewsfeedActivity a = openFeed("обсуждаемый пост");
        show(a, 2);
        // The page must hold both the user's comment and the text of the post it was left on.
        until(() -> texts(page(a, 2)).contains("мой комментарий"));
        assertTrue(texts(page(a, 2)).contains("обсуждаемый пост"));
    }

    // [16, 17] Replies lists a friend's comment on the user's post; like it and reply from there.
    @Test
    public void repliesPageLikesAndRepliesToAComment() throws Exception {
        JSONObject p = (JSONObject) StandIn.call(tok, "wall.post", "message", "мой пост");
        int pid = p.getInt("post_id");
        // The friend both likes and comments, giving the Replies page the two items that the
        // visibility and moreAvailable checks below count on.
        StandIn.call(ftok, "likes.add", "type", "post", "owner_id", "" + me, "item_id", "" + pid);
        StandIn.call(ftok, "wall.addComment", "owner_id", "" + me, "post_id", "" + pid, "text", "отличный пост");
        NewsfeedActivity a = openFeed("мой пост");
        show(a, 0);
        View replies = page(a, 0);
        until(() -> texts(replies).contains("отличный пост"));
        // Two replies in all: no "no news" text over them, no spinner for more.
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(replies, "noNewsView").getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(replies, "moreAvailable"));
        ListView l = list(replies);
        int pos = l.getPositionForView(row(l, "отличный пост"));
        // A long press on the comment row opens a dialog, and its first item is clicked;
        // likedComment then polls the server until the comment shows user_likes 1.
        l.getOnItemLongClickListener().onItemLongClick(l, row(l, "отличный пост"), pos, pos);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        until(() -> likedComment(pid));
        // A plain tap on the same row opens the reply dialog with an edit field and a send button.
        click(l, "отличный пост");
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).append("спасибо");
        d.findViewById(R.id.reply_send_btn).performClick();
        // The sent reply starts with a mention of the friend in the [id<fid>|name] form, followed
        // by the typed text, as the next check spells out.
        until(() -> StandIn.call(tok, "wall.getComments", "owner_id", "" + me, "post_id", "" + pid).toString().contains("спасибо"));
        assertTrue(StandIn.call(tok, "wall.getComments", "owner_id", "" + me, "post_id", "" + pid).toString().contains("[id" + fid + "|Борис], спасибо"));
    }

    /**
     * Matches the serialized JSON text of the comments on post pid rather than a parsed field, so
     * it is true once any comment there has user_likes 1.
     */
    boolean likedComment(int pid) throws Exception {
        return StandIn.call(tok, "wall.getComments", "owner_id", "" + me, "post_id", "" + pid).toString().contains("\"user_likes\":1");
    }

    // [18] A tapped row opens the post: comments, add one (an empty one is not sent), like, unlike, repost.
    @Test
    public void openPostCommentLikeAndRepost() throws Exception {
        JSONObject p = (JSONObject) StandIn.call(ftok, "wall.post", "message", "пост друга");
        int pid = p.getInt("post_id");
        StandIn.call(ftok, "wall.addComment", "owner_id", "" + fid, "post_id", "" + pid, "text", "первый комментарий");
        NewsfeedActivity a = openFeed("пост друга");
        click(list(page(a, 1)), "пост друга");
        PostViewActivity pv = next(a, PostViewActivity.class);
        until(() -> texts(pv.getWindow().getDecorView()).contains("первый комментарий"));
        // Sending while the comment box is empty must not create a comment: the server count stays
        // at the one comment the friend wrote.
        pv.findViewById(R.id.wall_send_btn).performClick();
        assertEquals(1, ((JSONObject) StandIn.call(tok, "wall.getComments", "owner_id", "" + fid, "post_id", "" + pid, "extended", "1")).getInt("count"));
        ((EditText) pv.findViewById(R.id.wall_view_comment_edit)).setText("мой ответ");
        pv.findViewById(R.id.wall_send_btn).performClick();
        until(() -> texts(pv.getWindow().getDecorView()).contains("мой ответ"));
        pv.findViewById(R.id.post_btn_like_w).performClick();
        until(() -> StandIn.call(tok, "wall.getById", "posts", fid + "_" + pid).toString().contains("\"user_likes\":1"));
        // After the new comment and the like, the News page's first entry must report two
        // comments, so changes made in the post screen reach the open feed.
        until(() -> ((NewsEntry) ((java.util.Vector) ReflectionHelpers.getField(page(a, 1), "news")).get(0)).numComments == 2);
        pv.findViewById(R.id.post_btn_like_w).performClick();
        until(() -> StandIn.call(tok, "wall.getById", "posts", fid + "_" + pid).toString().contains("\"user_likes\":0"));
        // Repost asks for confirmation; after the positive button, the post must appear on the
        // user's own wall.
        pv.findViewById(R.id.post_btn_retweet_w).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> StandIn.call(tok, "wall.get", "owner_id", "" + me).toString().contains("пост друга"));
    }

    // [18] The author deletes an own post from its menu; the feed drops it.
    @Test
    public void deleteOwnPostFromItsMenu() throws Exception {
        JSONObject p = (JSONObject) StandIn.call(tok, "wall.post", "message", "удалить меня");
        NewsfeedActivity a = openFeed("удалить меня");
        click(list(page(a, 1)), "удалить меня");
        PostViewActivity pv = next(a, PostViewActivity.class);
        // The first ImageView in the post screen's right title container opens the post's menu.
        // Item 1 of that list is clicked, then a confirmation dialog is accepted.
        find(pv.getWindow().getDecorView().findViewById(R.id.title_buttons_container_right), android.widget.ImageView.class, null).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes after the delete. wall.getById then returns an empty array for the
        // post, and the open feed must drop the entry.
        until(pv::isFinishing);
        assertEquals("[]", StandIn.call(tok, "wall.getById", "posts", me + "_" + p.getInt("post_id")).toString());
        until(() -> !posts(page(a, 1)).contains("удалить меня"));
    }

    // [19] The pencil in the News title bar writes a post; it appears on top of the feed.
    @Test
    public void writeNewPostFromTitleBar() throws Exception {
        StandIn.call(ftok, "wall.post", "message", "чужой пост");
        NewsfeedActivity a = openFeed("чужой пост");
        // The first ImageView in the News title bar's right container starts NewPostActivity.
        find(a.findViewById(R.id.title_buttons_container_right), android.widget.ImageView.class, null).performClick();
        NewPostActivity np = next(a, NewPostActivity.class);
        ((EditText) np.findViewById(R.id.new_status_edit)).setText("мой новый пост");
        // The first TextView in the new post's right title container acts as send.
        find(np.findViewById(R.id.title_buttons_container_right), TextView.class, null).performClick();
        until(np::isFinishing);
        assertTrue(StandIn.call(tok, "wall.get", "owner_id", "" + me).toString().contains("мой новый пост"));
        // Checked without waiting: by the time the post screen has finished, the feed must already
        // have the new post on top.
        assertEquals("мой новый пост\nчужой пост\n", posts(page(a, 1)));
    }

    /** A small JPEG in the app's files, as a gallery hands back. */
    static android.net.Uri jpeg() throws Exception {
        // Writes a blank 64 by 48 ARGB bitmap as a quality-90 JPEG to pic.jpg in the files
        // directory, overwriting any earlier file, and returns a file Uri for it.
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "pic.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return android.net.Uri.fromFile(f);
    }

    /** The last start of service c that the app asked for. */
    static Intent started(Class<?> c) {
        // Drains every service start recorded on the application and keeps the last one for c.
        // Starts of other services are consumed and lost, and a second call for c fails unless the
        // app has started c again.
        Intent i, last = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(c.getName())) last = i;
        assertNotNull(last);
        return last;
    }

    /** Runs the service c as the system would on the app's request. */
    static <T extends android.app.Service> T runService(Class<T> c) {
        // Robolectric does not run services by itself, so this builds c with the requested intent
        // and delivers onStartCommand with flags 0 and start id 1 on the test thread.
        return Robolectric.buildService(c, started(c)).create().startCommand(0, 1).get();
    }

    /**
     * Returns the notification posted under id, or null when none is showing, from Robolectric's
     * shadow NotificationManager.
     */
    static android.app.Notification notification(int id) {
        return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The user's newest wall post, once UploaderService has shown its done notification and the post is there. */
    JSONObject uploaded() throws Exception {
        // Waits for both notification 324 and a wall.get array longer than one, then takes index
        // 1, not 0, as the newest post.
        until(() -> notification(324) != null && ((org.json.JSONArray) StandIn.call(tok, "wall.get", "owner_id", "" + me)).length() > 1);
        return ((org.json.JSONArray) StandIn.call(tok, "wall.get", "owner_id", "" + me)).getJSONObject(1);
    }

    // [19, 93] A post with a photo from the gallery goes through UploaderService; its done notification opens the post.
    @Test
    public void newPostWithPhotoUploadsAndNotifies() throws Exception {
        NewsfeedActivity a = openFeed(null);
        find(a.findViewById(R.id.title_buttons_container_right), android.widget.ImageView.class, null).performClick();
        NewPostActivity np = next(a, NewPostActivity.class);
        // The attach button opens a dialog: item 0 is clicked, then item 1 of the dialog that
        // follows, which leads to a pick started with ACTION_GET_CONTENT.
        np.findViewById(R.id.newpost_att_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(np).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(np).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg()));
        ((EditText) np.findViewById(R.id.new_status_edit)).setText("пост с фото");
        find(np.findViewById(R.id.title_buttons_container_right), TextView.class, null).performClick();
        // Sending hands the upload to UploaderService, which the test must run itself.
        runService(UploaderService.class);
        JSONObject post = uploaded();
        assertEquals("пост с фото", post.getString("text"));
        assertEquals("photo", post.getJSONArray("attachments").getJSONObject(0).getString("type"));
        until(() -> posts(page(a, 1)).contains("пост с фото"));
        // The done notification's content intent targets PostViewActivity.
        Intent open = shadowOf(notification(324).contentIntent).getSavedIntent();
        assertEquals(PostViewActivity.class.getName(), open.getComponent().getClassName());
        // [21] Tapping the post's photo in the feed opens the viewer on it.
        until(() -> list(page(a, 1)).findViewById(R.id.post_attach_container) != null);
        ((ViewGroup) list(page(a, 1)).findViewById(R.id.post_attach_container)).getChildAt(0).performClick();
        // Tapping the attachment starts PhotoViewerActivity with a one-element photo_list, the
        // post's only photo.
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getParcelableArrayExtra("photo_list").length);
    }

    // [20] The camera icon of the News title bar opens a new post straight at the gallery.
    @Test
    public void quickPhotoPostFromTitleBar() throws Exception {
        // A camera is declared before the feed opens. The camera icon's dialog then offers a list
        // whose item 1 leads to NewPostActivity with qp 2, and that screen fires a GET_CONTENT
        // pick at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
        NewsfeedActivity a = openFeed(null);
        find(a.findViewById(R.id.title_buttons_container_left), android.widget.ImageView.class, null).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        NewPostActivity np = next(a, NewPostActivity.class);
        assertEquals(2, np.getIntent().getIntExtra("qp", 0));
        Intent pick = shadowOf(np).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(np).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg()));
        assertEquals(1, ((com.syvitix.android.ui.MultiAttachView) np.findViewById(R.id.newpost_att_view)).getNumAttachments());
    }

    // [21] Tapping a post's audio plays the post's audios; its video opens the player.
    @Test
    public void openAudioAndVideoAttachments() throws Exception {
        // The friend gets a track and a video. Their aid and vid build the attachments string in
        // the "audio<owner>_<id>,video<owner>_<id>" form.
        JSONObject au = StandIn.track(ftok, "Исполнитель", "Песня", new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        JSONObject v = (JSONObject) StandIn.call(ftok, "video.save", "name", "Клип");
        StandIn.call(ftok, "wall.post", "message", "с вложениями", "attachments", "audio" + fid + "_" + au.getInt("aid") + ",video" + fid + "_" + v.getInt("vid"));
        NewsfeedActivity a = openFeed("с вложениями");
        until(() -> find(list(page(a, 1)), AudioAttachView.class, null) != null);
        find(list(page(a, 1)), AudioAttachView.class, null).performClick();
        // The audio tap starts AudioPlayerService with a list extra of AudioFile entries, and the
        // first entry is the post's track.
        Intent play = started(AudioPlayerService.class);
        AudioFile[] list = (AudioFile[]) play.getParcelableArrayExtra("list");
        assertEquals("Песня", list[0].title);
        find(list(page(a, 1)), VideoAttachView.class, null).performClick();
        // The video tap starts LegacyVideoPlayback directly.
        assertEquals(LegacyVideoPlayback.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // [90] A friend request reaching the long poll shows notification 81, which opens the requests.
    @Test
    public void friendRequestNotification() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        opened.add(m);
        // startLongPoll asks for LongPollService, which runService then runs with the recorded
        // intent.
        m.startLongPoll();
        runService(LongPollService.class);
        Object[] d = StandIn.user("Дарья", "Смирнова");
        Thread.sleep(1500);
        StandIn.call((String) d[1], "friends.add", "uid", "" + me);
        until(() -> notification(81) != null);
        assertEquals(FriendRequestsActivity.class.getName(), shadowOf(notification(81).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // [91] The announcement dialog: View opens the link and marks it read; Close counts up to three showings.
    @Test
    public void announcementDialog() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("title", "Новости сервиса").putExtra("message", "Мы <b>обновились</b>").putExtra("link", "https://example.org/news");
        // The read flag is stored as "notify_<md5 of the message>_shown" in the preferences
        // LegacyDeviceCompat.preferences returns.
        String id = APIRequest.md5("Мы <b>обновились</b>");
        android.content.SharedPreferences prefs = LegacyDeviceCompat.preferences(RuntimeEnvironment.getApplication(), null, 0);
        // Closed three times with the negative button: the flag stays false after the first and
        // second showings and turns true only after the third.
        for (int n = 1; n <= 3; n++) {
            Robolectric.buildActivity(NotificationActivity.class, i).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(n == 3, prefs.getBoolean("notify_" + id + "_shown", false));
        }
        // Clearing the preferences resets the count, so the View path below starts from an unread
        // announcement.
        prefs.edit().clear().commit();
        NotificationActivity na = Robolectric.buildActivity(NotificationActivity.class, i).setup().get();
        // The message is shown as HTML, so the b tags do not appear in the displayed text.
        assertEquals("Мы обновились", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // View starts an activity with the link as its data and sets the read flag at once,
        // without waiting for three showings.
        assertEquals("https://example.org/news", shadowOf(na).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("notify_" + id + "_shown", false));
    }

    // [92] The news widget: cached posts, next/previous, refresh, open a post, new post.
    @Test
    public void newsWidget() throws Exception {
        StandIn.call(ftok, "wall.post", "message", "первый в виджете");
        StandIn.call(ftok, "wall.post", "message", "второй в виджете");
        android.content.Context c = RuntimeEnvironment.getApplication();
        android.appwidget.AppWidgetManager awm = android.appwidget.AppWidgetManager.getInstance(c);
        // createWidget adds an instance and runs its update, which must already push views showing
        // no_news while the cache is empty.
        shadowOf(awm).createWidget(NewsWidget.class, R.layout.widget_news);
        // What the home screen shows: the views the widget last pushed for all its copies.
        java.util.function.Supplier<View> widget = () -> ((android.widget.RemoteViews) ReflectionHelpers.getStaticField(NewsWidget.class, "views")).apply(c, new android.widget.FrameLayout(c));
        // Each call applies the latest pushed RemoteViews to a new frame, so until sees every
        // update.
        java.util.function.Supplier<String> shown = () -> texts(widget.get());
        assertTrue(shown.get().contains(c.getString(R.string.no_news)));
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_REFRESH));
        until(() -> shown.get().contains("второй в виджете"));
        // The refresh also fills NewsfeedCache with both posts.
        assertEquals(2, com.syvitix.android.cache.NewsfeedCache.getPostsOnly(c).length);
        // Next moves from the newest post to the older one, and Prev moves back.
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_NEXT_POST));
        until(() -> shown.get().contains("первый в виджете"));
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_PREV_POST));
        until(() -> shown.get().contains("второй в виджете"));
        StandIn.call(ftok, "wall.post", "message", "третий в виджете");
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_REFRESH));
        until(() -> shown.get().contains("третий в виджете"));
        // Open post starts an activity whose entry extra is the current post, the newest after the
        // second refresh.
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_OPEN_POST));
        // Runs the main-looper work the broadcast queued, so the started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("третий в виджете", ((NewsEntry) open.getParcelableExtra("entry")).text);
        widget.get().findViewById(R.id.w_news_btn_newpost).performClick();
        assertEquals(NewPostActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Points the app at url; returns the address it used before. */
    static String host(String url) {
        // Writes url as serverHost into the default preferences of both the Robolectric
        // application and VKApplication.context. It returns the base URL ServerConfig reported
        // before the write, which callers pass back to restore the address.
        String before = ServerConfig.getBaseUrl(VKApplication.context);
        for (android.content.Context c : new android.content.Context[]{RuntimeEnvironment.getApplication(), VKApplication.context})
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString("serverHost", url).commit();
        return before;
    }

    // [12] An empty feed says so; when loading fails it offers a retry, and the tap loads it once the server answers.
    @Test
    public void emptyFeedAndFailureOfferRetry() throws Exception {
        NewsfeedActivity a = openFeed(null);
        until(() -> texts(page(a, 1)).contains(a.getString(R.string.no_news)));
        // After the switch to a failing address, the friend posts through StandIn, and a separate
        // NewsView is built and loaded so that its load fails.
        String base = host("https://127.0.0.1:9");
        StandIn.call(ftok, "wall.post", "message", "после сбоя");
        NewsView v = new NewsView(a);
        v.loadData(false);
        // The failed load shows a tappable retry text and an err_text toast.
        until(() -> texts(v).contains("Нажмите, чтобы повторить"));
        assertEquals(a.getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
        host(base);
        // Once the address is restored, tapping the retry loads again and finds the post made
        // while the app could not reach the server.
        find(v, TextView.class, "Нажмите, чтобы повторить").performClick();
        until(() -> posts(v).contains("после сбоя"));
    }

    // A photo taken from the quick-photo start reaches the new post also when the screen was recreated meanwhile.
    @Test
    public void cameraPhotoSurvivesARecreatedPostScreen() throws Exception {
        // With qp 1, NewPostActivity starts a camera capture for result at once, and EXTRA_OUTPUT
        // names where the photo goes.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NewPostActivity.class).putExtra("qp", 1);
        org.robolectric.android.controller.ActivityController<NewPostActivity> c = Robolectric.buildActivity(NewPostActivity.class, i).setup();
        Intent cam = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The recreated instance must not start another capture. The result delivered to it must
        // become attachView's first attachment, using the Uri from the first request's
        // EXTRA_OUTPUT.
        c.recreate();
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        shadowOf(c.get()).receiveResult(cam, Activity.RESULT_OK, null);
        com.syvitix.android.ui.MultiAttachView av = ReflectionHelpers.getField(c.get(), "attachView");
        assertEquals(cam.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT).toString(), av.getUriAt(0));
    }

    // [93] A failed upload leaves notification 325; its RETRY resumes the post once the server answers.
    @Test
    public void failedUploadRetriesFromItsNotification() throws Exception {
        NewsfeedActivity a = openFeed(null);
        String base = host("https://127.0.0.1:9");
        Intent i = new Intent(a, NewPostActivity.class).putExtra("qp", 2);
        NewPostActivity np = Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
        // Answers the gallery pick that qp 2 fires with a JPEG, then sends.
        shadowOf(np).receiveResult(shadowOf(np).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(jpeg()));
        find(np.findViewById(R.id.title_buttons_container_right), TextView.class, null).performClick();
        runService(UploaderService.class);
        // With the server failing, UploaderService leaves notification 325, whose content intent
        // carries the RETRY action.
        until(() -> notification(325) != null);
        host(base);
        Intent retry = shadowOf(notification(325).contentIntent).getSavedIntent();
        assertEquals("RETRY", retry.getAction());
        // Starting the service again with that intent, as start id 2, resumes the post. uploaded
        // then passes, and 325 must be gone.
        Robolectric.buildService(UploaderService.class, retry).create().startCommand(0, 2);
        assertEquals("photo", uploaded().getJSONArray("attachments").getJSONObject(0).getString("type"));
        assertNull(notification(325));
    }

    // [14] A post deleted on the server leaves the open feed at the next poll, with no badge.
    @Test
    public void liveFeedDropsDeletedPostsQuietly() throws Exception {
        StandIn.call(ftok, "wall.post", "message", "останется");
        JSONObject p = (JSONObject) StandIn.call(ftok, "wall.post", "message", "будет удалён");
        NewsfeedActivity a = openFeed("будет удалён");
        // The page's watch comes from LegacyLiveFeed's static watches map. The loop runs the clock
        // until a poll has recorded a fingerprint, so the later deletion is seen against a known
        // state.
        Object watch = ((java.util.Map) ReflectionHelpers.getStaticField(LegacyLiveFeed.class, "watches")).get(page(a, 1));
        until(() -> { idleFor(4); return !"".equals(ReflectionHelpers.getField(watch, "lastFingerprint")); });
        StandIn.call(ftok, "wall.delete", "owner_id", "" + fid, "post_id", "" + p.getInt("post_id"));
        // Each pass advances 31 seconds, past one poll interval, until only "останется" is left.
        // No badge remains, because a deletion is not offered as new posts.
        until(() -> { idleFor(31); return posts(page(a, 1)).equals("останется\n"); });
        assertNull(find(page(a, 1), Button.class, "Новые записи"));
    }

    // [17] A reply that fails to send reopens the box with the text typed, and says so.
    @Test
    public void failedReplyReopensTheBox() throws Exception {
        JSONObject p = (JSONObject) StandIn.call(tok, "wall.post", "message", "мой пост");
        StandIn.call(ftok, "wall.addComment", "owner_id", "" + me, "post_id", "" + p.getInt("post_id"), "text", "вопрос");
        NewsfeedActivity a = openFeed("мой пост");
        show(a, 0);
        until(() -> texts(page(a, 0)).contains("вопрос"));
        click(list(page(a, 0)), "вопрос");
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The reply box opens prefilled with the commenter's first name and a comma.
        assertEquals("Борис, ", ((EditText) d.findViewById(android.R.id.edit)).getText().toString());
        ((EditText) d.findViewById(android.R.id.edit)).append("ответ");
        host("https://127.0.0.1:9");
        d.findViewById(R.id.reply_send_btn).performClick();
        // The failed send must open a new dialog with an edit field instead of reusing d. That
        // dialog holds the prefix plus the typed text, and an err_text toast appears.
        until(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().findViewById(android.R.id.edit) != null);
        assertEquals("Борис, ответ", ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).getText().toString());
        assertEquals(a.getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
    }

    // [92] Signed out, the widget asks to log in; a failed refresh keeps the posts and shows the error.
    @Test
    public void widgetSignedOutAndRefreshFailure() throws Exception {
        // A 400-character tail makes the post longer than the widget shows: it must display the
        // first 300 characters followed by three dots, never the whole text.
        String text = "в кэше " + "ж".repeat(400);
        StandIn.call(ftok, "wall.post", "message", text);
        // Opening the feed caches the post, which the newly created widget then shows.
        openFeed("в кэше");
        android.content.Context c = RuntimeEnvironment.getApplication();
        shadowOf(android.appwidget.AppWidgetManager.getInstance(c)).createWidget(NewsWidget.class, R.layout.widget_news);
        java.util.function.Supplier<String> shown = () -> texts(((android.widget.RemoteViews) ReflectionHelpers.getStaticField(NewsWidget.class, "views")).apply(c, new android.widget.FrameLayout(c)));
        until(() -> shown.get().contains(text.substring(0, 300) + "..."));
        assertFalse(shown.get().contains(text));
        // A refresh against the failing address shows the err_text toast but leaves the cached
        // post on the widget.
        host("https://127.0.0.1:9");
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_REFRESH));
        until(() -> c.getString(R.string.err_text).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> shown.get().contains("в кэше"));
        // Removing sid from the preferences makes the widget's next update show
        // widget_not_logged_in.
        LegacyDeviceCompat.preferences(c, null, 0).edit().remove("sid").commit();
        c.sendBroadcast(new Intent(c, NewsWidget.class).setAction(NewsWidget.ACTION_UPDATE));
        until(() -> shown.get().contains(c.getString(R.string.widget_not_logged_in)));
    }
}
