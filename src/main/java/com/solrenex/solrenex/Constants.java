/*
 * Holds app-wide settings: logging switches that follow BuildConfig.DEBUG, feature flags,
 * preference file and key names, the chat server host and port, user-search states, and timing
 * values read by the alarms and the splash screen.
 */
package com.solrenex.solrenex;

public class Constants {

    public final static boolean LOG_INFO = BuildConfig.DEBUG;
    public final static boolean LOG_ERROR = BuildConfig.DEBUG;
    public final static boolean LOG_DEBUG = BuildConfig.DEBUG;
    public final static boolean LOG_WARN = BuildConfig.DEBUG;
    public static final int PHONE_NUMBER_LENGTH = 10;
    public final static Boolean PHONE_VERIFICATION = false;
    /**
     * Counted in days. AlarmTrigger uses it both as the inactivity alarm's interval multiplier and
     * as the inactivity threshold.
     */
    public static final int INACTIVE_PERIOD = 7;
    /**
     * A 24-hour clock hour, applied through Calendar.HOUR_OF_DAY, so 10 means 10:00.
     */
    public static final int NOTIFICATION_HOUR = 10;
    public final static Boolean CUSTOM_NOTI_SOUND = false;
    public static final String NO_SIGN = "NO_SIGN";
    public static final String NO_SHORT_TEXT = "NO_SHORT_TEXT";
    public static final String LOG_TAG = "SolreNex";
    public static final String PREF_FILE_KEY = "com.example.myapp.preference_file_1";
    public static final String PREF_VERIFIED_NUM = "verifiedNumber";
    public static final String PREF_COUNTRYCODE = "countryCode";
    public static final String SIGNCHATUSER = "15555550100";
    public static final String PREF_PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String HOST = "xmpp.example";
    public static final String SEARCHSERVICE = "search.";
    /**
     * 5222 is the standard XMPP client port.
     */
    public static final int PORT = 5222;
    /**
     * The three user-search states are distinct values 0, 1 and 2.
     */
    public static final int USERSEARCH_NOT_YET = 0;
    public static final int USERSEARCH_FOUND = 1;
    public static final int USERSEARCH_NOT_FOUND = 2;
    public static final String BROADCAST = "com.demo.xmppchat.BROADCAST";
    /**
     * Not final, so code anywhere can change it at run time.
     */
    public static int SPLASH_TIME_OUT = 1500;
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    public static final int ALARM_PERIOD = 10 * 60 *1000; //10 minutes
    public static final int connectionRetries = 10;
    public static final int NUM_SIGNS = 758;
}
