/*
 * Checks the CUSTOM_UNREAD summary of ChatProvider under Robolectric. unreadRows renders each
 * summary row as jid=unread in cursor order. The test inserts rows through
 * MainService.addChatMessageToDB and then marks one partner read with a plain update.
 */
package com.solrenex.solrenex;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {

    private static final String ANNA = "15555550101@" + Constants.HOST;
    private static final String BEN = "15555550102@" + Constants.HOST;

    /**
     * Column 1 is jid and column 2 is unread, following the SELECT order of the grouped query.
     */
    private String unreadRows() {
        Cursor c = Phone.app().getContentResolver().query(ChatProvider.CONTENT_URI,
                new String[] { "CUSTOM_UNREAD" }, null, null, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(1)).append('=').append(c.getInt(2)).append(' ');
        }
        c.close();
        return rows.toString().trim();
    }

    @Test
    public void unreadCountsPerPartnerNewestFirstAndMarkingOneReadClearsOnlyIt() {
        MainService service = Phone.service(false);
        service.addChatMessageToDB(ChatProvider.INCOMING, ANNA, "1:hi", ChatProvider.UNREAD, 1000, "a");
        service.addChatMessageToDB(ChatProvider.INCOMING, ANNA, "2:ho", ChatProvider.UNREAD, 2000, "b");
        service.addChatMessageToDB(ChatProvider.INCOMING, BEN, "3:hey", ChatProvider.UNREAD, 3000, "c");
        service.addChatMessageToDB(ChatProvider.OUTGOING, BEN, "4:yo", ChatProvider.READ, 4000, "d");
        // BEN's latest date is 4000, so his row comes first. His outgoing row does not count,
        // which leaves 1, while ANNA's two incoming unread rows give 2.
        assertEquals(BEN + "=1 " + ANNA + "=2", unreadRows());

        ContentValues values = new ContentValues();
        values.put("read", ChatProvider.READ);
        Phone.app().getContentResolver().update(ChatProvider.CONTENT_URI, values, "jid = ?",
                new String[] { ANNA });
        // Only ANNA's rows change, so her sum becomes 0. The order depends on dates alone and
        // stays the same.
        assertEquals(BEN + "=1 " + ANNA + "=0", unreadRows());
    }
}
