/*
 * Robolectric tests of WallActivity: the own profile tab inside MainActivity, other users' walls,
 * community walls with negative ids, their info rows and the screens those rows start. Each test
 * first sets up users, posts, photos and groups through StandIn calls, then opens a wall through
 * open or profileTab. Both go through view, which waits for the loaded flag and for WallView to
 * finish loading, so later reads of its news list see a settled result. Each tap is followed by
 * taking the next started intent from the shadow application and, where needed, building the
 * target activity or service from it.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallJobsTest {
    @Before
    public void setUp() {
        StandIn.fresh();
    }

    static WallView view(WallActivity w) throws Exception {
        WallView v = ReflectionHelpers.getField(w, "wallView");
        // Reads the private wallView field and waits until the activity's loaded flag is set, the
        // view has an update time and no load is running. Every read of posts goes through this
        // wait, so assertions see the list after a load completes rather than during one.
        StandIn.until(() -> ReflectionHelpers.<Boolean>getField(w, "loaded") && v.lastUpdateTime > 0 && !v.dataLoading);
        return v;
    }

    static WallActivity open(Intent i) throws Exception {
        // setup() drives create, start and resume before the wait.
        WallActivity w = Robolectric.buildActivity(WallActivity.class, i).setup().get();
        view(w);
        return w;
    }

    static WallActivity open(int wallId) throws Exception {
        // The wall is chosen by the wall_id extra, and tests pass a negative id to open a
        // community.
        return open(new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", wallId));
    }

    static WallActivity profileTab() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored profile's username must be in preferences before the tab switch, because the
        // profile tab reads its header from that stored profile.
        StandIn.until(() -> LegacyDeviceCompat.preferences(m, null, 0).contains("username"));
        // Tab index 2 hosts the profile, and its embedded activity is then looked up under the id
        // a2.
        m.tabbar.setCurrentTab(2, false);
        WallActivity w = (WallActivity) m.getLocalActivityManager().getActivity("a2");
        view(w);
        return w;
    }

    static List<String> posts(WallActivity w) throws Exception {
        List<String> r = new ArrayList<>();
        // Collects the texts of the loaded entries in the order WallView holds them.
        for (NewsEntry e : view(w).news) r.add(e.text);
        return r;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The info page's rows, in order (counter and info rows). */
    static List<View> infoRows(WallActivity w) throws Exception {
        // Opens the info page only when it is hidden, so repeated calls never toggle it closed.
        if (!ReflectionHelpers.<Boolean>getField(w, "showProfile")) w.toggleInfo();
        ViewGroup info = ReflectionHelpers.getField(view(w), "infoLayout");
        List<View> r = new ArrayList<>();
        // Child 0 is skipped, since the rows start at index 1.
        for (int i = 1; i < info.getChildCount(); i++) r.add(info.getChildAt(i));
        return r;
    }

    static View row(WallActivity w, String title) throws Exception {
        for (View v : infoRows(w)) {
            TextView t = v.findViewById(R.id.profile_counter_text);
            if (t == null) t = v.findViewById(R.id.profile_info_title);
            // Counter rows are matched by profile_counter_text and other rows by
            // profile_info_title, both by prefix. The first row in order whose text starts with
            // title wins.
            if (t != null && t.getText().toString().startsWith(title)) return v;
        }
        throw new AssertionError("no row " + title);
    }

    static Object[] friendOf(int me, String meToken, String first, String last) throws Exception {
        // u[0] is the new user's id and u[1] the token for that user's calls. Friendship is added
        // from both sides: first by me, then back.
        Object[] u = StandIn.user(first, last);
        StandIn.call(meToken, "friends.add", "uid", "" + u[0]);
        StandIn.call((String) u[1], "friends.add", "uid", "" + me);
        return u;
    }

    /** The first view under root whose text is t. */
    static View find(View root, String t) {
        // Searches the tree in pre-order for an exact text match and returns null when no view
        // matches.
        if (root instanceof TextView && t.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), t);
                if (v != null) return v;
            }
        return null;
    }

    static Intent started() {
        // Takes the next started activity off the shadow application's queue, so repeated calls
        // walk through the starts in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** POSTs data as the multipart field of an upload address, as UploaderService does; returns the reply. */
    static JSONObject upload(String url, String field, String name, byte[] data) throws Exception {
        // Builds a multipart body by hand with boundary B and a single part carrying field and
        // file name, typed as octet-stream. The bytes pass through ISO-8859-1 in both directions,
        // which maps each byte 0–255 to one char and back, so binary data arrives unchanged.
        return new JSONObject(StandIn.post(url, "multipart/form-data; boundary=\"B\"", ("\r\n--B\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + new String(data, "ISO-8859-1") + "\r\n--B--\r\n").getBytes("ISO-8859-1")));
    }

    /** A profile photo of token's, uploaded and saved as UploaderService does. */
    static JSONObject avatar(String token) throws Exception {
        // Uploads a PNG under the photo field to the address that photos.getProfileUploadServer
        // returns. Each key and value of the upload reply is then passed on to
        // photos.saveProfilePhoto as its parameters.
        JSONObject r = upload(((JSONObject) StandIn.call(token, "photos.getProfileUploadServer")).getString("upload_url"), "photo", "image.png", png());
        List<String> p = new ArrayList<>();
        for (java.util.Iterator<String> it = r.keys(); it.hasNext(); ) { String k = it.next(); p.add(k); p.add(r.get(k) + ""); }
        // Returns the first element of the saved photo array, and callers read its pid.
        return ((org.json.JSONArray) StandIn.call(token, "photos.saveProfilePhoto", p.toArray(new String[0]))).getJSONObject(0);
    }

    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Encodes a 40×30 RGB image with ImageIO on the test JVM, which gives the upload a real
        // PNG body.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Taps the info row title of w, opens the screen it starts and waits until that shows text. */
    static Intent openRow(WallActivity w, String title, String text) throws Exception {
        row(w, title).performClick();
        Intent i = started();
        // The started screen is built from the class named in the intent, so one helper serves any
        // row target.
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        // Waits until some TextView of that screen contains text, which shows that the screen
        // displays the expected item.
        StandIn.until(() -> contains(a.getWindow().getDecorView(), text));
        return i;
    }

    static boolean contains(View root, String t) {
        // Uses a substring match, unlike the exact match in find.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(t)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (contains(((ViewGroup) root).getChildAt(i), t)) return true;
        return false;
    }

    // [22] The Profile tab: own header (from the stored profile), photo strip and wall.
    @Test
    public void profileTabShowsOwnWall() throws Exception {
        int uid = StandIn.login("Анна", "Петрова");
        // The post and the album with one photo should give the wall one entry and the photo strip
        // one child.
        StandIn.call(Global.accessToken, "wall.post", "owner_id", "" + uid, "message", "Первая запись");
        StandIn.photo(Global.accessToken, ((JSONObject) StandIn.call(Global.accessToken, "photos.createAlbum", "title", "Лето")).getInt("aid"), "");
        WallActivity w = profileTab();
        assertEquals("Анна Петрова", text(w.getWindow().getDecorView(), R.id.profile_name));
        assertEquals(1, ((ViewGroup) w.findViewById(R.id.profile_photos)).getChildCount());
        assertEquals(List.of("Первая запись"), posts(w));
    }

    // [23] A vkontakte://profile/<uid> link opens that user's page with Info | Photos tabs.
    @Test
    public void profileLinkOpensAnotherUsersWall() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов");
        // This post has no owner_id, and the test expects it on the poster's own wall, which is
        // the wall opened below.
        StandIn.call((String) b[1], "wall.post", "message", "Запись Бориса");
        WallActivity w = open(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://profile/" + b[0])));
        View root = w.getWindow().getDecorView();
        assertEquals("Борис Иванов", text(root, R.id.profile_name));
        assertEquals(View.VISIBLE, root.findViewById(R.id.profile_write_message).getVisibility());
        assertEquals(List.of("Запись Бориса"), posts(w));
        w.findViewById(R.id.profile_tab_photos).performClick();
        // The photos tab hides the whole wall view.
        assertEquals(View.GONE, view(w).getVisibility());
    }

    // [23] The avatar in a wall post opens its author's page.
    @Test
    public void avatarInAWallPostOpensItsAuthorsWall() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] b = friendOf(me, Global.accessToken, "Борис", "Иванов");
        StandIn.call((String) b[1], "wall.post", "owner_id", "" + me, "message", "Привет, Анна");
        WallActivity w = profileTab();
        WallView v = view(w);
        // The list carries header views, so its adapter is a HeaderViewListAdapter. Position 0 of
        // the wrapped adapter is the first post, not a header.
        View item = ((android.widget.HeaderViewListAdapter) v.list.getAdapter()).getWrappedAdapter().getView(0, null, v.list);
        item.findViewById(R.id.user_photo).performClick();
        Intent i = started();
        assertEquals(WallActivity.class.getName(), i.getComponent().getClassName());
        // The started wall carries the post author's id, not the wall owner's id.
        assertEquals(b[0], i.getIntExtra("wall_id", 0));
    }

    // [23] Errors 18 and 15 of wall.get: an empty wall with its label, no write-message button.
    @Test
    public void deletedAndBlacklistingPagesShowAnEmptyWall() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов"), c = StandIn.user("Вера", "Сидорова");
        // One profile is marked deleted.
        StandIn.server.profile((Integer) b[0], "{\"deleted\":true}");
        // The other profile lists the logged-in user as blocked.
        StandIn.server.profile((Integer) c[0], "{\"blocked\":[" + me + "]}");
        WallView v = view(open((Integer) b[0]));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.page_deleted), v.noNewsView.getText().toString());
        WallActivity w = open((Integer) c[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.page_blacklist), view(w).noNewsView.getText().toString());
        // Neither kind of page offers the write-message button, and neither loads any entries.
        assertEquals(View.GONE, w.findViewById(R.id.profile_write_message).getVisibility());
        assertEquals(0, view(w).news.size());
    }

    // [24] A negative wall id: the title, subtitle and join label follow the community's type.
    @Test
    public void groupEventAndPublicPageWalls() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов");
        // Each row holds the type, the expected title-bar text, the subtitle and the join label.
        // Group and event share a join label, and only the page type differs.
        String[][] kinds = {{"group", "Группа", "Открытая группа", "Вступить в группу"}, {"event", "Встреча", "Открытая встреча", "Вступить в группу"}, {"page", "Страница", "Публичная страница", "Подписаться"}};
        for (String[] k : kinds) {
            int gid = StandIn.server.addGroup("Клуб " + k[0], k[0], 0, (Integer) b[0]);
            // owner_id -gid puts the post on the community's wall.
            StandIn.call((String) b[1], "wall.post", "owner_id", "-" + gid, "message", "Новость " + k[0], "from_group", "1");
            WallActivity w = open(-gid);
            assertEquals(k[1], text(w.getWindow().getDecorView(), R.id.title_text_view));
            assertEquals("Клуб " + k[0], text(w.getWindow().getDecorView(), R.id.profile_name));
            assertEquals(k[2], text(w.getWindow().getDecorView(), R.id.profile_city));
            assertEquals(k[3], text(w.getWindow().getDecorView(), R.id.profile_write_message));
            assertEquals(List.of("Новость " + k[0]), posts(w));
        }
    }

    // [25] The switch row shows only the owner's posts; the own wall remembers the choice.
    @Test
    public void switchShowsOnlyTheOwnersPostsAndIsRemembered() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] b = friendOf(me, Global.accessToken, "Борис", "Иванов");
        StandIn.call((String) b[1], "wall.post", "owner_id", "" + me, "message", "от Бориса");
        StandIn.call(Global.accessToken, "wall.post", "owner_id", "" + me, "message", "моя");
        WallActivity w = profileTab();
        // By default both the owner's and the friend's posts show, with the later post first.
        assertEquals(List.of("моя", "от Бориса"), posts(w));
        // profile_wall_add_post is the switch row, and one tap reloads the wall without the
        // friend's post.
        w.findViewById(R.id.profile_wall_add_post).performClick();
        assertEquals(List.of("моя"), posts(w));
        // The default of true makes a missing key fail the check, so the preference must really
        // have been written as false.
        assertFalse(LegacyDeviceCompat.preferences(w, null, 0).getBoolean("wall_show_all_posts", true));
    }

    // [25, 30] A second tap during the load is ignored and another's wall keeps no choice; without
    // posting rights (not a friend, a public page) the "+" is hidden and the switch is inert.
    @Test
    public void switchIsIgnoredWhileLoadingKeptPerWallAndNeedsPostingRights() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] b = friendOf(me, Global.accessToken, "Борис", "Иванов"), c = StandIn.user("Вера", "Сидорова");
        StandIn.call(Global.accessToken, "wall.post", "owner_id", "" + b[0], "message", "от Анны");
        StandIn.call((String) b[1], "wall.post", "message", "свой");
        WallActivity w = open((Integer) b[0]);
        View all = w.findViewById(R.id.profile_wall_add_post);
        all.performClick();
        // If both taps counted, the wall would return to all posts and show both entries, so
        // seeing only the owner's post proves the second tap was dropped.
        all.performClick();
        assertEquals(List.of("свой"), posts(w));
        // Another user's wall leaves the preference key unwritten.
        assertFalse(LegacyDeviceCompat.preferences(w, null, 0).contains("wall_show_all_posts"));
        w = open((Integer) c[0]);
        // The third user is no friend: profile_wall_plus is the "+" and profile_wall_add_post the
        // switch.
        assertEquals(View.GONE, w.findViewById(R.id.profile_wall_plus).getVisibility());
        assertFalse(w.findViewById(R.id.profile_wall_add_post).isClickable());
        w = open(-StandIn.server.addGroup("Паблик", "page", 0, (Integer) b[0]));
        // A public page hides the all-posts label as well.
        assertEquals(View.GONE, w.findViewById(R.id.profile_wall_all_posts).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.profile_wall_plus).getVisibility());
        assertFalse(w.findViewById(R.id.profile_wall_add_post).isClickable());
    }

    // [26] Info rows: birthday with the month's name, relation by sex, university with the year.
    @Test
    public void infoRowsSpellOutBirthdayRelationAndEducation() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов");
        // The profile fields are given in the server's raw form, and each row shows a converted
        // value.
        StandIn.server.profile((Integer) b[0], "{\"bdate\":\"5.3.1990\",\"relation\":4,\"university_name\":\"МГУ\",\"graduation\":2009,\"activity\":\"В пути\"}");
        WallActivity w = open((Integer) b[0]);
        // The month number 3 is shown as its name, between the day and the year.
        assertEquals("5 марта 1990", text(row(w, "День рождения"), R.id.profile_info_text));
        assertEquals("женат", text(row(w, "Семейное положение"), R.id.profile_info_text));
        // Graduation 2009 is shown after the university name as an apostrophe followed by its last
        // two digits.
        assertEquals("МГУ '09", text(row(w, "Образование"), R.id.profile_info_text));
        assertEquals("В пути", text(row(w, "Статус"), R.id.profile_info_text));
        // The activity text fills both the Статус row and the header's profile_university field.
        assertEquals("В пути", text(w.getWindow().getDecorView(), R.id.profile_university));
    }

    // [23] A failed header load shows err_text.
    @Test
    public void failedHeaderLoadShowsAnErrorToast() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов");
        // The test expects the replaced sid to make the header request fail.
        LegacyDeviceCompat.preferences(RuntimeEnvironment.getApplication(), null, 0).edit().putString("sid", "revoked").commit();
        // The activity is built directly rather than through open, so nothing waits for a finished
        // load, and only the err_text toast is awaited.
        Robolectric.buildActivity(WallActivity.class, new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", (Integer) b[0])).setup();
        StandIn.until(() -> RuntimeEnvironment.getApplication().getString(R.string.err_text).equals(ShadowToast.getTextOfLatestToast()));
    }

    // [26] A user's info page: each counter opens its list, which shows the user's items.
    @Test
    public void userInfoCountersOpenTheirLists() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] b = friendOf(me, Global.accessToken, "Борис", "Иванов");
        String t = (String) b[1];
        // The second user becomes friends with me here and with the first user below, so both the
        // friends list and the mutual list should show her.
        Object[] v = friendOf(me, Global.accessToken, "Вера", "Сидорова");
        StandIn.call(t, "friends.add", "uid", "" + v[0]);
        StandIn.call((String) v[1], "friends.add", "uid", "" + b[0]);
        int aid = ((JSONObject) StandIn.call(t, "photos.createAlbum", "title", "Лето", "privacy", "0")).getInt("aid");
        StandIn.photo(t, aid, "море");
        StandIn.track(t, "Кино", "Звезда", new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 1, 2, 3});
        StandIn.video(t, "Поход", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The second user uploads a video and tags the first user in it, which feeds the row of
        // videos with the first user.
        StandIn.call((String) v[1], "video.putTag", "vid", "" + StandIn.video((String) v[1], "Встреча", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}), "user_id", "" + b[0]);
        StandIn.call(t, "groups.join", "gid", "" + StandIn.server.addGroup("Клуб туристов", "group", 0, me));
        WallActivity w = open((Integer) b[0]);
        assertEquals("1", text(row(w, "Альбомы"), R.id.profile_counter_number));
        assertEquals(FriendsActivity.class.getName(), openRow(w, "Друзья", "Вера").getComponent().getClassName());
        // The mutual-friends row starts its screen with the mutual extra set to true.
        assertTrue(openRow(w, "Общие друзья", "Вера").getBooleanExtra("mutual", false));
        openRow(w, "Альбомы", "Лето");
        openRow(w, "Аудиозаписи", "Звезда");
        openRow(w, "Видеозаписи", "Поход");
        // The tagged-videos row starts its list with type 1.
        assertEquals(1, openRow(w, "Видео с Борис", "Встреча").getIntExtra("type", 0));
        // The groups row passes the user's first name as name0.
        assertEquals("Борис", openRow(w, "Группы", "Клуб туристов").getStringExtra("name0"));
        openRow(w, "Фотографии", "");
    }

    // [26] A group's info page: members, topics and documents.
    @Test
    public void groupInfoCountersOpenTheirLists() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов");
        int gid = StandIn.server.addGroup("Клуб", "group", 0, (Integer) b[0]);
        StandIn.call(Global.accessToken, "groups.join", "gid", "" + gid);
        StandIn.call((String) b[1], "board.addTopic", "gid", "" + gid, "title", "Правила", "text", "Читать всем");
        // The document goes to the group's upload address under the file field, and the reply's
        // file value is then saved with docs.save.
        JSONObject d = upload(((JSONObject) StandIn.call((String) b[1], "docs.getUploadServer", "gid", "" + gid)).getString("upload_url"), "file", "rules.txt", "текст".getBytes("UTF-8"));
        StandIn.call((String) b[1], "docs.save", "file", d.getString("file"));
        WallActivity w = open(-gid);
        // The members list is started with the group-members type and shows the group's creator.
        assertEquals(UserListActivity.TYPE_GROUP_MEMBERS, openRow(w, "Участники", "Иванов").getIntExtra("type", -1));
        openRow(w, "Обсуждения", "Правила");
        openRow(w, "Документы", "rules");
    }

    // [27] The own status row opens StatusActivity; its result updates the row and the server.
    @Test
    public void statusChangesFromTheInfoPage() throws Exception {
        StandIn.login("Анна", "Петрова");
        WallActivity w = profileTab();
        View r = row(w, "Статус");
        // Before any status is set, the own status row shows a change prompt.
        assertEquals("Изменить статус", text(r, R.id.profile_info_text));
        r.performClick();
        Intent i = started();
        Activity s = Robolectric.buildActivity(StatusActivity.class, i).setup().get();
        ((TextView) s.findViewById(R.id.status_text_edit)).setText("На море");
        s.findViewById(R.id.status_options_btn).performClick();
        StandIn.until(s::isFinishing);
        // The result of the separately built StatusActivity is handed back to the wall by hand.
        shadowOf(w).receiveResult(i, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("На море", text(r, R.id.profile_info_text));
        // Checks the server side as well, through status.get.
        assertEquals("На море", ((JSONObject) StandIn.call(Global.accessToken, "status.get")).getString("text"));
    }

    // [29] A phone row dials the number.
    @Test
    public void phoneRowDials() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов");
        StandIn.server.profile((Integer) b[0], "{\"mobile_phone\":\"+79001234567\"}");
        WallActivity w = open((Integer) b[0]);
        row(w, "Мобильный").performClick();
        Intent i = started();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:+79001234567", i.getDataString());
    }

    // [30] The "+" on a friend's wall: NewPostActivity posts there and the open wall shows it.
    @Test
    public void writesOnAFriendsWall() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] b = friendOf(me, Global.accessToken, "Борис", "Иванов");
        WallActivity w = open((Integer) b[0]);
        w.findViewById(R.id.profile_wall_plus).performClick();
        Intent i = started();
        // The "+" passes the wall owner's id as uid.
        assertEquals(b[0], i.getIntExtra("uid", 0));
        Activity p = Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
        ((TextView) p.findViewById(R.id.new_status_edit)).setText("Привет, Борис");
        // The send control is found by its label text.
        find(p.getWindow().getDecorView(), p.getString(R.string.send)).performClick();
        StandIn.until(p::isFinishing);
        // Both the already open wall and a freshly opened one must show the new post.
        assertEquals(List.of("Привет, Борис"), posts(w));
        assertEquals(List.of("Привет, Борис"), posts(open((Integer) b[0])));
    }

    // [30] A group's admin posts on its wall as the group.
    @Test
    public void groupAdminPostsAsTheGroup() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        int gid = StandIn.server.addGroup("Клуб", "group", 0, me);
        WallActivity w = open(-gid);
        w.findViewById(R.id.profile_wall_plus).performClick();
        Intent i = started();
        // On a wall whose group was created by the logged-in user, the "+" marks the post screen
        // as a group admin's.
        assertTrue(i.getBooleanExtra("is_group_admin", false));
        Activity p = Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
        ((TextView) p.findViewById(R.id.new_status_edit)).setText("Объявление");
        // newpost_share_text is tapped before sending, and the stored entry is then expected to
        // carry the group's negative id and name as its author.
        p.findViewById(R.id.newpost_share_text).performClick();
        find(p.getWindow().getDecorView(), p.getString(R.string.send)).performClick();
        StandIn.until(p::isFinishing);
        NewsEntry e = view(open(-gid)).news.get(0);
        assertEquals(-gid, e.userID);
        assertEquals("Клуб", e.userName);
    }

    // [31] Another user's avatar opens the viewer at the newest profile photo; none gives a toast.
    @Test
    public void avatarOpensProfilePhotoHistoryAtTheNewest() throws Exception {
        StandIn.login("Анна", "Петрова");
        Object[] b = StandIn.user("Борис", "Иванов"), c = StandIn.user("Вера", "Сидорова");
        // Two uploads make a photo history, and newest holds the pid of the second one.
        avatar((String) b[1]);
        int newest = avatar((String) b[1]).getInt("pid");
        WallActivity w = open((Integer) b[0]);
        w.findViewById(R.id.profile_head_aborder).performClick();
        // Peeks without consuming, so started() below still returns this intent.
        StandIn.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = started();
        assertEquals(PhotoViewerActivity.class.getName(), i.getComponent().getClassName());
        // The photo at photo_index of photo_list must be the newest upload.
        assertEquals(newest, ((Photo) i.getParcelableArrayExtra("photo_list")[i.getIntExtra("photo_index", 0)]).id);
        Robolectric.buildActivity(PhotoViewerActivity.class, i).setup();
        open((Integer) c[0]).findViewById(R.id.profile_head_aborder).performClick();
        // A user with no profile photos gives a toast instead of opening the viewer.
        StandIn.until(() -> "Фотографий нет".equals(ShadowToast.getTextOfLatestToast()));
    }

    // [28] The default avatar's tooltip -> Gallery -> UploaderService; the new avatar shows.
    @Test
    public void profilePhotoFromGalleryUploadsAndShows() throws Exception {
        StandIn.login("Анна", "Петрова");
        WallActivity w = profileTab();
        // The camera feature is enabled before the dialog appears, and the dialog's item 1 must
        // then start an ACTION_GET_CONTENT pick.
        shadowOf(w.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        // The tooltip is found by its upload_profile_photo text and must be visible at first.
        View tip = find(w.getWindow().getDecorView(), w.getString(R.string.upload_profile_photo));
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = started();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        java.io.File f = new java.io.File(w.getFilesDir(), "me.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the URI of a freshly written JPEG file as the pick's result.
        shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Intent up;
        // Skips other started services until the UploaderService intent, which is then run by
        // hand.
        do up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!up.getComponent().getClassName().equals(UploaderService.class.getName()));
        Robolectric.buildService(UploaderService.class, up).create().startCommand(0, 1);
        View ava = w.findViewById(R.id.profile_ava);
        String before = (String) ava.getTag();
        // The avatar view's tag changes once the upload finishes. It must then equal the userphoto
        // preference, and the tooltip must hide.
        StandIn.until(() -> !before.equals(ava.getTag()));
        assertEquals(LegacyDeviceCompat.preferences(w, null, 0).getString("userphoto", ""), ava.getTag());
        StandIn.until(() -> tip.getVisibility() == View.GONE);
    }
}
