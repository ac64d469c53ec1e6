/*
 * Lets the user edit a profile: name, phone locations, access number, access code, pass code and,
 * in debug mode, the server and network preference. onCreate loads the values from ProfileHelper
 * and the locations database, with one inflated row per location that carries its LocationsDao as
 * the tag. Removing a row queues saved locations in deletedLocations; save writes the fields,
 * deletes the queued locations, then creates or updates the filled rows. The database helper is
 * taken in onCreate and released in onDestroy. showDialog and dismissDialog drive a non-cancelable
 * progress dialog for AsyncResponse callers.
 */
package com.ixdero.client.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract; subclasses can change the layout through getProfileViewToUse and call validate and
 * save.
 */
public abstract class ProfileActivity extends Activity implements AsyncResponse {
	protected ViewGroup mProfile;
	private DatabaseHelper mDb;

	protected EditText name;
	protected ViewGroup phoneLocations;
	protected EditText accessNumber;
	protected EditText accessCode;
	protected EditText passCode;
	private TextView coreServer;
	private Switch useRaw;
	private AlertDialog.Builder alertDialogBuilder;
	private ProgressDialog validateDialog;
	private LinearLayout debugLayout;
	/**
	 * Only locations that already had a database id are queued. They are deleted only when save
	 * runs, so pressing back keeps them.
	 */
	private List<LocationsDao> deletedLocations = new LinkedList<LocationsDao>();
	/**
	 * Set once the add-location action has added its row, so a later resume adds no other.
	 */
	private boolean locationAdded;

	/**
	 * Validates the profile form fields.
	 * 
	 * @param allRequired
	 *            Whether all fields are required
	 * @return Whether the form is valid or not
	 */
	protected boolean validate(boolean allRequired) {
		// Validates the name, the location rows and the three access fields, passing the
		// allRequired flag through.
		return FormValidator.validate(name, phoneLocations, accessNumber, accessCode, passCode, allRequired);
	}

