package com.syvitix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Updates and the gates that stay in force: jobs 102-108 against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateJobsTest.PlainFiles.class, UpdateJobsTest.FileReads.class})
public class UpdateJobsTest {

    /**
     * The platform's APK signature check reads the package through native memory maps, which the
     * JVM lacks: these two shadows make it take its pread path and read with the JDK instead.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class PlainFiles {
        /**
         * Returns true for every descriptor, so every APK read in the run goes through
         * ReadFileDataSource below.
         */
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    // Replaces the native-map read of one range of the file with positional JDK reads.
    @Implements(className = "android.util.apk.ReadFileDataSource", isInAndroidSdk = false)
    public static class FileReads {
        /**
         * The shadowed instance; its private fields mFd and mFilePosition hold the open descriptor
         * and the file offset where its readable range starts.
         */
        @RealObject Object real;

        @Implementation
        public void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object md, long offset, int size) throws Exception {
            // One buffer of exactly the requested size, so the digester is handed the whole range
            // at once.
            ByteBuffer b = ByteBuffer.allocate(size);
            // FileChannel.read(buffer, position) reads at an absolute offset and leaves the
            // descriptor's own position alone.
            FileChannel c = new FileInputStream((FileDescriptor) ReflectionHelpers.getField(real, "mFd")).getChannel();
            // Requested offsets are relative to the data source, so the source's start is added: a
            // source at 4096 asked for offset 100 reads from 4196.
            long at = (Long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
            // Repeats until the buffer is full; a read of -1 at end of file or 0 stops it, and the
            // digester then gets only the bytes that were read.
            while (b.hasRemaining() && c.read(b, at + b.position()) > 0) { }
            b.flip();
            // DataDigester is a hidden platform type, so consume is found and called by
            // reflection.
            md.getClass().getMethod("consume", ByteBuffer.class).invoke(md, b);
        }
    }

    // Shared by every test: signer signs the installed client and the downloads that must be
    // accepted, and stranger signs a package that must be refused.
    static KeyPair signer, stranger;
    // The user id that StandIn.login returns; tearDown lifts any ban on it.
    int me;
    String base;

    @Before
    public void setUp() throws Exception {
        StandIn.fresh();
        checked();
        me = StandIn.login("Анна", "Петрова");
        base = StandIn.server.baseUrl();
        // 2048-bit RSA generation is slow, and Robolectric keeps statics between tests, so both
        // keys are made once on the first run and reused.
        if (signer == null) { signer = key(); stranger = key(); }
        // The installed client is signed by signer, as a release build on a phone is.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature(cert(signer).getEncoded())};
    }

    // Leaves no release or ban behind, and no check still running, that could show up in the next
    // test.
    @After
    public void tearDown() throws Exception {
        // Lets the 1500 ms hold on repeated screen launches run out, as it does in a process.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Empties the public channel, so a check that runs later finds nothing to offer or
        // require.
        StandIn.server.noReleases("public");
        // A null reason with 0 lifts the block that test 108 places.
        StandIn.server.ban(me, null, 0);
        checked();
    }

    /** Waits for a running update check (one at a time per process) to end. */
    static void checked() throws Exception {
        // LegacyUpdates keeps a static checking flag; StandIn.until polls until it reads false.
        StandIn.until(() -> !(Boolean) ReflectionHelpers.getStaticField(LegacyUpdates.class, "checking"));
    }

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    static void release(int code, int minimum, String notes) throws Exception {
        StandIn.server.release("public", new JSONObject().put("enabled", true).put("version_code", code).put("version_name", code + ".0")
                .put("notes", notes).put("minimum_version_code", minimum).put("url", StandIn.server.baseUrl() + "/downloads/meldatia-public.apk").toString());
    }

