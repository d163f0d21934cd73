/*
 * Turns an incoming-sign broadcast into a status-bar notification naming the sender, unless the
 * notifications preference, on by default, is off. The sender is the name extra, or the part of
 * chatWith before "@" when that extra is absent. The sound is the sign's own raw resource when
 * CUSTOM_NOTI_SOUND is set and the resource exists; otherwise it is the default sound. Tapping the
 * notification opens ScreenSlideActivity for that chat.
 */
package com.solrenex.solrenex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class NoticeReceiver extends BroadcastReceiver {

	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFY_ME_ID=1986;
	private static final String TAG = "NoticeReceiver"; 
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean status_notify = sharedPref.getBoolean("notifications", true);

		String[] jid_parts = intent.getStringExtra("chatWith").split("@");
		String contact_name_temp = intent.getStringExtra("name");
		String name;

		if(contact_name_temp == null){
			name = jid_parts[0];
		}
		else{
			name = contact_name_temp;
		}
		if(true == status_notify) {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("Solrenex")
			.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
			.setContentText(name + " sent you a sign");

			String signNum = intent.getStringExtra("signNum");
			// signNum picks the sound by name, so "7" looks up raw/sound7; getIdentifier returns 0
			// when no such resource exists, which selects the default sound below.
			String uri = "raw/sound"+signNum; 
			int resId = context.getResources().getIdentifier(uri, null, context.getPackageName());
		
		if(Constants.CUSTOM_NOTI_SOUND && resId != 0){
		mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
		} else{
			// setDefaults replaces the flags set above, so vibrate and lights are set again.
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
		}
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, ScreenSlideActivity.class);

		resultIntent.putExtra("chatWith", intent.getStringExtra("chatWith"));
		// Passes the raw name extra, which may be null, rather than the fallback used in the text.
		resultIntent.putExtra("name", intent.getStringExtra("name"));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so tapping opens the latest sender's chat.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						context,
						0,
						resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
						);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(NOTIFY_ME_ID, mBuilder.build());
	}
}

}