	/**
	 * Persists the form values into persistant storage.
	 */
	protected void save() {
		// Update Name
		ProfileHelper.setName(getApplicationContext(), name.getText().toString());

		// Update Access Numbers
		ProfileHelper.setAccessNumber(getApplicationContext(), accessNumber.getText().toString());
		ProfileHelper.setAccessCode(getApplicationContext(), accessCode.getText().toString());
		ProfileHelper.setPassCode(getApplicationContext(), passCode.getText().toString());

		// The access-number set is cleared only when all three fields are empty; for example, an
		// empty number with pass code "1" keeps the set.
		if (Strings.isNullOrEmpty(accessNumber.getText().toString()) &&
				Strings.isNullOrEmpty(accessCode.getText().toString()) &&
				Strings.isNullOrEmpty(passCode.getText().toString())) {
			// these fields are cleared, so clear the entire set of access numbers
			ProfileHelper.setAllAccessNumbers(getApplicationContext(), new HashSet<>());
		}

		// Core Server Number
		ProfileHelper.setCoreServer(getApplicationContext(), coreServer.getText().toString());
		
		// Update phone locations
		RuntimeExceptionDao<LocationsDao, String> locationsDao = mDb.getLocationsDao();
		
		//Delete removed locations
		locationsDao.delete(deletedLocations);
		
		// find all the new entries and save them
		for (int i = 0; i < phoneLocations.getChildCount(); i++) {
			View locationView = phoneLocations.getChildAt(i);
			String phone = ((EditText) locationView.findViewById(R.id.locationPhoneNumber)).getText().toString();
			String locationName = ((EditText) locationView.findViewById(R.id.locationPhoneLocation)).getText()
					.toString();
			// Rows with an empty phone or name are skipped, so blanking an existing location
			// leaves its stored values unchanged.
			if (!Strings.isNullOrEmpty(phone) && !Strings.isNullOrEmpty(locationName)) {
				// Get view location object
				LocationsDao location = (LocationsDao) locationView.getTag();
				// set attributes
				location.setPhone(phone);
				location.setName(locationName);
				if (location.getId() == null) {
					// New location, let persist it
					locationsDao.create(location);
				} else {
					// Let update existing location
					locationsDao.update(location);
				}
			}
		}
		// After the result is set, the shared location adapter is invalidated so spinners reload
		// the edited list.
		setResult(RESULT_OK);
		// Notify to Adapter (Location Spinner Changed)
		LocationAdapter.invalidateLocationAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		setContentView(getProfileViewToUse());

		mProfile = (ViewGroup) findViewById(R.id.profile);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		// Name
		name = (EditText) findViewById(R.id.profileName);
		name.setText(ProfileHelper.getName(getApplicationContext()));

		// Phone locations
		phoneLocations = (ViewGroup) findViewById(R.id.location_list);
		// Adds one editable row per stored location, in the order getLocations returns them.
		List<LocationsDao> locations = LocationsDao.getLocations(mDb);
		for (LocationsDao location : locations) {
			addLocation(location);
		}
		findViewById(R.id.add_location).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addLocation();
			}
		});

		// Access Number
		accessNumber = (EditText) findViewById(R.id.profileAccessNumber);
		accessNumber.setText(ProfileHelper.getAccessNumber(getApplicationContext()));

		// Access Code
		accessCode = (EditText) findViewById(R.id.profileAccessCode);
		accessCode.setText(ProfileHelper.getAccessCode(getApplicationContext()));

		// Pass Code
		passCode = (EditText) findViewById(R.id.profilePassCode);
		passCode.setText(ProfileHelper.getPassCode(getApplicationContext()));

		debugLayout = (LinearLayout) findViewById(R.id.debugSettings);
		// If the app is debuggable, make debug settings available to change
		// server
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			debugLayout.setVisibility(View.VISIBLE);
		}

		// if you tap on the meeting info header more than 6 times, shows
		// the debug menu options
		TextView meetingInfoHeader = (TextView) findViewById(R.id.meeting_info_header);

		meetingInfoHeader.setOnTouchListener(new OnTouchListener() {

			// Counts ACTION_DOWN events for this header and is never reset; the seventh tap
			// reveals the debug settings. Returning false leaves the touch unconsumed.
			public int tapCount = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					tapCount++;
				}

				if (tapCount > 6) {
					debugLayout.setVisibility(View.VISIBLE);
				}

				return false;
			}
		});

		// Core Server
		coreServer = (TextView) findViewById(R.id.profileCoreServer);
		coreServer.setText(ProfileHelper.getCoreServer(getApplicationContext()));

		useRaw = (Switch) findViewById(R.id.useRaw);
		// Preference 1 means the switch is on; a change writes 1 or 2 at once, without waiting for
		// save.
		useRaw.setChecked(ProfileHelper.getNetworkPreference(getApplicationContext()) == 1);
		useRaw.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean switchValue) {
				ProfileHelper.setNetworkPreference(getApplicationContext(), switchValue ? 1 : 2);

			}
		});

		// Not cancelable by back or outside touch, so only dismissDialog closes it.
		validateDialog = new ProgressDialog(this);
		validateDialog.setCancelable(false);
		validateDialog.setCanceledOnTouchOutside(false);

		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Check for custom action
		if (!locationAdded && getIntent() != null && ("com.ixdero.ACTION.PROFILE.ADD.LOCATION".equals(getIntent().getAction())
				|| "com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE".equals(getIntent().getAction()))) {
			locationAdded = true;
			addLocation();
		}
	}

	private void addLocation() {
		// The returned view is the new row's location field, so focus and the keyboard go there.
		View focus = addLocation(new LocationsDao());
		focus.requestFocusFromTouch();

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) { // probably not required, but do it
											// anyway.
			inputMethodManager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Inflates one row, tags it with its location, fills both fields and wires the remove button.
	 */
	private View addLocation(final LocationsDao location) {
		final View inflate = LayoutInflater.from(this).inflate(R.layout.location_edit, phoneLocations, false);
		inflate.setTag(location);
		TextView locationView = (TextView) inflate.findViewById(R.id.locationPhoneLocation);
		locationView.setText(location.getLocation());
		TextView phoneView = (TextView) inflate.findViewById(R.id.locationPhoneNumber);
		phoneView.setText(location.getPhone());
		inflate.findViewById(R.id.locationRemove).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneLocations.removeView(inflate);
				// Unsaved rows are simply dropped; only saved ones need a database delete.
				if (location.getId() != null) {
					deletedLocations.add(location);
				}
			}
		});
		phoneLocations.addView(inflate);
		// Returns the location text field, not the row.
		return locationView;
	}

	@Override
	protected void onDestroy() {
		// Releases the helper taken in onCreate before the superclass teardown.
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	protected int getProfileViewToUse() {
		return R.layout.profile_edit;
	}

	@Override
	public void onBackPressed() {
		// Leaves with a cancelled result and nothing saved.
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.bottom_up, R.anim.to_top_right);
	}

	/**
	 * Posts setting the OK result and finishing the activity to the UI
	 * thread.
	 */
	public void postFinish() {
		// Posting through a view runs the finish on the UI thread, so this can be called from any
		// thread.
		name.post(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void showDialog(String message) {
		validateDialog.setMessage(message);
		validateDialog.show();
	}

	@Override
	public void dismissDialog() {
		// The check avoids dismissing a dialog that is not showing.
		if (validateDialog.isShowing())
			validateDialog.dismiss();
	}

	public void showNetworkError() {
		showAlert(R.string.no_network, R.string.no_network_message);
	}

	public void showValidationError() {
		showAlert(R.string.validation_error_title, R.string.validation_error_meesage);
	}

	/**
	 * Reuses the shared builder, so the OK button set in onCreate dismisses the alert.
	 */
	public void showAlert(int title, int message) {
		alertDialogBuilder.setIcon(R.drawable.ic_action_error).setTitle(title)
				.setMessage(message).show();


	}
}
