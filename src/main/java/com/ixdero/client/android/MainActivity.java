/*
 * Hosts the app's main screens, swapping four fragments (meetings calendar, join selection,
 * settings, about) into content_frame from a side drawer. selectItem is the single path for
 * switching screens: it asks getFragment for the fragment, runs the transaction, checks the drawer
 * entry, sets the title and closes the drawer. Custom intent actions route to a screen, to the
 * join screen with a meeting type, or to profile editing. The current position and the calendar's
 * selected meeting are saved and restored with the instance state, and every drawer call is
 * guarded by hasNavDrawer for layouts without a drawer.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixdero.client.android.calendar.CalendarNotification;
import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.NotificationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.UsageTracker;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.android.webmeeting.WebMeetingActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity {
	static Logger log = LoggerFactory.getLogger(MainActivity.class);

	protected UpcomingCalendarFragment calendarFragment;
	protected ParticipantFragment participantFragment;
	protected ProfileFragment profileFragment;
	protected AboutFragment aboutFragment;

	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	private String[] mNavOptions;

	private LinearLayout mNavLayout;
	private FrameLayout mContent;

	private ActionBarDrawerToggler mDrawerToggle;
	protected boolean hasNavDrawer;

	/**
	 * -1 means no screen shown yet; onPostCreate clamps it to 0, so the meetings screen is the
	 * default unless a saved position was restored.
	 */
	protected int currentPosition = -1;

	/**
	 * Drawer taps pass animate as true, which picks the right-to-left slide in selectItem.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position, true);
		}
	}

	/**
	 * Hides the soft keyboard as soon as the drawer starts to slide and moves focus onto the
	 * drawer, so the keyboard does not stay over it.
	 */
	private class ActionBarDrawerToggler extends ActionBarDrawerToggle {

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		public ActionBarDrawerToggler(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
				int closeDrawerContentDescRes) {
			super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			View view = getCurrentFocus();
			if (view != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			drawerView.requestFocus();
			super.onDrawerSlide(drawerView, slideOffset);
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogbackConfiguration.configureLogging(this, MainActivity.class.getName());

		// Refresh scheduled notifications, only on first initialization.
		if (savedInstanceState == null) {
			CalendarNotification.refresh(this);
		}

		setContentView(R.layout.root_layout);

		mContent = (FrameLayout) findViewById(R.id.content_frame);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavLayout = (LinearLayout) findViewById(R.id.nav_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mNavOptions = getResources().getStringArray(R.array.nav_options);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.nav_item, mNavOptions));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Layouts without drawer_layout give null here, and that flag then turns off the toggle,
		// action bar home button, menu-key toggle and open/close calls.
		hasNavDrawer = mDrawerLayout != null;

		if (hasNavDrawer) {
			// ActionBarDrawerToggle ties together the the proper interactions between the
			// sliding drawer and the action bar app icon
			mDrawerToggle = new ActionBarDrawerToggler(this, mDrawerLayout, R.drawable.ic_drawer, R.string.nav_open, /*
																													 * "open drawer"
																													 * description
																													 * for
																													 * accessibility
																													 */
			R.string.nav_close /* "close drawer" description for accessibility */
			);
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		// Each fragment is created once per activity instance and reused by getFragment, so
		// switching screens reattaches these same objects.
		calendarFragment = new UpcomingCalendarFragment();
		participantFragment = new ParticipantFragment();
		profileFragment = new ProfileFragment();
		aboutFragment = new AboutFragment();

		checkIntentAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntentAction(intent);
	}

	/**
	 * Three actions are handled and any other action is ignored; for NAVIGATE a missing position
	 * opens screen 0, and -100 stands for no selected meeting, so the calendar selection is only
	 * set when the extra is present.
	 */
	public void checkIntentAction(Intent intent) {
		if (intent != null) {
			if ("com.ixdero.ACTION.NAVIGATE".equals(intent.getAction())) {
				int position = intent.getIntExtra("navPositionn", 0);
				long meeting = intent.getLongExtra("selectedMeeting", -100);
				selectItem(position,false);

				if (meeting != -100) {
					log.debug("meeting=" + meeting);
					calendarFragment.setSelectedMeeting(meeting);
				}

			} else if ("com.ixdero.ACTION.NAV.JOIN.ONDEMAND".equals(intent.getAction())
					|| "com.ixdero.ACTION.NAV.JOIN.SCHEDULED".equals(intent.getAction())) {

				long meetingId = intent.getLongExtra("selectedMeeting", -100);

				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is the meeting id cast to int; without the extra it is -100.
				nm.cancel((int) meetingId);

				// Position 1 is the join selection screen in getFragment.
				selectItem(1, false);
				Bundle extras = intent.getExtras();

				if (extras != null) {
					// The meeting type ordinal is added to the extras and merged into the Intent
					// returned by getIntent(), so it can be read later from the activity's intent.
					extras.putInt("meetingtypekey",
							"com.ixdero.ACTION.NAV.JOIN.ONDEMAND".equals(intent.getAction()) ? Constants.MeetingType.ONDEMAND.ordinal() : Constants.MeetingType.SCHEDULED.ordinal());
					getIntent().putExtras(extras);
				}
			} else if ("com.ixdero.ACTION.NAV.ADD.LOCATION".equals(intent.getAction())) {
				Intent editProfile = new Intent(this, ProfileEditActivity.class);
				editProfile.setAction("com.ixdero.ACTION.PROFILE.ADD.LOCATION");
				startActivity(editProfile);
			}
		}
	}

	/**
	 * Returns null and changes nothing for positions outside 0 to 3. Drawer taps slide in from the
	 * right; other switches slide down when going to screen 0 and up otherwise, and animations are
	 * skipped while testing. commitAllowingStateLoss lets this run from onNewIntent or
	 * onPostCreate without throwing if state was already saved; the position string is the
	 * fragment tag.
	 */
	protected Fragment selectItem(int position, boolean animate) {
		Fragment fragment = getFragment(position);

		if (fragment != null) {
			currentPosition = position;
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			if (!DeviceInformationUtil.isTesting()) {
				if (animate) {
					fragmentTransaction.setCustomAnimations(R.animator.right_to_left, android.R.animator.fade_out);
				} else if (position == 0) {
					fragmentTransaction.setCustomAnimations(R.animator.top_down, R.animator.down_bottom);
				} else {
					fragmentTransaction.setCustomAnimations(R.animator.bottom_up, R.animator.up_top);
				}
			}

			fragmentTransaction.replace(R.id.content_frame, fragment, "" + position).commitAllowingStateLoss();
			mDrawerList.setItemChecked(position, true);

			// Relies on nav_options having an entry for each position getFragment accepts.
			setTitle(mNavOptions[position]);
			setDrawerOpen(false);
			invalidateOptionsMenu();
		}
		return fragment;
	}

	/**
	 * Also records the screen name with AppTracker as a side effect, which happens only for
	 * positions 0 to 3.
	 */
	private Fragment getFragment(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			AppTracker.setScreenName(this, "Meetings");
			fragment = calendarFragment;
			break;
		case 1:
			AppTracker.setScreenName(this, "JoinSelection");
			fragment = participantFragment;

			break;
		case 2:
			AppTracker.setScreenName(this, "Settings");
			fragment = profileFragment;
			break;
		case 3:
			AppTracker.setScreenName(this, "About");
			fragment = aboutFragment;
			break;
		default:
			break;
		}
		return fragment;
	}

	private void setDrawerOpen(boolean open) {
		if (hasNavDrawer) {
			if (open) {
				mDrawerLayout.openDrawer(mDrawerList);
			} else {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}
	}

	protected void toggleDrawer() {
		if (hasNavDrawer) {
			setDrawerOpen(!mDrawerLayout.isDrawerOpen(mDrawerList));
		}
	}

	/**
	 * Sets both the activity title and the action bar title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		getActionBar().setTitle(title);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and
	 * onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (hasNavDrawer) {
			// syncState is called here because the drawer's restored open or closed state is known
			// only after onCreate has finished.
			mDrawerToggle.syncState();
		}
		// onRestoreInstanceState runs before onPostCreate, so a restored position is used here;
		// Math.max only turns the initial -1 into 0.
		selectItem(Math.max(currentPosition, 0), false);

		// A first run without host codes opens profile creation on top of the main screen.
		if (ProfileHelper.isFirstRun(this) && !ProfileHelper.hasHostCodes(this)) {
			Intent i = new Intent(this, ProfileCreateActivity.class);
			i.setAction("firstrun");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button tap to open or close the drawer; other items go to
		// the default handling.
		return hasNavDrawer && mDrawerToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (hasNavDrawer) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		boolean handled;
		// The menu key toggles the drawer; a cancelled key event is passed on instead.
		if (hasNavDrawer && keycode == KeyEvent.KEYCODE_MENU && !e.isCanceled()) {
			toggleDrawer();
			handled = true;
		} else {
			handled = super.onKeyUp(keycode, e);
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same keys the NAVIGATE intent uses, and read back in
		// onRestoreInstanceState.
		outState.putInt("navPositionn", currentPosition);
		outState.putLong("selectedMeeting", calendarFragment.getSelectedMeeting());
	}

	@Override
	protected void onPause() {
		// Closing the drawer on pause means the activity comes back with it closed.
		setDrawerOpen(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		NotificationUtil.cancelAllNotifications(this);
		
		// A running web meeting takes precedence over the lobby; either is brought back by
		// restarting it with its own intent, and usage is tracked only when neither is running.
		if (WebMeetingActivity.runningActivity != null) {
			startActivity(WebMeetingActivity.runningActivity.getIntent());
		} else if (LobbyActivity.runningActivity != null) {
			startActivity(LobbyActivity.runningActivity.getIntent());
		} else {
			UsageTracker.trackUsage(MainActivity.this);
			// Called only to record the current screen name; the fragment is not swapped, and -1
			// records nothing.
			getFragment(currentPosition);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Missing values fall back to screen 0 and the -100 no-meeting value.
		currentPosition = savedInstanceState.getInt("navPositionn", 0);
		calendarFragment.setSelectedMeeting(savedInstanceState.getLong("selectedMeeting", -100));
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then returns to screen 0, and only on screen 0 leaves
		// the activity.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else if (currentPosition != 0) {
			selectItem(0, false);
		} else {
			super.onBackPressed();
		}
	}
}