    /** Waits for the next started activity of class c, skipping others. */
    static Intent started(Class<?> c) throws Exception {
        // A one-element array, because the lambda cannot assign a local; it keeps the match across
        // polls.
        Intent[] got = {null};
        StandIn.until(() -> {
            // Intents of other classes are taken off the queue and dropped, and the loop stops at
            // the first match, leaving later intents queued.
            for (Intent i; got[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) got[0] = i;
            return got[0] != null;
        });
        return got[0];
    }

    // Takes intents off the queue until one of class c turns up; a true result means the whole
    // queue was drained without seeing one.
    static boolean none(Class<?> c) {
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return false;
        return true;
    }

    /** MainActivity resumed once more (a fresh one the first time), with its update check run out. */
    static ActivityController<MainActivity> resume(ActivityController<MainActivity> main) throws Exception {
        // With no controller, setup builds a fresh activity through create, start and resume;
        // otherwise pause then resume fires onResume again, which starts another check.
        main = main == null ? Robolectric.buildActivity(MainActivity.class).setup() : main.pause().resume();
        // The check runs off the main thread: it is waited out first, then idling the main looper
        // delivers what it posted, such as dialogs and started screens.
        checked();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The last "what's new" dialog shown, or null. */
    static AlertDialog whatsNew() {
        // Every dialog ever shown is scanned and the last match is kept, so a dialog shown again
        // on a later resume replaces the earlier one.
        AlertDialog last = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Что нового")) last = (AlertDialog) d;
        return last;
    }

    static String texts(android.app.Activity a) { return FriendsJobsTest.texts(a.getWindow().getDecorView()); }

    /** Taps the source link labelled label on a release or required screen. */
    static void tap(android.app.Activity a, String label) {
        // Expects the label to exist and its text to carry at least one ClickableSpan; otherwise
        // the test fails with an exception instead of an assertion.
        TextView t = find(a.getWindow().getDecorView(), label);
        Spannable s = (Spannable) t.getText();
        // Clicks the first span, the way a tap on the link would.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(t);
    }

    static TextView find(View v, String label) {
        // Depth-first search that needs the whole text to equal label; the first match in tree
        // order wins, and null comes back when nothing matches.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    /** LegacyDownloadActivity on intent, run until its download ends in a status or the installer. */
    static LegacyDownloadActivity download(Intent intent) throws Exception {
        // Robolectric keeps a parsed package per path for the whole run, where Android reads the file
        // afresh; every download lands on the same path, so its entry is dropped first.
        ((java.util.Map<org.robolectric.res.android.ApkAssetsCache.Key, ?>) ReflectionHelpers.getStaticField(org.robolectric.res.android.ApkAssetsCache.class, "cachedApkAssetsPtrs"))
                .keySet().removeIf(k -> k.path().endsWith("meldatia-download.apk"));
        // setup runs create, start and resume, and resume is where the download begins.
        LegacyDownloadActivity d = Robolectric.buildActivity(LegacyDownloadActivity.class, intent).setup().get();
        // Ends when the activity finishes after opening the installer, or when the progress text
        // is replaced by a status.
        StandIn.until(() -> d.isFinishing() || !texts(d).contains("Загрузка обновления"));
        return d;
    }

    // A download request carrying only the url extra, as the release screen's server link sends
    // it.
    static Intent link(String url) { return new Intent(app(), LegacyDownloadActivity.class).putExtra("url", url); }

    // [102] required beats what's new and the offer
    @Test
    public void updateCheckOnResumePutsRequiredFirst() throws Exception {
        // The installed client is version 1: release 1 gets the "what's new" dialog and release 2
        // has minimum 2, so the required screen must win.
        release(1, 0, "Исправления");
        release(2, 2, "Новая лента");
        resume(null);
        Intent required = started(LegacyRequiredUpdate.class);
        assertTrue(required.getStringExtra("policy").contains("Новая лента"));
        // Neither the dialog nor the offer may show once the required screen has been opened.
        assertNull(whatsNew());
        assertTrue(none(LegacyReleaseActivity.class));
    }

    // [103]
    @Test
    public void whatsNewShowsUntilDismissedThenNeverForThisVersion() throws Exception {
        release(1, 0, "Исправления");
        ActivityController<MainActivity> main = resume(null);
        // After one resume the current version's dialog is showing with its release notes.
        AlertDialog first = whatsNew();
        assertEquals("Что нового в VK Legacy 1.0", shadowOf(first).getTitle().toString());
        assertEquals("Исправления", shadowOf(first).getMessage().toString());
        // A second resume without dismissing it shows a new dialog instance.
        resume(main);
        AlertDialog again = whatsNew();
        assertNotSame(first, again);
        // The positive button dismisses it and records this version as seen, so the third resume
        // shows no dialog and the last one stays the same instance.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        resume(main);
        assertSame(again, whatsNew());
    }

    // [104]
    @Test
    public void offerOpensReleaseScreenOncePerDayPerVersion() throws Exception {
        // Version 2 with minimum 0 is offered, not required.
        release(2, 0, "Новая лента");
        ActivityController<MainActivity> main = resume(null);
        Intent offer = started(LegacyReleaseActivity.class);
        LegacyReleaseActivity screen = Robolectric.buildActivity(LegacyReleaseActivity.class, offer).setup().get();
        // The screen lists the version name and its notes on consecutive lines.
        assertTrue(texts(screen).contains("2.0\nНовая лента"));
        tap(screen, "Скачать с сервера");
        // The server link hands its URL to LegacyDownloadActivity.
        assertEquals(base + "/downloads/meldatia-public.apk", started(LegacyDownloadActivity.class).getStringExtra("url"));
        // No Drive link in the policy: greyed and inert.
        assertEquals(0, ((Spannable) find(screen.getWindow().getDecorView(), "Google Диск").getText()).getSpans(0, 9, ClickableSpan.class).length);
        // A second resume on the same day with the same version opens no new offer.
        resume(main);
        assertTrue(none(LegacyReleaseActivity.class));
        // A newer version is offered again straight away, which shows that the once-a-day limit is
        // counted per version.
        release(3, 0, "Ещё новее");
        resume(main);
        assertTrue(started(LegacyReleaseActivity.class).getStringExtra("policy").contains("Ещё новее"));
    }

    // [104] in the background
    @Test
    public void backgroundCheckPostsNotification92() throws Exception {
        release(2, 0, "Новая лента");
        // startCommand with flags 0 and start id 1, as the system delivers a first start.
        ServiceController<LegacyBackgroundService> service = Robolectric.buildService(LegacyBackgroundService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The check runs in the background, so the test polls until notification 92 is posted.
        StandIn.until(() -> shadowOf(nm).getNotification(92) != null);
        service.destroy();
        // The saved intent of the notification's PendingIntent shows which screen a tap would
        // open.
        Intent screen = shadowOf(shadowOf(nm).getNotification(92).contentIntent).getSavedIntent();
        assertEquals(LegacyReleaseActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("policy").contains("Новая лента"));
    }

    // [105] from the release screen's server link
    @Test
    public void downloadChecksThePackageAndOpensTheInstaller() throws Exception {
        // Same package, version 2 above the installed 1, and the installed key, so every check
        // passes.
        byte[] apk = apk(app().getPackageName(), 2, signer);
        StandIn.server.apk("public", apk);
        LegacyDownloadActivity d = download(link(base + "/downloads/meldatia-public.apk"));
        // Installs from this app are not yet allowed: the system settings screen is asked first.
        ShadowActivity.IntentForResult ask = shadowOf(d).getNextStartedActivityForResult();
        // The activity asks for the unknown-sources permission with request code 941; granting it
        // and returning RESULT_OK continues the install.
        assertEquals(941, ask.requestCode);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ask.intent.getAction());
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(d).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        Intent install = shadowOf(d).getNextStartedActivity();
        // The installer gets the file through the app's own provider, not a path on storage.
        assertEquals(Uri.parse("content://com.syvitix.android.updates/latest.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(d.isFinishing());
        assertArrayEquals(apk, app().getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void downloadRefusesHttpPagesStrangersAndOlderVersions() throws Exception {
        // Every refusal starts with this prefix and leaves the installer unopened, which the final
        // assertion checks.
        String no = "Обновление не загружено. ";
        // Only HTTPS links are fetched; the plain http link is refused before any download.
        assertEquals(no + "Нужна HTTPS-ссылка на APK", texts(download(link("http://localhost/downloads/meldatia-public.apk"))).trim());
        StandIn.server.apk("page", "<html><body>Файл</body></html>".getBytes("UTF-8"));
        // An HTML page served at an .apk path is rejected; only the prefix is checked, not the
        // reason.
        assertTrue(texts(download(link(base + "/downloads/meldatia-page.apk"))).startsWith(no));
        StandIn.server.apk("stranger", apk(app().getPackageName(), 2, stranger));
        assertEquals(no + "Подпись обновления не совпадает с установленным клиентом", texts(download(link(base + "/downloads/meldatia-stranger.apk"))).trim());
        StandIn.server.apk("other", apk("com.example.other", 2, signer));
        // A different package with the right key gets the same signature message as the foreign
        // key.
        assertEquals(no + "Подпись обновления не совпадает с установленным клиентом", texts(download(link(base + "/downloads/meldatia-other.apk"))).trim());
        StandIn.server.apk("same", apk(app().getPackageName(), 1, signer));
        // Version 1 equals the installed one and is refused.
        assertEquals(no + "По ссылке находится уже установленная или более старая версия", texts(download(link(base + "/downloads/meldatia-same.apk"))).trim());
        // No package was published under "missing", so the server returns no file.
        assertEquals(no + "Сервер не отдал файл обновления", texts(download(link(base + "/downloads/meldatia-missing.apk"))).trim());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // [106]
    @Test
    public void updateLinksNameTheChannelPackage() throws Exception {
        StandIn.server.apk("test", apk(app().getPackageName(), 3, signer));
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        LegacyDownloadActivity d = download(new Intent(Intent.ACTION_VIEW, Uri.parse("meldatia-update://test")));
        assertTrue(d.isFinishing());
        assertEquals(Uri.parse("content://com.syvitix.android.updates/latest.apk"), shadowOf(d).getNextStartedActivity().getData());
        // A channel with no package published and a plain https address given as ACTION_VIEW both
        // end with the wrong-link text.
        for (String other : new String[]{"meldatia-update://beta", "https://localhost/downloads/meldatia-test.apk"})
            assertEquals("Неверная ссылка обновления.", texts(download(new Intent(Intent.ACTION_VIEW, Uri.parse(other)))).trim());
    }

    // [107] from the update check, then cached, until the policy lapses
    @Test
    public void requiredUpdateBlocksUntilThePolicyLapses() throws Exception {
        // Minimum 2 is above the installed 1, so the check opens the required screen.
        release(2, 2, "Старый протокол отключён");
        resume(null);
        ActivityController<LegacyRequiredUpdate> screen = Robolectric.buildActivity(LegacyRequiredUpdate.class, started(LegacyRequiredUpdate.class)).setup();
        assertTrue(texts(screen.get()).startsWith("Обновите приложение\nЭта версия VK Legacy устарела."));
        assertTrue(texts(screen.get()).contains("Старый протокол отключён"));
        // Back sends the user to the home screen and leaves this screen open.
        screen.get().onBackPressed();
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.get().isFinishing());
        // The stored policy blocks the next start before any check is made.
        StandIn.server.noReleases("public");
        assertTrue(LegacyRequiredUpdate.cached(Robolectric.buildActivity(MainActivity.class).get()));
        // Resuming checks again; with no release required the screen finishes and the stored
        // policy is cleared.
        screen.pause().resume();
        StandIn.until(() -> screen.get().isFinishing());
        assertFalse(LegacyRequiredUpdate.cached(Robolectric.buildActivity(MainActivity.class).get()));
        screen.destroy();
    }

    // [107] from an API reply
    @Test
    public void apiReplyCarryingUpdateRequiredOpensTheScreen() throws Exception {
        release(2, 2, "Старый протокол отключён");
        // Any API reply can carry the policy, so one ordinary call opens the required screen with
        // it.
        new APIRequest("users.get").param("uids", me).execSync();
        Intent i = started(LegacyRequiredUpdate.class);
        assertEquals(2, new JSONObject(i.getStringExtra("policy")).getInt("minimum_version_code"));
    }

    // [108]
    @Test
    public void banScreenShowsTheBlockAndClosesWhenLifted() throws Exception {
        // Reason with 0, which the screen shows as a block with no end date.
        StandIn.server.ban(me, "Рассылка спама", 0);
        new APIRequest("users.get").param("uids", me).execSync();
        ActivityController<LegacyBanActivity> ban = Robolectric.buildActivity(LegacyBanActivity.class, started(LegacyBanActivity.class)).setup();
        assertEquals("Аккаунт заблокирован\nПричина: Рассылка спама\n\nБлокировка бессрочная.", texts(ban.get()).trim());
        // Back does not close the ban screen.
        ban.get().onBackPressed();
        assertFalse(ban.get().isFinishing());
        StandIn.server.ban(me, null, 0);
        // After the ban is lifted, resuming checks again and the screen finishes on its own.
        ban.pause().resume();
        StandIn.until(() -> ban.get().isFinishing());
        ban.destroy();
    }

    // ---- update packages: a binary manifest in a zip, signed with APK Signature Scheme v2
    static KeyPair key() throws Exception {
        // RSA 2048 keys, used for both the certificate and the APK signature.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    static X509Certificate cert(KeyPair k) throws Exception {
        // Self-signed: issuer and subject are the same name, with serial 1 and a fixed validity
        // window.
        X500Name n = new X500Name("CN=Test release key");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE,
                new Date(0), new Date(4102444800000L), n, k.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
    }

    /** The APK of package pkg at versionCode, signed by k. */
    static byte[] apk(String pkg, int versionCode, KeyPair k) throws Exception {
        // A zip with just the compiled manifest, which is enough for the package to be parsed for
        // its name and version.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(zip);
        z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        z.write(manifest(pkg, versionCode));
        z.close();
        byte[] a = zip.toByteArray();
        // The zip written here has no comment, so its end record is the last 22 bytes, and the int
        // at offset 16 of that record is where the central directory starts.
        int eocd = a.length - 22, cd = le(a, eocd + 16);
        // The signed data holds a digests sequence (algorithm id plus digest), a certificates
        // sequence, and an empty attribute list.
        byte[] signedData = cat(seq(lp(buf(4).putInt(0x0103).array(), lp(digest(a, cd, eocd)))), seq(lp(cert(k).getEncoded())), lp());
        java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA");
        s.initSign(k.getPrivate());
        s.update(signedData);
        // A signer is the length-prefixed signed data, a signatures sequence with the same
        // algorithm id, and the encoded public key.
        byte[] signer = cat(lp(signedData), seq(lp(buf(4).putInt(0x0103).array(), lp(s.sign()))), lp(k.getPublic().getEncoded()));
        byte[] pair = cat(buf(4).putInt(0x7109871a).array(), seq(lp(signer)));
        // The pair is written with an 8-byte length ahead of its id and value.
        byte[] pairs = cat(buf(8).putLong(pair.length).array(), pair);
        // The block size counts the pairs, the trailing size field and the 16-byte magic, but not
        // the leading size field.
        long size = pairs.length + 8 + 16;
        byte[] block = cat(buf(8).putLong(size).array(), pairs, buf(8).putLong(size).array(), "APK Sig Block 42".getBytes("US-ASCII"));
        byte[] end = java.util.Arrays.copyOfRange(a, eocd, a.length);
        // The block sits right before the central directory, so the end record's directory offset
        // is moved forward by its length.
        ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN).putInt(16, cd + block.length);
        // Order: entries, signing block, central directory, patched end record.
        return cat(java.util.Arrays.copyOfRange(a, 0, cd), block, java.util.Arrays.copyOfRange(a, cd, eocd), end);
    }

    /** The v2 content digest: 1 MiB chunks of the entries, the central directory and the end record. */
    private static byte[] digest(byte[] a, int cd, int eocd) throws Exception {
        // Each part is split into chunks of at most 1 MiB (1 << 20); an empty part adds none.
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int n = 0;
        for (int[] part : new int[][]{{0, cd}, {cd, eocd}, {eocd, a.length}})
            for (int at = part[0]; at < part[1]; at += 1 << 20, n++) {
                int len = Math.min(1 << 20, part[1] - at);
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                // Each chunk hash covers the 0xa5 marker, the chunk length as 4 little-endian
                // bytes, then the chunk.
                d.update((byte) 0xa5);
                d.update(buf(4).putInt(len).array());
                d.update(a, at, len);
                chunks.write(d.digest());
            }
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        // The top hash covers 0x5a, the chunk count, and then all chunk hashes in order.
        d.update((byte) 0x5a);
        d.update(buf(4).putInt(n).array());
        // The end record is digested with its original directory offset, which equals where the
        // signing block is placed.
        return d.digest(chunks.toByteArray());
    }

    /** A compiled AndroidManifest.xml: <manifest package= android:versionCode=><application/></manifest>. */
    private static byte[] manifest(String pkg, int versionCode) throws Exception {
        // Indexes into this array are used below: 0 versionCode, 1 and 2 the namespace prefix and
        // URI, 3 and 4 package and pkg, 5 manifest, 6 application.
        String[] strings = {"versionCode", "android", "http://schemas.android.com/apk/res/android", "package", pkg, "manifest", "application"};
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        ByteBuffer offsets = buf(4 * strings.length);
        for (String s : strings) {
            // Offsets are relative to the start of the string data, not the chunk.
            offsets.putInt(pool.size());
            // Each entry is a 2-byte length in UTF-16 units, the UTF-16LE characters, then a
            // 2-byte zero terminator.
            pool.write(buf(2).putShort((short) s.length()).array());
            pool.write(s.getBytes("UTF-16LE"));
            pool.write(new byte[2]);
        }
        while (pool.size() % 4 != 0) pool.write(0);
        // The flags word is 0, so strings are UTF-16; string data starts after the 28-byte header
        // and the offset table, which is 56 for seven strings.
        byte[] sp = cat(chunk(1, 28, buf(20).putInt(strings.length).putInt(0).putInt(0).putInt(28 + 4 * strings.length).putInt(0).array(),
                cat(offsets.array(), pool.toByteArray())));
        byte[] body = cat(sp, chunk(0x180, 8, new byte[0], buf(4).putInt(0x0101021b).array()),
                node(0x100, buf(8).putInt(1).putInt(2).array()),
                node(0x102, cat(buf(20).putInt(-1).putInt(5).putShort((short) 20).putShort((short) 20).putShort((short) 2).putShort((short) 0).putInt(0).array(),
                        buf(20).putInt(-1).putInt(3).putInt(4).putShort((short) 8).put((byte) 0).put((byte) 3).putInt(4).array(),
                        buf(20).putInt(2).putInt(0).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x10).putInt(versionCode).array())),
                node(0x102, buf(20).putInt(-1).putInt(6).putShort((short) 20).putShort((short) 20).putLong(0).array()),
                node(0x103, buf(8).putInt(-1).putInt(6).array()), node(0x103, buf(8).putInt(-1).putInt(5).array()),
                node(0x101, buf(8).putInt(1).putInt(2).array()));
        // The outer chunk's size comes from chunk(), so it includes every inner chunk.
        return chunk(3, 8, new byte[0], body);
    }

    // Every node has a 16-byte header: the base 8 bytes plus a fixed 1 and -1.
    private static byte[] node(int type, byte[] rest) { return chunk(type, 16, buf(8).putInt(1).putInt(-1).array(), rest); }

    private static byte[] chunk(int type, int headerSize, byte[] header, byte[] rest) {
        // The size field counts the 8 base bytes, the extra header and the body, so an empty
        // header with a 4-byte body gives 12.
        return cat(buf(8).putShort((short) type).putShort((short) headerSize).putInt(8 + header.length + rest.length).array(), header, rest);
    }

    // Every multi-byte field these helpers write is little-endian.
    private static ByteBuffer buf(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static int le(byte[] a, int at) { return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN).getInt(at); }

    /** The parts, each prefixed with its length. */
    private static byte[] lp(byte[]... parts) {
        byte[] b = cat(parts);
        return cat(buf(4).putInt(b.length).array(), b);
    }

    // A sequence is just the length-prefixed concatenation of items that are already
    // length-prefixed.
    private static byte[] seq(byte[]... items) { return lp(items); }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
