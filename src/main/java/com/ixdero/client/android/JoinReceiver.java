/*
 * Handles a broadcast to join a meeting as a participant: it clears the calendar notification,
 * checks that the extras name a stored location with a phone number and carry a non-empty access
 * number and access code, then either opens DialingActivity to dial or sends the user to
 * MainActivity's join screen with whatever extras arrived.
 */
package com.ixdero.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdero.client.android.calendar.CalendarNotification;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.google.common.base.Strings;

public class JoinReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		LogbackConfiguration.configureLogging(context, JoinReceiver.class.getName());
		
		CalendarNotification.cancelNotification(context, intent.getLongExtra("selectedMeeting", -100));

		boolean completeInput = true;

		if (intent.getExtras() != null) {
			// A missing location id becomes -1, which gives no location and so incomplete input.
			int locationId = intent.getIntExtra("defaultLocation", -1);
			
			LocationsDao location = ProfileHelper.getLocation(context, locationId);
			
			if (location == null || Strings.isNullOrEmpty(location.getPhone())) {
				completeInput = false;

			} else {
				String phone = location.getPhone();
				String an = intent.getExtras().getString("accessNumber");
				String ac = intent.getExtras().getString("accessCode");

				// The phone is already known non-empty here; this check mainly covers the two
				// codes.
				if (phone == null || an == null || ac == null || phone.isEmpty() || an.isEmpty() || ac.isEmpty()) {
					completeInput = false;
				}
			}
		} else {
			completeInput = false;
		}

		if (completeInput) {
			Intent i = new Intent(context, DialingActivity.class);
			i.putExtras(intent.getExtras());
			// DialingActivity handles this action neither as a resume nor as a chair call, so it
			// takes the participant path and reads these extras.
			i.setAction("com.ixdero.dial.part");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);

		} else {
			Intent joinNav = new Intent(context, MainActivity.class);
			if (intent.getExtras() != null) {
				joinNav.putExtras(intent.getExtras());
			}
			// CLEAR_TOP reuses a MainActivity already in the task, clearing activities above it.
			joinNav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			joinNav.setAction("com.ixdero.ACTION.NAV.JOIN.ONDEMAND");
			context.startActivity(joinNav);
		}

	}
}
