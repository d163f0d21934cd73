/*
 * Schedules two repeating wake-up alarms that broadcast back to this same receiver, each tagged
 * with an integer extra that onReceive uses to choose what to do. The connectivity alarm fires
 * every Constants.ALARM_PERIOD and starts MainService. The inactivity alarm fires from today's
 * Constants.NOTIFICATION_HOUR every Constants.INACTIVE_PERIOD days, and posts a notification only
 * when the newest chat row is at least that many days old. SetAlarm has to run before anything
 * fires, and CancelAlarm removes both alarms by rebuilding PendingIntents that match them.
 */
package com.solrenex.solrenex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class AlarmTrigger extends BroadcastReceiver {

    private static final String TAG = "AlarmTrigger";
    /**
     * Each code is used both as the extra value and as the PendingIntent request code, so the two
     * alarms stay distinct PendingIntents and neither replaces the other.
     */
    private static final int connectivityCode = 1;
    private static final int inactivityCode = 2;
    private static final String requestCode = "requestCode";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, MainService.class);
        // Any code other than the two known ones is ignored.
        int alarmCode = intent.getExtras().getInt(requestCode);
        if (alarmCode == connectivityCode) {
            context.startService(serviceIntent);
        } else if (alarmCode == inactivityCode) {
            if (checkForInactivity(context)) {
                issueInactivityNotification(context);
            }
        }
    }

    public void SetAlarm(Context context) {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmTrigger.class);
        alarmIntent.putExtra(requestCode, connectivityCode);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, connectivityCode, alarmIntent, 0);
        // The first trigger time is now, so the connectivity alarm fires at once and then every
        // 600,000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Constants.ALARM_PERIOD, alarmPendingIntent);

        // The calendar is set to today at NOTIFICATION_HOUR:00:00, with the date left unchanged.
        // If that time has already passed, the trigger lies in the past and AlarmManager delivers
        // it right away.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Constants.NOTIFICATION_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Intent inactivityIntent = new Intent(context, AlarmTrigger.class);
        inactivityIntent.putExtra(requestCode, inactivityCode);
        PendingIntent inactivityPendingIntent = PendingIntent.getBroadcast(context, inactivityCode, inactivityIntent, 0);
        // The interval is INTERVAL_DAY times 7, so this alarm repeats weekly.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * Constants.INACTIVE_PERIOD, inactivityPendingIntent);
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmTrigger.class);
        // This intent carries no extra, but PendingIntent matching ignores extras. Each lookup
        // therefore finds the alarm with the same target class and request code.
        PendingIntent sender = PendingIntent.getBroadcast(context, connectivityCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        PendingIntent sender2 = PendingIntent.getBroadcast(context, inactivityCode, intent, 0);
        alarmManager.cancel(sender2);
    }

    /**
     * Returns true only when at least one chat row exists and the last row's date is
     * INACTIVE_PERIOD days old or more. A null cursor or an empty result gives false. The last row
     * in the provider's default order is taken as the latest activity, and its date is read as
     * epoch milliseconds.
     */
    public Boolean checkForInactivity(Context context) {
        String[] PROJECTION = new String[]{"date"};

        Cursor mCursor = context.getContentResolver().query(ChatProvider.CONTENT_URI, PROJECTION, null, null, null);
        if(mCursor == null) return false;
        if (mCursor.getCount() > 0) {
            mCursor.moveToLast();
            double lastActivity = Double.parseDouble(mCursor.getString(0));
            mCursor.close();
            // The limit is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. A last message 8 days old
            // gives 691,200,000, which is not below the limit, so the method returns true.
            return (System.currentTimeMillis() - lastActivity < ((long) Constants.INACTIVE_PERIOD * 24 * 60 * 60 * 1000)) ? false : true;
        }
        mCursor.close();
        return false;
    }
    /**
     * Posts under NoticeReceiver.NOTIFY_ME_ID, so this notification replaces any other shown with
     * that id. Tapping it opens SplashScreen.
     */
    public void issueInactivityNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Solrenex")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(context.getResources().getString(R.string.inactivity_notification)))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentText(context.getResources().getString(R.string.inactivity_notification));
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, SplashScreen.class);

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0 and refreshes
        // its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(NoticeReceiver.NOTIFY_ME_ID, mBuilder.build());
    }
}
