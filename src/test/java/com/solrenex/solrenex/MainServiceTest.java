/*
 * Exercises MainService under Robolectric against a live XMPP server at Constants.HOST, using
 * Phone to save a verified number, create the service and open peer accounts. The tests cover
 * registering and then logging in again, sending a sign through EmojiPickerActivity, storing and
 * announcing a received sign, searching for users with an SMS invite, and the two alarms the
 * service schedules. Most tests read the chat rows back with Phone.messages and close every XMPP
 * connection they open at the end.
 */
package com.solrenex.solrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /** A started service for a new number, and that number's JID. */
    private MainService loggedIn() {
        // A fresh number under country code "1" makes the service register a new account instead
        // of reusing one from another test.
        Phone.verify("1", Phone.newNumber());
        return Phone.service(true);
    }

    private String jid(MainService service) {
        // The bare JID drops the resource, so it can be compared with "localpart@HOST" strings.
        return service.connection.getUser().asBareJid().toString();
    }

    @Test
    public void registersANewNumberThenLogsInToTheExistingAccount() {
        String number = Phone.newNumber();
        Phone.verify("1", number);
        MainService first = Phone.service(true);
        // The localpart is the country code followed by the number: for number 2000000000 the JID
        // is "12000000000@" plus HOST.
        assertEquals("1" + number + "@" + Constants.HOST, jid(first));
        // Disconnecting frees the account, so the second service must log in with the same saved
        // number and password.
        first.connection.disconnect();

        MainService second = Phone.service(true);
        assertTrue(second.connection.isAuthenticated());
        second.connection.disconnect();
    }

    @Test
    public void picksASignAndSendsItWithTextToTheContact() throws Exception {
        MainService service = loggedIn();
        String peerJid = "1" + Phone.newNumber() + "@" + Constants.HOST;
        // The peer's localpart is the part of the JID before "@".
        XMPPTCPConnection peer = Phone.peer(peerJid.split("@")[0]);
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Incoming bodies are queued so the send further down can be awaited with a timeout rather
        // than a fixed sleep.
        ChatManager.getInstanceFor(peer).addIncomingListener((from, message, chat) -> received.add(message.getBody()));

        Intent intent = new Intent().putExtra("chatWith", peerJid).putExtra("contactName", "Bea");
        // The first picker of the app, its preview tapped before the service is bound
        EmojiPickerActivity.mService = null;
        ActivityController<EmojiPickerActivity> opening = Robolectric.buildActivity(EmojiPickerActivity.class, intent).create();
        // The click comes after create but before start, while the static service field is still
        // null.
        opening.get().findViewById(R.id.emoji_select).performClick();
        EmojiPickerActivity picker = opening.start().postCreate(null).resume().visible().get();
        // A touch on the background just below the text box, while no view has focus
        View text = picker.findViewById(R.id.editShortText);
        picker.findViewById(R.id.emojiPickerLayout).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, text.getLeft(), text.getBottom(), 0));
        Button send = (Button) picker.findViewById(R.id.button_send);
        // With no sign chosen and no text, sending only shows the blank-chat toast.
        send.performClick();
        assertEquals(picker.getString(R.string.blank_chat_toast), ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) picker.findViewById(R.id.emojiGrid);
        // The shadow grid has no child views until it is populated, and performItemClick needs
        // them.
        shadowOf(grid).populateItems();
        // The overlay is shown on position 2 and hidden on position 4, so the adapter tells these
        // cells apart.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.overlayImage).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(4, null, grid).findViewById(R.id.overlayImage).getVisibility());
        shadowOf(grid).performItemClick(2);
        // Picking a cell stores its position as a string in the preview's tag.
        assertEquals("2", ((ImageView) picker.findViewById(R.id.emoji_select)).getTag());
        ((EditText) picker.findViewById(R.id.editShortText)).setText("hi");
        send.performClick();

        // The body is "<position>:<text>", here "2:hi".
        assertEquals("2:hi", received.poll(10, TimeUnit.SECONDS));
        // Rows read "message|direction|read"; a sent sign is stored with direction 1 and read 1.
        assertEquals(List.of("2:hi|1|1"), Phone.messages(peerJid));
        // A successful send opens the slide screen for the same chat partner.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(peerJid, next.getStringExtra("chatWith"));
        peer.disconnect();
        service.connection.disconnect();
    }

    @Test
    public void storesAReceivedSignAndNotifies() throws Exception {
        MainService service = loggedIn();
        String peerNumber = "1" + Phone.newNumber();
        XMPPTCPConnection peer = Phone.peer(peerNumber);
        // The peer sends to the service's bare JID in the same "position:text" form.
        ChatManager.getInstanceFor(peer).chatWith(JidCreate.entityBareFrom(jid(service))).send("5:hello");

        String peerJid = peerNumber + "@" + Constants.HOST;
        // Delivery runs on Smack's threads, so the test polls while idling the main looper.
        Phone.waitFor(() -> Phone.messages(peerJid).size() == 1);
        // A received sign is stored with direction 0 and read 0, the opposite of a sent one.
        assertEquals(List.of("5:hello|0|0"), Phone.messages(peerJid));
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getNotification(NoticeReceiver.NOTIFY_ME_ID);
        // The text names the sender by the localpart of its JID.
        assertEquals(peerNumber + " sent you a sign", shadowOf(notification).getContentText().toString());
        // The saved intent is the one inside the notification's PendingIntent, which a tap would
        // launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ScreenSlideActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(peerJid, tap.getStringExtra("chatWith"));
        peer.disconnect();
        service.connection.disconnect();
    }

    @Test
    public void findsRegisteredUsersAndInvitesOthersBySms() throws Exception {
        MainService service = loggedIn();
        String known = "1" + Phone.newNumber();
        XMPPTCPConnection peer = Phone.peer(known);
        // A number with an account on the server is found; a number that was never registered is
        // not.
        assertTrue(service.userSearch(known));
        String unknown = "1" + Phone.newNumber();
        assertFalse(service.userSearch(unknown));

        String unknownJid = unknown + "@" + Constants.HOST;
        // displayInviteDialog asks the picker to offer an invitation for a partner who has no
        // account.
        Intent intent = new Intent().putExtra("chatWith", unknownJid).putExtra("contactName", "Cy")
                .putExtra("displayInviteDialog", true);
        EmojiPickerActivity picker = Robolectric.buildActivity(EmojiPickerActivity.class, intent).setup().get();
        // The dialog may appear only after work posted to the main looper, so the test waits for
        // it.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling runs any work that the button click posted before the sent SMS is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();

        // The destination is "+" followed by the stored JID's localpart, e.g. "+12000000000".
        assertEquals("+" + unknown, sms.getDestinationAddress());
        assertEquals(picker.getString(R.string.sms_message), sms.getText());
        // The invite is stored as an outgoing, unread row whose text is the invite_sent_db string.
        assertEquals(List.of(picker.getString(R.string.invite_sent_db) + "|1|0"), Phone.messages(unknownJid));
        peer.disconnect();
        service.connection.disconnect();
    }

    @Test
    public void alarmsRestartTheServiceAndAskTheUserBackAfterAWeek() throws Exception {
        // The service is only created, not started, so two alarms appearing here shows that
        // creating it is enough to schedule them.
        MainService service = Phone.service(false);
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of the scheduled alarms is not fixed; the one whose interval is ALARM_PERIOD
        // is taken as the connectivity alarm.
        boolean connectivityFirst = scheduled.get(0).interval == Constants.ALARM_PERIOD;
        PendingIntent connectivity = scheduled.get(connectivityFirst ? 0 : 1).operation;
        PendingIntent inactivity = scheduled.get(connectivityFirst ? 1 : 0).operation;

        connectivity.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // A read incoming message dated eight days back is the latest activity when the inactivity
        // alarm fires, so it posts notification 1986.
        service.addChatMessageToDB(ChatProvider.INCOMING, "x@" + Constants.HOST, "1:a", ChatProvider.READ, System.currentTimeMillis() - 8 * day, "0");
        inactivity.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Phone.app().getString(R.string.inactivity_notification),
                shadowOf(shadowOf(notifications).getNotification(1986)).getContentText().toString());

        // Clearing all notifications lets the last check detect a new posting.
        notifications.cancelAll();
        // A newer message, one day old, becomes the latest activity, so the next inactivity check
        // posts nothing.
        service.addChatMessageToDB(ChatProvider.INCOMING, "x@" + Constants.HOST, "1:b", ChatProvider.READ, System.currentTimeMillis() - day, "0");
        inactivity.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1986));
    }
}
