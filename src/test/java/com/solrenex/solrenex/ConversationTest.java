/*
 * Drives two user flows under Robolectric: opening a conversation from the chat list and replying,
 * and the notifications switch controlling NoticeReceiver. The first test stores messages, waits
 * for the list's asynchronous load, clicks the row, and builds ScreenSlideActivity from the intent
 * the list started. The second toggles the preference by clicking its row and calls
 * NoticeReceiver.onReceive directly with a sign broadcast.
 */
package com.solrenex.solrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Test
    public void opensAConversationFromTheChatListNewestFirstMarksItReadAndReplies() {
        String partner = "19998887777@" + Constants.HOST;
        Phone.verify("1", "5555550199");
        Phone.contacts();
        MainService service = Phone.service(false);
        service.addChatMessageToDB(ChatProvider.INCOMING, partner, "3:first", ChatProvider.UNREAD, 1000, "0");
        // The NO_SIGN prefix is parsed as no sign, so this page shows only the text "second" and
        // no emoticon.
        service.addChatMessageToDB(ChatProvider.INCOMING, partner, "NO_SIGN:second", ChatProvider.UNREAD, 2000, "0");
        SimpleListViewActivity chats = Robolectric.buildActivity(SimpleListViewActivity.class).setup().get();
        ListView list = (ListView) chats.findViewById(R.id.mainListView);
        // Both messages share one partner, so the grouped list has a single row.
        Phone.waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        Intent open = shadowOf(chats).getNextStartedActivity();
        ScreenSlideActivity conversation = Robolectric.buildActivity(ScreenSlideActivity.class, open).setup().get();
        assertEquals("19998887777", conversation.getTitle());
        ViewPager pager = (ViewPager) conversation.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Two messages, opened on the newest, which is index 1.
        assertEquals(1, pager.getCurrentItem());
        // Asks the adapter for the page at index 1 directly instead of swiping to it.
        View newest = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals("second", ((TextView) newest.findViewById(R.id.shortText)).getText().toString());
        assertNull(((ImageView) newest.findViewById(R.id.emoji)).getDrawable());
        View oldest = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertEquals(conversation.getResources().getIdentifier("drawable/emoticon3", null, conversation.getPackageName()),
                shadowOf(((ImageView) oldest.findViewById(R.id.emoji)).getDrawable()).getCreatedFromResId());

        // Opening the conversation marked its rows read. The list reloads on the change
        // notification and hides the badge, which can happen after a delay, so the test waits for
        // it.
        Phone.waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.unread_count).getVisibility() == View.GONE);

        conversation.findViewById(R.id.button_reply).performClick();
        Intent reply = shadowOf(conversation).getNextStartedActivity();
        assertEquals(EmojiPickerActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(partner, reply.getStringExtra("chatWith"));
        assertEquals("19998887777", reply.getStringExtra("contactName"));
        // True only because the conversation copies the displayReInviteDialog extra from the
        // intent that opened it.
        assertTrue(reply.getBooleanExtra("displayInviteDialog", false));
    }

    @Test
    public void noticeReceiverHonoursTheNotificationsSetting() {
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent sign = new Intent(Constants.BROADCAST).putExtra("chatWith", "15555550101@" + Constants.HOST).putExtra("signNum", "4");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference notify = (CheckBoxPreference) settings.findPreference("notifications");
        // The switch starts checked.
        assertTrue(notify.isChecked());

        ListView list = settings.getListView();
        shadowOf(list).populateItems();
        // The first click turns the switch off, so the receiver posts no notification.
        shadowOf(list).performItemClick(0);
        new NoticeReceiver().onReceive(Phone.app(), sign);
        assertEquals(0, shadowOf(notifications).size());

        // A second click turns it back on, and the notice names the sender by the part of its JID
        // before "@".
        shadowOf(list).performItemClick(0);
        new NoticeReceiver().onReceive(Phone.app(), sign);
        assertEquals("15555550101 sent you a sign",
                shadowOf(shadowOf(notifications).getNotification(NoticeReceiver.NOTIFY_ME_ID)).getContentText().toString());
    }
}
