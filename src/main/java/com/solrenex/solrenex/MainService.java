/*
 * Runs the XMPP side of the app as an Android service. onCreate builds one XMPPTCPConnection to
 * Constants.HOST, registers a listener that stores each incoming chat message as an unread
 * ChatProvider row and rebroadcasts its sender and sign, and loads one SoundPool sound per sign.
 * onStartCommand logs in on a background thread unless the connection is already authenticated.
 * connect is synchronized, so addBroadcastUsers, which calls it first, waits for a login already
 * in progress. Bound activities reach the service through LocalBinder and call its helpers
 * directly, and all of them share the one connection.
 */
package com.solrenex.solrenex;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

/**
 * Keeps the XMPP connection of the saved number to HOST: creates the account when it is missing,
 * logs in, stores incoming signs through ChatProvider and hands them to NoticeReceiver. It also
 * plays the signs' sounds.
 */
public class MainService extends Service {

    private static final String TAG = "MainService";
    // Sign number to the SoundPool id of raw/sound<N>; -1 when the sign has no sound.
    public static SparseIntArray soundPoolMap = new SparseIntArray();
    /**
     * Package-visible, and the tests reach it to disconnect. It is created once per service
     * instance in onCreate and reused for every reconnect.
     */
    XMPPTCPConnection connection;
    private final IBinder mBinder = new LocalBinder();
    private SharedPreferences sharedPref;
    private SoundPool soundPool;
    /**
     * Stream of the last sound started by playSound; stopSound stops only this stream.
     */
    private int streamId;

