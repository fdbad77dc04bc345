/*
 * Checks that a NewsEntry survives a Parcel round trip with the fields, flags and attachments the
 * screens read, and that a GeoAttachment written separately reads back as well. Both are written
 * to one Parcel, the position is reset to 0, and they are read back in write order.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsEntryParcelTest {

    @Test
    public void parcelKeepsWhatTheScreensRead() {
        NewsEntry e = new NewsEntry();
        e.type = 0;
        e.ownerID = 42;
        e.userID = 7;
        e.postID = 100;
        e.time_l = 1300000000;
        e.time = "today";
        // Flags 32, 8 and 2 are set and 16 is not, so flag() is checked both ways.
        e.flags = 32 | 8 | 2;
        e.numLikes = 5;
        e.numComments = 2;
        // The anchor markup must become display text "Hi Ann", while lastComment keeps its raw
        // "[id9|Ann]" form.
        e.text = "Hi <a href='vkontakte://profile/9'>Ann</a>";
        e.userName = "Bob";
        e.userPhotoURL = "http://h/bob.jpg";
        e.retweetUID = 9;
        e.retweetUserName = "Ann";
        e.retweetText = "Look";
        e.lastComment = "[id9|Ann], yes";
        e.lastCommentUserName = "Ann";
        e.attachments.add(new AudioAttachment(3, 42, "Artist", "Song", 185));
        // A null address checks that null survives the parcel.
        GeoAttachment geo = new GeoAttachment(59.9, 30.3, null);
        e.attachments.add(geo);

        Parcel p = Parcel.obtain();
        p.writeParcelable(e, 0);
        p.writeParcelable(geo, 0);
        // Reads start from position 0 and must follow the order of the writes.
        p.setDataPosition(0);
        NewsEntry r = p.readParcelable(NewsEntry.class.getClassLoader());
        GeoAttachment point = p.readParcelable(NewsEntry.class.getClassLoader());
        p.recycle();

        assertEquals(e, r);
        assertEquals(7, r.userID);
        assertEquals(1300000000, r.time_l);
        assertEquals("today", r.time);
        assertTrue(r.flag(32) && r.flag(8) && r.flag(2) && !r.flag(16));
        assertEquals(5, r.numLikes);
        assertEquals(2, r.numComments);
        assertEquals("Bob", r.userName);
        assertEquals("http://h/bob.jpg", r.userPhotoURL);
        assertEquals("Ann", r.retweetUserName);
        assertEquals("Hi Ann", r.displayablePreviewText.toString());
        assertEquals("Look", r.displayableRetweetText.toString());
        assertEquals("[id9|Ann], yes", r.lastComment);
        // lastCommentUserPhoto was never set, so it reads back as null.
        assertNull(r.lastCommentUserPhoto);
        AudioAttachment a = (AudioAttachment) r.attachments.get(0);
        // One string compares all five audio fields; constructor arguments 3, 42 and 185 come back
        // as aid, oid and duration.
        assertEquals("Artist Song 185 3 42", a.artist + " " + a.title + " " + a.duration + " " + a.aid + " " + a.oid);
        assertEquals(30.3, ((GeoAttachment) r.attachments.get(1)).lon, 0);
        assertEquals(59.9, point.lat, 0);
        assertNull(point.address);
    }
}
