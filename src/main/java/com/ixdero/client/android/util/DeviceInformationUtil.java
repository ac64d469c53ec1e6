/*
 * Collects device facts: the line phone number, network connectivity, the app version name and
 * whether the code is running under Robolectric tests. The test check is computed once and cached
 * in a shared flag that AppTracker and ExecutorUtil consult.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixdero.client.android.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInformationUtil {
    static Logger log = LoggerFactory.getLogger(DeviceInformationUtil.class);
    /**
     * A null value means the check has not run yet. The field is public so tests can set it
     * directly.
     */
    public static volatile Boolean unittesting = null;

    /**
     * Returns the telephony service's line number, which can be null, so callers such as
     * DatabaseHelper substitute "".
     */
    public static String getMyPhoneNumber (Context context){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Reports true only when there is an active network that is connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Detects tests by whether the Robolectric class can be loaded, and caches the answer after
     * the first call.
     */
    public static boolean isTesting() {
        if(unittesting == null) {
            try {
                DeviceInformationUtil.class.getClassLoader().loadClass("org.robolectric.Robolectric");
                unittesting = true;
            } catch(ClassNotFoundException e) {
                unittesting = false;
            }
        }
        return unittesting;
    }
    
    /**
     * Returns the localized "unknown" string when the package information cannot be read, and logs
     * the error.
     */
    public static String getVersionName(Context context) {
        String versionName = context.getString(R.string.unknown);
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            log.error("Unable to load version", e);
        }
        return versionName;
    }
}
