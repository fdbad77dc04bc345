/*
 * Drives the Messages screens under Robolectric against the server reached through StandIn. Each
 * test logs in Анна, has Борис (and sometimes Вера) send messages through StandIn.call, then opens
 * the Messages tab or a chat via tapDialog. It checks the views, the Message objects in the chat's
 * private messages vector, and what the server returns. Helpers walk view trees, read private
 * fields through ReflectionHelpers, and hand results from started screens back with receiveResult.
 * longPoll and sendPhoto start LongPollService and UploaderService from the intents the app
 * queues. setUp and tearDown clear the static state these screens share between tests.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.cache.DialogsCache;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
    /**
     * me is Анна's user id from StandIn.login and myToken her access token; bob is the Object[]
     * from StandIn.user, whose element 0 the tests cast to Integer as his id and element 1 to
     * String as his token.
     */
    int me;
    String myToken;
    Object[] bob;

    /**
     * Collects the text of every TextView under v, depth first, one per line, with children in
     * index order, so a string's position follows layout order;
     * messagesTabListsConversationsNewestFirst compares positions with indexOf.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.fresh();
        // These statics outlive any one activity and would carry the previous test's
        // conversations, open chat or upload into this one.
        DialogsActivity.dialogs = null;
        LongPollService.cachedDialogs.clear();
        ChatActivity.activeUserID = -1;
        UploaderService.currentInstance = null;
        me = StandIn.login("Анна", "Петрова");
        // Read right after login so it holds Анна's token, used later to call the server as her.
        myToken = Global.accessToken;
        bob = StandIn.user("Борис", "Иванов");
    }

    /**
     * Builds MainActivity, switches its tab bar to index 1 and returns the activity kept under id
     * "a1", cast to DialogsActivity; the cast fails if that id holds another type.
     */
    DialogsActivity messagesTab() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.tabbar.setCurrentTab(1, false);
        return (DialogsActivity) m.getLocalActivityManager().getActivity("a1");
    }

    @Test
    public void messagesTabListsConversationsNewestFirst() throws Exception {
        Object[] cat = StandIn.user("Вера", "Котова");
        // Борис writes first and Вера second, so Вера's conversation is the newer one.
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет от Бориса");
        StandIn.call((String) cat[1], "messages.send", "uid", "" + me, "message", "привет от Веры");
        DialogsActivity d = messagesTab();
        StandIn.until(() -> texts(d.getWindow().getDecorView()).contains("привет от Бориса"));
        String t = texts(d.getWindow().getDecorView());
        // Вера wrote last, so her name must appear earlier in the top-down text.
        assertTrue(t.indexOf("Вера Котова") < t.indexOf("Борис Иванов"));
        // The cache fills after the list loads, so wait until it holds both conversations before
        // removing one.
        StandIn.until(() -> DialogsCache.get(d).length == 2);
        // Removing Вера's conversation leaves Борис as the only entry and therefore also the
        // first.
        DialogsCache.remove((Integer) cat[0], 0, d);
        assertEquals("Борис Иванов", DialogsCache.get(d)[0].profile.fullName);
        assertEquals(1, DialogsCache.get(d).length);
    }

    /**
     * Depth-first search for the first ListView under v; returns null when there is none, so
     * callers that use the result assume the screen has a list.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { ListView l = listIn(((ViewGroup) v).getChildAt(i)); if (l != null) return l; }
        return null;
    }

    /**
     * Copies the chat's messages without service messages, so sizes and first/last elements count
     * only real bubbles; the result is a new Vector, which is why tests call shown again on each
     * poll instead of keeping one.
     */
    @SuppressWarnings("unchecked")
    static Vector<Message> shown(ChatActivity c) {
        Vector<Message> r = new Vector<>();
        for (Message m : (Vector<Message>) ReflectionHelpers.getField(c, "messages")) if (!m.isServiceMessage) r.add(m);
        return r;
    }

    /** Taps the conversation at pos on the Messages tab and opens the chat it starts. */
    ChatActivity tapDialog(int pos) throws Exception {
        DialogsActivity d = messagesTab();
        ListView l = listIn(d.getWindow().getDecorView());
        // Waits until the shared dialogs list has a row at pos and a row view with
        // dialogs_user_name exists, so the adapter can build the row to click.
        StandIn.until(() -> DialogsActivity.dialogs != null && DialogsActivity.dialogs.size() > pos && d.findViewById(R.id.dialogs_user_name) != null);
        // Adapter positions count header views first: with one header, pos 0 becomes position 1.
        int p = pos + l.getHeaderViewsCount();
        l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        // The click only queues an intent; the chat is then built from that intent by hand.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    @Test
    public void chatShowsHistoryAndPagesBack() throws Exception {
        // 25 messages span two pages: the chat first shows the newest 20, then the other 5 after
        // load-more.
        for (int i = 1; i <= 25; i++) StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "сообщение " + i);
        ChatActivity c = tapDialog(0);
        // The first page ends with the newest message, сообщение 25.
        StandIn.until(() -> shown(c).size() == 20);
        assertEquals("сообщение 25", shown(c).lastElement().text);
        int last = shown(c).lastElement().id;
        // Element 1 of the getById reply is the message; read_state 1 shows that opening the chat
        // marked the newest message read on the server.
        StandIn.until(() -> ((JSONArray) StandIn.call(myToken, "messages.getById", "mid", "" + last)).getJSONObject(1).getInt("read_state") == 1);
        View more = ReflectionHelpers.getField(c, "loadMoreBtn");
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // After the second page all 25 are shown with the oldest first, and with no history left
        // the button hides.
        StandIn.until(() -> shown(c).size() == 25);
        assertEquals("сообщение 1", shown(c).firstElement().text);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void sentMessageTakesTheServersId() throws Exception {
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        EditText edit = c.findViewById(R.id.chat_msg_edit);
        // Whitespace-only text is not sent: the field keeps it and no bubble is added.
        edit.setText("   ");
        c.findViewById(R.id.chat_send_btn).performClick();
        assertEquals("   ", edit.getText().toString());
        assertEquals(1, shown(c).size());
        edit.setText("как дела?");
        c.findViewById(R.id.chat_send_btn).performClick();
        // A real send clears the field at once and adds the bubble with a negative id before the
        // server answers.
        assertEquals("", edit.getText().toString());
        Message m = shown(c).lastElement();
        assertTrue(m.id < 0);
        // The server's id is written into the same Message object, which is why the test keeps m
        // and polls its id.
        StandIn.until(() -> m.id > 0);
        // getHistory's element 0 is the count and element 1 the newest message, which must carry
        // the id the chat adopted.
        JSONArray h = (JSONArray) StandIn.call((String) bob[1], "messages.getHistory", "uid", "" + me);
        assertEquals(m.id, h.getJSONObject(1).getInt("mid"));
        assertEquals("как дела?", h.getJSONObject(1).getString("body"));
    }

    /**
     * Holds the LongPollService that longPoll started so tearDown can destroy it; stays null in
     * tests that never start one.
     */
    LongPollService poll;

    @After
    public void tearDown() throws Exception {
        if (poll != null) poll.onDestroy();
        // An upload thread still running would clear the next test's UploaderService.currentInstance.
        StandIn.until(() -> UploaderService.currentInstance == null);
    }

    /** The network comes up: the app starts its long poll, which is then run as the system would. */
    LongPollService longPoll() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The connectivity broadcast makes the app start its long poll, and idling the main looper
        // delivers it.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // Other services may be queued first, so intents are skipped until LongPollService's; if
        // it never started, i becomes null and this throws.
        do i = shadowOf(app).getNextStartedService(); while (!i.getComponent().getClassName().equals(LongPollService.class.getName()));
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; the instance is also
        // stored in poll for tearDown.
        return poll = Robolectric.buildService(LongPollService.class, i).create().startCommand(0, 1).get();
    }

    /**
     * True when the chat title holds an ImageSpan, which the tests read as the peer's online mark;
     * plain unspanned text counts as no mark.
     */
    static boolean onlineMark(ChatActivity c) {
        TextView t = c.findViewById(R.id.title_text_view);
        return t.getText() instanceof android.text.Spanned && ((android.text.Spanned) t.getText()).getSpans(0, t.length(), android.text.style.ImageSpan.class).length > 0;
    }

    @Test
    public void typingPresenceAndReadMarksArriveLive() throws Exception {
        // Both sides add each other, so they are friends before presence is checked.
        StandIn.call(myToken, "friends.add", "uid", "" + bob[0]);
        StandIn.call((String) bob[1], "friends.add", "uid", "" + me);
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        longPoll();
        StandIn.until(() -> LongPollService.longPollRunning);
        // Борис typing to Анна should show the typing view with his name in its child 2.
        StandIn.call((String) bob[1], "messages.setActivity", "uid", "" + me);
        LinearLayout tv = ReflectionHelpers.getField(c, "typingView");
        StandIn.until(() -> tv.getVisibility() == View.VISIBLE && ((TextView) tv.getChildAt(2)).getText().toString().contains("Борис"));
        // Marking Борис idle on the server should remove the online mark, and his next message
        // should bring it back.
        StandIn.server.idle((Integer) bob[0]);
        StandIn.until(() -> !onlineMark(c));
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "я тут");
        StandIn.until(() -> shown(c).size() == 2 && onlineMark(c));
        assertEquals("я тут", shown(c).lastElement().text);
        EditText edit = c.findViewById(R.id.chat_msg_edit);
        edit.setText("вижу");
        c.findViewById(R.id.chat_send_btn).performClick();
        Message m = shown(c).lastElement();
        StandIn.until(() -> m.id > 0);
        // Борис reading the reply reaches the chat through the long poll and sets readState on the
        // same Message.
        StandIn.call((String) bob[1], "messages.markAsRead", "mids", "" + m.id);
        StandIn.until(() -> m.readState);
        assertEquals(3, shown(c).size());
        // No notification with id 1 is posted for messages in the chat that is open.
        assertNull(shadowOf((android.app.NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1));
        // Deleted elsewhere: it leaves the open chat and the kept history that reopening shows.
        Message gone = shown(c).get(1);
        StandIn.call(myToken, "messages.delete", "mids", "" + gone.id);
        StandIn.until(() -> shown(c).size() == 2);
        // Reopening from the same intent loads the history again, and the deleted id must not come
        // back.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, c.getIntent()).setup().get();
        assertTrue(shown(again).stream().noneMatch(x -> x.id == gone.id));
    }

    /**
     * Pops the next activity intent the application started, or null when none is queued.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps (or long-presses) the bubble of m in the chat. */
    static void tap(ChatActivity c, Message m, boolean longPress) {
        ListView l = listIn(c.getWindow().getDecorView());
        // The index is taken in the full messages vector, service messages included, plus the
        // header views, matching the adapter's row positions.
        @SuppressWarnings("unchecked") int p = ((Vector<Message>) ReflectionHelpers.getField(c, "messages")).indexOf(m) + l.getHeaderViewsCount();
        View v = l.getAdapter().getView(p, null, l);
        // A long press calls the item long-click listener directly with the same view and
        // position.
        if (longPress) l.getOnItemLongClickListener().onItemLongClick(l, v, p, p);
        else l.performItemClick(v, p, p);
    }

    @Test
    public void groupChatMembersAndWhoIsTyping() throws Exception {
        Object[] cat = StandIn.user("Вера", "Котова");
        // addChat returns the chat id for a conversation whose members are Борис, Анна and Вера.
        int chat = StandIn.server.addChat("Поход", (Integer) bob[0], me, (Integer) cat[0]);
        StandIn.call((String) bob[1], "messages.send", "chat_id", "" + chat, "message", "идём в субботу");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        // The members button is taken as the last child of the title bar that holds
        // title_photo_frame.
        ViewGroup title = (ViewGroup) c.findViewById(R.id.title_photo_frame).getParent();
        title.getChildAt(title.getChildCount() - 1).performClick();
        UserListActivity u = Robolectric.buildActivity(UserListActivity.class, next()).setup().get();
        StandIn.until(() -> texts(u.getWindow().getDecorView()).contains("Вера Котова"));
        String t = texts(u.getWindow().getDecorView());
        assertTrue(t, t.contains("Борис Иванов") && t.contains("Анна Петрова"));
        longPoll();
        StandIn.until(() -> LongPollService.longPollRunning);
        // A group chat is addressed as 2000000000 plus the chat id, so this marks Борис as typing
        // in the group.
        StandIn.call((String) bob[1], "messages.setActivity", "uid", "" + (2000000000 + chat));
        StandIn.call((String) cat[1], "messages.setActivity", "uid", "" + (2000000000 + chat));
        LinearLayout tv = ReflectionHelpers.getField(c, "typingView");
        // Both typists are named in one line, Борис first since he started typing first.
        StandIn.until(() -> ((TextView) tv.getChildAt(2)).getText().toString().equals("Борис Иванов и Вера Котова набирают сообщение…"));
        assertEquals(View.VISIBLE, tv.getVisibility());
    }

    @Test
    public void copyViewAndDeleteAMessage() throws Exception {
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "первое");
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "второе");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 2);
        Message first = shown(c).firstElement();
        tap(c, first, true);
        // Item 0 of the long-press menu copies the text to the clipboard and shows the text_copied
        // toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("первое", ((android.text.ClipboardManager) c.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(c.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
        // A plain tap opens MessageViewActivity showing the text and the sender's name.
        tap(c, first, false);
        Intent i = next();
        MessageViewActivity v = Robolectric.buildActivity(MessageViewActivity.class, i).setup().get();
        assertEquals("первое", ((TextView) v.findViewById(R.id.wall_view_post)).getText().toString());
        assertEquals("Борис Иванов", ((TextView) v.findViewById(R.id.wall_view_poster_name)).getText().toString());
        // Deleting from that view finishes it and removes the bubble.
        shadowOf(v).clickMenuItem(R.id.delete);
        StandIn.until(() -> v.isFinishing());
        StandIn.until(() -> shown(c).size() == 1);
        assertEquals("второе", shown(c).firstElement().text);
        // The delete affects only Анна's side: Борис still has 2 messages in history, Анна has 1.
        assertEquals(2, ((JSONArray) StandIn.call((String) bob[1], "messages.getHistory", "uid", "" + me)).getInt(0));
        assertEquals(1, ((JSONArray) StandIn.call(myToken, "messages.getHistory", "uid", "" + bob[0])).getInt(0));
    }

    @Test
    public void failedMessageIsResent() throws Exception {
        // A video in Анна's list gives the chat something to attach, so the resent message can be
        // checked for it.
        StandIn.video(myToken, "Поход", new byte[2000]);
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        // With nothing attached yet, menu item 3 opens the video list.
        Intent a = attach(c, 3);
        pickFirst(c, a, Robolectric.buildActivity(VideoListActivity.class, a).setup().get());
        // With Борис marked deleted, the send fails and the chat reports msg_not_sent.
        StandIn.server.profile((Integer) bob[0], "{\"deleted\":true}");
        EditText edit = c.findViewById(R.id.chat_msg_edit);
        edit.setText("ответ");
        c.findViewById(R.id.chat_send_btn).performClick();
        Message m = shown(c).lastElement();
        StandIn.until(() -> m.sendFailed);
        assertEquals(c.getString(R.string.msg_not_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Restored before the resend so the second attempt can succeed.
        StandIn.server.profile((Integer) bob[0], "{\"deleted\":false}");
        tap(c, m, false);
        Intent i = next();
        MessageViewActivity v = Robolectric.buildActivity(MessageViewActivity.class, i).setup().get();
        ViewGroup scroll = v.findViewById(R.id.wall_view_scroll);
        // The last child of the view's scroll is taken as the resend button; its result is handed
        // back to the chat below.
        scroll.getChildAt(scroll.getChildCount() - 1).performClick();
        shadowOf(c).receiveResult(i, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        // The failed bubble is dropped and a new Message with the same text and video is sent, so
        // Борис ends up with 2 messages.
        assertFalse(shown(c).contains(m));
        Message again = shown(c).lastElement();
        assertEquals("ответ", again.text);
        StandIn.until(() -> again.id > 0);
        assertEquals(2, ((JSONArray) StandIn.call((String) bob[1], "messages.getHistory", "uid", "" + me)).getInt(0));
        assertTrue(((JSONArray) StandIn.call((String) bob[1], "messages.getById", "mid", "" + again.id)).getJSONObject(1).toString().contains("\"title\":\"Поход\""));
    }

    @Test
    public void newMessageInBackgroundNotifiesAndOpensMessages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        longPoll();
        StandIn.until(() -> LongPollService.longPollRunning);
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "ты где?");
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        StandIn.until(() -> shadowOf(nm).getNotification(1) != null);
        android.app.Notification n = shadowOf(nm).getNotification(1);
        // The ticker shows the text of the incoming message.
        assertEquals("ты где?", String.valueOf(n.tickerText));
        // The number is the server's count of unread messages, on the Messages badge too, also after a dialog is read elsewhere.
        Object[] vera = StandIn.user("Вера", "Котова");
        StandIn.call((String) vera[1], "messages.send", "uid", "" + me, "message", "и я тут");
        // Two unread messages from two senders give the number 2.
        StandIn.until(() -> shadowOf(nm).getNotification(1).number == 2);
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "ау");
        StandIn.until(() -> "ау".equals(String.valueOf(shadowOf(nm).getNotification(1).tickerText)));
        // With three unread messages, the ticker shows the newest text and the number becomes 3.
        assertEquals(3, shadowOf(nm).getNotification(1).number);
        StandIn.until(() -> "3".equals(AccountJobsTest.badge(main, 1)));
        JSONArray h = (JSONArray) StandIn.call(myToken, "messages.getHistory", "uid", "" + bob[0]);
        // Marking history elements 1 and 2, Борис's two messages, read leaves only Вера's unread,
        // so the number drops to 1.
        StandIn.call(myToken, "messages.markAsRead", "mids", h.getJSONObject(1).getInt("mid") + "," + h.getJSONObject(2).getInt("mid"));
        StandIn.until(() -> shadowOf(nm).getNotification(1).number == 1);
        StandIn.until(() -> "1".equals(AccountJobsTest.badge(main, 1)));
        n = shadowOf(nm).getNotification(1);
        // The notification's intent opens MainActivity on tab 1, the Messages tab.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(1, m.tabbar.getCurrentTab());
    }

    /** Opens the attach menu (the paper clip, or the add button once something is attached), picks item and returns the screen it starts. */
    static Intent attach(ChatActivity c, int item) {
        com.syvitix.android.ui.MultiAttachView a = ReflectionHelpers.getField(c, "attachView");
        // Once something is attached, the add button inside the attach view opens the menu instead
        // of the paper clip.
        if (a.getNumAttachments() > 0) ((View) ReflectionHelpers.getField(a, "addBtn")).performClick();
        else c.findViewById(R.id.chat_photo_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns null when the chosen item opens another menu instead of a screen, the case that
        // sendPhoto handles.
        return next();
    }

    /** Taps the first row of the list on screen a, once it has one, and hands a's result back to the chat. */
    static void pickFirst(ChatActivity c, Intent i, android.app.Activity a) throws Exception {
        ListView l = listIn(a.getWindow().getDecorView());
        // Waits until the list has at least one data row beyond its headers and footers.
        StandIn.until(() -> l.getAdapter().getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount());
        // The first data row sits right after the header views.
        int p = l.getHeaderViewsCount();
        l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        shadowOf(c).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    @Test
    public void placeAudioVideoAndDocumentGoWithTheMessage() throws Exception {
        StandIn.track(myToken, "Кино", "Группа крови", new byte[3000]);
        StandIn.video(myToken, "Поход", new byte[2000]);
        // Uploads a one-part multipart body with boundary B holding plan.pdf, then docs.save
        // registers the returned file so the documents list has an entry.
        JSONObject up = new JSONObject(StandIn.post(((JSONObject) StandIn.call(myToken, "docs.getUploadServer")).getString("upload_url"),
                "multipart/form-data; boundary=\"B\"", "\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plan.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF\r\n--B--\r\n".getBytes()));
        StandIn.call(myToken, "docs.save", "file", up.getString("file"));
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        Intent i = attach(c, 1);
        SelectGeoPointActivity g = Robolectric.buildActivity(SelectGeoPointActivity.class, i).setup().get();
        ((TextView) g.findViewById(R.id.search_edit)).setText("55.75, 37.61");
        g.findViewById(R.id.btn_ok).performClick();
        shadowOf(c).receiveResult(i, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        c.findViewById(R.id.chat_photo_btn).performClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // With a place attached, the paper-clip menu has 4 items; it is dismissed unused.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        menu.dismiss();
        // In the menu used from here on, item 1 opens audio, 2 video and 3 documents.
        i = attach(c, 1);
        pickFirst(c, i, Robolectric.buildActivity(AudioListActivity.class, i).setup().get());
        i = attach(c, 2);
        pickFirst(c, i, Robolectric.buildActivity(VideoListActivity.class, i).setup().get());
        i = attach(c, 3);
        pickFirst(c, i, Robolectric.buildActivity(DocumentsActivity.class, i).setup().get());
        ((TextView) c.findViewById(R.id.chat_msg_edit)).setText("смотри");
        c.findViewById(R.id.chat_send_btn).performClick();
        Message m = shown(c).lastElement();
        // One count per attachment kind, set once for each of the four picked; slot 0 is the photo
        // count that photoIsUploadedThenSent checks, and it stays 0 here.
        assertArrayEquals(new int[]{0, 1, 1, 1, 0, 1, 0}, m.attachCount);
        StandIn.until(() -> m.id > 0);
        JSONObject got = ((JSONArray) StandIn.call((String) bob[1], "messages.getById", "mid", "" + m.id)).getJSONObject(1);
        String t = got.toString();
        assertTrue(t, t.contains("Группа крови") && t.contains("\"title\":\"Поход\"") && t.contains("plan.pdf"));
        assertEquals(55.75, got.getJSONObject("geo").getDouble("lat"), 1e-6);
    }

    /** Picks the file f from the gallery (or camera/gallery menu), types text, sends, and runs the upload service the chat starts. */
    static void sendPhoto(ChatActivity c, java.io.File f, String text) {
        Intent i = attach(c, 0);
        // If the gallery item opens a camera/gallery menu, attach returns null and item 1 of that
        // menu is chosen.
        if (i == null) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            i = next();
        }
        // The file is handed back as if the picker returned its uri with RESULT_OK.
        shadowOf(c).receiveResult(i, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        ((TextView) c.findViewById(R.id.chat_msg_edit)).setText(text);
        c.findViewById(R.id.chat_send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent s;
        // Queued intents are skipped until UploaderService's; the service is then created and
        // started by hand.
        do s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); while (!s.getComponent().getClassName().equals(UploaderService.class.getName()));
        Robolectric.buildService(UploaderService.class, s).create().startCommand(0, 1);
        // The short idle runs callbacks the upload posts; the upload may still finish later, which
        // the tests wait for.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void photoIsUploadedThenSent() throws Exception {
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        java.io.File f = java.io.File.createTempFile("pic", ".png");
        // A blank 40x30 PNG written to a temp file gives the upload real image bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        sendPhoto(c, f, "фото");
        StandIn.until(() -> shown(c).size() == 2 && shown(c).lastElement().id > 0);
        Message m = shown(c).lastElement();
        assertEquals(1, m.attachCount[0]);
        JSONObject got = ((JSONArray) StandIn.call((String) bob[1], "messages.getById", "mid", "" + m.id)).getJSONObject(1);
        assertEquals("фото", got.getString("body"));
        // The server's copy carries the caption as body and the photo as its first attachment.
        assertEquals("photo", got.getJSONArray("attachments").getJSONObject(0).getString("type"));
    }

    @Test
    public void photoUploadedAfterAChosenVideoGoesWithIt() throws Exception {
        StandIn.video(myToken, "Поход", new byte[2000]);
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        Intent i = attach(c, 3);
        pickFirst(c, i, Robolectric.buildActivity(VideoListActivity.class, i).setup().get());
        java.io.File f = java.io.File.createTempFile("pic", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        sendPhoto(c, f, "вот");
        StandIn.until(() -> shown(c).size() == 2 && shown(c).lastElement().id > 0);
        String t = ((JSONArray) StandIn.call((String) bob[1], "messages.getById", "mid", "" + shown(c).lastElement().id)).getJSONObject(1).toString();
        // The message sent after the upload carries both the video chosen earlier and the photo.
        assertTrue(t, t.contains("\"title\":\"Поход\"") && t.contains("\"type\":\"photo\""));
    }

    @Test
    public void failedPhotoUploadAsksAndNoGivesTheTextBack() throws Exception {
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        // The path cannot be read, so the upload fails and the chat asks with
        // uploading_photo_alert.
        sendPhoto(c, new java.io.File("/nonexistent/pic.png"), "фото");
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && c.getString(R.string.uploading_photo_alert).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Answering no cancels: the text goes back into the field, an upload_canceled toast
        // appears, and no bubble is added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("фото", ((TextView) c.findViewById(R.id.chat_msg_edit)).getText().toString());
        assertEquals(c.getString(R.string.upload_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shown(c).size());
    }

    @Test
    public void cachedConversationsShowFirstThenTheServers() throws Exception {
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "свежее");
        DialogEntry old = new DialogEntry();
        old.profile = new UserProfile();
        old.profile.uid = (Integer) bob[0];
        old.profile.fullName = "Борис Иванов";
        old.lastMessage = "из кэша";
        Vector<DialogEntry> v = new Vector<>();
        v.add(old);
        // Seeds the cache with an entry for Борис whose last message differs from the server's.
        DialogsCache.replace(v, RuntimeEnvironment.getApplication());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String host = prefs.getString("serverHost", null);
        // An unreachable host makes the load fail, so the cached list stays on screen and an
        // err_text toast appears.
        prefs.edit().putString("serverHost", "https://localhost:1").commit();
        DialogsActivity d = messagesTab();
        // dialogs set and loading false mean the failed attempt has finished.
        StandIn.until(() -> DialogsActivity.dialogs != null && !(Boolean) ReflectionHelpers.getField(d, "loading"));
        assertEquals(d.getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
        assertEquals("из кэша", DialogsActivity.dialogs.get(0).lastMessage);
        // After the host is restored, a refresh replaces the cached text with the server's and
        // writes it back to the cache.
        prefs.edit().putString("serverHost", host).commit();
        d.onRefresh();
        StandIn.until(() -> "свежее".equals(DialogsActivity.dialogs.get(0).lastMessage));
        assertEquals("свежее", DialogsCache.get(d)[0].lastMessage);
    }

    @Test
    public void emptyChatLastSeenAndOwnTypingOncePerFiveSeconds() throws Exception {
        // Борис's long-poll key lets the test read the events delivered to him.
        String key = ((JSONObject) StandIn.call((String) bob[1], "messages.getLongPollServer")).getString("key");
        StandIn.server.idle((Integer) bob[0]);
        // Opens the chat directly by peer id; with no history it shows msg_no_history.
        ChatActivity c = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_PEER_ID, (int) (Integer) bob[0]).putExtra(ChatActivity.EXTRA_TITLE, "Борис Иванов")).setup().get();
        TextView empty = ReflectionHelpers.getField(c, "emptyTextView");
        StandIn.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(c.getString(R.string.msg_no_history), empty.getText().toString());
        LinearLayout tv = ReflectionHelpers.getField(c, "typingView");
        // For an idle peer the typing line shows last_seen_m; formatting it with an empty time and
        // trimming gives the fixed prefix to compare.
        StandIn.until(() -> ((TextView) tv.getChildAt(2)).getText().toString().startsWith(c.getString(R.string.last_seen_m, "Борис", "").trim()));
        TextView edit = c.findViewById(R.id.chat_msg_edit);
        // Three edits in quick succession must produce a single typing event.
        edit.setText("п");
        edit.setText("пр");
        edit.setText("при");
        // Gives the typing request time to reach the server before the updates are read.
        Thread.sleep(1000);
        JSONArray u = new JSONObject(StandIn.post(StandIn.server.baseUrl() + "/im?act=a_check&key=" + key + "&ts=0&wait=0", "text/plain", new byte[0])).getJSONArray("updates");
        // Exactly one update, so the three edits were sent as one event.
        assertEquals(1, u.length());
        assertEquals("[61," + me + ",1]", u.get(0).toString());
    }

    @Test
    public void sendsGoOneAtATimeInOrder() throws Exception {
        StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "привет");
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 1);
        TextView edit = c.findViewById(R.id.chat_msg_edit);
        edit.setText("раз");
        c.findViewById(R.id.chat_send_btn).performClick();
        edit.setText("два");
        // The second send waits while the first is pending, so right after the clicks only "раз"
        // has a bubble.
        c.findViewById(R.id.chat_send_btn).performClick();
        assertEquals("раз", shown(c).lastElement().text);
        // History, newest first, shows "два" after "раз", so the sends went out one at a time in
        // order.
        StandIn.until(() -> shown(c).size() == 3 && shown(c).lastElement().id > 0);
        JSONArray h = (JSONArray) StandIn.call((String) bob[1], "messages.getHistory", "uid", "" + me);
        assertEquals("два", h.getJSONObject(1).getString("body"));
        assertEquals("раз", h.getJSONObject(2).getString("body"));
    }

    @Test
    public void networkFailuresAreReported() throws Exception {
        // 21 messages leave one for the load-more page after the first 20.
        for (int i = 1; i <= 21; i++) StandIn.call((String) bob[1], "messages.send", "uid", "" + me, "message", "сообщение " + i);
        ChatActivity c = tapDialog(0);
        StandIn.until(() -> shown(c).size() == 20);
        // Pointing serverHost at an unreachable port makes every later request fail.
        android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit().putString("serverHost", "https://localhost:1").commit();
        View more = ReflectionHelpers.getField(c, "loadMoreBtn");
        more.performClick();
        // After the failed page load the button shows again, along with the err_text toast.
        StandIn.until(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(c.getString(R.string.err_text), ShadowToast.getTextOfLatestToast());
        ((TextView) c.findViewById(R.id.chat_msg_edit)).setText("ответ");
        c.findViewById(R.id.chat_send_btn).performClick();
        Message m = shown(c).lastElement();
        StandIn.until(() -> m.sendFailed);
        // A failed send marks the Message sendFailed and shows the msg_error toast.
        assertEquals(c.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
        tap(c, shown(c).firstElement(), false);
        MessageViewActivity v = Robolectric.buildActivity(MessageViewActivity.class, next()).setup().get();
        // The delete fails too: the view stays open with an error toast and all 21 messages
        // remain.
        shadowOf(v).clickMenuItem(R.id.delete);
        StandIn.until(() -> c.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(v.isFinishing());
        assertEquals(21, shown(c).size());
    }
}
