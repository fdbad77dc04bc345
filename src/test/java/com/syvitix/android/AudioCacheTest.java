/*
 * Checks the offline audio cache against real files under the app's files directory. A bare
 * AudioPlayerService is installed as the shared instance so AudioCache's static calls see a
 * current track. One test drives saveCurrent and endPlayback for one saved and one unsaved track,
 * then reloads the IDs to confirm which choice survived. The other starts AudioCache.Proxy and
 * fetches the cached bytes over HTTP through the URL that LegacyAudioTransport.resolve returns,
 * once whole and once with a Range header.
 */
package com.syvitix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvitix.android.cache.AudioCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private Context ctx;
    private AudioPlayerService service;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Loads the cache's IDs before any test touches AudioCache. The service must also be the
        // shared instance, because saveCurrent takes no track and the tests rely on the current
        // file set on this instance.
        AudioCache.fillIDs(ctx);
        service = new AudioPlayerService();
        AudioPlayerService.sharedInstance = service;
    }

    /** A whole track file, as the proxy leaves it once a stream completes. */
    private void track(int oid, int aid, byte[] data) throws Exception {
        // The file lands at audio/<oid>_<aid> under getFilesDir(), so track(10, 1, …) writes
        // audio/10_1; mkdirs creates the audio directory on first use.
        File f = new File(ctx.getFilesDir(), "audio/" + oid + "_" + aid);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    @Test
    public void keepsSavedTrackAndDropsUnsavedOne() throws Exception {
        track(10, 1, new byte[]{1});
        track(10, 2, new byte[]{2});
        service.setCurrentFile(new AudioFile(1, 10, "Artist", "Kept", 60, null));
        AudioCache.saveCurrent(true);
        // Track 1 was saved by the user before playback ended, so it is expected to stay on disk;
        // track 2 ends without saveCurrent and is expected to be dropped.
        AudioCache.endPlayback(10, 1);
        service.setCurrentFile(new AudioFile(2, 10, "Artist", "Dropped", 60, null));
        AudioCache.endPlayback(10, 2);

        assertTrue(AudioCache.isCached(10, 1));
        assertFalse(AudioCache.isCached(10, 2));
        // Reading the IDs again from storage shows that the saved flag persisted, and is not only
        // held in memory.
        AudioCache.fillIDs(ctx);
        assertTrue(AudioCache.isCachedByUser(10, 1));
        assertFalse(AudioCache.isCachedByUser(10, 2));
        AudioFile[] saved = AudioCache.getCachedList(ctx);
        assertEquals(1, saved.length);
        assertEquals("Kept", saved[0].title);
    }

    @Test
    public void proxyServesCachedFileBytes() throws Exception {
        byte[] data = "cached track bytes".getBytes("UTF-8");
        track(10, 3, data);
        AudioCache.Proxy proxy = new AudioCache.Proxy(ctx);
        // A daemon thread cannot keep the test JVM alive after the test returns.
        proxy.setDaemon(true);
        proxy.start();
        service.setCurrentFile(new AudioFile(3, 10, "Artist", "Title", 60, null));
        URL url = new URL(LegacyAudioTransport.resolve(ctx, null));

        assertArrayEquals(data, read(url, null));
        // With bytes=7- the proxy must skip the first 7 bytes of the 18-byte "cached track bytes",
        // leaving "track bytes".
        assertArrayEquals(Arrays.copyOfRange(data, 7, data.length), read(url, "bytes=7-"));
    }

    private static byte[] read(URL url, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (range != null) conn.setRequestProperty("Range", range);
        // A ranged request must get 206 Partial Content and a plain one 200, so a proxy that
        // ignores Range fails here.
        assertEquals(range == null ? 200 : 206, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Copies until read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