    /**
     * Lets a client bound in the same process get the service object itself.
     */
    public class LocalBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Domain and host are both Constants.HOST, so user JIDs take the form number@HOST, which
        // is also how addBroadcastUsers builds the account's own JID.
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(JidCreate.domainBareFromOrThrowUnchecked(Constants.HOST))
                .setHost(Constants.HOST)
                .setPort(Constants.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        // The message row is inserted before the broadcast goes out, so a receiver that queries
        // ChatProvider already sees it.
        ChatManager.getInstanceFor(connection).addIncomingListener(new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
                // The body is "<sign>:<text>", as EmojiPickerActivity writes it.
                String body = message.getBody();
                addChatMessageToDB(ChatProvider.INCOMING, from.toString(), body, ChatProvider.UNREAD,
                        System.currentTimeMillis(), message.getStanzaId());
                Intent intent = new Intent(Constants.BROADCAST);
                intent.putExtra("chatWith", from.toString());
                // split(":")[0] keeps the text before the first colon, so "3:hey" gives sign "3".
                // A body with no colon yields the whole body.
                intent.putExtra("signNum", body.split(":")[0]);
                sendBroadcast(intent);
            }
        });

        // The pool allows only one stream at a time, so a new sign's sound takes over from one
        // still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // getIdentifier returns 0 when raw/sound<i> does not exist, and that is stored as -1 so
        // playSound skips it. For example, with only sound0 and sound2 present, sign 1 maps to -1.
        for (int i = 0; i < Constants.NUM_SIGNS; i++) {
            int resId = getResources().getIdentifier("raw/sound" + i, null, getPackageName());
            soundPoolMap.put(i, resId == 0 ? -1 : soundPool.load(this, resId, 1));
        }

        new AlarmTrigger().SetAlarm(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // connect blocks on the network, so it runs off the main thread. START_STICKY asks the
        // system to recreate the service after it is killed, and each later start retries the
        // login if the connection is not authenticated.
        if (!connection.isAuthenticated()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }).start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Connects and logs in as the verified number, creating its account on the first login.
     * Synchronized, as the alarm may start the service again while a connection is being made.
     */
    private synchronized void connect() {
        String number = sharedPref.getString(Constants.PREF_VERIFIED_NUM, "");
        // Each pass reconnects only when the socket is down and stops as soon as login succeeds.
        // If connectionRetries is 3 and the server is unreachable, three attempts are logged and
        // the method returns with the connection still unauthenticated.
        for (int i = 0; i < Constants.connectionRetries && !connection.isAuthenticated(); i++) {
            try {
                if (!connection.isConnected()) {
                    connection.connect();
                }
                try {
                    connection.login(number, Constants.PREF_PASSWORD);
                } catch (SASLErrorException e) {
                    // No account for this number yet: create it by in-band registration
                    AccountManager accountManager = AccountManager.getInstance(connection);
                    accountManager.sensitiveOperationOverInsecureConnection(true);
                    accountManager.createAccount(Localpart.from(number), Constants.PREF_PASSWORD);
                    // A failure here, such as a refused registration, falls through to the outer
                    // catch and uses up one attempt.
                    connection.login(number, Constants.PREF_PASSWORD);
                }
                // The server's directory search finds only users that have a vCard
                VCardManager.getInstanceFor(connection).saveVCard(new VCard());
            } catch (Exception e) {
                if (Constants.LOG_ERROR) Log.e(TAG, "Connection attempt " + (i + 1) + " failed", e);
            }
        }
    }

    /**
     * The stanza is built before sending so its stanza id can be stored with the row. The outgoing
     * read row is written whether or not the send throws.
     */
    public void sendMessage(String message, String to) {
        Message msg = connection.getStanzaFactory().buildMessageStanza()
                .ofType(Message.Type.chat).setBody(message).build();
        try {
            ChatManager.getInstanceFor(connection).chatWith(JidCreate.entityBareFrom(to)).send(msg);
        } catch (Exception e) {
            if (Constants.LOG_ERROR) Log.e(TAG, "Sending to " + to + " failed", e);
        }
        addChatMessageToDB(ChatProvider.OUTGOING, to, message, ChatProvider.READ,
                System.currentTimeMillis(), msg.getStanzaId());
    }

    /**
     * Inserts through the ContentResolver so ChatProvider notifies open cursors. pid holds the
     * stanza id, or "0" for rows created locally.
     */
    public void addChatMessageToDB(int direction, String jid, String message, int read, long date,
            String pid) {
        ContentValues values = new ContentValues();
        values.put("direction", direction);
        values.put("jid", jid);
        values.put("message", message);
        values.put("read", read);
        values.put("date", date);
        values.put("pid", pid);
        getContentResolver().insert(ChatProvider.CONTENT_URI, values);
    }

    /**
     * True when the directory returns at least one entry for number. A search error is logged and
     * reported as false, the same as no match.
     */
    public Boolean userSearch(String number) {
        try {
            return !searchDirectory(number).isEmpty();
        } catch (Exception e) {
            if (Constants.LOG_ERROR) Log.e(TAG, "User search failed", e);
            return false;
        }
    }

    /** The server's directory entries whose username is user; an empty one matches every entry. */
    private List<ReportedData.Row> searchDirectory(String user) throws Exception {
        // A submit form whose single "user" field is matched by the search service. The service
        // address is Constants.SEARCHSERVICE placed in front of HOST.
        DataForm form = DataForm.builder(DataForm.Type.submit)
                .addField(FormField.textSingleBuilder("user").setValue(user).build())
                .build();
        return new UserSearchManager(connection).getSearchResults(form,
                JidCreate.domainBareFrom(Constants.SEARCHSERVICE + Constants.HOST)).getRows();
    }

    /**
     * Seeds the chat list with an incoming unread welcome from the SIGNCHATUSER account, so it
     * appears with a badge of 1 before any network traffic.
     */
    public void addSolrenexUser() {
        addChatMessageToDB(ChatProvider.INCOMING, Constants.SIGNCHATUSER + "@" + Constants.HOST,
                getString(R.string.welcomeMessage), ChatProvider.UNREAD, System.currentTimeMillis(), "0");
    }

    /** Puts every other user of the server's directory into the chat list, off the main thread. */
    public void addBroadcastUsers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for the login that the start of the service began
                connect();
                // Built as number@HOST, the same form as the JIDs the directory returns, so the
                // comparison below leaves out the account itself.
                String self = sharedPref.getString(Constants.PREF_VERIFIED_NUM, "") + "@" + Constants.HOST;
                try {
                    // For each row, the first jid value is read. Every other user gets an empty,
                    // already-read outgoing row, which lists them in the chat list with no unread
                    // badge.
                    for (ReportedData.Row row : searchDirectory("")) {
                        String jid = row.getValues("jid").get(0).toString();
                        if (!jid.equals(self)) {
                            addChatMessageToDB(ChatProvider.OUTGOING, jid, "", ChatProvider.READ,
                                    System.currentTimeMillis(), "0");
                        }
                    }
                } catch (Exception e) {
                    if (Constants.LOG_ERROR) Log.e(TAG, "Directory search failed", e);
                }
            }
        }).start();
    }

    /** The last PHONE_NUMBER_LENGTH digits of a phone number, or null when it has fewer. */
    public static String normalizeNumber(String number) {
        // Keeps only the digits, then takes the last PHONE_NUMBER_LENGTH of them. With a length of
        // 10, "+1 (555) 555-0102" becomes "15555550102" and then "5555550102", while "555-0101"
        // has only 7 digits and gives null.
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() < Constants.PHONE_NUMBER_LENGTH) {
            return null;
        }
        return digits.substring(digits.length() - Constants.PHONE_NUMBER_LENGTH);
    }

    public void playSound(int sign) {
        // The default of -1 also covers a sign outside 0 to NUM_SIGNS-1, which then plays nothing.
        int soundId = soundPoolMap.get(sign, -1);
        if (soundId != -1) {
            streamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    public void stopSound() {
        soundPool.stop(streamId);
    }
}
