/*
 * Lets the user pick one sign from a grid, optionally add short text, and send both to a chat
 * contact through a bound MainService. A background task resolves each sign's drawable id into the
 * grid's adapter. Tapping a cell copies that cell's image and position into the preview ImageView,
 * whose tag then carries the chosen sign number to the send button. The activity binds to the
 * service in onCreate and onResume and unbinds in onPause. Once connected, it runs a user search
 * in the background; if the contact is not found, it may show an invite dialog offering SMS or a
 * share chooser. The contact's JID and name are kept in static fields so the static dialog
 * fragment can read them.
 */
package com.solrenex.solrenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

public class EmojiPickerActivity extends FragmentActivity {
	private static final String TAG = "EmojiPickerActivity";
	GridView gridView;
	/**
	 * Static so that the nested InviteContactDialogFragment, a static class with no outer
	 * instance, can reach the service; it is assigned in onServiceConnected.
	 */
	static MainService mService;
	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected; the playSound and
	 * stopSound calls check it first.
	 */
	boolean mBound = false;
	Button btnSend;
	/**
	 * Holds its default 0 until UserSearchAsync stores USERSEARCH_FOUND or USERSEARCH_NOT_FOUND;
	 * the send handler reads it to decide on the no_user_toast warning.
	 */
	int user_found;
	/**
	 * Static for the same reason as mService: the dialog fragment builds its message and SMS
	 * number from JID and contactName.
	 */
	static String JID;
	static String contactName;
	/**
	 * True between onResume and onPause; showInviteContactDialog checks it because the search
	 * result can arrive while the activity is not in front.
	 */
	private boolean isInFront;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emoji_picker);
		
		final ImageView emoji_select = (ImageView) findViewById(R.id.emoji_select);
		emoji_select.setImageResource(R.drawable.picksign);
		// The tag holds the selected sign number as a String; NO_SIGN means nothing is picked yet,
		// and the send handler compares against it.
		emoji_select.setTag(Constants.NO_SIGN);
		emoji_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Stays -1 when the tag is not a decimal integer, and in that case -1 is what
				// playSound receives.
				int numTag = -1;
				try{
					numTag = Integer.parseInt((String) emoji_select.getTag());
				}catch(NumberFormatException e){
				}
				// mService is null until onServiceConnected runs, so a tap before the first bind
				// completes plays nothing.
				if (mBound) {
					mService.playSound(numTag);
				}
			}
		});
		
		gridView = (GridView) findViewById(R.id.emojiGrid);
		ImageAdapter myImageAdapter = new ImageAdapter(this);
		gridView.setAdapter(myImageAdapter);
		// The task fills the adapter's list off the main thread; its onPostExecute then calls
		// notifyDataSetChanged to redraw the grid.
		AsyncTaskLoadFiles myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapter);
		myAsyncTaskLoadFiles.execute();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Grid position maps straight to a resource name: position 3 loads
				// drawable/emoticon3, sets the tag to "3" and plays sound 3.
				String uri = "drawable/emoticon"+Integer.toString(position);
				int imageResource = getResources().getIdentifier(uri, null, getPackageName());
				Drawable image = getResources().getDrawable(imageResource);
				emoji_select.setImageDrawable(image);
				emoji_select.setTag(Integer.toString(position));
				if (mBound) {
					mService.playSound(position);
				}
			}
		});
		
		//Bind MainService
		Intent intentService = new Intent(this, MainService.class);
		// BIND_AUTO_CREATE starts MainService if it is not running; the binder arrives later in
		// mConnection.onServiceConnected.
		bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
		
		final EditText shortText = (EditText) findViewById(R.id.editShortText);
        btnSend = (Button) findViewById(R.id.button_send);
        btnSend.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    	String getShortText = shortText.getText().toString();
                    	// matches("") is true only for an empty string, so an empty box becomes
                    	// NO_SHORT_TEXT while whitespace-only text is sent as typed.
                    	if(getShortText.matches("")){
                    		getShortText = Constants.NO_SHORT_TEXT;
                    	}
                    	ImageView emoji_select = (ImageView) findViewById(R.id.emoji_select);
                    	String emojiNumber = (String) emoji_select.getTag();
                    	// A message with neither a sign nor text is refused with a toast, and the
                    	// activity stays open.
                    	if(emojiNumber.equals(Constants.NO_SIGN) && getShortText.equals(Constants.NO_SHORT_TEXT)){
                    		//Nothing in message. alert user
                    		Toast.makeText(getBaseContext(), getResources().getString(R.string.blank_chat_toast), Toast.LENGTH_LONG).show();
                    	} else{
                    		// The sent string is the sign number, a colon, then the text; sign 5
                    		// with "hi" gives "5:hi", and with no sign picked the first field is
                    		// NO_SIGN.
                    		String sendMessage = emojiNumber + ":" + getShortText;
                    		mService.sendMessage(sendMessage, getIntent().getStringExtra("chatWith"));
                    		// The message goes out even when the search reported the contact
                    		// missing; this toast only warns.
                    		if(Constants.USERSEARCH_NOT_FOUND == user_found) {
                    			String toast_message = contactName + " " + getResources().getString(R.string.no_user_toast);
                    			Toast t = Toast.makeText(getBaseContext(), toast_message, Toast.LENGTH_LONG);
                    			t.setGravity(Gravity.CENTER, 0, 0);
                    			t.show();
                    		}
                    		// Opens the chat screen and finishes this activity, also returning the
                    		// same intent as the result. The name extra copies the incoming
                    		// contactName extra, which may be null, not the fallback derived
                    		// below.
                    		Intent myIntent = new Intent(EmojiPickerActivity.this, ScreenSlideActivity.class);
                    		myIntent.putExtra("chatWith", getIntent().getStringExtra("chatWith"));
                    		myIntent.putExtra("name", getIntent().getStringExtra("contactName"));
                    		startActivity(myIntent);
                    		setResult(Activity.RESULT_OK, myIntent);
                    		finish();
                    	}
                    }
                }
        );
        
        // bindService was called above, but its callback is posted to the main thread and runs
        // after onCreate returns, so JID is already set when onServiceConnected splits it.
        JID = getIntent().getStringExtra("chatWith");
        contactName = getIntent().getStringExtra("contactName");
        if (contactName == null){
            // With no contact name the title, the invite dialog and the toast name the part before
            // "@", e.g. "15551234567@host" gives "15551234567".
            String[] jid_parts = JID.split("@");
            contactName = jid_parts[0];
            setTitle(jid_parts[0]);
        }
        else{
            setTitle(contactName);
        }
		
		// Set up touch listener for non-text box views to hide keyboard.
		setupUI(findViewById(R.id.emojiPickerLayout));
	}

	/**
	 * Only the given view gets the listener, not its children; returning false leaves the touch to
	 * be handled by the view as usual.
	 */
	public void setupUI(View view) {
	    //Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                hideSoftKeyboard(EmojiPickerActivity.this);                
	                return false;
	            }
	        });
	    }
	}

	/**
	 * Static so any Activity can use it; it closes the keyboard for the window of whichever view
	 * currently has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = (InputMethodManager) 
	        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // getCurrentFocus() returns null when no view has focus, and no keyboard is open then.
	    if (activity.getCurrentFocus() != null) {
	        inputMethodManager.hideSoftInputFromWindow(
	            activity.getCurrentFocus().getWindowToken(), 0);
	    }
	}
	
	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to MainService, cast the IBinder and get the MainService instance
			mBound = true;
			// The cast requires MainService's onBind to return its LocalBinder.
			MainService.LocalBinder binder = (MainService.LocalBinder) service;
			mService = binder.getService();
			//check user presence on server
			if (mService.connection.isConnected()) {
				String[] jid_parts = EmojiPickerActivity.JID.split("@");
				// Only the local part is searched: "user@host" searches "user".
				new UserSearchAsync().execute(jid_parts[0]);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;	
		}
	};
	
	   //Check for Presence
    class UserSearchAsync extends AsyncTask<String, Void, Boolean> {
        private String number;
        @Override
        protected Boolean doInBackground(String... params) {
            number = params[0];
            // Runs on a worker thread; the Boolean it returns is handed to onPostExecute on the
            // main thread.
            return mService.userSearch(number);
        }
     
        @Override
        protected void onPostExecute(Boolean found) {
            super.onPostExecute(found);
            if(found) {
            	user_found = Constants.USERSEARCH_FOUND;
            }
            else {
            	// The not-found state is recorded before the dialog is requested;
            	// showInviteContactDialog may still decline to show it.
            	user_found = Constants.USERSEARCH_NOT_FOUND;
            	showInviteContactDialog();
            }
        }
    }

    // Unbind from the service
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
		// Sound is stopped and the service unbound only when bound; the next onResume binds again,
		// and onServiceConnected replaces mService.
		if (mBound) {
			mService.stopSound();
			unbindService(mConnection);
            }
	}
	
	// Rebind to the service
	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		Intent intentService = new Intent(this, MainService.class);
		bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		        switch (item.getItemId()) {
		        // The action bar Up button acts like Back and returns to the previous screen.
		        case android.R.id.home:
		        	onBackPressed();
		            return true;
		        default:
		            return super.onOptionsItemSelected(item);
		        }
	}
	
	public void showInviteContactDialog() {
		// The tag lookup keeps repeated searches from stacking a second dialog on top of the
		// first.
		Fragment prev = getFragmentManager().findFragmentByTag("invite_contact_dialog");
		boolean check_user = getIntent().getBooleanExtra("displayInviteDialog", false);
        // All three must hold: in front, none already showing, and the starting intent asked for
        // it with displayInviteDialog, which defaults to false.
        if (isInFront && prev == null && check_user) {
            FragmentManager fm = getFragmentManager();
            InviteContactDialogFragment invite_contact_dialog = new InviteContactDialogFragment();
            invite_contact_dialog.show(fm, "invite_contact_dialog");
        }
	}
	/**
	 * Static as the framework requires in order to recreate the fragment; for that reason it reads
	 * the contact and the service only through the activity's static fields.
	 */
	public static class InviteContactDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View layout = inflater.inflate(R.layout.invite_dialog, null);
			builder.setView(layout).setMessage(Html.fromHtml("<b>" + contactName + " is not on Solrenex. Invite " + contactName + " to enjoy Signchatting.<b>"))
			.setNeutralButton(
					Html.fromHtml("<b>" + getResources().getString(R.string.send_sms) + "<b>"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Both invite buttons first log the invite_sent_db text to the chat
							// store as an outgoing, unread message stamped with the current time.
							mService.addChatMessageToDB(ChatProvider.OUTGOING, JID, getResources().getString(R.string.invite_sent_db), ChatProvider.UNREAD, System.currentTimeMillis(), "0");
							String[] jid_parts = JID.split("@");
							// The number is "+" followed by the JID's local part, so
							// "15550001111@host" texts "+15550001111".
							String phoneNumber = "+" + jid_parts[0];
							EditText et = (EditText) layout.findViewById(R.id.inviteTxt);
							String message = et.getText().toString();
							SmsManager sms = SmsManager.getDefault();
							// No sent or delivery PendingIntents are given, so the toast below
							// shows without waiting for an outcome.
							sms.sendTextMessage(phoneNumber, null, message, null, null);
							Toast t = Toast.makeText(getActivity(), getResources().getString(R.string.invitation_sent), Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					})
			.setPositiveButton(
					Html.fromHtml("<b>" + getResources().getString(R.string.send_via_apps) + "<b>"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mService.addChatMessageToDB(ChatProvider.OUTGOING, JID, getResources().getString(R.string.invite_sent_db), ChatProvider.UNREAD, System.currentTimeMillis(), "0");
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							EditText et = (EditText) layout.findViewById(R.id.inviteTxt);
							String message = et.getText().toString();
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.share_with));
							chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							startActivity(chooserIntent);
						}
					})
			.setNegativeButton(
					Html.fromHtml("<b>" + getResources().getString(R.string.not_now) + "<b>"),
					new DialogInterface.OnClickListener() {
						// An empty handler, so this button only dismisses the dialog.
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	// Loads the drawable of each sign into the grid's adapter off the main thread
	class AsyncTaskLoadFiles extends AsyncTask<Void, Void, Void> {
		ImageAdapter myTaskAdapter;

		public AsyncTaskLoadFiles(ImageAdapter adapter) {
			myTaskAdapter = adapter;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Resolves emoticon0 up to emoticon(NUM_SIGNS - 1); for a name with no matching
			// drawable, getIdentifier returns 0 and 0 is added.
			for (int i = 0; i < Constants.NUM_SIGNS; i++) {
				myTaskAdapter.myList.add(getResources().getIdentifier("drawable/emoticon" + i, null, getPackageName()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once the loop ends, so the grid refreshes a single time.
			myTaskAdapter.notifyDataSetChanged();
		}
	}
}
