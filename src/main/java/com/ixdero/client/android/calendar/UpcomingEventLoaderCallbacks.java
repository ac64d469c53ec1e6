/*
 * Loader callbacks for the upcoming-calendar fragment. onCreateLoader takes a fresh loader from
 * the factory and clears isLoaded. A finished cursor goes to NotifyCalendarTask on a shared
 * executor, which puts a synthetic row with id ADHOC_MEETING in front of the rows and wraps the
 * result through the fragment's getCalendarCursor. Back on the main thread, the task sets isLoaded
 * and passes the result to fragment.onLoadFinished. A null or closed cursor takes the reset path
 * instead, so the fragment clears its list and hides the progress view.
 */
package com.ixdero.client.android.calendar;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.ExecutorUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpcomingEventLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
{

	static Logger log = LoggerFactory.getLogger(UpcomingEventLoaderCallbacks.class);
	private static Executor executor = ExecutorUtil.getExecutor();
	/**
	 * Written into the _ID column of the synthetic first row.
	 */
	public static long ADHOC_MEETING = -10;

	final private UpcomingCalendarFragment calendarFragment;
	private UpcomingEventCursorLoaderFactory loaderFactory;
	/**
	 * Updated by the fragment's setSelectedMeeting and read when a later load is parsed in the
	 * background.
	 */
	private long defaultMeetingId;
	final private Context context;
	/**
	 * Comes from R.integer.start_before_minutes in milliseconds; a value of 10 gives 600000.
	 */
	final private long startBeforeInMilliseconds;

	/**
	 * False from onCreateLoader or a reset until a parse completes; the fragment checks it before
	 * scrolling.
	 */
	private volatile boolean isLoaded = false;

	public UpcomingEventLoaderCallbacks(Context context, UpcomingCalendarFragment calendarFragment, UpcomingEventCursorLoaderFactory loaderFactory,
			long defaultMeetingId) {
		this.context = context;
		this.calendarFragment = calendarFragment;
		this.loaderFactory = loaderFactory;
		this.defaultMeetingId = defaultMeetingId;
		this.startBeforeInMilliseconds = TimeUnit.MINUTES.toMillis(
				calendarFragment.getResources().getInteger(R.integer.start_before_minutes));
		log.debug("loader made");
	}

	protected void setDefaultMeetingId(long id) {
		this.defaultMeetingId = id;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		log.debug("loader created");
		isLoaded = false;
		return loaderFactory.getNewLoader(context);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		log.debug("loader onLoadFinished");
		if (cursor == null || cursor.isClosed()) {
			log.warn("load finished with closed cursor");
			onLoaderReset(cursorLoader);
		} else {
			// The cursor belongs to the loader; the task only wraps it and does not close it here.
			new NotifyCalendarTask().executeOnExecutor(executor, cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		log.debug("loader onLoaderReset");
		isLoaded = false;
		calendarFragment.onLoaderReset();
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public class NotifyCalendarTask extends AsyncTask<Cursor, Void, CalendarCursor>
	{
		@Override
		protected CalendarCursor doInBackground(Cursor... parms) {
			CalendarCursor calendarCursor = null;
			try
			{
				// Make an empty cursor to use to prepend
				String[] strings = new String[UpcomingEventCursorLoaderFactory.PROJECTION.length];
				strings[0] = String.valueOf(ADHOC_MEETING);
				MatrixCursor adhoc = new MatrixCursor(UpcomingEventCursorLoaderFactory.PROJECTION);
				adhoc.addRow(strings);

				// Merge cursors
				Cursor multiCursor = new MergeCursor(new Cursor[]{adhoc, parms[0]});

				// getHelper is paired with releaseHelper in finally, so the helper is released
				// even when parsing throws.
				DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
				try {
					long startTime = System.currentTimeMillis();
					calendarCursor = calendarFragment.getCalendarCursor(db, multiCursor, defaultMeetingId, startBeforeInMilliseconds);
					AppTracker.sendTiming(context, "Calendar", System.currentTimeMillis() - startTime, "Parse");

				} finally {
					OpenHelperManager.releaseHelper();
				}
			} catch (Exception e) {
				log.error("calendar load failed", e);
				AppTracker.trackException(context, e, false);
			}
			return calendarCursor;
		}

		@Override
		protected void onPostExecute(CalendarCursor cursor) {
			log.debug("cursor processing done: " + cursor);
			// Set even for a null result, so the fragment may scroll after a failed parse as well.
			isLoaded = true;
			calendarFragment.onLoadFinished(cursor);
		}
	}
}
