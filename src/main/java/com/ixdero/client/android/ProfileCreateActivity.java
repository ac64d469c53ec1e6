package com.ixdero.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

/**
 * Profile screen used both for first-run setup (action "firstrun") and as the regular profile
 * screen with a button for hosting a conference.
 */
public class ProfileCreateActivity extends ProfileActivity
	{
	protected boolean mCreateProfile;
	protected String action;

	/**
	 * Sets up the Profile and form and prepares to use the ProfileActivity screen.
	 * @param savedInstanceState Saved Variables
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		LogbackConfiguration.configureLogging(this, ProfileCreateActivity.class.getName());
		action = (this.getIntent().getAction());
		// Only the exact "firstrun" action turns on create mode; every other action, including
		// none, gives the regular profile screen.
		mCreateProfile = getIntent().getAction() != null && "firstrun".equals(action);
		// Runs before super.onCreate so the mobile location already exists when the parent builds
		// its screen.
		if (mCreateProfile) setupPhone();

		// The parent inflates the layout chosen by getProfileViewToUse, so mCreateProfile must
		// already be set here.
		super.onCreate(savedInstanceState);

		if (mCreateProfile) {
			// we're creating a profile;
			setTitle(R.string.app_name);
			View ok = findViewById(R.id.ok_continue);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host();
				}
			});

			View skip = findViewById(R.id.skip);
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skipping still clears the first-run flag, so setup is offered only once.
					ProfileHelper.setFirstRun(ProfileCreateActivity.this, false);
					postFinish();
				}
			});

		} else {
			// we're a standard profile activity; insert a Host a Conference button
			getLayoutInflater().inflate(R.layout.host_audio_button, (ViewGroup) passCode.getParent());
			Button hostConf = (Button) findViewById(R.id.buttonHost);
			hostConf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)	{
					host();
				}
			});
		}
	}

	/**
	 * Adds the device number as a "mobile" location, but only when the device reports a number and
	 * no location is stored yet; existing locations are never touched.
	 */
	private void setupPhone() {
		String mobilePhone = DeviceInformationUtil.getMyPhoneNumber(this);
		if (!Strings.isNullOrEmpty(mobilePhone)) {
			DatabaseHelper db= OpenHelperManager.getHelper(this, DatabaseHelper.class);
			try {
				List<LocationsDao> locationsDaos = db.getLocationsDao().queryForAll();
				if (locationsDaos.size() == 0) {
					LocationsDao location = new LocationsDao();
					location.setName(getString(R.string.mobile));
					location.setPhone(mobilePhone);
					db.getLocationsDao().create(location);
				}
			} finally {
				// Pairs with getHelper above so the helper's reference count is balanced even if
				// the query or insert throws.
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	protected int getProfileViewToUse(){
		return (mCreateProfile) ? R.layout.profile_create : super.getProfileViewToUse();
	}

	/**
	 * Nothing is sent unless validate(true) passes; the result comes back later through
	 * onProcessFinish.
	 */
	private void host(){
		if (validate(true)){
			new ValidateCredentialsTask(this, getString(R.string.ValidatingCredentials)).execute(
					accessNumber.getText().toString(),
					accessCode.getText().toString(),
					passCode.getText().toString());
		}
	}

	/**
	 * Called after the initial profile is validated, if the initial validation does not complete successfully then an
	 * error is shown otherwise the profile is saved and, when starting a conference, the user is directed to
	 * DialingActivity to begin the dialing process.
	 *
	 * @param result	The string result from ValidateCredentialsTask.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onProcessFinish(String result){
		if("success".equals(result)){
			save();
			// Only these two actions lead into dialing; for them the first-run flag is left as it
			// is.
			if ("com.ixdero.ACTION.PROFILE.START_CONFERENCE".equals(action) || "com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE".equals(action)) {
				Intent i = new Intent(this, DialingActivity.class);
				// Passes the incoming extras on to DialingActivity.
				i.putExtras(getIntent());
				i.setAction("com.ixdero.dial.chair");
				startActivity(i);
			} else {
				ProfileHelper.setFirstRun(ProfileCreateActivity.this, false);
			}

			postFinish();
		}else if(!DeviceInformationUtil.isOnline(this)){
			showNetworkError();
		}else{
			showValidationError();
		}
	}
	}
