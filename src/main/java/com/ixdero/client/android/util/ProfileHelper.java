/*
 * Reads and writes the user's profile, kept in the private "profile" SharedPreferences file, and
 * looks up saved locations through the ORMLite DatabaseHelper. String getters return "" when
 * nothing is stored, so callers test isEmpty rather than null. Each setter commits synchronously
 * and returns whether the write succeeded. isHost combines the stored access number, access code
 * and known access numbers to decide whether given dial-in codes belong to the host.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.telephony.PhoneNumberUtils;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileHelper {

	public static boolean hasHostCodes(Context c) {
		return hasHostCodes(c.getSharedPreferences("profile", Context.MODE_PRIVATE), true);
	}
	
	/**
	 * All stored values default to "". Passing andPasscode as false drops the passcode
	 * requirement, which isHost relies on.
	 */
	public static boolean hasHostCodes(SharedPreferences storedPrefs, boolean andPasscode) {
		return  !getAccessCode(storedPrefs).isEmpty()
				&& !getAccessNumber(storedPrefs).isEmpty()
				&& (!andPasscode || !getPassCode(storedPrefs).isEmpty());	
	}
	
	public static boolean isHost(Context context, String accessNumber, String accessCode) {
		SharedPreferences storedPrefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		// The code must equal the stored one exactly. The number must either match the stored one
		// under PhoneNumberUtils.compare, or appear in the stored set in digits-only form: "(303)
		// 555-0100" normalizes to "3035550100". The set must therefore hold digits-only entries
		// for the second test to match.
		return 	ProfileHelper.hasHostCodes(storedPrefs, false)
				&& !Strings.isNullOrEmpty(accessNumber)
				&& !Strings.isNullOrEmpty(accessCode)
				&& accessCode.equals(getAccessCode(storedPrefs))
				&& (PhoneNumberUtils.compare(accessNumber, getAccessNumber(storedPrefs)) || getAllAccessNumbers(context).contains(PhoneNumberUtil.normalizeDigitsOnly(accessNumber)));
	}
	
	public static String getName(Context context) {
		return getName(context.getSharedPreferences("profile", Context.MODE_PRIVATE));		
	}
	
	public static String getName(SharedPreferences storedPrefs) {
		return storedPrefs.getString("name", "");
	}
	
	public static LocationsDao getDefaultLocation(Context context) {
		// -1 when no default has been saved; getLocation then falls back to the first location.
		int defaultLocation = context.getSharedPreferences("profile", Context.MODE_PRIVATE).getInt("defaultLocation", -1);
		
		return getLocation(context, defaultLocation);
	}
	
	/**
	 * Returns null only when the table is empty; an unknown id returns the first row rather than
	 * null.
	 */
	public static LocationsDao getLocation(Context context, int id) {
		// OpenHelperManager counts its references, so every getHelper must be matched by
		// releaseHelper; the finally block does this on early returns and on exceptions.
		DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		
		try {
			// Every row is loaded and scanned in order, so the first row with a matching id wins.
			List<LocationsDao> locations = db.getLocationsDao().queryForAll();
			if (locations.isEmpty()) {
				return null;
			}

			for (LocationsDao loc : locations) {
				if (loc.getId().intValue() == id) {
					return loc;
				}
			}

			// no matching location, fall back to the first one
			return locations.get(0);
		}
		finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	
	public static int getLocationCount(Context context) {
		DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			List<LocationsDao> locations = db.getLocationsDao().queryForAll();
			return locations.size();				
		}
		finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	public static String getAccessNumber(Context context) {
		return getAccessNumber(context.getSharedPreferences("profile", Context.MODE_PRIVATE));		
	}

	public static Set<String> getAllAccessNumbers(Context context) {
		SharedPreferences storedPrefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		// Android requires that the set returned by getStringSet not be modified; copy it before
		// changing it and saving it back.
		return storedPrefs.getStringSet("allAccessNumbers", new HashSet<String>());
	}

	public static String getAccessNumber(SharedPreferences storedPrefs) {
		return storedPrefs.getString("accessNumber", "");
	}
	
	public static String getAccessCode(Context context) {
		return getAccessCode(context.getSharedPreferences("profile", Context.MODE_PRIVATE));		
	}
	
	public static String getAccessCode(SharedPreferences storedPrefs) {
		return storedPrefs.getString("accessCode", "");
	}
	
	public static String getPassCode(Context context) {
		return getPassCode(context.getSharedPreferences("profile", Context.MODE_PRIVATE));		
	}

	public static String getPassCode(SharedPreferences storedPrefs) {
		return storedPrefs.getString("passCode", "");
	}
	
	public static boolean isFirstRun(Context context) {
		return isFirstRun(context.getSharedPreferences("profile", Context.MODE_PRIVATE));		
	}

	public static boolean isFirstRun(SharedPreferences storedPrefs) {
		// Defaults to true until setFirstRun(context, false) has been stored.
		return storedPrefs.getBoolean("firstrun", true);
	}
	
	public static boolean setDefaultLocation(Context context, int id) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putInt("defaultLocation", id);
		// commit writes to disk before returning and returns false if the write failed.
		return editor.commit();		
	}
	
	public static boolean setName(Context context, String name) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putString("name", name);
		return editor.commit();		
	}
	
	public static boolean setAccessNumber(Context context, String accessNumber) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putString("accessNumber", accessNumber);
		return editor.commit();		
	}

	public static boolean setAllAccessNumbers(Context context, Set<String> allAccessNumbers) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putStringSet("allAccessNumbers", allAccessNumbers);
		return editor.commit();
	}
	
	public static boolean setAccessCode(Context context, String accessCode) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putString("accessCode", accessCode);
		return editor.commit();		
	}
	
	public static boolean setPassCode(Context context, String passCode) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putString("passCode", passCode);
		return editor.commit();		
	}

	public static boolean setFirstRun(Context context, boolean firstTime) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("firstrun", firstTime);
		return editor.commit();
	}

	public static boolean getNotificationSetting(Context context) {
		return getNotificationSetting(context.getSharedPreferences("profile", Context.MODE_PRIVATE));
	}

	public static boolean getNotificationSetting(SharedPreferences storedPrefs) {
		return storedPrefs.getBoolean("settingNotificationEnabled", true);
	}

	public static boolean setNotificationSetting(Context context, boolean notifications) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("settingNotificationEnabled", notifications);
		return editor.commit();
	}

	public static String getCoreServer(Context context) {
		// The string resource supplies the server only when no override has been stored.
		return getCoreServer(context.getSharedPreferences("profile", Context.MODE_PRIVATE), context.getString(R.string.core_server));
	}

	public static String getCoreServer(SharedPreferences sharedPreferences, String defaultValue) {
		return sharedPreferences.getString("coreServer", defaultValue);
	}

	public static boolean setCoreServer(Context context, String coreServer) {
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putString("coreServer", coreServer);
		return editor.commit();
	}

	public static boolean getAudioOnlySettings(Context context) {
		return getAudioOnlySettings(context.getSharedPreferences("profile", Context.MODE_PRIVATE));
	}

	public static boolean getAudioOnlySettings(SharedPreferences storedPrefs) {
		return storedPrefs.getBoolean("audioOnly", false);
	}

	public static boolean setAudioOnly(Context context, boolean audioOnly) {
		// The tracking event is sent before the preference is written, so it is sent even if the
		// commit fails.
		AppTracker.sendEvent(context, "Preference", "AudioOnly", audioOnly? "On" : "Off");
		
		Editor editor = context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("audioOnly", audioOnly);
		return editor.commit();
	}

	public static int getNetworkPreference(Context context) {
		// Returns 2 when nothing has been stored.
		return context.getSharedPreferences("profile", Context.MODE_PRIVATE).getInt("networkPreference", 2);
	}

	public static boolean setNetworkPreference(Context context, int networkPreference) {
		return context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putInt("networkPreference", networkPreference).commit();
	}

}
