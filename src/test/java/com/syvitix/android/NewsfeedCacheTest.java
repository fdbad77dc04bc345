/*
 * Checks that the newsfeed cache returns entries from get in the order replace was given them,
 * with their fields and typed attachments intact. It also checks that getPostsOnly keeps only the
 * post-type entry, that update changes counters and flag bits of the single entry matching an
 * owner/post pair, and that remove drops exactly one entry. Every call is handed the same
 * Robolectric application context.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvitix.android.cache.NewsfeedCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsfeedCacheTest {

    /**
     * Uses owner for both ownerID and userID and derives userName from it, so owner -5 gives "User
     * -5". numLikes 3 and flags 2 are fixed so later asserts can tell updated fields from
     * untouched ones.
     */
    private static NewsEntry entry(int type, int owner, int post, String text) {
        NewsEntry e = new NewsEntry();
        e.type = type;
        e.ownerID = e.userID = owner;
        e.postID = post;
        e.text = text;
        e.userName = "User " + owner;
        e.numLikes = 3;
        e.flags = 2;
        return e;
    }

    @Test
    public void replaceGetUpdateRemoveKeepOrderAndFields() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Type 0 with owner -5 and post 10: this pair is what update and remove target later.
        NewsEntry post = entry(0, -5, 10, "Hello");
        // Two image sizes keyed by a char; the asserts expect srcBig to be the 'x' URL and the
        // images map to be looked up by the string "m".
        post.attachments.add(new PhotoAttachment(new PhotoAttachment.Image[]{
                new PhotoAttachment.Image('m', "http://h/m.jpg", 130, 97),
                new PhotoAttachment.Image('x', "http://h/x.jpg", 604, 453)}, -5, 7, 3, ""));
        post.attachments.add(new VideoAttachment("Clip", "http://h/v.jpg", -5, 8, 61));
        NewsEntry photos = entry(6, 42, 3, "added 3 photos");
        // The array order, photos then post, is the order get must hand back.
        NewsfeedCache.replace(new NewsEntry[]{photos, post}, ctx);

        NewsEntry[] got = NewsfeedCache.get(ctx);
        assertEquals(2, got.length);
        assertEquals(photos, got[0]);
        assertEquals(post, got[1]);
        assertEquals("User -5", got[1].userName);
        assertEquals("Hello", got[1].displayablePreviewText.toString());
        PhotoAttachment pa = (PhotoAttachment) got[1].attachments.get(0);
        assertEquals("http://h/x.jpg", pa.srcBig);
        assertEquals("http://h/m.jpg", pa.images.get("m").url);
        assertEquals("Clip", ((VideoAttachment) got[1].attachments.get(1)).title);
        // Of the two entries only the type 0 one counts here; the type 6 entry is left out.
        assertEquals(1, NewsfeedCache.getPostsOnly(ctx).length);

        // The asserts that follow expect likes 9, comments 4 and flag bit 8 newly set beside the
        // existing bit 2. They also expect the other entry to keep its 3 likes.
        NewsfeedCache.update(ctx, -5, 10, 9, 4, true, false);
        got = NewsfeedCache.get(ctx);
        assertEquals(9, got[1].numLikes);
        assertEquals(4, got[1].numComments);
        assertTrue(got[1].flag(8) && got[1].flag(2));
        assertEquals(3, got[0].numLikes);

        // Removal by the (-5, 10) pair leaves only the photos entry.
        NewsfeedCache.remove(-5, 10, ctx);
        assertEquals(1, NewsfeedCache.get(ctx).length);
    }
}
