/*
 * Exercises the screens from launch to the chat list under Robolectric. It covers splash routing,
 * number entry, code confirmation against a local SMS gateway stub, the contact list with search,
 * the chat list with its badges and menus, first-run setup, and the directory broadcast. Each test
 * prepares its state through Phone before building its activity. nextScreen takes the next started
 * activity, and row reads a list item's name and badge text.
 */
package com.solrenex.solrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrenex.stubs.SmsGateway;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

    private SharedPreferences prefs() {
        return Phone.app().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls return started
     * activities in order.
     */
    private String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The texts of a list's row, name and badge, or "-" for a hidden badge. */
    private String row(ListView list, int position, int nameId, int badgeId) {
        // Passing no recycled view binds a fresh row, so the result reflects the adapter's current
        // data.
        View row = list.getAdapter().getView(position, null, list);
        TextView badge = (TextView) row.findViewById(badgeId);
        return ((TextView) row.findViewById(nameId)).getText() + " "
                + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-");
    }

    @Test
    public void launchOpensVerificationWithoutANumberElseStartsTheServiceAndTheChatList() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advances the main looper past the splash delay so the delayed navigation runs.
        ShadowLooper.idleMainLooper(Constants.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);
        assertEquals(VerificationActivity.class.getName(), nextScreen(splash));
        // Without a verified number, no service is started.
        assertNull(shadowOf(Phone.app()).getNextStartedService());

        Phone.verify("1", "5555550123");
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(Constants.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);
        assertEquals(SimpleListViewActivity.class.getName(), nextScreen(splash));
        assertEquals(MainService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void registersATenDigitNumberWithTheCountryCode() {
        Activity verification = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        ((Spinner) verification.findViewById(R.id.spinner_countries)).setSelection(2);
        // Lets the spinner's selection callback run before the number is entered.
        shadowOf(Looper.getMainLooper()).idle();
        EditText phone = (EditText) verification.findViewById(R.id.etPhoneNumber);
        // Nine digits are rejected with a toast, and nothing is saved.
        phone.setText("207946012");
        verification.findViewById(R.id.btnVerify).performClick();
        assertEquals("Phone number must be 10 digits.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString(Constants.PREF_VERIFIED_NUM, ""));

        phone.setText("2079460123");
        verification.findViewById(R.id.btnVerify).performClick();
        // The saved number is the country code followed by the ten digits: "44" + "2079460123".
        assertEquals("442079460123", prefs().getString(Constants.PREF_VERIFIED_NUM, ""));
        assertEquals("44", prefs().getString(Constants.PREF_COUNTRYCODE, ""));
        Intent next = shadowOf(verification).getNextStartedActivity();
        assertEquals(SimpleListViewActivity.class.getName(), next.getComponent().getClassName());
        // This flag drives the first-run welcome, which
        // firstRunAddsTheSolreNexUserAndInvitesFriends checks.
        assertTrue(next.getBooleanExtra("setup_solrenex_user", false));
        assertEquals(MainService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void confirmsTheNumberWithTheTextedCodeOrThePromotionalCode() throws Exception {
        Path outbox = Files.createTempFile("outbox", ".txt");
        HttpServer gateway = SmsGateway.start(outbox);
        try {
            Intent intent = new Intent().putExtra("phone", "5555550142").putExtra("countrycode", "1");
            ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
            // The gateway stub writes texted messages to outbox. The test waits until one
            // addressed to +15555550142 appears.
            Phone.waitFor(() -> Files.readString(outbox).contains("+15555550142"));
            // Keeps only the digits that follow "code is" in the outbox text.
            String code = Files.readString(outbox).replaceAll("(?s).*code is (\\d+).*", "$1");
            EditText etCode = (EditText) confirmation.findViewById(R.id.etCode);

            // A wrong code shows incorrect_code and saves nothing.
            etCode.setText("12345");
            confirmation.findViewById(R.id.btnConfirm).performClick();
            assertEquals(confirmation.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
            assertEquals("", prefs().getString(Constants.PREF_VERIFIED_NUM, ""));

            etCode.setText(code);
            confirmation.findViewById(R.id.btnConfirm).performClick();
            // The right code saves the country code followed by the number: "1" + "5555550142".
            assertEquals("15555550142", prefs().getString(Constants.PREF_VERIFIED_NUM, ""));
            assertEquals(SimpleListViewActivity.class.getName(), nextScreen(confirmation));

            confirmation = Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
            ((EditText) confirmation.findViewById(R.id.etCode)).setText(confirmation.getPromotionalCode());
            confirmation.findViewById(R.id.btnConfirm).performClick();
            assertEquals(SimpleListViewActivity.class.getName(), nextScreen(confirmation));
        } finally {
            // Stops the stub even when an assertion fails, so its port is freed.
            gateway.stop(0);
        }
    }

    @Test
    public void listsMobileContactsSearchesThemAndOpensThePicker() {
        Phone.verify("1", "5555550100");
        // Both numbers have at least ten digits once punctuation is stripped, so both contacts are
        // listed.
        Phone.contacts("Anna Lee", "(555) 555-0101", "Bob Ray", "+1 555-555-0102");
        Phone.service(false);
        DisplayContacts contacts = Robolectric.buildActivity(DisplayContacts.class).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.listView1);
        Phone.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Anna Lee Mobile: 15555550101", row(list, 0, R.id.contact_name, R.id.contact_phone_number));

        // The search matches by name, so only Bob Ray remains.
        contacts.searchView.setQuery("Bob", false);
        Phone.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bob Ray Mobile: 15555550102", row(list, 0, R.id.contact_name, R.id.contact_phone_number));

        // A number with fewer than 10 digits has no normal form, and the chat list skips it
        assertNull(MainService.normalizeNumber("555-0101"));

        shadowOf(list).populateItems();
        // Clicking the only remaining row opens the picker for that contact's JID.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(EmojiPickerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("15555550102@" + Constants.HOST, next.getStringExtra("chatWith"));
    }

    @Test
    public void chatListNamesPartnersShowsUnreadBadgesAndOpensMenus() {
        Phone.verify("1", "5555550199");
        Phone.contacts("Anna Lee", "555-555-0101");
        MainService service = Phone.service(false);
        // Two unread messages come from the saved contact's number, and one read outgoing message
        // goes to a number with no contact.
        service.addChatMessageToDB(ChatProvider.INCOMING, "15555550101@" + Constants.HOST, "1:a", ChatProvider.UNREAD, 1000, "0");
        service.addChatMessageToDB(ChatProvider.INCOMING, "15555550101@" + Constants.HOST, "2:b", ChatProvider.UNREAD, 2000, "0");
        service.addChatMessageToDB(ChatProvider.OUTGOING, "19998887777@" + Constants.HOST, "3:c", ChatProvider.READ, 3000, "0");
        SimpleListViewActivity chats = Robolectric.buildActivity(SimpleListViewActivity.class).setup().get();
        ListView list = (ListView) chats.findViewById(R.id.mainListView);
        Phone.waitFor(() -> list.getAdapter().getCount() == 2);
        // The conversation with the number that has no contact is newest, so it comes first, shown
        // by its number with the badge hidden. The contact's older conversation shows the saved
        // name and 2 unread.
        assertEquals("19998887777 -", row(list, 0, R.id.unread_jid, R.id.unread_count));
        assertEquals("Anna Lee 2", row(list, 1, R.id.unread_jid, R.id.unread_count));
        // The loader hands the same cursor, already read, over again, as after a configuration change
        chats.onLoadFinished(null, ((CursorAdapter) list.getAdapter()).getCursor());
        shadowOf(list).populateItems();
        // After the cursor is handed over again, row 1 is still the contact's conversation.
        shadowOf(list).performItemClick(1);
        assertEquals("15555550101@" + Constants.HOST, shadowOf(chats).getNextStartedActivity().getStringExtra("chatWith"));

        // The menu items lead to settings and to the contact list.
        shadowOf(chats).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextScreen(chats));
        shadowOf(chats).clickMenuItem(R.id.addContact);
        assertEquals(DisplayContacts.class.getName(), nextScreen(chats));
    }

    @Test
    public void firstRunAddsTheSolreNexUserAndInvitesFriends() {
        Phone.verify("1", Phone.newNumber());
        Phone.contacts();
        Phone.service(false);
        Intent intent = new Intent().putExtra("setup_solrenex_user", true);
        SimpleListViewActivity chats = Robolectric.buildActivity(SimpleListViewActivity.class, intent).setup().get();
        // Lets the delayed first-run work on the main looper run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ListView list = (ListView) chats.findViewById(R.id.mainListView);
        Phone.waitFor(() -> list.getAdapter().getCount() == 1);
        // The list shows only the welcome from the SolreNex account, with one unread message.
        assertEquals("SolreNex 1", row(list, 0, R.id.unread_jid, R.id.unread_count));

        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the invite dialog opens the contact list.
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DisplayContacts.class.getName(), nextScreen(chats));
    }

    @Test
    public void theSolreNexAccountAddsEveryOtherUserOfTheDirectory() throws Exception {
        // A second connected account gives the directory another user to find.
        XMPPTCPConnection peer = Phone.peer("1" + Phone.newNumber());
        Phone.verify("1", "5555550100");
        Phone.contacts();
        MainService service = Phone.service(true);
        Intent intent = new Intent().putExtra("setup_solrenex_user", true);
        Robolectric.buildActivity(SimpleListViewActivity.class, intent).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String peerJid = peer.getUser().asBareJid().toString();
        // The directory broadcast runs on a background thread, so the test waits until the peer
        // has its one row.
        Phone.waitFor(() -> Phone.messages(peerJid).size() == 1);
        // Only the welcome, not itself as a broadcast user
        assertEquals(1, Phone.messages("15555550100@" + Constants.HOST).size());
        peer.disconnect();
        // Closes both connections so no socket outlives the test.
        service.connection.disconnect();
    }
}
