/*
 * Lists the device's mobile-phone contacts, lets the user filter them by name, and opens
 * EmojiPickerActivity for the contact that is tapped. A CursorLoader queries the contacts phone
 * table, and onLoadFinished hands the cursor to ContactsAdapter. The adapter draws each row with
 * the number normalized by MainService and prefixed with the stored country code. Each change in
 * the search text restarts the loader with that text as a name filter. The activity also binds to
 * MainService from onCreate to onDestroy.
 */
package com.solrenex.solrenex;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class DisplayContacts extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

    MainService mService;
    /**
     * First set from bindService's return value, then kept current by the connection callbacks.
     * onDestroy reads it to decide whether to unbind.
     */
    boolean mBound = false;
    String countryCode;
    ListView list;
    LinearLayout ll;
    Button loadBtn;
    ContactsAdapter listAdapter;
    SearchView searchView;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mBound = true;
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };


    /**
     * Fills rows itself in getView, reading cursor columns by index. Index 1 is the display name
     * and index 2 is the number, following the PROJECTION order in onCreateLoader.
     */
    public class ContactsAdapter extends SimpleCursorAdapter {

        int mLayout;
        int[] mTo;

        ContactsAdapter(Context c, int layout, Cursor cursor, String[]
                from, int[] to, int flags){
            super(c, layout, cursor, from, to, flags);

            mLayout = layout;
            mTo = to;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            /* create a new view of my layout and inflate it in the row */
            Cursor cursor = getCursor();
            // All rows share one cursor, so it is moved to this row's position before any column
            // is read.
            cursor.moveToPosition(position);
            // A recycled row is reused, and only a missing one is inflated from mLayout.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(mLayout, null);
            }

            //fill the row view with data from the cursor
            String name = cursor.getString(1);
            String number = cursor.getString(2);
            String normNumber = MainService.normalizeNumber(number);
            TextView tvName = (TextView) row.findViewById(R.id.contact_name);
            tvName.setText(name);
            TextView tvPhone = (TextView) row.findViewById(R.id.contact_phone_number);
            // Writes "<mobile label>: <countryCode><normalized number>". onItemClick cuts off
            // exactly this label prefix to get the number back, so the two formats must stay in
            // step.
            tvPhone.setText(DisplayContacts.this.getString(R.string.phone_type_mobile) + ": " + countryCode + normNumber);
            return row;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_contacts);

        final SharedPreferences sharedPref = getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        countryCode = sharedPref.getString(Constants.PREF_COUNTRYCODE, "");

        Intent intentService = new Intent(this, MainService.class);
        mBound = bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);


        ll = (LinearLayout)findViewById(R.id.LinearLayout1);
        list = (ListView) findViewById(R.id.listView1);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View view, int position,
                                    long id) {


                Intent myIntent = new Intent(DisplayContacts.this, EmojiPickerActivity.class);
                TextView tvPhone = (TextView) view.findViewById(R.id.contact_phone_number);
                TextView tvName = (TextView) view.findViewById(R.id.contact_name);

                // The prefix length is the label plus ": ". If the label is "Mobile", the length
                // is 8, and "Mobile: 3012345" becomes "3012345".
                int prefix_length = (DisplayContacts.this.getString(R.string.phone_type_mobile) + ": ").length();
                String number = tvPhone.getText().toString().substring(prefix_length);
                // The chat address is the number with the country code, followed by "@" and
                // Constants.HOST.
                myIntent.putExtra("chatWith", number + "@" + Constants.HOST);
                myIntent.putExtra("contactName", tvName.getText().toString());
                myIntent.putExtra("displayInviteDialog", true);
                startActivity(myIntent);
            }
        });


        // Starts with no cursor. Rows appear only after the loader delivers one to onLoadFinished.
        listAdapter = new ContactsAdapter(this,
                R.layout.contact_listview_row,
                null,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                new int[]{R.id.contact_name, R.id.contact_phone_number},
                0);

        list.setAdapter(listAdapter);
        // The empty bundle has no "search" entry, so onCreateLoader sees null and applies no name
        // filter.
        getLoaderManager().initLoader(0, new Bundle(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when the bind succeeded, matching the bind made in onCreate.
        if (mBound)
            unbindService(mConnection);
    }
    /**
     * restartLoader with the same id 0 replaces the previous query with the new search text.
     */
    public void loadContacts(String search) {
        Bundle b = new Bundle();
        b.putString("search", search);
        getLoaderManager().restartLoader(0, b, this);
    }

    /**
     * Finds the search view's built-in parts by their framework id names through getIdentifier,
     * then replaces the search icon and the close icon and restyles the text field.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Restyle the search view's icons and hint
        final MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButton = (ImageView) searchView.findViewById(searchImgId);
        searchButton.setImageResource(R.drawable.ic_action_search);

        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(id);
        textView.setHintTextColor(getResources().getColor(android.R.color.primary_text_light));
        textView.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        textView.setTextSize(18);
        // The hint starts with three spaces. The ImageSpan over index 1 to 2 replaces the middle
        // space with the search icon, drawn at 1.25 times the text size.
        SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
        ssb.append(getResources().getString(R.string.search_hint));
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_action_search);
        int textSize = (int) (textView.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, textSize, textSize);
        ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setHint(ssb);
        int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(closeButtonId);
        closeButton.setImageResource(R.drawable.ic_action_close);

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.displaycontactsactivity_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Links the search view to the searchable configuration registered for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view. Filtering already
                // happens as the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Requeries on every keystroke. An empty string gives the pattern "%%", which
                // matches every name.
                loadContacts(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Returning true marks the click as handled. The action view itself takes care of
                // the search.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Builds a loader only for id 0. Any other id gets null.
     */
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        CursorLoader cursorLoader = null;
        if (loaderID == 0) {
                String[] PROJECTION = new String[]
                        {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                        };

           // Restricts rows to phone numbers whose type is mobile.
           String WHERE = ContactsContract.CommonDataKinds.Phone.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
           String[] selectionArgs = null;

            //The search term from the search view filters the contacts by name
            String s = args.getString("search");
            if (null != s) {
                // The search text is bound as a selection argument through "?", not spliced into
                // the WHERE text.
                WHERE += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                selectionArgs = new String[]{"%" + s + "%"};
            }
            // Sorts by name, then contact id, then phone type descending, so all numbers of one
            // contact sit together.
            String ORDER = ContactsContract.Contacts.DISPLAY_NAME + " ASC," + ContactsContract.Data.CONTACT_ID + " ASC," + ContactsContract.CommonDataKinds.Phone.TYPE + " DESC";
            cursorLoader = new CursorLoader(getApplicationContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, WHERE, selectionArgs, ORDER);

        }
        return cursorLoader;
    }


    /**
     * changeCursor also closes the cursor it replaces.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //Update your existing CursorAdapter with the new cursor
        listAdapter.changeCursor(cursor);
    }




}
