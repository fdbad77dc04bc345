/*
 * Robolectric tests for the group screens: the groups list, joining and leaving, members, the
 * discussion board and documents. Each test builds groups and users on the StandIn server and
 * opens the screens, usually by tapping a numbered counter tag on a wall. Private list fields are
 * read through ReflectionHelpers, and the tests wait on them with StandIn.until. Results are
 * checked both in the views and against the server or GroupsCache. setUp logs in fresh before each
 * test and clears UploaderService's static instance.
 */
package com.syvitix.android;

import static com.syvitix.android.PhotoJobsTest.root;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.api.Group;
import com.syvitix.android.cache.GroupsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {
    int me;
    String token;

    @Before
    public void setUp() throws Exception {
        StandIn.fresh();
        // The static service instance would otherwise carry over from an earlier test in the same
        // JVM.
        UploaderService.currentInstance = null;
        me = StandIn.login("Анна", "Петрова");
        token = Global.accessToken;
    }

    /** The names a GroupsActivity list shows. */
    static List<String> names(GroupsActivity a, String list) {
        // Reads the private Vector field by its name, so renaming a field in GroupsActivity breaks
        // these tests at runtime, not at compile time.
        Vector<Group> v = ReflectionHelpers.getField(a, list);
        List<String> r = new ArrayList<>();
        for (Group g : v) r.add(g.name);
        return r;
    }

    /**
     * Formats a string resource with arguments, so expected texts follow the app's resources
     * rather than being copied into the test.
     */
    static String str(int id, Object... a) { return RuntimeEnvironment.getApplication().getString(id, a); }

    /** Taps counter idx on the wall w; returns the screen it opens. */
    static <T extends Activity> T counter(Activity w, int idx) throws Exception {
        // Waits for the counter view to exist first, because the wall fills its counters
        // asynchronously; the find is repeated inside the click lambda.
        StandIn.until(() -> PhotoJobsTest.find(root(w), v -> Integer.valueOf(idx).equals(v.getTag())) != null);
        return PhotoJobsTest.open(PhotoJobsTest.started(() -> PhotoJobsTest.find(root(w), v -> Integer.valueOf(idx).equals(v.getTag())).performClick()));
    }

    static String shown(Activity a) { return MessagesJobsTest.texts(root(a)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    // ---- [85] the groups list, own (cache first) and another user's
    @Test
    public void groupsListSplitsPagesAndCachesOwnList() throws Exception {
        // The second argument sets the group's type; the three groups go into the "groups",
        // "events" and "publics" lists.
        int gid = StandIn.server.addGroup("Клуб", "group", 0, me);
        StandIn.server.addGroup("Концерт", "event", 0, me);
        StandIn.server.addGroup("Новости", "page", 0, me);
        GroupsActivity a = PhotoJobsTest.open(PhotoJobsTest.counter(8));
        StandIn.until(() -> names(a, "groups").size() == 1);
        assertEquals(List.of("Концерт"), names(a, "events"));
        assertEquals(List.of("Новости"), names(a, "publics"));
        // The cache stores all three groups, whatever their type.
        assertEquals(3, GroupsCache.get(a).size());
        ListView l = ReflectionHelpers.getField(a, "groupsList");
        int p = l.getHeaderViewsCount();
        // Positions count header views, so clicking position p picks the first real group; its
        // wall opens with the group's id negated, -gid.
        assertEquals(-gid, PhotoJobsTest.started(() -> l.performItemClick(null, p, l.getAdapter().getItemId(p))).getIntExtra("wall_id", 0));
    }
    @Test
    public void ownListShowsTheCacheWhileTheServerAnswers() throws Exception {
        Group old = new Group();
        old.id = 1; old.name = "Старая";
        // Puts a group into the cache that the server does not have, so any list showing it can
        // only have come from the cache.
        GroupsCache.add(old, RuntimeEnvironment.getApplication());
        StandIn.server.addGroup("Клуб", "group", 0, me);
        GroupsActivity a;
        synchronized (ReflectionHelpers.getField(StandIn.server, "api")) {
            a = Robolectric.buildActivity(GroupsActivity.class).setup().get();
            assertEquals(List.of("Старая"), names(a, "groups"));
        }
        // Once the server answers, the list is replaced by the server's group and the cache is
        // rewritten to match it.
        StandIn.until(() -> names(a, "groups").equals(List.of("Клуб")));
        assertEquals("Клуб", GroupsCache.get(a).get(0).name);
    }

    @Test
    public void anotherUsersListIsNotCachedAndSaysWhenEmptyOrPrivate() throws Exception {
        Object[] b = StandIn.user("Борис", "Иванов");
        StandIn.server.addGroup("Шахматы", "group", 0, (Integer) b[0]);
        WallActivity w = WallJobsTest.open((Integer) b[0]);
        GroupsActivity a = counter(w, 8);
        StandIn.until(() -> names(a, "groups").size() == 1);
        // Another user's groups must not be written to the cache.
        assertFalse(GroupsCache.hasEntries(a));
        ListView events = ReflectionHelpers.getField(a, "eventsList");
        // The empty events view must show the no-events text built from the "name1" extra of the
        // intent.
        assertEquals(str(R.string.no_events_o, a.getIntent().getStringExtra("name1")), ((TextView) events.getEmptyView()).getText().toString());
        // Hiding groups on the profile makes a second opening show the private-list message with
        // no groups.
        StandIn.server.profile((Integer) b[0], "{\"hide_groups\":true}");
        GroupsActivity p = counter(w, 8);
        StandIn.until(() -> shown(p).contains(str(R.string.groups_list_private)));
        assertTrue(names(p, "groups").isEmpty());
    }

    // ---- [86] join an open group and leave it; ask to join a closed one and take the request back
    @Test
    public void joinOpenGroupThenLeaveIt() throws Exception {
        Object[] b = StandIn.user("Борис", "Иванов");
        int gid = StandIn.server.addGroup("Клуб", "group", 0, (Integer) b[0]);
        WallActivity w = WallJobsTest.open(-gid);
        // On a group wall, the view with id profile_write_message acts as the join button.
        View join = w.findViewById(R.id.profile_write_message);
        join.performClick();
        // A joined group is added to the cache, so the wait ends only after the join has been
        // applied locally.
        StandIn.until(() -> GroupsCache.hasEntries(w));
        assertEquals(View.GONE, join.getVisibility());
        assertEquals(1, StandIn.call(token, "isGroupMember", "gid", "" + gid));
        WallJobsTest.find(root(w), str(R.string.leave_group)).performClick();
        StandIn.until(() -> !GroupsCache.hasEntries(w));
        assertEquals(0, StandIn.call(token, "isGroupMember", "gid", "" + gid));
        assertEquals(View.VISIBLE, join.getVisibility());
    }

    @Test
    public void closedGroupTakesARequestAndAsksBeforeLeaving() throws Exception {
        Object[] b = StandIn.user("Борис", "Иванов");
        // The third argument is 1 here and 0 in the open-group tests; this group takes requests
        // instead of direct joins.
        int gid = StandIn.server.addGroup("Тайный клуб", "group", 1, (Integer) b[0]);
        WallActivity w = WallJobsTest.open(-gid);
        TextView join = w.findViewById(R.id.profile_write_message);
        assertEquals(str(R.string.join_group_closed), join.getText().toString());
        join.performClick();
        StandIn.until(() -> str(R.string.join_closed_group_sent).equals(toast()));
        assertEquals(str(R.string.cancel_join_request), join.getText().toString());
        // With "extended", isGroupMember returns an object whose "request" field is 1 while a join
        // request is pending.
        assertEquals(1, ((org.json.JSONObject) StandIn.call(token, "isGroupMember", "gid", "" + gid, "extended", "1")).getInt("request"));
        // A second tap on the same button cancels the request and restores the label.
        join.performClick();
        StandIn.until(() -> str(R.string.cancel_join_request_ok).equals(toast()));
        assertEquals(str(R.string.join_group_closed), join.getText().toString());
        assertEquals(0, ((org.json.JSONObject) StandIn.call(token, "isGroupMember", "gid", "" + gid, "extended", "1")).getInt("request"));
        // A member of a closed group confirms leaving.
        int mine = StandIn.server.addGroup("Свой клуб", "group", 1, me);
        WallActivity m = WallJobsTest.open(-mine);
        WallJobsTest.find(root(m), str(R.string.leave_group)).performClick();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.leave_closed_group_confirm), shadowOf(d).getMessage().toString());
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> (Integer) StandIn.call(token, "isGroupMember", "gid", "" + mine) == 0);
    }

    // ---- [87] a group's members
    @Test
    public void groupMembersAreListed() throws Exception {
        Object[] b = StandIn.user("Борис", "Иванов");
        int gid = StandIn.server.addGroup("Клуб", "group", 0, (Integer) b[0]);
        StandIn.call(token, "groups.join", "gid", "" + gid);
        UserListActivity u = counter(WallJobsTest.open(-gid), 11);
        // Both the owner and the member who joined are expected, so the list must hold exactly two
        // users.
        StandIn.until(() -> ReflectionHelpers.<Vector<?>>getField(u, "users").size() == 2);
        StandIn.until(() -> shown(u).contains("Борис Иванов") && shown(u).contains("Анна Петрова"));
    }

    // ---- [88] the discussion board
    static BoardTopicsActivity topics(int gid) throws Exception {
        // Counter tag 10 on the group wall opens the board; the wait covers the topics loading.
        BoardTopicsActivity t = counter(WallJobsTest.open(-gid), 10);
        StandIn.until(() -> ReflectionHelpers.<Vector<?>>getField(t, "topics").size() > 0);
        return t;
    }

    static BoardTopicsActivity topic(BoardTopicsActivity list, int pos) throws Exception {
        ListView l = ReflectionHelpers.getField(list, "list");
        // Both the position and the id passed to the click are pos; a topic opens in a new
        // BoardTopicsActivity.
        BoardTopicsActivity t = PhotoJobsTest.open(PhotoJobsTest.started(() -> l.performItemClick(null, pos, pos)));
        // Returns only once at least one comment has loaded.
        StandIn.until(() -> ReflectionHelpers.<Integer>getField(t, "loadedComments") > 0);
        return t;
    }

    static void write(BoardTopicsActivity t, String text) throws Exception {
        ((TextView) t.findViewById(R.id.wall_view_comment_edit)).setText(text);
        t.findViewById(R.id.wall_send_btn).performClick();
        // Waits for the sent toast, so callers can count comments right after.
        StandIn.until(() -> str(R.string.board_comment_sent).equals(toast()));
    }

    static LinearLayout comments(BoardTopicsActivity t) { return ReflectionHelpers.getField(t, "commentsView"); }

    /** Fills and sends the new-topic dialog of the board's plus button. */
    static void newTopic(BoardTopicsActivity list, String title, String text) {
        ((ViewGroup) list.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
        // The first right-hand title button opens the new-topic dialog, which this method fills
        // in.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.newtopic_title)).setText(title);
        ((TextView) d.findViewById(R.id.newtopic_message)).setText(text);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void adminCreatesTopicCommentsAndDeletesBoth() throws Exception {
        int gid = StandIn.server.addGroup("Клуб", "group", 0, me);
        StandIn.call(token, "board.addTopic", "gid", "" + gid, "title", "Правила", "text", "Читайте");
        BoardTopicsActivity list = topics(gid);
        // The group's creator opens the board with is_admin set to 1.
        assertEquals(1, list.getIntent().getIntExtra("is_admin", 0));
        newTopic(list, "Встреча", "Когда?");
        // Creating a topic opens it straight away; its first comment is the topic text.
        BoardTopicsActivity t = AccountJobsTest.next(list, BoardTopicsActivity.class).get();
        StandIn.until(() -> ReflectionHelpers.<Integer>getField(t, "loadedComments") == 1);
        assertTrue(shown(t).contains("Когда?"));
        write(t, "В субботу");
        assertEquals(2, comments(t).getChildCount());
        comments(t).getChildAt(1).performLongClick();
        // Item 0 of a comment's long-press dialog deletes it, which the server check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StandIn.until(() -> comments(t).getChildCount() == 1);
        assertFalse(new org.json.JSONObject(StandIn.server.call(token, "board.getComments", "gid", "" + gid, "tid", "" + t.getIntent().getIntExtra("tid", 0), "extended", "1")).toString().contains("В субботу"));
        ListView l = ReflectionHelpers.getField(list, "list");
        // Long-presses the list at position 1 with id 1, then takes dialog item 2 and confirms,
        // which deletes that topic and leaves one.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> ReflectionHelpers.<Vector<?>>getField(list, "topics").size() == 1);
        assertEquals(1, ((org.json.JSONObject) StandIn.call(token, "board.getTopics", "gid", "" + gid)).getJSONArray("topics").getInt(0));
    }

    @Test
    public void membersDeleteOnlyTheirOwnCommentsAndOutsidersCannotOpenTopics() throws Exception {
        Object[] b = StandIn.user("Борис", "Иванов");
        int gid = StandIn.server.addGroup("Клуб", "group", 0, (Integer) b[0]);
        StandIn.call((String) b[1], "board.addTopic", "gid", "" + gid, "title", "Правила", "text", "Читайте");
        BoardTopicsActivity list = topics(gid);
        assertEquals(0, list.getIntent().getIntExtra("is_admin", 0));
        // A member who is not an admin has a topic refused even before joining.
        newTopic(list, "Встреча", "");
        StandIn.until(() -> str(R.string.create_topic_no_access).equals(toast()));
        StandIn.call(token, "groups.join", "gid", "" + gid);
        BoardTopicsActivity t = topic(list, 0);
        write(t, "Понятно");
        // The topic's first comment belongs to the group's owner and cannot be long-pressed, while
        // the user's own comment can.
        assertFalse(comments(t).getChildAt(0).isLongClickable());
        assertTrue(comments(t).getChildAt(1).performLongClick());
    }

    // ---- [89] documents
    /** Uploads a file named name as a document of owner (a group when negative) through the stand-in. */
    static void doc(String token, int owner, String name) throws Exception {
        // A negative owner sends gid as -owner; any other owner sends no parameters.
        String url = ((org.json.JSONObject) StandIn.call(token, "docs.getUploadServer", owner < 0 ? new String[]{"gid", "" + -owner} : new String[0])).getString("upload_url");
        // Uploads "%PDF" bytes to the upload address, then saves the "file" value from the upload
        // reply as a document.
        StandIn.call(token, "docs.save", "file", WallJobsTest.upload(url, "file", name, "%PDF".getBytes()).getString("file"));
    }

    @Test
    public void groupDocumentsAreListedAndOpenByAddress() throws Exception {
        int gid = StandIn.server.addGroup("Клуб", "group", 0, me);
        doc(token, -gid, "plan.pdf");
        // Counter tag 12 on the group wall opens its documents.
        DocumentsActivity d = counter(WallJobsTest.open(-gid), 12);
        StandIn.until(() -> ReflectionHelpers.<Vector<?>>getField(d, "docs").size() == 1);
        ListView l = ReflectionHelpers.getField(d, "list");
        StandIn.until(() -> shown(d).contains("plan.pdf") && shown(d).contains("PDF"));
        Intent open = PhotoJobsTest.started(() -> l.performItemClick(null, 0, 0));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().startsWith(StandIn.server.baseUrl()));
        // No title buttons are shown on a group's document list.
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.title_buttons_container_right)).getChildCount());
    }

    @Test
    public void ownDocumentIsUploadedThroughTheService() throws Exception {
        // As the chat's attach menu opens the own documents.
        DocumentsActivity d = Robolectric.buildActivity(DocumentsActivity.class, new Intent().putExtra("select", 1)).setup().get();
        // The "select" extra opens the user's own list; the wait on the empty view shows the list
        // has loaded with no documents.
        StandIn.until(() -> ReflectionHelpers.<View>getField(d, "emptyView").getVisibility() == View.VISIBLE);
        ((ViewGroup) d.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
        // The first title button asks for a file through ACTION_GET_CONTENT and expects a result
        // back.
        Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        java.io.File f = java.io.File.createTempFile("report", ".txt");
        java.nio.file.Files.write(f.toPath(), "отчёт".getBytes("UTF-8"));
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        // The upload only happens once UploaderService runs, so the test starts it before polling
        // the server.
        FeedJobsTest.runService(UploaderService.class);
        StandIn.until(() -> ((org.json.JSONArray) StandIn.call(token, "docs.get")).getInt(0) == 1);
        // The first element of docs.get is expected to be 1, and the element at index 1 is the
        // uploaded document, whose title starts with the temp file's prefix.
        assertTrue(((org.json.JSONArray) StandIn.call(token, "docs.get")).getJSONObject(1).getString("title").startsWith("report"));
    }
}
