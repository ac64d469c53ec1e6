/*
 * When the device is online, trackUsage starts a background task on a shared executor that sends
 * the profile's access number, access code, platform, OS release, app version, brand and location
 * count as query parameters of an HTTPS request, then logs the response code. Nothing is sent when
 * either credential is empty, and I/O failures are logged at debug level and swallowed, so the
 * caller never learns the outcome.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.ixdero.client.android.library.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageTracker
{
    /**
     * Every submission runs on this one executor, because executeOnExecutor is used instead of
     * AsyncTask's default.
     */
    private static Executor executor = ExecutorUtil.getExecutor();
    static Logger log = LoggerFactory.getLogger(UsageTracker.class);

    public static void trackUsage(Context activity)
    {
        // The online check runs on the calling thread, so when offline no task is created at all.
        if (DeviceInformationUtil.isOnline(activity)) {
            new SubmitUsage(new NetworkUtil()).executeOnExecutor(executor, activity);
        }
    }

    private static class SubmitUsage extends AsyncTask<Context, Void, Void>
    {
        private NetworkUtil networkUtil;

        SubmitUsage(NetworkUtil networkUtil)
        {
            this.networkUtil = networkUtil;
        }

        @Override
        protected Void doInBackground(Context... params)
        {
            // Only the first argument is read; trackUsage always passes exactly one context.
            Context context = params[0];
            String an = ProfileHelper.getAccessNumber(context);
            String ac = ProfileHelper.getAccessCode(context);
            int locations = ProfileHelper.getLocationCount(context);
            // Both credentials must be non-empty; the location count plays no part in this check.
            if (!ac.isEmpty() && !an.isEmpty()) {
                try {
                    Uri uri = new Uri.Builder()
                            .scheme("https")
                            .authority(context.getString(R.string.API_AUTHORITY))
                            .path("/rt/mobile_apps/mobile_apps_access.php")
                            .appendQueryParameter("tf", an)
                            .appendQueryParameter("ac", ac)
                            .appendQueryParameter("p", "Android")
                            .appendQueryParameter("osv", Build.VERSION.RELEASE)
                            .appendQueryParameter("rtav", DeviceInformationUtil.getVersionName(context))
                            .appendQueryParameter("b", context.getString(R.string.app_brand))
                            .appendQueryParameter("l", String.valueOf(locations))
                            .build();
                    // the query carries the access number and code, so it is left out of the log
                    log.debug("logging usage: " + uri.buildUpon().clearQuery().build().toString());
                    // connect() sends the request and getResponseCode() waits for the status,
                    // which is logged and otherwise ignored.
                    HttpURLConnection urlConnection = networkUtil.getHttpsConnectionFrom(context, uri);
                    try {
                        urlConnection.connect();
                        log.debug("logging usage result: " + urlConnection.getResponseCode());
                    } finally {
                        // Runs in finally so the connection is released even when reading the
                        // response code throws.
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    log.debug("failed stats", e);
                }
            }
            // The task has no result and no onPostExecute, so nothing reaches the UI thread.
            return null;
        }
    }
}
