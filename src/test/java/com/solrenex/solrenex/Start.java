package com.solrenex.solrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone's launcher does, under Robolectric: `mvn -q test -Dtest=Start`, with
 * the XMPP server running (xmpp/start.sh). It resolves the manifest's MAIN/LAUNCHER activity,
 * starts it with the contacts stand-in holding a few contacts, runs the splash delay and prints
 * which screen is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Phone.contacts("Anna Lee", "555-555-0101", "Bob Ray", "555-555-0102", "Cleo Park", "555-555-0103");
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched " + launcher.getSimpleName());
        ShadowLooper.idleMainLooper(Constants.SPLASH_TIME_OUT, TimeUnit.MILLISECONDS);
        Intent front = shadowOf(splash).getNextStartedActivity();
        System.out.println("In front: " + front.getComponent().getShortClassName());
    }
}
