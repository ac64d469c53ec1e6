/*
 * Shows the upcoming calendar instances in a list, cross-fading between a progress view and the
 * list while a loader runs. onCreateView registers a listener on the "profile" preferences and a
 * content observer on the calendar instances URI, builds the adapter and the loader callbacks, and
 * starts loader 0; the callbacks report back through onLoadFinished or onLoaderReset. Preference
 * changes, observer notifications, swipes and long pauses all lead to reloadCalendar, which
 * restarts the loader unless a load is still pending. The selected meeting id is kept in the
 * adapter when there is one and in selectedMeetingId otherwise, and after a load the list scrolls
 * to it once its rows stop changing.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.phone.ValidationServiceAccessor;
import com.ixdero.client.android.util.AnimatorFragment;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpcomingCalendarFragment extends AnimatorFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		SwipeRefreshLayout.OnRefreshListener {

	Logger log = LoggerFactory.getLogger(UpcomingCalendarFragment.class);
	/**
	 * onResume reloads if the fragment was paused for longer than this, which is 300000 ms.
	 */
	private static final long GONE_TO_LONG = TimeUnit.MINUTES.toMillis(5);

	/**
	 * Fallback selection used while there is no adapter; setSelectedMeeting skips scrolling for
	 * this initial value.
	 */
	private long selectedMeetingId = -100;
	/**
	 * Set when a load is started and cleared by onLoadFinished or onLoaderReset; reloadCalendar
	 * does nothing while it is set, so a burst of change notifications does not restart a running
	 * load.
	 */
	private boolean waitingForLoader = false;
	protected boolean calendarChanged = false;
	protected boolean isPaused = true;
	/**
	 * Zero means not paused since the view was created, which makes onResume skip its timeout
	 * test.
	 */
	protected long pausedTime = 0;

	private Animation fadeIn;
	private Animation fadeOut;

	private ObserveContent observer;
	private View fragmentView;
	// Views
	protected View progressView;
	protected ListView mListView;
	protected CalendarCursorAdapter cursorAdapter;

	protected UpcomingEventLoaderCallbacks callbacks;
	protected UpcomingEventCursorLoaderFactory loaderFactory;

	private SwipeRefreshLayout swipeLayout;

	public UpcomingCalendarFragment() {
		// Created here so it already exists when onCreateView hands it to the callbacks.
		loaderFactory = new UpcomingEventCursorLoaderFactory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each animation is loaded once per view and shared by every showWorking call, which
		// replaces its listener each time.
		fadeIn = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out);

		fragmentView = inflater.inflate(R.layout.upcoming_calendar, container,
				false);
		progressView = fragmentView.findViewById(R.id.progressBar);
		mListView = (ListView) fragmentView.findViewById(R.id.calendar_list);

		// Swipe to Refresh
		swipeLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Must be balanced by the unregister call in onDestroyView; a change to any key triggers a
		// reload.
		getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);

		// A handler on this (main) thread delivers onChange here, where the fields and adapter live.
		this.observer = new ObserveContent(new Handler());
		// With notifyForDescendants true, changes to any URI under the instances URI also reach
		// the observer.
		fragmentView
				.getContext()
				.getContentResolver()
				.registerContentObserver(CalendarContract.Instances.CONTENT_URI, true, observer);

		cursorAdapter = new CalendarCursorAdapter(this);
		// Receives selectedMeetingId, so an id set through setSelectedMeeting before the view
		// existed becomes the loader's default meeting.
		callbacks = new UpcomingEventLoaderCallbacks(getActivity(), this,
				loaderFactory, selectedMeetingId);

		mListView.setAdapter(cursorAdapter);

		// waitingForLoader is set before initLoader, so change notifications that arrive during
		// the first load do not restart it.
		this.showWorking(true);
		isPaused = false;
		pausedTime = 0;
		waitingForLoader = true;
		getLoaderManager().initLoader(0, savedInstanceState, callbacks);

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		fragmentView.getContext().getContentResolver().unregisterContentObserver(observer);
		getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();
	}

	public long getSelectedMeeting() {
		// While the adapter exists, its selection is used; the field only covers the time before
		// onCreateView.
		return (cursorAdapter != null ? cursorAdapter.getSelectedMeetingId()
				: selectedMeetingId);
	}

	public void setSelectedMeeting(long id) {
		this.selectedMeetingId = id;
		// Before the view exists the id is only stored; it reaches the callbacks through their
		// constructor.
		if (cursorAdapter != null) {
			callbacks.setDefaultMeetingId(id);
			boolean animate = false;
			cursorAdapter.expandMeetingId(id, animate);
			if (id != -100) {
				ensureMeetingVisibleOnSettle(id);
			}
		}
	}

	@Override
	public void onPause() {
		// The time is recorded for onResume's staleness test, and the adapter's selection is
		// copied into the field.
		pausedTime = System.currentTimeMillis();
		if (cursorAdapter != null) {
			selectedMeetingId = cursorAdapter.getSelectedMeetingId();
		}
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onResume() {
		isPaused = false;
		super.onResume();

		// Example: paused and then resumed 6 minutes later gives 360000 > 300000, so the calendar
		// reloads even if nothing reported a change.
		if (calendarChanged
				|| (pausedTime != 0 && System.currentTimeMillis() - pausedTime > GONE_TO_LONG)) {
			reloadCalendar();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		somethingChanged();
	}

	/**
	 * Marks the calendar stale; while resumed it reloads at once, otherwise a reload waits for the
	 * next onResume.
	 */
	public void somethingChanged() {
		calendarChanged = true;
		if (!isPaused) {
			reloadCalendar();
		}
	}

	private void reloadCalendar() {
		if (!waitingForLoader) {
			// The selection is read now and set again inside the runnable after
			// changeCursor(null), so the expanded meeting and the callbacks' default meeting carry
			// over across the reload.
			final long meetingId = this.getSelectedMeeting();
			fragmentView.post(new Runnable() {
				@Override
				public void run() {
					// The runnable runs later on the view's queue, so it checks that the fragment
					// is still attached before it touches the loader manager.
					if (isAdded()) {
						calendarChanged = false;
						cursorAdapter.changeCursor(null);
						setSelectedMeeting(meetingId);
						showWorking(true);
						waitingForLoader = true;
						// restartLoader creates a fresh loader through onCreateLoader, which also
						// clears the callbacks' loaded flag.
						getLoaderManager().restartLoader(0, null, callbacks);
					}
				}
			});
		}
	}

	/**
	 * Cross-fades progress and list: each view's visibility is set only when its animation ends,
	 * and clearAnimation first stops any earlier fade so the shared animations can start again.
	 */
	protected void showWorking(boolean show) {
		final View fadeInView;
		final View fadeOutView;
		if (show) {
			fadeInView = progressView;
			fadeOutView = mListView;
		} else {
			fadeOutView = progressView;
			fadeInView = mListView;
		}
		fadeOutView.clearAnimation();
		fadeInView.clearAnimation();

		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeOutView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadeInView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		fadeOutView.startAnimation(fadeOut);
		fadeInView.startAnimation(fadeIn);
	}

	public void onLoadFinished(CalendarCursor cursor) {
		waitingForLoader = false;
		this.showWorking(false);
		// A null cursor comes from the callbacks when parsing failed, and it empties the list.
		if (cursor == null) {
			cursorAdapter.changeCursor(null);
		} else {
			// The cursor's default meeting becomes the selection; it is applied before the cursor
			// is swapped in, then used again for scrolling.
			long defMeeting = cursor.getDefaultMeeting();
			setSelectedMeeting(defMeeting);
			cursorAdapter.changeCursor(cursor);
			ensureMeetingVisibleOnSettle(defMeeting);
		}
	}

	public void onLoaderReset() {
		waitingForLoader = false;
		this.showWorking(false);
		cursorAdapter.changeCursor(null);
	}

	public void clickedItem(Long meetingId) {
		// Scrolls smoothly to the position that the adapter reports for the clicked meeting.
		int pos = cursorAdapter.getMeetingPosition(meetingId);
		mListView.smoothScrollToPosition(pos);
	}

	/**
	 * The meeting is always expanded, but scrolling only happens once the callbacks report a
	 * finished load; a meeting that is not in the cursor (null position) scrolls to the top row.
	 */
	private void ensureMeetingVisibleOnSettle(long meetingId) {
		cursorAdapter.expandMeetingId(meetingId, false);
		if (callbacks.isLoaded()) {
			Integer pos = cursorAdapter.getMeetingPosition(meetingId);
			if (pos == null) {
				pos = 0;
			}
			final int finalPos = pos;
			fragmentView.post(new Runnable() {
				@Override
				public void run() {
					ensurePositionVisibleOnSettle(finalPos);
				}
			});
		}
	}

	/**
	 * Starts a smooth scroll, then samples the child count on later frames, rechecking every 100
	 * ms until two samples match. Only then does it jump with setSelection if pos lies outside
	 * first..last-1. Example: pos 12 with rows 3 to 10 visible calls setSelection(12).
	 */
	private void ensurePositionVisibleOnSettle(int pos) {
		mListView.smoothScrollToPosition(pos);
		int children = mListView.getChildCount();
		mListView.post(new Runnable() {
			@Override
			public void run() {
				if (pos >= 0 && pos < mListView.getCount()) {
					callEnsureVisibleIfSettled(children);
				}
			}

			void callEnsureVisibleIfSettled(int children) {
				if (children != mListView.getChildCount()) {
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							int childCount = mListView.getChildCount();
							callEnsureVisibleIfSettled(childCount);
						}
					}, 100);
				} else {
					ensureVisible(pos);
				}
			}

			private void ensureVisible(int pos) {
				if (pos >= 0 && pos < mListView.getCount()) {
					int first = mListView.getFirstVisiblePosition();
					int last = mListView.getLastVisiblePosition();
					if (pos < first || pos >= last) {
						mListView.setSelection(pos);
					}
				}
			}

		});
	}

	/**
	 * Called on the callbacks' background thread to wrap the merged cursor.
	 */
	protected CalendarCursor getCalendarCursor(DatabaseHelper db,
			Cursor cursor, long defaultMeetingId,
			long startBeforeInMilliseconds) {
		return new CalendarCursor(db, cursor, new ValidationServiceAccessor(),
				defaultMeetingId, startBeforeInMilliseconds);
	}

	@Override
	public void onRefresh() {
		// The swipe indicator is cleared at once, because showWorking's progress view shows the
		// reload instead.
		swipeLayout.setRefreshing(false);
		reloadCalendar();
	}

	private class ObserveContent extends ContentObserver {
		public ObserveContent(Handler handler) {
			super(handler);
		}

		public boolean deliverSelfNotifications() {
			return true;
		}

		public void onChange(boolean selfChange) {
			log.debug("calendar changed");
			super.onChange(selfChange);
			// The observer's handler was created on the main thread, so this runs there.
			somethingChanged();
		}
	}
}
