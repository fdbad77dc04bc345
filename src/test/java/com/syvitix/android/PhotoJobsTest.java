package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * The signed-in user's id and token, set afresh by setUp for each test.
     */
    int uid;
    String token;

    @Before
    public void setUp() throws Exception {
        // Must run before login, because fresh clears Global.accessToken and uid, which login then
        // sets.
        StandIn.fresh();
        uid = StandIn.login("Анна", "Петрова");
        token = Global.accessToken;
    }

    /**
     * Depth-first preorder search returning the first match, or null. A predicate that always
     * returns false turns it into a visit of every view (see type).
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * The decor view covers the whole window, so title-bar button containers are reachable too.
     */
    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Opens the own profile tab and taps counter idx; returns the screen it starts. */
    static Intent counter(int idx) throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the preferences hold "username" before switching tabs.
        StandIn.until(() -> LegacyDeviceCompat.preferences(m, null, 0).contains("username"));
        // Tab 2's embedded activity is registered as "a2" in the LocalActivityManager; its
        // counters carry Integer tags 0, 1 and 2.
        m.tabbar.setCurrentTab(2, false);
        Activity w = m.getLocalActivityManager().getActivity("a2");
        // Integer.equals matches only Integer tags equal to idx; views with no tag or other tags
        // are passed over.
        StandIn.until(() -> find(root(w), v -> Integer.valueOf(idx).equals(v.getTag())) != null);
        return started(() -> find(root(w), v -> Integer.valueOf(idx).equals(v.getTag())).performClick());
    }

    /** The screen that action starts. */
    static Intent started(Runnable action) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) ;
        action.run();
        return app.getNextStartedActivity();
    }

    static <T extends Activity> T open(Intent i) {
        try {
            // The class comes from the intent's component name; an unknown class fails the test
            // rather than returning null.
            @SuppressWarnings("unchecked") Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static int album(String token, String title) throws Exception {
        // Creates an album with privacy "0" and returns its "aid".
        return ((JSONObject) StandIn.call(token, "photos.createAlbum", "title", title, "privacy", "0")).getInt("aid");
    }

    /** The own photo grid (as counter 0 opens it), loaded with n photos. */
    Activity grid(int n) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class).putExtra("uid", uid).putExtra("type", 2).putExtra("username", "Анна Петрова");
        Activity a = open(i);
        GridView g = (GridView) find(root(a), v -> v instanceof GridView);
        // The GridView's parent is the PhotoListView. The wait is for at least n items, not
        // exactly n, so further pages may already have been added.
        StandIn.until(() -> ((PhotoListView) g.getParent()).getList().size() >= n);
        return a;
    }

    /** The viewer opened by a tap on photo idx of the grid. */
    static PhotoViewerActivity viewer(Activity grid, int idx) throws Exception {
        GridView g = (GridView) find(root(grid), v -> v instanceof GridView);
        // Taps with a null view, using idx as both position and id.
        PhotoViewerActivity v = open(started(() -> g.performItemClick(null, idx, idx)));
        // Polls the private "loaded" flag by reflection, so callers get a viewer whose first load
        // is done.
        StandIn.until(() -> ReflectionHelpers.<Boolean>getField(v, "loaded"));
        return v;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static void type(AlertDialog d, int n, String s) {
        java.util.List<View> all = new java.util.ArrayList<>();
        // The predicate records every EditText and returns false, so the whole tree is walked and
        // n indexes them in preorder. In the album dialog, index 0 is the title field and 1 the
        // description, as createAlbumFromPlus asserts.
        find(d.getWindow().getDecorView(), v -> { if (v instanceof EditText) all.add(v); return false; });
        ((EditText) all.get(n)).setText(s);
    }

    @Test
    public void profileCountersOpenOwnAndTaggedPhotos() throws Exception {
        // Two own photos plus one photo of another user in which the signed-in user is tagged. The
        // own grid should show 2 and the tagged grid 1.
        int aid = album(token, "Лето");
        StandIn.photo(token, aid, "один");
        StandIn.photo(token, aid, "два");
        Object[] b = StandIn.user("Борис", "Иванов");
        // user returns {uid, token, phone}, so b[1] is the token and b[0] the uid.
        int other = StandIn.photo((String) b[1], album((String) b[1], "Его"), "").getInt("pid");
        StandIn.call((String) b[1], "photos.putTag", "owner_id", b[0] + "", "pid", other + "", "uid", uid + "");

        Intent all = counter(0);
        assertEquals(PhotoListActivity.class.getName(), all.getComponent().getClassName());
        Activity a = open(all);
        GridView g = (GridView) find(root(a), v -> v instanceof GridView);
        StandIn.until(() -> g.getAdapter().getCount() >= 2);
        Intent viewer = started(() -> g.performItemClick(null, 0, 0));
        // The viewer intent carries the whole loaded list as the parcelable array "photo_list".
        assertEquals(2, viewer.getParcelableArrayExtra("photo_list").length);

        Activity t = open(counter(1));
        GridView tg = (GridView) find(root(t), v -> v instanceof GridView);
        StandIn.until(() -> tg.getAdapter().getCount() >= 1);
        // Sleeping and idling again lets late loads land, so the count staying 1 shows no extra
        // items were appended.
        Thread.sleep(1000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, tg.getAdapter().getCount());
    }

    @Test
    public void albumsCounterListsAlbumsAndOpensOne() throws Exception {
        int aid = album(token, "Море");
        StandIn.photo(token, aid, "");
        Intent i = counter(2);
        assertEquals(PhotoAlbumListActivity.class.getName(), i.getComponent().getClassName());
        Activity l = open(i);
        ListView list = (ListView) find(root(l), v -> v instanceof ListView);
        // The adapter count includes header and footer views; subtracting them leaves only album
        // rows.
        StandIn.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // Position getHeaderViewsCount() is the first album row.
        Intent album = started(() -> list.performItemClick(null, list.getHeaderViewsCount(), 0));
        assertEquals(PhotosListActivity.class.getName(), album.getComponent().getClassName());
        PhotosListActivity p = open(album);
        StandIn.until(() -> p.getCount() == 1);
        assertEquals("Море", text(p, R.id.title_text_view));
    }

    @Test
    public void noAlbumsShowsItsText() throws Exception {
        // No albums are seeded, so only the empty-list text can satisfy the wait.
        Activity l = open(new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumListActivity.class).putExtra("uid", uid));
        StandIn.until(() -> find(root(l), v -> v instanceof TextView && v.isShown() && "Альбомов нет".equals(((TextView) v).getText().toString())) != null);
    }

    PhotoAlbumListActivity ownAlbums() throws Exception {
        PhotoAlbumListActivity l = open(new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumListActivity.class).putExtra("uid", uid));
        ListView list = (ListView) find(root(l), v -> v instanceof ListView);
        // The first load is done once the list is visible and no progress bar is shown.
        StandIn.until(() -> list.getVisibility() == View.VISIBLE && find(root(l), v -> v instanceof android.widget.ProgressBar && v.isShown()) == null);
        return l;
    }

    static int rows(Activity l) {
        ListView list = (ListView) find(root(l), v -> v instanceof ListView);
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void createAlbumFromPlus() throws Exception {
        PhotoAlbumListActivity l = ownAlbums();
        ViewGroup right = l.findViewById(R.id.title_buttons_container_right);
        // The last child of the right title container is the plus button.
        right.getChildAt(right.getChildCount() - 1).performClick();
        // dialog() fetches the latest dialog on each call, so both fields and the button act on
        // the same create dialog.
        type(dialog(), 0, "Горы");
        type(dialog(), 1, "Поход");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> rows(l) == 1);
        JSONObject a = ((org.json.JSONArray) StandIn.call(token, "photos.getAlbums", "uid", uid + "")).getJSONObject(0);
        assertEquals("Горы", a.getString("title"));
        assertEquals("Поход", a.getString("description"));
    }

    @Test
    public void emptyAlbumTitleIsLeftToTheServerAndItsRefusalToasts() throws Exception {
        PhotoAlbumListActivity l = ownAlbums();
        ViewGroup right = l.findViewById(R.id.title_buttons_container_right);
        right.getChildAt(right.getChildCount() - 1).performClick();
        // Confirms with both fields empty; the asserts expect the error toast and still no rows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> "Ошибка".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, rows(l));
    }

    @Test
    public void editThenDeleteOwnAlbumByLongPress() throws Exception {
        int aid = album(token, "Старое");
        PhotoAlbumListActivity l = ownAlbums();
        StandIn.until(() -> rows(l) == 1);
        ListView list = (ListView) find(root(l), v -> v instanceof ListView);
        // Calls the listener directly with a null view on the first album row. Menu item 0 leads
        // to the edit dialog here, item 1 to deletion further on.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        shadowOf(dialog()).clickOnItem(0);
        type(dialog(), 0, "Новое");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checks the rename on the server side by looking the album up by its aid.
        StandIn.until(() -> "Новое".equals(((org.json.JSONArray) StandIn.call(token, "photos.getAlbums", "aids", aid + "")).getJSONObject(0).getString("title")));

        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        shadowOf(dialog()).clickOnItem(1);
        // Confirms the deletion dialog that item 1 opened.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> rows(l) == 0);
        assertEquals(0, ((org.json.JSONArray) StandIn.call(token, "photos.getAlbums", "uid", uid + "")).length());
    }

    /** A finger drawn across the viewer's picture from x0 to x1. */
    static void drag(View v, float x0, float x1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, 100, 0));
        // Four moves at quarter steps between shared down time t and the up at t+50. For example,
        // x0=475 and x1=5 give moves at 357.5, 240, 122.5 and 5; y stays 100.
        for (int i = 1; i <= 4; i++) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 100, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x1, 100, 0));
    }

    @Test
    public void viewerCountsSwipesZoomsAndPagesMorePhotosIn() throws Exception {
        int aid = album(token, "Много");
        // The 102 photos exceed the 100 that grid waits for, so the viewer has to fetch the rest;
        // numLoaded reaching 102 below confirms it did.
        for (int i = 0; i < 102; i++) StandIn.photo(token, aid, "p" + i);
        Activity g = grid(100);
        PhotoViewerActivity v = viewer(g, 98);
        // Index 98 is zero-based, so the label shows position 99 out of 102.
        assertEquals("99 из 102", text(v, R.id.photo_number));
        ZoomableImageView z = v.findViewById(R.id.photo_imgview);
        int w = z.getWidth();
        assertTrue(w > 0);
        // A right-to-left drag across nearly the full width moves to the next photo.
        drag(z, w - 5, 5);
        StandIn.until(() -> "100 из 102".equals(text(v, R.id.photo_number)));
        // The next swipe waits for the photo on screen: its arrival resets a swipe under way.
        StandIn.until(() -> ReflectionHelpers.<Integer>getField(v, "numLoaded") == 102 && ReflectionHelpers.<Photo[]>getField(v, "list")[99].infoLoaded
                && v.findViewById(R.id.photo_progress).getVisibility() == View.GONE);
        // Second swipe, sent only after the wait above so an arriving photo can't reset it.
        drag(z, w - 5, 5);
        StandIn.until(() -> "101 из 102".equals(text(v, R.id.photo_number)) && ReflectionHelpers.<Photo[]>getField(v, "list")[100].infoLoaded);
        // Captions were "p"+i in upload order, and index 100 shows "p1", so the list runs newest
        // first: index i holds p(101-i).
        assertEquals("p1", text(v, R.id.photo_descr_text));

        StandIn.until(() -> ReflectionHelpers.<Boolean>getField(v, "loaded"));
        // mapRadius(1) reflects the matrix's scale. Two down/up pairs at the centre, 20 ms apart,
        // form a double tap that must raise that scale.
        float before = ReflectionHelpers.<android.graphics.Matrix>getField(z, "matrix").mapRadius(1);
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            z.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w / 2f, 100, 0));
            z.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, w / 2f, 100, 0));
        }
        StandIn.until(() -> ReflectionHelpers.<android.graphics.Matrix>getField(z, "matrix").mapRadius(1) > before);
    }

    @Test
    public void likeThenUnlikeInTheViewer() throws Exception {
        int pid = StandIn.photo(token, album(token, "А"), "").getInt("pid");
        PhotoViewerActivity v = viewer(grid(1), 0);
        StandIn.until(() -> ReflectionHelpers.<Photo[]>getField(v, "list")[0].infoLoaded);
        v.findViewById(R.id.photo_likes).performClick();
        // The like count reads "1" right after the click, before any server reply is awaited.
        assertEquals("1", text(v, R.id.photo_likes_n));
        StandIn.until(() -> ((JSONObject) StandIn.call(token, "likes.getList", "type", "photo", "owner_id", uid + "", "item_id", pid + "")).getInt("count") == 1);
        // Waits until the likeReq field clears, so the second click starts after the first request
        // has finished.
        StandIn.until(() -> ReflectionHelpers.getField(v, "likeReq") == null);
        v.findViewById(R.id.photo_likes).performClick();
        StandIn.until(() -> ((JSONObject) StandIn.call(token, "likes.getList", "type", "photo", "owner_id", uid + "", "item_id", pid + "")).getInt("count") == 0);
    }

    @Test
    public void tagsListOpensTheTaggedProfileAndNoTagsToasts() throws Exception {
        int aid = album(token, "Т");
        int pid = StandIn.photo(token, aid, "").getInt("pid");
        Object[] b = StandIn.user("Борис", "Иванов");
        StandIn.call(token, "photos.putTag", "owner_id", uid + "", "pid", pid + "", "uid", b[0] + "");
        StandIn.photo(token, aid, "");
        // With newest first, index 1 is the first upload, which is the tagged photo; index 0 is
        // untagged.
        Activity g = grid(2);
        PhotoViewerActivity v = viewer(g, 1);
        StandIn.until(() -> "1".equals(text(v, R.id.photo_tags_n)));
        v.findViewById(R.id.photo_tags).performClick();
        // Item 0 of the tags dialog opens a wall whose "wall_id" is the tagged user's uid.
        Intent wall = started(() -> shadowOf(dialog()).clickOnItem(0));
        assertEquals(b[0], wall.getIntExtra("wall_id", 0));

        PhotoViewerActivity v0 = viewer(g, 0);
        StandIn.until(() -> ReflectionHelpers.<Photo[]>getField(v0, "list")[0].infoLoaded);
        v0.findViewById(R.id.photo_tags).performClick();
        // The untagged photo answers a tags tap with the no-tags toast.
        assertEquals(v0.getString(R.string.photo_no_tags), ShadowToast.getTextOfLatestToast());
    }

    /** Draws the image with its tags, then taps at the middle of tag t's label (just under its box). */
    static Intent tapLabel(ZoomableImageView z, PhotoTag t) {
        // Draws once into a bitmap the size of the view, then maps the tag box to screen. The
        // picture is 640×480, so the factors 6.4 and 4.8 turn percent coordinates into pixels: x
        // 60 becomes 384.
        z.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(z.getWidth(), z.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.RectF r = new android.graphics.RectF(t.x1 * 6.4f, t.y1 * 4.8f, t.x2 * 6.4f, t.y2 * 4.8f);
        z.getImageMatrix().mapRect(r);
        // Taps 6 dp below the mapped box's bottom edge, where the label sits.
        return started(() -> tap(z, r.centerX(), r.bottom + 6 * Global.displayDensity));
    }

    static void tap(View v, float x, float y) {
        // A down/up pair at one point with zero times, a plain tap.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void onlyTheSelectedTagsLabelOpensItsProfile() throws Exception {
        int pid = StandIn.photo(token, album(token, "Т"), "").getInt("pid");
        Object[] b = StandIn.user("Борис", "Иванов"), c = StandIn.user("Вера", "Козлова");
        // Tag boxes at 5–25 and 60–80 percent across, so the two don't overlap horizontally.
        StandIn.call(token, "photos.putTag", "owner_id", uid + "", "pid", pid + "", "uid", b[0] + "", "x", "5", "y", "5", "x2", "25", "y2", "25");
        StandIn.call(token, "photos.putTag", "owner_id", uid + "", "pid", pid + "", "uid", c[0] + "", "x", "60", "y", "5", "x2", "80", "y2", "25");
        PhotoViewerActivity v = viewer(grid(1), 0);
        ZoomableImageView z = v.findViewById(R.id.photo_imgview);
        // Waits until both tags have reached the image view.
        StandIn.until(() -> ReflectionHelpers.<PhotoTag[]>getField(z, "tags").length == 2);
        PhotoTag[] tags = ReflectionHelpers.getField(z, "tags");
        z.setTagsVisible(true);
        android.graphics.RectF box = new android.graphics.RectF(tags[0].x1 * 6.4f, tags[0].y1 * 4.8f, tags[0].x2 * 6.4f, tags[0].y2 * 4.8f);
        z.getImageMatrix().mapRect(box);
        // A tap inside box 0 selects it, setting currentTagID to its id.
        tap(z, box.centerX(), box.centerY());
        assertEquals(tags[0].id, (int) ReflectionHelpers.<Integer>getField(z, "currentTagID"));
        // Tapping the label of the unselected tag starts nothing and clears the selection to -1.
        assertNull(tapLabel(z, tags[1]));
        assertEquals(-1, (int) ReflectionHelpers.<Integer>getField(z, "currentTagID"));
        // Reselects tag 0 so that its own label tap opens the tagged user's wall.
        tap(z, box.centerX(), box.centerY());
        assertEquals(b[0], tapLabel(z, tags[0]).getIntExtra("wall_id", 0));
    }

    @Test
    public void commentsOpenThePhotoAsAPost() throws Exception {
        int pid = StandIn.photo(token, album(token, "К"), "подпись").getInt("pid");
        StandIn.call(token, "photos.createComment", "owner_id", uid + "", "pid", pid + "", "message", "Красиво");
        PhotoViewerActivity v = viewer(grid(1), 0);
        // The comment counter must read "1" before the comments button is tapped.
        StandIn.until(() -> "1".equals(text(v, R.id.photo_comments_n)));
        Intent post = started(() -> v.findViewById(R.id.photo_comments).performClick());
        Activity p = open(post);
        // The opened post screen must show the comment text somewhere in its views.
        StandIn.until(() -> find(root(p), x -> x instanceof TextView && ((TextView) x).getText().toString().contains("Красиво")) != null);
    }

    @Test
    public void saveCopiesThePhotoToTheDevice() throws Exception {
        StandIn.photo(token, album(token, "С"), "");
        PhotoViewerActivity v = viewer(grid(1), 0);
        v.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.photo_save));
        StandIn.until(() -> v.getString(R.string.photo_save_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Expects exactly one file in the folder the viewer saves into under external storage.
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "VK");
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void deleteOwnPhotoButNotAnothers() throws Exception {
        int aid = album(token, "Д");
        int pid = StandIn.photo(token, aid, "").getInt("pid");
        StandIn.photo(token, aid, "");
        // Opens the album screen directly with aid and owner oid, skipping the album list.
        PhotosListActivity album = open(new Intent(RuntimeEnvironment.getApplication(), PhotosListActivity.class).putExtra("aid", aid).putExtra("oid", uid));
        StandIn.until(() -> album.getCount() == 2);
        Intent open = started(() -> album.onClick(0));
        PhotoViewerActivity v = open(open);
        StandIn.until(() -> ReflectionHelpers.<Boolean>getField(v, "loaded"));
        android.view.Menu m = new org.robolectric.fakes.RoboMenu(v);
        v.onCreateOptionsMenu(m);
        v.onPrepareOptionsMenu(m);
        // Delete is enabled for the user's own photo.
        assertTrue(m.findItem(R.id.photo_delete).isEnabled());
        v.onOptionsItemSelected(m.findItem(R.id.photo_delete));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(v::isFinishing);
        // Hands the viewer's result back to the album, which must then drop the deleted photo: one
        // left, and not pid.
        shadowOf(album).receiveResult(open, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        assertEquals(1, album.getCount());
        assertNotEquals(pid, album.list[0].id);
        // The server no longer returns the deleted photo by id.
        assertEquals(0, ((org.json.JSONArray) StandIn.call(token, "photos.getById", "photos", uid + "_" + pid)).length());

        Object[] b = StandIn.user("Борис", "Иванов");
        int other = StandIn.photo((String) b[1], album((String) b[1], "Его"), "").getInt("pid");
        StandIn.call((String) b[1], "photos.putTag", "owner_id", b[0] + "", "pid", other + "", "uid", uid + "");
        // Type 1 lists the other user's photo in which the user is tagged, as the count of 1 below
        // shows.
        Activity t = open(new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class).putExtra("uid", uid).putExtra("type", 1));
        GridView tg = (GridView) find(root(t), x -> x instanceof GridView);
        StandIn.until(() -> tg.getAdapter().getCount() == 1);
        PhotoViewerActivity ov = viewer(t, 0);
        // Reuses the menu built for the first viewer and only re-prepares it for the other user's
        // photo.
        ov.onPrepareOptionsMenu(m);
        assertFalse(m.findItem(R.id.photo_delete).isEnabled());
        android.view.ViewGroup right = ov.findViewById(R.id.photo_viewer_right);
        // The last child of the viewer's right container opens a popup menu, where delete must be
        // disabled too.
        right.getChildAt(right.getChildCount() - 1).performClick();
        assertFalse(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.photo_delete).isEnabled());
    }

    @Test
    public void uploadToOwnAlbumFromItsPlus() throws Exception {
        int aid = album(token, "Загрузки");
        PhotoAlbumListActivity l = ownAlbums();
        ListView list = (ListView) find(root(l), v -> v instanceof ListView);
        StandIn.until(() -> rows(l) == 1);
        PhotosListActivity p = open(started(() -> list.performItemClick(null, list.getHeaderViewsCount(), 0)));
        ViewGroup right = p.findViewById(R.id.title_buttons_container_right);
        Intent pick = started(() -> right.getChildAt(right.getChildCount() - 1).performClick());
        assertNotNull(pick);
        // A 20×20 PNG in a temp file serves as the picked image, passed back by file URI.
        java.io.File f = java.io.File.createTempFile("pic", ".png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", f);
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        // Robolectric records started services rather than running them, so the service is built
        // and started by hand from the recorded intent.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploaderService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(UploaderService.class, svc).create().startCommand(0, 1);
        StandIn.until(() -> p.getCount() == 1);
        // The server holds exactly one photo in that album.
        assertEquals(1, ((org.json.JSONArray) StandIn.call(token, "photos.get", "uid", uid + "", "aid", aid + "")).length());
    }
}
