/*
 * Sends analytics hits to Google Analytics through one shared Tracker that is created on first use
 * from an XML configuration. Every sender except setScreenName first checks
 * DeviceInformationUtil.isTesting and does nothing under Robolectric.
 */
package com.ixdero.client.android.util;

import android.content.Context;

import com.ixdero.client.android.library.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AppTracker {
    /**
     * Shared by every caller for the life of the process once getTracker has created it.
     */
    private static Tracker tracker;

    /**
     * Creates the tracker on the first call and returns the same instance after that.
     */
    public static Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public static void trackerSet(Context context, String key, String value) {
        if (!DeviceInformationUtil.isTesting()) {
            getTracker(context).set(key, value);
        }
    }

    /**
     * Sends a timing hit with the given category, value and variable.
     */
    public static void sendTiming(Context context, String category, long value, String variable) {
        if (!DeviceInformationUtil.isTesting()) {
            getTracker(context).send(new HitBuilders.TimingBuilder().setCategory(category)
                    .setValue(value).setVariable(variable).build());
        }
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        if (!DeviceInformationUtil.isTesting()) {
            getTracker(context).send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(action).setLabel(label).build());
        }
    }

    public static void sendEvent(Context context, String category, String action, String label, int value) {
        if (!DeviceInformationUtil.isTesting()) {
            getTracker(context).send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(action).setLabel(label).setValue(value).build());
        }
    }

    /**
     * Unlike the other senders, this does not check isTesting, so it reaches the tracker during
     * tests as well.
     */
    public static void setScreenName(Context context, String screenName) {
        Tracker t = getTracker(context);
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Reports only the exception's localized message, not its stack trace. DatabaseHelper passes
     * fatal=false and then rethrows.
     */
    public static void trackException(Context context, Exception e, boolean fatal) {
        if (!DeviceInformationUtil.isTesting()) {
            getTracker(context).send(new HitBuilders.ExceptionBuilder()
                    .setDescription(e.getLocalizedMessage()).setFatal(fatal).build());
        }
    }
}
