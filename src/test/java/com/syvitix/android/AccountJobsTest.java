/*
 * Runs the app's account flows end to end under Robolectric. They cover first start and login,
 * stored logins, and sign-up with friend suggestions and the contacts-sync choice. They also cover
 * the sync writing friends into a local contacts provider, the welcome tour, settings and log-out,
 * About and Exit, a revoked login, long-poll badges and notifications, network changes and the
 * background service. Each next screen is built from the intent its predecessor started (next),
 * and results are handed back with back. tearDown destroys the services a test started and waits
 * for their threads, and exits turns the app's System.exit into an exception.
 */
package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Each service that service() starts is kept here, so tearDown can destroy it.
     */
    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Service threads that other test classes left running. */
    final java.util.Set<Thread> before = new java.util.HashSet<>();

    /**
     * Threads are recorded after StandIn.fresh, so tearDown waits only for threads that this test
     * started.
     */
    @Before
    public void setUp() { StandIn.fresh(); before.addAll(Thread.getAllStackTraces().keySet()); }

    /** Stops the services a test started, with their threads. */
    @After
    public void tearDown() throws Exception {
        // The MainActivity instance is cleared too, so the next test does not see this test's
        // activity.
        for (ServiceController<? extends Service> s : services) s.destroy();
        MainActivity.lastInstance = null;
        // This waits until no LongPoll or VKBackground thread is alive that was not already
        // running at setUp.
        StandIn.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && (t.getName().equals("LongPoll") || t.getName().equals("VKBackground"))));
    }

    /**
     * These are the preferences the tests read the session from: uid, sid, username and username1.
     * They are looked up anew on each call.
     */
    static SharedPreferences login() { return LegacyDeviceCompat.preferences(RuntimeEnvironment.getApplication(), null, 0); }

    /** The next screen of class cls that a asks for (waiting for it), built as Android would start it. */
    static <T extends Activity> ActivityController<T> next(Activity a, Class<T> cls) throws Exception {
        // Every started intent is drained, and the last one for cls is kept. Intents for other
        // screens are discarded. The one-element array lets the lambda store the match.
        Intent[] i = {null};
        StandIn.until(() -> {
            for (Intent n; (n = shadowOf(a).getNextStartedActivity()) != null; ) if (n.getComponent().getClassName().equals(cls.getName())) i[0] = n;
            return i[0] != null;
        });
        // setup takes the screen through create, start and resume, as a launch would.
        return Robolectric.buildActivity(cls, i[0]).setup();
    }

    /** Hands a's result to the screen that started it for a result, as Android does when a closes. */
    static void back(Activity from, Activity a) {
        // The result code and intent that a set are delivered to from's onActivityResult.
        shadowOf(from).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    <T extends Service> T service(Class<T> cls) {
        // The service is created and given one start command with flags 0 and start id 1.
        ServiceController<T> s = Robolectric.buildService(cls).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    /** The next service started by name (class or action), skipping others. */
    static Intent started(String name) {
        Intent i;
        // Services are consumed until one matches by action or by class name. The ones skipped are
        // gone for later calls, so the order of started() checks matters.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(name + " was not started");
    }

    static String badge(MainActivity m, int tab) {
        // The badge is read by reflection from element tab of the tabbar's tabs Vector.
        return ReflectionHelpers.getField(((java.util.Vector<?>) ReflectionHelpers.getField(m.tabbar, "tabs")).get(tab), "badge");
    }

    /** The message of the next dialog shown (not a progress dialog), which is then forgotten. */
    static String message() throws Exception {
        // Progress dialogs are waited past. The reset makes the next message() wait for a new
        // dialog.
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        String m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.reset();
        return m;
    }

    static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    interface Step { void run() throws Exception; }

    /** Runs r and waits for the System.exit that MainActivity.exitApp makes 500 ms later, which is turned into an exception. */
    @SuppressWarnings("removal")
    static void exits(Step r) throws Exception {
        AtomicBoolean exited = new AtomicBoolean();
        // The manager allows every permission except exit, which it records and throws as a
        // SecurityException so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) { }
            public void checkExit(int status) { exited.set(true); throw new SecurityException("exit " + status); }
        });
        try {
            r.run();
            StandIn.until(exited::get);
        } finally {
            // The 700 ms sleep outlasts the 500 ms exit delay. An exit still pending when r throws
            // therefore hits this manager before it is removed.
            Thread.sleep(700);
            System.setSecurityManager(null);
        }
    }

    static void logIn(AuthActivity a, String login, String password) {
        ((EditText) a.findViewById(R.id.auth_login)).setText(login);
        ((EditText) a.findViewById(R.id.auth_pass)).setText(password);
        a.findViewById(R.id.auth_btn).performClick();
    }

    // ---- [1, 109] first start: the login screen, then the tabs
    @Test
    public void firstStartAsksForLoginAndOpensTabs() throws Exception {
        // user returns {uid, sid, login}. u[0] is compared with the stored uid, u[1] serves as a
        // sid in other tests, and u[2] is typed as the login.
        Object[] u = StandIn.user("Анна", "Петрова");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthActivity a = next(m, AuthActivity.class).get();
        logIn(a, (String) u[2], "secret1");
        // The login screen closes on success. Its result is then handed to MainActivity, which
        // stores the session and fetches the name.
        StandIn.until(a::isFinishing);
        back(m, a);
        assertEquals(u[0], login().getInt("uid", 0));
        StandIn.until(() -> login().contains("username"));
        assertEquals("Анна", login().getString("username1", null));
        // The stored sid must work for a users.get call.
        StandIn.call(login().getString("sid", null), "users.get");
        // The first tab's activity, id a0, is the news feed.
        assertTrue(m.getLocalActivityManager().getActivity("a0") instanceof NewsfeedActivity);
    }

    @Test
    public void loginErrorsShowTheirMessagesAndLeavingQuits() throws Exception {
        Object[] u = StandIn.user("Анна", "Петрова");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AuthActivity a = next(c.get(), AuthActivity.class).get();
        logIn(a, (String) u[2], "wrong-password");
        // A wrong password and an empty one both get the same auth_error message.
        assertEquals(str(R.string.auth_error), message());
        logIn(a, (String) u[2], "");
        assertEquals(str(R.string.auth_error), message());
        // With serverHost pointed at an address the test expects to be unreachable, the correct
        // password gets the network error, and no sid is stored.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("serverHost", "https://localhost:1").commit();
        logIn(a, (String) u[2], "secret1");
        assertEquals(str(R.string.auth_error_network), message());
        assertFalse(login().contains("sid"));
        StandIn.start();
        // Leaving the login screen without logging in makes MainActivity exit the app once it
        // receives the result.
        a.onBackPressed();
        exits(() -> back(c.get(), a));
        assertTrue(c.get().isFinishing());
    }

    // ---- [2] start with a stored login
    @Test
    public void storedLoginOpensTabsAndFetchesProfile() throws Exception {
        int uid = StandIn.login("Иван", "Сидоров");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.until(() -> login().contains("username"));
        assertEquals("Иван", login().getString("username1", null));
        Intent i;
        while ((i = shadowOf(m).getNextStartedActivity()) != null) assertNotEquals(AuthActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(uid, Global.uid);
    }

    @Test
    public void cachedProfileIsRefreshedAndStartsLongPoll() throws Exception {
        StandIn.login("Иван", "Сидоров");
        // A stale cached name must be replaced by a fresh fetch once the app starts.
        login().edit().putString("username", "Старое имя").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.until(() -> !"Старое имя".equals(login().getString("username", null)));
        started(LongPollService.class.getName());
    }

    // ---- [3, 5, 6] sign-up, friend suggestions, contacts-sync choice
    /** The phone's contacts: raw contacts and their data rows (seen joined with their raw contact), as the system's provider keeps them. */
    public static class Contacts extends ContentProvider {
        /**
         * The database is static, so test helpers read the same in-memory database that the
         * provider writes.
         */
        static SQLiteDatabase db;
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT, sourceid TEXT)");
            db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            // Queries on data see each row joined with its raw contact's contact_id, account_type
            // and account_name.
            db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id, r.account_type, r.account_name FROM data_rows d JOIN raw_contacts r ON r._id = d.raw_contact_id");
            return true;
        }
        /** raw_contacts, data, data/phones or data/<id>. */
        static String[] where(Uri uri, String selection) {
            List<String> p = uri.getPathSegments();
            // Examples: data/phones becomes table data filtered to phone rows, and raw_contacts/5
            // becomes table raw_contacts with _id = 5. A caller's selection is ANDed on in
            // parentheses, and with one segment it is used as is.
            String w = p.size() < 2 ? null : p.get(1).equals("phones") ? "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" : "_id = " + Long.parseLong(p.get(1));
            return new String[]{p.get(0), w == null ? selection : selection == null ? w : w + " AND (" + selection + ")"};
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] t = where(uri, selection);
            return db.query(t[0], projection, t[1], args, null, null, order);
        }
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts for data go into the data_rows table behind the view, and every other insert
            // goes into raw_contacts. The new row id is appended to the uri.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0).equals("data") ? "data_rows" : "raw_contacts", null, values));
        }
        public int delete(Uri uri, String selection, String[] args) {
            // Every delete applies to raw_contacts whatever the uri is. Afterwards, data rows
            // whose raw contact is gone are removed.
            int n = db.delete("raw_contacts", selection, args);
            db.execSQL("DELETE FROM data_rows WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
            return n;
        }
        public String getType(Uri uri) { return null; }
        /**
         * Updates change nothing and report 0 rows.
         */
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /** A contact of the phone: raw contact id (of contact contactId) of account type, with a mobile number. */
        static void add(long id, long contactId, String type, String phone) {
            db.execSQL("INSERT INTO raw_contacts (_id, contact_id, account_type) VALUES (?, ?, ?)", new Object[]{id, contactId, type});
            db.execSQL("INSERT INTO data_rows (raw_contact_id, mimetype, data1, data2) VALUES (?, ?, ?, ?)", new Object[]{id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE});
        }

        /** uid (data1) of each profile row that the sync wrote, by the row's id. */
        static Map<Long, Integer> profiles() {
            Map<Long, Integer> r = new HashMap<>();
            // Only rows with the profile mimetype under the app's own account type are counted.
            try (Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ? AND account_type = ?", new String[]{ContactsSyncService.PROFILE_MIMETYPE, "com.syvitix.account"})) {
                while (c.moveToNext()) r.put(c.getLong(0), c.getInt(1));
            }
            return r;
        }
    }

    /**
     * This fills JoinActivity's first page (name, female gender) and its second page (phone,
     * password), then submits.
     */
    static JoinActivity fillNameAndPhone(AuthActivity a, String phone, String password) throws Exception {
        a.findViewById(R.id.reg_btn).performClick();
        JoinActivity j = next(a, JoinActivity.class).get();
        ((EditText) j.findViewById(R.id.join_firstname)).setText("Вера");
        ((EditText) j.findViewById(R.id.join_lastname)).setText("Новикова");
        j.findViewById(R.id.join_gender_f).performClick();
        j.findViewById(R.id.join_continue_btn).performClick();
        ((EditText) j.findViewById(R.id.join_phone)).setText(phone);
        ((EditText) j.findViewById(R.id.join_password)).setText(password);
        j.findViewById(R.id.join_btn_continue_2).performClick();
        return j;
    }

    @Test
    public void signUpThenSuggestedFriendsThenSyncChoice() throws Exception {
        Object[] friend = StandIn.user("Борис", "Иванов");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The friend's number is on raw contact 7 (of contact 3); raw contact 3, the app's own synced one, is left out.
        Contacts.add(7, 3, "com.google", (String) friend[2]);
        Contacts.add(3, 7, "com.syvitix.account", "+79000000001");
        // A random number keeps this sign-up from reusing a phone that is already registered.
        String phone = "+7911" + (1000000 + (int) (Math.random() * 8999999));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthActivity a = next(m, AuthActivity.class).get();
        JoinActivity j = fillNameAndPhone(a, phone, "newpass1");
        ViewFlipper pages = j.findViewById(R.id.join_flipper);
        // Page 2 of the flipper is the SMS-code page.
        StandIn.until(() -> pages.getDisplayedChild() == 2);
        ((EditText) j.findViewById(R.id.join_sms_code)).setText(StandIn.server.lastCode(phone));
        j.findViewById(R.id.join_sms_btn_ok).performClick();
        StandIn.until(j::isFinishing);
        back(a, j);
        StandIn.until(a::isFinishing);
        back(m, a);
        SuggestFriendsActivity s = next(m, SuggestFriendsActivity.class).get();
        // The friend whose number the phone's contacts hold is the only suggestion.
        StandIn.until(() -> s.users.size() == 1);
        // The first row after the headers is the friend, and btn_ok sends the friend requests.
        s.list.performItemClick(null, s.list.getHeaderViewsCount(), 0);
        s.findViewById(R.id.btn_ok).performClick();
        StandIn.until(s::isFinishing);
        // The new user's uid must appear among the friend's incoming requests.
        assertTrue(StandIn.call((String) friend[1], "friends.getRequests").toString().contains("" + Global.uid));
        back(m, s);
        WelcomeActivity w = next(m, WelcomeActivity.class).get();
        ViewFlipper wp = w.findViewById(R.id.welcome_flipper);
        // After sign-up, the welcome screen opens on its last page, the sync choice.
        assertEquals(wp.getChildCount() - 1, wp.getDisplayedChild());
        chooseSync(w, R.id.welcome_sync1);
        // Choosing to sync adds exactly one account of the app's type.
        assertEquals(1, AccountManager.get(w).getAccountsByType("com.syvitix.account").length);
        back(m, w);
        // After the welcome screen, MainActivity is left on tab 1.
        assertEquals(1, m.tabbar.getCurrentTab());
    }

    /** Makes first last a friend of the logged-in user, with that mobile number in the profile; returns the friend's uid. */
    static int friend(String first, String last, String mobile) throws Exception {
        Object[] f = StandIn.user(first, last);
        // The profile gets the mobile number, and friends.add in both directions makes the
        // friendship mutual.
        StandIn.server.profile((Integer) f[0], "{\"mobile_phone\": \"" + mobile + "\"}");
        StandIn.call(Global.accessToken, "friends.add", "uid", "" + f[0]);
        StandIn.call((String) f[1], "friends.add", "uid", "" + Global.uid);
        return (Integer) f[0];
    }

    /** Chooses row (welcome_sync1..3) on the sync page and goes on. */
    static void chooseSync(WelcomeActivity w, int row) {
        w.findViewById(row).performClick();
        w.findViewById(R.id.welcome_btn_next).performClick();
        assertTrue(w.isFinishing());
    }

    /** The system's part: the sync that the app asked for runs through the adapter that the manifest declares, as the sync manager binds it. */
    void sync() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Account a = AccountManager.get(c).getAccountsByType("com.syvitix.account")[0];
        ShadowContentResolver.Status st = ShadowContentResolver.getStatus(a, ContactsContract.AUTHORITY);
        // A sync must have been requested. The count is then zeroed, so the next sync() call needs
        // a new request.
        assertTrue(st.syncRequests > 0);
        st.syncRequests = 0;
        // The app's sync adapter service is found through the SyncAdapter intent filter, as the
        // system would find it.
        ResolveInfo r = c.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(c.getPackageName()), 0).get(0);
        Service s = service(Class.forName(r.serviceInfo.name).asSubclass(Service.class));
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.content.SyncResult[] end = {null};
        // The binder calls are made with the system uid, and the test waits up to 30 s for
        // onFinished.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        android.content.ISyncAdapter.Stub.asInterface(s.onBind(new Intent("android.content.SyncAdapter"))).startSync(new android.content.ISyncContext.Stub() {
            public void sendHeartbeat() {}
            public void onFinished(android.content.SyncResult result) { end[0] = result; done.countDown(); }
        }, ContactsContract.AUTHORITY, a, new Bundle());
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
        org.robolectric.shadows.ShadowBinder.reset();
        // A finished sync that reports an error fails the test, with the result's text as the
        // message.
        assertFalse(end[0].toString(), end[0].hasError());
    }

    // [6] The sync choice adds the app's account; the sync writes the friends, and the contacts app opens a friend's row in WallActivity.
    @Test
    public void syncAllFriendsThenOpenAFriendFromContacts() throws Exception {
        StandIn.login("Анна", "Петрова");
        int boris = friend("Борис", "Иванов", "+79001112233");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, new Intent("syncsettings")).setup().get();
        assertEquals(View.GONE, w.findViewById(R.id.textView6).getVisibility());
        chooseSync(w, R.id.welcome_sync1);
        sync();
        Map<Long, Integer> rows = Contacts.profiles();
        // Exactly one profile row is written, and it belongs to the friend.
        assertEquals(Map.of(rows.keySet().iterator().next(), boris), rows);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rows.keySet().iterator().next()), ContactsSyncService.PROFILE_MIMETYPE);
        // The manifest routes viewing that row's mimetype to WallActivity.
        assertEquals(WallActivity.class.getName(), w.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, view).setup().get();
        StandIn.until(() -> "Борис Иванов".equals(((android.widget.TextView) wall.getWindow().getDecorView().findViewById(R.id.profile_name)).getText().toString()));
    }

    // [6] "Only existing contacts" writes the friends whose number the phone has; "no sync", chosen from the settings, removes them.
    @Test
    public void syncOnlyExistingContactsThenNoSyncFromSettings() throws Exception {
        StandIn.login("Анна", "Петрова");
        int boris = friend("Борис", "Иванов", "+79001112233");
        friend("Вера", "Котова", "+79004445566");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The phone holds the first friend's number with spaces, brackets and dashes, so matching
        // has to ignore that formatting. The second friend's number is not on the phone.
        Contacts.add(1, 1, null, "+7 (900) 111-22-33");
        chooseSync(Robolectric.buildActivity(WelcomeActivity.class, new Intent("syncsettings")).setup().get(), R.id.welcome_sync2);
        sync();
        // Only the friend whose number the phone holds is written.
        assertEquals(List.of(boris), new ArrayList<>(Contacts.profiles().values()));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findPreference("sync").performClick(s.getPreferenceScreen());
        WelcomeActivity w = next(s, WelcomeActivity.class).get();
        // Reopening the choice from settings shows the saved option 2.
        assertTrue(((android.widget.RadioButton) w.findViewById(R.id.welcome_sync_opt2)).isChecked());
        chooseSync(w, R.id.welcome_sync3);
        Account a = AccountManager.get(s).getAccountsByType("com.syvitix.account")[0];
        // Choosing no sync turns automatic sync off. A requested sync still runs, removes the
        // profile rows and leaves the phone's own raw contact.
        assertFalse(ContentResolver.getSyncAutomatically(a, ContactsContract.AUTHORITY));
        sync();
        assertEquals(0, Contacts.profiles().size());
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(Contacts.db, "raw_contacts"));
    }

    @Test
    public void joinPagesCheckTheirInput() throws Exception {
        // The taken user's login, a phone number, triggers the phone-in-use error.
        Object[] taken = StandIn.user("Занят", "Номер");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthActivity a = next(m, AuthActivity.class).get();
        a.findViewById(R.id.reg_btn).performClick();
        JoinActivity j = next(a, JoinActivity.class).get();
        ViewFlipper pages = j.findViewById(R.id.join_flipper);
        j.findViewById(R.id.join_continue_btn).performClick();
        // An empty first name keeps the user on page 0 with focus on that field.
        assertTrue(j.findViewById(R.id.join_firstname).isFocused());
        ((EditText) j.findViewById(R.id.join_firstname)).setText("Вера");
        ((EditText) j.findViewById(R.id.join_lastname)).setText("Новикова");
        j.findViewById(R.id.join_continue_btn).performClick();
        // With no gender chosen, a toast appears and the flipper stays on page 0.
        assertEquals(str(R.string.reg_gender), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages.getDisplayedChild());
        // This opens a new JoinActivity from the same login screen.
        j = fillNameAndPhone(a, (String) taken[2], "newpass1");
        assertEquals(str(R.string.reg_error_phone_in_use), message());
        String phone = "+7912" + (1000000 + (int) (Math.random() * 8999999));
        ((EditText) j.findViewById(R.id.join_phone)).setText(phone);
        ((EditText) j.findViewById(R.id.join_password)).setText("123");
        j.findViewById(R.id.join_btn_continue_2).performClick();
        ViewFlipper p1 = j.findViewById(R.id.join_flipper);
        StandIn.until(() -> p1.getDisplayedChild() == 2);
        ((EditText) j.findViewById(R.id.join_sms_code)).setText("0");
        j.findViewById(R.id.join_sms_btn_ok).performClick();
        // A wrong SMS code is rejected. The right code is then accepted, but the three-character
        // password is refused, and the screen stays open.
        assertEquals(str(R.string.reg_error_sms_code), message());
        ((EditText) j.findViewById(R.id.join_sms_code)).setText(StandIn.server.lastCode(phone));
        j.findViewById(R.id.join_sms_btn_ok).performClick();
        assertEquals(str(R.string.reg_error_password), message());
        assertFalse(j.isFinishing());
    }

    // ---- [4] the welcome tour
    @Test
    public void welcomeTourOncePerUserAndVersion() throws Exception {
        StandIn.login("Анна", "Петрова");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        WelcomeActivity w = next(m, WelcomeActivity.class).get();
        ViewFlipper pages = w.findViewById(R.id.welcome_flipper);
        // One click per page steps through the tour and finishes it.
        for (int i = 0; i < pages.getChildCount(); i++) w.findViewById(R.id.welcome_btn_next).performClick();
        assertTrue(w.isFinishing());
        // After StandIn.fresh, the same user is not shown the tour again, while a different user
        // is.
        StandIn.fresh();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i;
        while ((i = shadowOf(again).getNextStartedActivity()) != null) assertNotEquals(WelcomeActivity.class.getName(), i.getComponent().getClassName());
        StandIn.fresh();
        StandIn.login("Другой", "Пользователь");
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), WelcomeActivity.class);
    }

    // ---- [7, 8] settings: read back on return, the server setting, log out
    @Test
    public void settingsAreReadBackOnReturnAndLogOutAsksForLogin() throws Exception {
        StandIn.login("Анна", "Петрова");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(c.get()).clickMenuItem(R.id.main_menu_settings);
        SettingsActivity s = next(c.get(), SettingsActivity.class).get();
        ((ListPreference) s.findPreference("updateInterval")).setValue("60000");
        ((android.preference.CheckBoxPreference) s.findPreference("notifySound")).setChecked(false);
        ((android.preference.CheckBoxPreference) s.findPreference("enableC2DM")).setChecked(true);
        assertEquals("Свой сервер: " + StandIn.server.baseUrl(), s.findPreference("serverHost").getSummary().toString());
        // Finishing, pausing, handing back the result and resuming copies a return from settings.
        // On resume, MainActivity must have read the new interval and sound setting and started
        // C2DM registration.
        s.finish();
        c.pause();
        back(c.get(), s);
        c.resume();
        assertEquals(60000, MainActivity.updateInterval);
        assertFalse(MainActivity.notifySound);
        started("com.google.android.c2dm.intent.REGISTER");
        shadowOf(c.get()).clickMenuItem(R.id.main_menu_settings);
        s = next(c.get(), SettingsActivity.class).get();
        Preference out = s.findPreference("logOut");
        // The log-out dialog is confirmed, and idling the main looper runs the posted work. The
        // session is then cleared, and MainActivity finishes and starts anew, which asks for a
        // login.
        out.getOnPreferenceClickListener().onPreferenceClick(out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
        assertFalse(login().contains("sid"));
        back(c.get(), s);
        assertTrue(c.get().isFinishing());
        next(next(c.get(), MainActivity.class).get(), AuthActivity.class);
    }

    // ---- [9, 10] About and Exit
    @Test
    public void aboutShowsVersionAndExitClosesEverything() throws Exception {
        StandIn.login("Анна", "Петрова");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.main_menu_about);
        // The About dialog must show the version text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Версия 1.0"));
        NotificationManager nm = (NotificationManager) VKApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message notification is posted first, so the check below proves that exit removed it.
        LongPollService.numNewMessages = 2;
        LongPollService.updateNotification("привет", false);
        assertEquals(1, shadowOf(nm).size());
        // Exit finishes the screen, clears notifications and stops LongPollService.
        exits(() -> shadowOf(m).clickMenuItem(R.id.main_menu_exit));
        assertTrue(m.isFinishing());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(LongPollService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    // ---- [11] the server revokes the login
    @Test
    public void revokedTokenSignsOutOfEveryScreen() throws Exception {
        int uid = StandIn.login("Анна", "Петрова");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A second screen checks that screens other than the main one also close.
        ActivityController<FriendRequestsActivity> other = Robolectric.buildActivity(FriendRequestsActivity.class).setup();
        service(LongPollService.class);
        // The test waits for the long poll to run before the login is revoked.
        StandIn.until(() -> LongPollService.longPollRunning);
        StandIn.server.revoke(uid);
        exits(() -> {
            // The loop gives up after 20 seconds.
            long end = System.currentTimeMillis() + 20000;
            // Each call refused for the revoked login asks for the login again (request 101); the user leaves it.
            while (!LongPollService.needFinishAllActivities) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Intent i = shadowOf(c.get()).getNextStartedActivity();
                if (i != null) {
                    // Each login request is opened and then backed out of, with the result handed
                    // to MainActivity between pause and resume.
                    AuthActivity a = Robolectric.buildActivity(AuthActivity.class, i).setup().get();
                    a.onBackPressed();
                    c.pause();
                    back(c.get(), a);
                    c.resume();
                }
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertFalse(login().contains("sid"));
            // Resuming makes the other screen notice the flag and finish.
            other.pause().resume();
            assertTrue(other.get().isFinishing());
            c.pause().resume();
        });
        assertTrue(c.get().isFinishing());
    }

    /** The login screen that a revoked login brings up: logging in there carries on with the new login. */
    @Test
    public void loggingInAgainAfterRevocationKeepsTheSession() throws Exception {
        Object[] u = StandIn.user("Анна", "Петрова");
        // The session is written straight into the preferences instead of through StandIn.login.
        login().edit().putString("sid", (String) u[1]).putInt("uid", (Integer) u[0]).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        service(LongPollService.class);
        StandIn.until(() -> LongPollService.longPollRunning);
        StandIn.server.revoke((Integer) u[0]);
        // The revocation must bring up the login screen, where logging in again succeeds.
        AuthActivity a = next(c.get(), AuthActivity.class).get();
        logIn(a, (String) u[2], "secret1");
        StandIn.until(a::isFinishing);
        c.pause();
        back(c.get(), a);
        c.resume();
        Object[] f = StandIn.user("Борис", "Иванов");
        StandIn.call((String) f[1], "messages.send", "uid", "" + u[0], "message", "Снова здесь");
        // A message sent after the new login must reach tab 1's badge, so the long poll works with
        // the new session. The flag to close every screen must stay false, and the sid must be a
        // new one.
        StandIn.until(() -> "1".equals(badge(c.get(), 1)));
        assertFalse(LongPollService.needFinishAllActivities);
        assertNotEquals(u[1], login().getString("sid", null));
    }

    // ---- [52, 94] realtime: long poll, badges, the new-message notification
    @Test
    public void longPollFeedsBadgesAndNotifiesInBackground() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        login().edit().putString("username", "Анна Петрова").commit();
        Object[] f = StandIn.user("Борис", "Иванов"), g = StandIn.user("Глеб", "Орлов");
        // A pending request from g before start gives badge 1 on tab 4 from the counters.
        StandIn.call((String) g[1], "friends.add", "uid", "" + me);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started(LongPollService.class.getName());
        service(LongPollService.class);
        // The counters fetched as the long poll starts, then its friend-request event.
        StandIn.until(() -> "1".equals(badge(c.get(), 4)));
        StandIn.call((String) f[1], "friends.add", "uid", "" + me);
        StandIn.until(() -> "2".equals(badge(c.get(), 4)));
        // Pausing puts the app in the background, so the message below also raises notification 1.
        c.pause();
        StandIn.call((String) f[1], "messages.send", "uid", "" + me, "message", "Привет!");
        StandIn.until(() -> "1".equals(badge(c.get(), 1)));
        NotificationManager nm = (NotificationManager) VKApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.until(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Привет!", n.tickerText.toString());
        assertEquals(1, n.number);
        // Opening the notification's intent lands on tab 1.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        c.get().setIntent(open);
        c.resume();
        assertEquals(1, c.get().tabbar.getCurrentTab());
    }

    // ---- [96] network change
    @Test
    public void networkChangeResetsClientsAndRefreshesProfile() throws Exception {
        StandIn.login("Анна", "Петрова");
        login().edit().putString("username", "Старое имя").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // While disconnected, the cached name is not refreshed within a second.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Старое имя", login().getString("username", null));
        // The current client is kept for comparison once the network returns.
        Object pool = LegacyHttpClient.create(RuntimeEnvironment.getApplication());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The connectivity broadcast must refresh the name, create a new client and mark the
        // network as connected.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.until(() -> !"Старое имя".equals(login().getString("username", null)));
        assertNotSame(pool, LegacyHttpClient.create(RuntimeEnvironment.getApplication()));
        assertTrue(NetworkStateReceiver.isConnected);
    }

    // ---- [95] the background service
    @Test
    public void backgroundServiceRunsUpdateCheckAndFeedSync() throws Exception {
        int me = StandIn.login("Анна", "Петрова");
        Object[] f = StandIn.user("Борис", "Иванов");
        StandIn.call(Global.accessToken, "friends.add", "uid", "" + f[0]);
        StandIn.call((String) f[1], "friends.add", "uid", "" + me);
        StandIn.call((String) f[1], "wall.post", "message", "пост для кэша");
        StandIn.server.release("public", "{\"enabled\":true,\"version_code\":99,\"version_name\":\"9.9\",\"notes\":\"новое\",\"url\":\"https://localhost/x.apk\"}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started(LegacyBackgroundService.class.getName());
        // The update check that MainActivity started must end before the service runs.
        StandIn.until(() -> !(Boolean) ReflectionHelpers.getStaticField(LegacyUpdates.class, "checking"));
        // The screen is stopped, so the service works with the app in the background.
        c.pause().stop();
        LegacyBackgroundService s = service(LegacyBackgroundService.class);
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.until(() -> shadowOf(nm).getNotification(92) != null);
        // The service's feed sync must cache the friend's post.
        StandIn.until(() -> com.syvitix.android.cache.NewsfeedCache.hasEntries(s));
        assertEquals("пост для кэша", com.syvitix.android.cache.NewsfeedCache.get(s)[0].text);
    }
}
