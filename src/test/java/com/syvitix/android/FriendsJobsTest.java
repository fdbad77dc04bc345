/*
 * Robolectric tests that drive the friends screens against the StandIn server and then check what
 * the screens show and what the server holds afterwards. Each test builds its users with StandIn
 * calls and opens real activities, often reaching them through the Friends tab or a profile wall.
 * It then polls with StandIn.until until asynchronous loads reach the views. The static helpers
 * share two things: the logged-in user's id and token from setUp, and static app state such as
 * Global.friends and LongPollService.numFriendRequests. setUp resets that state before every test,
 * so the tests must not rely on running in any order.
 */
package com.syvitix.android;

import static com.syvitix.android.PhotoJobsTest.find;
import static com.syvitix.android.PhotoJobsTest.root;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.ui.ViewPager;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
    /**
     * Id of the user logged in by setUp; the tests send it as the "uid" whenever another user
     * addresses the current user.
     */
    int me;
    /**
     * Access token of that user, copied from Global.accessToken so that server calls made "as me"
     * still work after a test nulls the global.
     */
    String tok;

    @Before
    public void setUp() throws Exception {
        // StandIn.fresh() runs first so that the login below happens on the state it prepares.
        StandIn.fresh();
        // Global holds static fields that outlive a single test in the same JVM, so the friend
        // list and hints are cleared before the screens load them again.
        Global.friends = new Vector<UserProfile>(); Global.friendHints = null; Global.realFriendCount = -1;
        // The system keeps the connectivity state as a sticky broadcast; NetworkStateReceiver gets it on registration.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Login must come after the reset above, because it produces the token that
        // Global.accessToken then holds.
        me = StandIn.login("Анна", "Петрова");
        tok = Global.accessToken;
    }

    /**
     * Gathers the text of every shown TextView under v, depth first, one per line. isShown also
     * checks the view's ancestors, so a hidden subtree adds nothing, and a test can match against
     * only what a user would see.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Matches only a TextView whose whole text equals t, so "Вера" would not match a view showing
     * "Вера Орлова".
     */
    static Predicate<View> text(String t) { return v -> v instanceof TextView && t.equals(((TextView) v).getText().toString()); }

    /** Waits for what p finds in a's screen and returns it. */
    static View await(Activity a, Predicate<View> p) throws Exception {
        // Polls until p matches, then searches once more to return the view, since the condition
        // lambda cannot hand its result back.
        StandIn.until(() -> find(root(a), p) != null);
        return find(root(a), p);
    }

    /** Taps what p finds in a; returns the screen that this starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tap(Activity a, Predicate<View> p) throws Exception {
        await(a, p).performClick();
        // If the click started no activity, i is null and the next line fails with a
        // NullPointerException, so callers must tap something that opens a screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        // Builds the started screen from the class name in the intent's component, passing the
        // intent itself so its extras reach the new activity; setup() takes it through create,
        // start and resume.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** A user who is my friend: they asked, I accepted. */
    Object[] friend(String first, String last) throws Exception {
        // u[0] is the new user's id and u[1] is their token, as the casts here and in the tests
        // show.
        Object[] u = StandIn.user(first, last);
        // The other user sends the request first and the current user sends one back, which makes
        // the pair friends as the doc comment describes.
        StandIn.call((String) u[1], "friends.add", "uid", "" + me);
        StandIn.call(tok, "friends.add", "uid", "" + u[0]);
        return u;
    }

    static FriendsActivity friendsTab() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.tabbar.setCurrentTab(4, false);
        // Draining the main looper lets the tab switch finish so that its activity exists before
        // the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity sits in the LocalActivityManager under the id "a4", the one this lookup
        // uses for the tab chosen above.
        return (FriendsActivity) m.getLocalActivityManager().getActivity("a4");
    }

    /** The Friends tab swiped to its Requests page; returns the requests list once name is on it. */
    static ListView requests(FriendsActivity f, String name) throws Exception {
        ((ViewPager) f.reqsView.getParent()).setCurrentItem(0, false);
        // The pager is first set to item 0 without smooth scrolling, which the doc comment calls
        // the Requests page; the wait then covers the request list loading in the background.
        StandIn.until(() -> texts(f.reqsView.list).contains(name));
        return f.reqsView.list;
    }

    static View row(ListView l, Object[] u) {
        // Only searches the rows currently attached to the list, so a row that has scrolled out of
        // view is reported as missing even if its item exists.
        for (int i = 0; i < l.getChildCount(); i++) if (u[0].equals(l.getChildAt(i).getTag())) return l.getChildAt(i);
        throw new AssertionError("no row for " + u[0]);
    }

    static WallActivity profile(Object[] u) {
        // The user id goes in as the "wall_id" extra; the groups tests use a negative wall_id for
        // a group.
        return Robolectric.buildActivity(WallActivity.class, new Intent().putExtra("wall_id", (Integer) u[0])).setup().get();
    }

    /** Waits for the profile of name, then taps its add-friend button; returns the dialog. */
    static AlertDialog addFriendDialog(WallActivity w, String name) throws Exception {
        StandIn.until(() -> texts(root(w)).contains(name));
        // Requiring a click listener skips any view with this id that cannot be tapped; find
        // returns null if nothing qualifies, and the call then fails.
        find(root(w), v -> v.getId() == R.id.profile_add_friend && v.hasOnClickListeners()).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void friendsTabListsFriendsOnlineAndRequests() throws Exception {
        friend("Борис", "Иванов");
        // Vera is made a friend and then idle on the server, which is why she must appear under
        // all friends but not under online friends.
        StandIn.server.idle((Integer) friend("Вера", "Орлова")[0]);
        Object[] d = StandIn.user("Дарья", "Смирнова");
        // Darya only sends a request, with a message, so she shows up on the Requests page along
        // with that message, not among friends.
        StandIn.call((String) d[1], "friends.add", "uid", "" + me, "text", "привет");
        FriendsActivity f = friendsTab();
        StandIn.until(() -> texts(f.allFriendsView).contains("Вера Орлова"));
        assertTrue(texts(f.allFriendsView).contains("Борис Иванов"));
        assertTrue(texts(f.onlineFriendsView).contains("Борис Иванов"));
        assertFalse(texts(f.onlineFriendsView).contains("Вера"));
        assertTrue(texts(requests(f, "Дарья Смирнова")).contains("привет"));
    }

    @Test
    public void searchFiltersFriendsAndSearchesEveryone() throws Exception {
        friend("Евлампия", "Зуева");
        friend("Вера", "Орлова");
        StandIn.user("Евлампия", "Гусева");
        FriendListView all = friendsTab().allFriendsView;
        StandIn.until(() -> texts(all).contains("Вера Орлова"));
        TextView q = all.findViewById(R.id.search_edit);
        // The lowercase query still has to match the capitalised name, so the filter cannot be
        // case-sensitive. It must also bring in the non-friend Guseva through global search.
        q.setText("евлам");
        StandIn.until(() -> texts(all).contains("Евлампия Гусева"));
        String t = texts(all);
        // The order check expects the "Друзья" section label first, then the matching friend, then
        // the "Глобальный поиск" label, all in one screen text.
        assertTrue(t, t.indexOf("Друзья") < t.indexOf("Евлампия Зуева") && t.indexOf("Евлампия Зуева") < t.indexOf("Глобальный поиск"));
        assertFalse(t.contains("Вера"));
        // A query typed in Latin letters must still find the friend whose name is in Cyrillic.
        q.setText("evlam");
        StandIn.until(() -> texts(all).contains("Евлампия Зуева"));
        q.setText("");
        StandIn.until(() -> texts(all).contains("Вера Орлова"));
        // A query that matches nobody has to end on the "Друзья"-free empty message "Ничего не
        // найдено".
        q.setText("щщщ");
        StandIn.until(() -> texts(all).contains("Ничего не найдено"));
    }

    @Test
    public void anotherUsersFriendsAndMutualFriends() throws Exception {
        Object[] b = friend("Борис", "Иванов"), c = friend("Вера", "Орлова"), d = StandIn.user("Глеб", "Титов");
        // Boris and both Vera and Gleb become friends in both directions, so Boris's list holds
        // both of them, while only Vera is also a friend of the current user.
        for (Object[] u : new Object[][]{c, d}) {
            StandIn.call((String) b[1], "friends.add", "uid", "" + u[0]);
            StandIn.call((String) u[1], "friends.add", "uid", "" + b[0]);
        }
        WallActivity wall = profile(b);
        // Tag 6 on Boris's wall opens the friends screen for his list; tag 7 below opens the
        // mutual list.
        FriendsActivity all = tap(wall, v -> Integer.valueOf(6).equals(v.getTag()));
        StandIn.until(() -> texts(all.allFriendsView).contains("Глеб Титов"));
        assertTrue(texts(all.allFriendsView).contains("Вера Орлова"));
        ((TextView) all.allFriendsView.findViewById(R.id.search_edit)).setText("вер");
        // The sleep is real time, followed by draining the main looper, so any delayed search has
        // already run before the assertion checks that no global-search section appeared.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(all.allFriendsView).contains("Глобальный поиск")); // not on another user's list
        FriendsActivity mutual = tap(wall, v -> Integer.valueOf(7).equals(v.getTag()));
        StandIn.until(() -> texts(mutual.allFriendsView).contains("Вера Орлова"));
        // Gleb is Boris's friend but not the current user's, so he must not appear among mutual
        // friends.
        assertFalse(texts(mutual.allFriendsView).contains("Глеб"));
    }

    @Test
    public void requestsAcceptDeclineAndMarkAllViewed() throws Exception {
        Object[][] us = {StandIn.user("Борис", "Иванов"), StandIn.user("Дарья", "Смирнова"), StandIn.user("Егор", "Белов")};
        for (Object[] u : us) StandIn.call((String) u[1], "friends.add", "uid", "" + me);
        // The counter is set to match the three requests just sent, so that after one accept and
        // one decline it should read 1.
        LongPollService.numFriendRequests = 3;
        FriendsActivity f = friendsTab();
        ListView l = requests(f, "Егор Белов");
        row(l, us[0]).findViewById(R.id.friend_req_btn_add).performClick();
        StandIn.until(() -> texts(row(l, us[0])).contains("Заявка принята"));
        // Checks the server, not just the row label: after the accept, the first user is in the
        // current user's friends.
        assertTrue(StandIn.call(tok, "friends.get").toString().contains("" + us[0][0]));
        View r = row(l, us[1]);
        // Calls the list's long-click listener directly, with the row, its position and the user
        // id as the item id, to open the row's action dialog.
        l.getOnItemLongClickListener().onItemLongClick(l, r, l.getPositionForView(r), (Integer) us[1][0]);
        // Item 0 of that dialog declines, as the following wait for the declined label and the
        // server check confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StandIn.until(() -> texts(row(l, us[1])).contains("Заявка отклонена"));
        assertFalse(StandIn.call(tok, "friends.getRequests").toString().contains("" + us[1][0]));
        assertEquals(1, LongPollService.numFriendRequests);
        // Tapping "Отметить все как просмотренные" must bring both the local counter and the
        // server's "friends" counter to 0.
        find(l, text("Отметить все как просмотренные")).performClick();
        StandIn.until(() -> LongPollService.numFriendRequests == 0);
        assertEquals(0, ((JSONObject) StandIn.call(tok, "getCounters")).getInt("friends"));
    }

    @Test
    public void addFriendFromProfileWithMessageAndRemoveFriend() throws Exception {
        Object[] b = friend("Борис", "Иванов"), e = StandIn.user("Глеб", "Титов");
        AlertDialog dlg = addFriendDialog(profile(e), "Глеб Титов");
        ((EditText) find(dlg.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Давай дружить");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the start of the toast is checked; the server check after it confirms that the
        // message was sent along with the request.
        StandIn.until(() -> toast().startsWith("Заявка отправлена"));
        assertTrue(StandIn.call((String) e[1], "friends.getRequests", "need_messages", "1").toString().contains("Давай дружить"));

        FriendsActivity f = friendsTab();
        StandIn.until(() -> texts(f.allFriendsView).contains("Борис Иванов"));
        ListView l = (ListView) find(f.allFriendsView, v -> v instanceof ListView);
        View row = find(l, text("Борис Иванов"));
        while (row.getParent() != l) row = (View) row.getParent();
        // find returns the name TextView, so the loop above climbs to the list's direct child;
        // performItemClick needs that row view to work out its position and id.
        l.performItemClick(row, l.getPositionForView(row), l.getItemIdAtPosition(l.getPositionForView(row)));
        // The friends screen starts the profile through its own intent, and the profile is built
        // from that intent so it gets the wall_id of the friend.
        WallActivity w = Robolectric.buildActivity(WallActivity.class, shadowOf(f).getNextStartedActivity()).setup().get();
        await(w, text("Удалить из друзей")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> toast().equals("Борис Иванов больше нет в списке ваших друзей"));
        // Removal is checked in three places: on the server, in Global.friends and in
        // FriendsCache, so neither the in-memory list nor the cache keeps the former friend.
        assertFalse(StandIn.call(tok, "friends.get").toString().contains("" + b[0]));
        for (UserProfile p : Global.friends) assertNotEquals(b[0], p.uid);
        for (UserProfile p : FriendsCache.get(w)) assertNotEquals(b[0], p.uid);
    }

    @Test
    public void peopleManagerFromMenuSearchAddsAndAccepts() throws Exception {
        Object[] x = StandIn.user("Евстигней", "Лапин"), y = StandIn.user("Евстигней", "Рыбин");
        StandIn.call((String) y[1], "friends.add", "uid", "" + me);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.mm_search);
        // The menu item starts LegacyPeopleActivity, and the screen is built from that same
        // intent.
        LegacyPeopleActivity p = Robolectric.buildActivity(LegacyPeopleActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        TextView status = p.findViewById(0x7e030003);
        // Waits for the screen's first load to put a "Найдено" status up before typing a query, so
        // that later waits cannot match the text of an earlier load.
        StandIn.until(() -> status.getText().toString().startsWith("Найдено"));
        ((TextView) p.findViewById(0x7e030001)).setText("евстигней");
        p.findViewById(0x7e030005).performClick();
        // Both users named Евстигней match the query; the wait for "Найдено: 2" shows the search
        // ran.
        StandIn.until(() -> status.getText().toString().startsWith("Найдено: 2"));
        await(p, text("Добавить в друзья")).performClick();
        // The button label changes to "Отменить заявку" once the request is out, and the server
        // check that follows confirms the request reached the other user.
        await(p, text("Отменить заявку"));
        assertTrue(StandIn.call((String) x[1], "friends.getRequests").toString().contains("" + me));
        ((Spinner) p.findViewById(0x7e030002)).setSelection(1);
        // Spinner position 1 narrows the list to a single user, Rybin, whose request is still
        // pending; accepting it empties the list.
        StandIn.until(() -> status.getText().toString().startsWith("Найдено: 1"));
        await(p, text("Принять заявку")).performClick();
        StandIn.until(() -> status.getText().toString().equals("Пользователи не найдены."));
        assertTrue(StandIn.call(tok, "friends.get").toString().contains("" + y[0]));
    }

    @Test
    public void mentionButtonPicksAFriend() throws Exception {
        Object[] b = friend("Борис", "Иванов");
        friendsTab();
        // The Friends tab is opened only to fill Global.friends, which the mention picker then
        // reads.
        StandIn.until(() -> Global.friends.size() == 1);
        NewPostActivity np = Robolectric.buildActivity(NewPostActivity.class).setup().get();
        Activity sel = tap(np, v -> v.getId() == R.id.update_btn_add_mention);
        // Picks the first view tagged with a UserProfile, which is the only friend here.
        find(root(sel), v -> v.getTag() instanceof UserProfile).performClick();
        assertTrue(sel.isFinishing());
        // Hands the picker's result back to NewPostActivity as the framework would, since
        // Robolectric does not deliver results between activities built separately.
        shadowOf(np).receiveResult(sel.getIntent(), shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        // The mention is inserted as "[id" + uid + "|" + full name + "] ", with a trailing space.
        assertEquals("[id" + b[0] + "|Борис Иванов] ", ((TextView) np.findViewById(R.id.new_status_edit)).getText().toString());
    }

    @Test
    public void nameOrderPutsFirstHintsOnTopAndSortsTheRest() throws Exception {
        // The preference is saved before the tab is built so that the list reads the last-name
        // order when it loads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("friendsOrder", "lastname").commit();
        Object[] y = friend("Борис", "Яковлев"), a = friend("Яна", "Аксёнова");
        FriendsActivity f = friendsTab();
        // Waits for the "Важные" section label, which shows the hints section has been built.
        StandIn.until(() -> texts(f.allFriendsView).contains("Важные"));
        ListView l = (ListView) find(f.allFriendsView, v -> v instanceof ListView);
        List<Long> ids = new ArrayList<>();
        // Only positive item ids are collected, which drops rows whose id is 0 or below, such as
        // section labels.
        for (int i = 0; i < l.getCount(); i++) if (l.getItemIdAtPosition(i) > 0) ids.add(l.getItemIdAtPosition(i));
        long yi = (Integer) y[0], ai = (Integer) a[0];
        // Example: the hints section lists y then a, and the name-sorted part puts Аксёнова before
        // Яковлев, giving y, a, a, y.
        assertEquals(Arrays.asList(yi, ai, ai, yi), ids);
    }

    @Test
    public void pullToRefreshDropsAnUnfriendAndItsCacheRow() throws Exception {
        friend("Борис", "Иванов");
        Object[] c = friend("Вера", "Орлова");
        FriendsActivity f = friendsTab();
        StandIn.until(() -> texts(f.allFriendsView).contains("Вера Орлова"));
        // The unfriending happens on the server only, so only a refresh can remove Vera from the
        // screen.
        StandIn.call((String) c[1], "friends.delete", "uid", "" + me);
        f.allFriendsView.onRefresh();
        StandIn.until(() -> !texts(f.allFriendsView).contains("Вера Орлова"));
        assertTrue(texts(f.allFriendsView).contains("Борис Иванов"));
        // The cache must also shrink to the one remaining friend, not just the shown list.
        assertEquals(1, FriendsCache.get(f).length);
    }

    @Test
    public void acceptingARequestThatFailsShowsErrorAndTheButtonAgain() throws Exception {
        Object[] b = StandIn.user("Борис", "Иванов");
        StandIn.call((String) b[1], "friends.add", "uid", "" + me);
        ListView l = requests(friendsTab(), "Борис Иванов");
        // The profile is marked deleted after the request list has loaded, so only the accept call
        // that follows fails.
        StandIn.server.profile((Integer) b[0], "{\"deleted\":true}");
        View add = row(l, b).findViewById(R.id.friend_req_btn_add);
        add.performClick();
        StandIn.until(() -> toast().equals("Ошибка"));
        // After the failure, the accept button has to be visible and enabled again so the user can
        // retry.
        assertTrue(add.isShown() && add.isEnabled());
    }

    @Test
    public void addFriendRepliesAcceptedAlreadySentAndDisallowed() throws Exception {
        Object[] asked = StandIn.user("Борис", "Иванов"), sent = StandIn.user("Вера", "Орлова"), blocks = StandIn.user("Глеб", "Титов");
        StandIn.call((String) asked[1], "friends.add", "uid", "" + me);
        StandIn.call(tok, "friends.add", "uid", "" + sent[0]);
        Object[][] us = {asked, sent, blocks};
        String[] names = {"Борис Иванов", "Вера Орлова", "Глеб Титов"};
        String[] want = {"Заявка принята, вы теперь друзья", "Вы уже отправили заявку этому пользователю", "Пользователь запретил отправлять ему заявки"};
        for (int i = 0; i < 3; i++) {
            AlertDialog dlg = addFriendDialog(profile(us[i]), names[i]);
            // The block is applied after the dialog opens, so the profile still loads normally and
            // only the request is refused.
            if (i == 2) StandIn.server.profile((Integer) blocks[0], "{\"blocked\":[" + me + "]}");
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // t is copied to a final local so the lambda below can capture this pass's expected
            // toast.
            String t = want[i];
            StandIn.until(() -> t.equals(toast()));
        }
        // In the first case, where the other user had already asked, the add turned into a
        // friendship on the server.
        assertTrue(StandIn.call(tok, "friends.get").toString().contains("" + asked[0]));
    }

    @Test
    public void peopleManagerCancelsDeclinesIgnoresTapsWhileBusyAndReportsNothingFoundAndNoLogin() throws Exception {
        Object[] x = StandIn.user("Евстафий", "Лапин"), y = StandIn.user("Евстафий", "Рыбин");
        // x holds an outgoing request from the current user and y has sent one to the current
        // user, so the two rows offer cancel and decline.
        StandIn.call(tok, "friends.add", "uid", "" + x[0]);
        StandIn.call((String) y[1], "friends.add", "uid", "" + me);
        LegacyPeopleActivity p = Robolectric.buildActivity(LegacyPeopleActivity.class).setup().get();
        TextView status = p.findViewById(0x7e030003);
        ((TextView) p.findViewById(0x7e030001)).setText("евстафий");
        p.findViewById(0x7e030005).performClick();
        StandIn.until(() -> status.getText().toString().startsWith("Найдено: 2"));
        await(p, text("Отменить заявку")).performClick();
        // This tap comes while the cancel is still running; the server check below proves it was
        // ignored, because y's request is still there.
        find(root(p), text("Отклонить заявку")).performClick(); // ignored: the cancel is still running
        StandIn.until(() -> find(root(p), text("Ваша заявка отправлена")) == null);
        assertTrue(StandIn.call(tok, "friends.getRequests").toString().contains("" + y[0]));
        await(p, text("Отклонить заявку")).performClick();
        StandIn.until(() -> find(root(p), text("Отклонить заявку")) == null);
        // Both incoming and outgoing request lists must be empty once the cancel and the decline
        // have both finished.
        assertEquals("[]", StandIn.call(tok, "friends.getRequests").toString());
        assertEquals("[]", StandIn.call(tok, "friends.getRequests", "out", "1").toString());
        ((TextView) p.findViewById(0x7e030001)).setText("щщщщ");
        p.findViewById(0x7e030005).performClick();
        StandIn.until(() -> status.getText().toString().equals("Пользователи не найдены."));
        // With no token, a search must report "Сначала войдите в аккаунт." instead of calling the
        // server.
        Global.accessToken = null;
        p.findViewById(0x7e030005).performClick();
        StandIn.until(() -> status.getText().toString().equals("Сначала войдите в аккаунт."));
    }
}
