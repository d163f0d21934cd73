package com.solrenex.solrenex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

/**
 * Routes to verification when no number is stored, otherwise to the chat list. The service is
 * started first so that it is already running when the list binds to it.
 */
public class SplashScreen extends Activity {

    private Intent i;
    // Shared Preferences
    private SharedPreferences sharedPref;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        sharedPref = this.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);

        // Determine which activity to start
        // If number verified, then start SimpleListViewActivity (while ensuring
        // MainService is running), otherwise start VerificationActivity
        if (sharedPref.getString(Constants.PREF_VERIFIED_NUM, "").equals("")) {
            // number not verified, so verify number
            i = new Intent(SplashScreen.this, VerificationActivity.class);
        } else {
            Intent service = new Intent(this, MainService.class);
            startService(service);
            i = new Intent(SplashScreen.this, SimpleListViewActivity.class);
        }

        // The target is fixed before the delay, and finish() removes the splash screen from the
        // back stack.
        handler.postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start the chosen activity
                startActivity(i);
                // close this activity
                finish();
            }
        }, Constants.SPLASH_TIME_OUT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancel the main notification
        NotificationManager mNotifyMgr = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same notification id that the chat list cancels.
        mNotifyMgr.cancel(NoticeReceiver.NOTIFY_ME_ID);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the delay ends starts no other screen
        handler.removeCallbacksAndMessages(null);
    }
}
