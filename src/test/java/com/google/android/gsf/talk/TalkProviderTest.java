/*
 * Checks the message store's rules through the content resolver; insert adds a row with a fixed
 * body and type and the given packet id. A packet id already present in a chat is refused with a
 * null uri, while the same id under another contact uri is accepted. Rows are then updated through
 * their collection uri, and the OTR messages uri for the same contact matches none of them.
 */
package com.google.android.gsf.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.google.android.gsf.TalkContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message store rules ChatSession rests on: duplicates, and consolidation by collection. */
@RunWith(RobolectricTestRunner.class)
public class TalkProviderTest {
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(Uri uri, String packetId) {
        ContentValues values = new ContentValues();
        values.put("body", "hi");
        values.put("type", 1);
        values.put("packet_id", packetId);
        return mResolver.insert(uri, values);
    }

    @Test
    public void duplicatePacketIsRefusedAndRowsUpdateThroughTheirCollection() {
        Uri chat = TalkContract.Messages.getContentUriByContact(1, "b@x.com");
        Uri first = insert(chat, "p1");
        // Same chat and same packet id: refused, so the insert returns null.
        assertNull(insert(chat, "p1"));
        assertNotNull(insert(TalkContract.Messages.getContentUriByContact(2, "a@x.com"), "p1"));
        Uri second = insert(chat, "p2");

        // ChatSession drops the last segment of an inserted row's uri to reach its collection.
        String text = second.toString();
        // Keeps the text up to and including the last slash, so the uri ends with the trailing
        // slash.
        Uri collection = Uri.parse(text.substring(0, text.lastIndexOf('/') + 1));
        ContentValues key = new ContentValues();
        key.put("consolidation_key", 7);
        // Both rows match the selection, so 2 rows are updated.
        assertEquals(2, mResolver.update(collection, key, "(_id==? OR _id==?)",
                new String[] { first.getLastPathSegment(), second.getLastPathSegment() }));
        // The OTR uri for the same contact reaches neither row, so nothing is updated.
        assertEquals(0, mResolver.update(TalkContract.Messages.getOtrMessagesContentUriByContact(
                1, "b@x.com"), key, "packet_id=?", new String[] { "p1" }));
    }
}
