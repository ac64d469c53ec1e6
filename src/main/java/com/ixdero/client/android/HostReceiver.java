/*
 * Handles a broadcast to start a meeting as host: it clears the meeting's calendar notification,
 * then opens DialingActivity with the chair action when host codes are stored, or the profile
 * creation screen otherwise, passing on the broadcast's extras either way.
 */
package com.ixdero.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdero.client.android.calendar.CalendarNotification;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;

public  class HostReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		LogbackConfiguration.configureLogging(context, HostReceiver.class.getName());
		
		// A missing meeting id falls back to -100.
		CalendarNotification.cancelNotification(context, intent.getLongExtra("selectedMeeting", -100));

		if(ProfileHelper
				.hasHostCodes(context)) {
			Intent i = new Intent(context, DialingActivity.class);
			i.putExtras(intent.getExtras());
			i.setAction("com.ixdero.dial.chair");
			// A receiver's context is not an activity, so starting one needs a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(i);
		} else {
			Intent i = new Intent(context, ProfileCreateActivity.class);
			i.putExtras(intent.getExtras());
			i.setAction("com.ixdero.ACTION.PROFILE.START_CONFERENCE");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(i);
		}

    }
}
