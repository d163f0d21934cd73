package com.solrenex.solrenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Home screen listing chat partners with unread counts, backed by a CursorLoader on ChatProvider
 * and bound to MainService. JIDs holds the partner JIDs in the same order as the cursor rows, so a
 * list position maps straight to a JID.
 */
public class SimpleListViewActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    boolean mBound = false;
    MainService mService;
    private ListView mainListView;
    private CursorAdapter listAdapter;
    private SharedPreferences sharedPref;
    private Map<String, String> ContactMap;
    private Handler mainHandler = new Handler();
    private ContentObserver mChatObserver = new ChatObserver(this);
    private ArrayList<String> JIDs = new ArrayList<String>();
    private boolean isInFront;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MainService, cast the IBinder and get
            // MainService instance
            mBound = true;
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mService = binder.getService();
            Intent intent = getIntent();

            // The setup extra is set only by VerificationActivity after a number is first saved,
            // so this branch runs on the first launch after verification and not on later binds.
            if (intent.getBooleanExtra("setup_solrenex_user", false)) {

                // This is for adding the SolreNex user on first startup
                Handler h = new Handler();
                // The calls to mService are deferred two seconds after binding. The runnable reads
                // mService when it runs, not when it is posted.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mService.addSolrenexUser();
                        // The broadcast users are added only when the stored verified number is
                        // exactly this value; for any other number only the SolreNex user is
                        // added.
                        if (sharedPref.getString(Constants.PREF_VERIFIED_NUM, "")
                                .equals(Constants.SIGNCHATUSER)) {
                            mService.addBroadcastUsers();
                        }

                    }
                }, 2000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * The check runs two seconds after the call, so isInFront and JIDs reflect that moment.
     * Pausing within the delay suppresses the dialog, and the tag lookup stops a second copy when
     * onResume fires again before the first is dismissed.
     */
    public void showInvitationDialog() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment prev = getFragmentManager().findFragmentByTag(
                        "invite_dialog");
                // The dialog appears only while fewer than two chat rows are loaded, for example
                // just the SolreNex user.
                if (JIDs.size() < 2 && isInFront && prev == null) {
                    FragmentManager fm = getFragmentManager();
                    new InviteDialogFragment().show(fm, "invite_dialog");
                }
            }
        }, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_listview);

        sharedPref = this.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        Intent intentService = new Intent(this, MainService.class);
        // Bind to MainService
        mBound = bindService(intentService, mConnection, BIND_AUTO_CREATE);

        mainListView = (ListView) findViewById(R.id.mainListView);
        // When item is tapped, open the chat screen
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View view, int index,
                    long arg3) {

                // Create an explicit Intent for the chat screen
                Intent myIntent = new Intent(SimpleListViewActivity.this,
                        ScreenSlideActivity.class);
                // Put the JID of the tapped row in the Intent
                myIntent.putExtra("chatWith", JIDs.get(index));
                // Put the displayed contact name in the Intent
                TextView tvJID = (TextView) view.findViewById(R.id.unread_jid);
                // This sends the text the row shows, which is the contact name if one is known and
                // the bare number otherwise, not the raw JID.
                myIntent.putExtra("name", tvJID.getText()
                        .toString());

                myIntent.putExtra("displayReInviteDialog", true);

                startActivity(myIntent);
            }

        });

        // the Cursor Adapter displays data from the cursor
        listAdapter = new UnreadAdapter(
                // this
                this,
                // row xml definition
                R.layout.unread_listview_row,
                // cursor for database data
                null,
                // mapping database columns to TextViews in row xml
                // (must be the same length) -- puts jid data into unread_jid
                // listview row item
                new String[] { "jid", "unread" },
                // puts unread data into unread_count listview row item
                new int[] { R.id.unread_jid, R.id.unread_count }, 0);

        // attaching the CursorAdapter to the main ListView
        mainListView.setAdapter(listAdapter);

        // register a content observer for chat events
        // true means changes to descendant URIs are reported as well
        getContentResolver().registerContentObserver(
                ChatProvider.CONTENT_URI, true, mChatObserver);

        // initialize Loader Callbacks, need at least one loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simplelistactivity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result;
        switch (item.getItemId()) {
        case R.id.action_settings:
            Intent i = new Intent(SimpleListViewActivity.this,
                    SettingsActivity.class);
            startActivity(i);
            result = true;
            break;
        // There is no break here, so after DisplayContacts is started, control falls through to
        // the default case and the result comes from the superclass.
        case R.id.addContact:
            Intent myIntent = new Intent(SimpleListViewActivity.this,
                    DisplayContacts.class);
            startActivity(myIntent);
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancel the main notification
        NotificationManager mNotifyMgr = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This id must match the id the main notification is posted under. SplashScreen cancels
        // the same id.
        mNotifyMgr.cancel(NoticeReceiver.NOTIFY_ME_ID);

        isInFront = true;
        showInvitationDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregister chat observer
        getContentResolver().unregisterContentObserver(mChatObserver);

        // Unbind from the service
        if (mBound) {
            // Unbinding happens whenever bindService succeeded, connected yet or not; the service
            // runs in this process, so onServiceDisconnected clears the flag only as it dies.
            unbindService(mConnection);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    // LoaderCallBack methods
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle arg1) {
        Loader<Cursor> loader = null;
        // create a new CursorLoader with the following query parameters
        switch (loaderID) {
        case 0:
            // load the contacts
            loadContacts();
            // use a custom projection that includes
            // the number of unread messages from each JID

            String PROJECTION[] = { "CUSTOM_UNREAD", };

            loader = new CursorLoader(
            // context
                    this.getApplicationContext(),
                    // URI
                    ChatProvider.CONTENT_URI,
                    // projection fields
                    PROJECTION,
                    // the selection criteria
                    null,
                    // the selection args
                    null,
                    // the sort order
                    null);
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Clearing first keeps JIDs aligned with the new cursor, read from its first row even when
        // it is handed over again. A null cursor leaves the list empty.
        JIDs.clear();
        if (c != null) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                JIDs.add(c.getString(1));
            }
        }

        // Hand the new cursor to the adapter that turns each row
        // of data into a listview_row
        listAdapter.changeCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    public String getContactName(String number) {
        // The special number gets a fixed display name instead of a contact lookup. It returns
        // null when the number is not in the map.
        if (number.equals(Constants.SIGNCHATUSER)) {
            return getString(R.string.solreNexUserName);
        }
        return ContactMap.get(number);
    }

    /**
     * Builds a map whose keys are the stored country code plus the normalized number and whose
     * values are display names. Only mobile-type numbers are queried, and entries with a null
     * normalized number are skipped.
     */
    public void loadContacts() {
        // get the map of phoneNumberInternational --> contactName
        ContactMap = new HashMap<String, String>();

        // With duplicate keys the later row wins in put, so the sort order decides which name is
        // kept for a number.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                + " ASC" + "," + ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + " ASC" + "," + ContactsContract.CommonDataKinds.Phone.TYPE + " DESC";

        Cursor c = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.TYPE + "="
                        + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                null, sortOrder);

        while (c.moveToNext()) {

            String contactName = c.getString(c
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phNumber = c
                    .getString(c
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Stored numbers are assumed to lack a country code, so the user's own code is
            // prefixed. For example, code "1" and "5555550100" give the key "15555550100".
            String countrycode = sharedPref.getString(Constants.PREF_COUNTRYCODE, "");

            String normPhNumber = MainService.normalizeNumber(phNumber);

            if (normPhNumber != null) {
                ContactMap.put(countrycode + normPhNumber, contactName);
            }

        }
        c.close();
    }

    class UnreadAdapter extends SimpleCursorAdapter {

        int mLayout; // this is used to replicate "R.layout.unread_listview_row"
        int[] mTo; // this is used to replicate : { R.id.unread_jid, R.id.unread_count }

        UnreadAdapter(Context c, int layout, Cursor cursor, String[] from,
                int[] to, int flags) {
            super(c, layout, cursor, from, to, flags);
            mLayout = layout;
            mTo = to;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            Cursor cursor = getCursor();
            // Positions the shared cursor on this row before it is read, because this method
            // bypasses SimpleCursorAdapter's own binding.
            cursor.moveToPosition(position);

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(mLayout, null);
            }

            TextView tvJID = (TextView) row.findViewById(mTo[0]);

            // Override the original JID and instead put the nickname as recorded in
            // the cell phone
            String[] jid_parts = cursor.getString(1).split("@");
            String contact_name = getContactName(jid_parts[0]);
            if (contact_name == null) {
                tvJID.setText(jid_parts[0]);
            } else {
                tvJID.setText(contact_name);
            }

            TextView tvUnread = (TextView) row.findViewById(mTo[1]);
            // getInt returns a primitive int, so autoboxing never produces null. The null check
            // that follows cannot trigger.
            Integer count = cursor.getInt(2);
            if (count == null) {
                count = 0;
            }

            tvUnread.setText(count.toString());
            // The badge is hidden for zero, so only chats with unread messages show a count.
            tvUnread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

            tvUnread.bringToFront();

            return row;
        }

    }

    // listener class for chat content observer
    private class ChatObserver extends ContentObserver {
        /**
         * The callback runs on mainHandler, which is the UI thread's handler. onChange does
         * nothing, so list refreshes come from the loader.
         */
        public ChatObserver(SimpleListViewActivity activity) {
            super(mainHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }

    // When user wants to invite new contact
    public static class InviteDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ImageView image = new ImageView(getActivity());
            image.setImageResource(R.drawable.dialog_invitation);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setIcon(R.drawable.dialog_invitation);

            builder.setPositiveButton(R.string.invite_dialog_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent myIntent = new Intent(getActivity(),
                                    DisplayContacts.class);
                            startActivity(myIntent);
                        }
                    });

            builder.setNegativeButton(R.string.invite_dialog_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.setView(image);
            return builder.create();

        }

    }

}
