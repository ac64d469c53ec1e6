// Stand-in for Google Play services analytics, which is not served from Maven Central and whose
// service is not rebuilt here: it hands out trackers that keep what they are given and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * configResId is ignored; the library configures the tracker from that resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
