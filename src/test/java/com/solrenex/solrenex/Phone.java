/*
 * Supplies the device side of the tests under Robolectric: the running Application, a verified
 * number in the app's preferences, a MainService that bindService resolves to, rows in the
 * contacts provider, and other users as real XMPP clients. verify must run before service, because
 * the service reads the saved number when it starts. messages reads ChatProvider rows back as
 * "message|direction|read" strings, and waitFor polls a condition while draining the main looper.
 */
package com.solrenex.solrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import com.solrenex.stubs.ContactsStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the phone, its OS and other users give the app under Robolectric, for the tests. */
class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a verified number as VerificationActivity does. */
    static void verify(String countryCode, String phone) {
        // commit writes synchronously, so the service created next can already read the number.
        app().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREF_VERIFIED_NUM, countryCode + phone)
                .putString(Constants.PREF_COUNTRYCODE, countryCode).commit();
    }

    /** Creates MainService as the OS does, started when asked, and serves it to bindService. */
    static MainService service(boolean start) {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Binding the same instance's binder means activities that bind get this service and its
        // live connection.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MainService.class), service.onBind(null));
        if (start) {
            // With a null intent and start id 1, the service starts as if the OS had restarted it;
            // the wait returns only once login has succeeded.
            service.onStartCommand(null, 0, 1);
            waitFor(() -> service.connection.isAuthenticated());
        }
        return service;
    }

    /** The phone's contacts: pairs of name and number, each a mobile number. */
    static void contacts(String... nameAndNumber) {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // Arguments are read in pairs, so an odd count throws on the last name; the loop index
        // serves as CONTACT_ID (0, 2, 4, …).
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, nameAndNumber[i]);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nameAndNumber[i + 1]);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            values.put(ContactsContract.Data.CONTACT_ID, i);
            app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
    }

    /** A 10-digit number that no earlier run has registered. */
    static String newNumber() {
        // nextInt gives 0 to 2,147,483,646, so the result lies between 2000000000 and 4147483646
        // and always has ten digits.
        return String.valueOf(2000000000L + new Random().nextInt(Integer.MAX_VALUE));
    }

    /** Another user's XMPP client, registered and in the server's directory. */
    static XMPPTCPConnection peer(String user) throws Exception {
        // Security is disabled, so the client talks plain XMPP to HOST:PORT.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(Constants.HOST).setHost(Constants.HOST).setPort(Constants.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect();
        AccountManager accounts = AccountManager.getInstance(c);
        // Smack refuses to create accounts over an unencrypted connection unless this is allowed.
        accounts.sensitiveOperationOverInsecureConnection(true);
        // Every peer uses the app's fixed password constant.
        accounts.createAccount(Localpart.from(user), Constants.PREF_PASSWORD);
        c.login(user, Constants.PREF_PASSWORD);
        VCardManager.getInstanceFor(c).saveVCard(new VCard());
        return c;
    }

    /** The stored messages of one chat partner, oldest first. */
    static List<String> messages(String jid) {
        Cursor c = app().getContentResolver().query(ChatProvider.CONTENT_URI,
                new String[] { "message", "direction", "read" }, "jid = ?", new String[] { jid }, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // Columns come back in projection order, e.g. "5:hello|0|0".
            rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2));
        }
        c.close();
        return rows;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            // 400 rounds with a 50 ms sleep give the 20-second limit.
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // An exception thrown by the condition, or an interrupted sleep, fails the test at
            // once instead of being retried.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
