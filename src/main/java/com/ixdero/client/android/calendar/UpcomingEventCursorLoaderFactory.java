/*
 * Builds the CursorLoader for calendar instances: instances from one day ago up to the end time
 * that CalendarUtils.setBeginningOfDay derives from seven days ahead, filtered to those ending
 * less than 15 minutes ago or later, and sorted by start time. PROJECTION's column order is shared
 * with the loader callbacks, whose synthetic row fills column 0.
 */
package com.ixdero.client.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;

import com.ixdero.client.android.util.CalendarUtils;

import java.util.Calendar;

public class UpcomingEventCursorLoaderFactory {

	public static final String[] PROJECTION = new String[] {
		Instances._ID,
		Instances.EVENT_ID,
		Instances.TITLE,
		Instances.EVENT_LOCATION,
		Instances.DESCRIPTION,
		Instances.BEGIN,
		Instances.END,
	};

	public CursorLoader getNewLoader(Context context) {
		return prepareLoader(context, new CursorLoader(context));
	}

	public CursorLoader prepareLoader(Context context, CursorLoader loader) {
		// Start date and end date are in the range
		Calendar beginTime = Calendar.getInstance();
		beginTime.add(Calendar.DATE, -1);
		Calendar endTime = Calendar.getInstance();
		endTime.add(Calendar.DATE, 7);
		CalendarUtils.setBeginningOfDay(endTime);

		Uri.Builder uriBuilder = Instances.CONTENT_URI.buildUpon();
		// The instances URI takes the begin and the end millis as two path segments, in that
		// order.
		ContentUris.appendId(uriBuilder, beginTime.getTimeInMillis());
		ContentUris.appendId(uriBuilder, endTime.getTimeInMillis());
		loader.setUri(uriBuilder.build());
		loader.setProjection(PROJECTION);
		// The cutoff is computed each time a loader is prepared, so it is fixed when the loader is
		// created.
		loader.setSelection(getSelection());
		loader.setSortOrder(Instances.BEGIN);
		return loader;
	}

	public String getSelection() {
		// KLUDGE TO MAKE MEETNG STILL SHOW UNTIL 15 MINUTES IN
		Calendar endTime = Calendar.getInstance();
		endTime.add(Calendar.MINUTE,  -15);
		// Example: at 10:00 the cutoff is 9:45, so an instance ending at 9:50 is kept and one
		// ending at 9:40 is dropped.
		return CalendarContract.Instances.END + " > " + endTime.getTimeInMillis();
	}

}
