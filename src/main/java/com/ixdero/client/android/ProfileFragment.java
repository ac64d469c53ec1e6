/*
 * Shows the stored profile: the name and credentials from the "profile" shared preferences, the
 * two settings switches, and a list of saved phone locations with the default one marked. The
 * fragment holds a database helper from onCreate to onDestroy and a preference listener from
 * onCreateView to onDestroyView, and each preference change refills the fields through
 * setupFields. Toggling a switch writes straight through ProfileHelper, tapping a location makes
 * it the default and rebuilds the list, and the action-bar Edit button opens ProfileEditActivity.
 */
package com.ixdero.client.android;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ProfileFragment extends AnimatorFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected DatabaseHelper mDb;
	protected TextView name;
	protected TextView accessNumber;
	protected TextView accessCode;
	protected TextView passCode;
    Switch mNotifications;
    Switch audioOnlySwitch;
	protected ViewGroup phoneLocations;
	protected View noLocations;
    private View view;
	private SharedPreferences storedPrefs;
	
	/**
	 * Obtains the database helper used to load the locations.
	 * 
	 * @param savedInstanceState Saved bundle of OnCreate info
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The helper is held for the fragment's whole life; each getHelper here is matched by the
		// releaseHelper in onDestroy.
		mDb = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
	}
	
	/**
	 * When the fragment is destroyed we must release the database helpers
	 */
	@Override
	public void onDestroy() {
	    OpenHelperManager.releaseHelper();
	    super.onDestroy();
	}

	/**
	 * Sets up and draws the profile view as well as action buttons.
	 * 
	 * @param inflater LayoutInflater.
	 * @param container The ViewGroup being used.
	 * @param savedInstanceState Saved information from onCreate
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.profile, container, false);
		name = (TextView)view.findViewById(R.id.profileName);
		phoneLocations = (ViewGroup) view.findViewById(R.id.location_list);
		noLocations = view.findViewById(R.id.no_locations);
		accessNumber = (TextView)view.findViewById(R.id.profileAccessNumber);
		accessCode = (TextView)view.findViewById(R.id.profileAccessCode);
		passCode = (TextView)view.findViewById(R.id.profilePassCode);
		// The listener is registered on each view creation and unregistered in onDestroyView, so
		// it lives only while the views it fills exist.
		storedPrefs =  getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
		storedPrefs.registerOnSharedPreferenceChangeListener(this);
		mNotifications = (Switch)view.findViewById(R.id.notificationSwitch);
		// Switch changes are stored at once through ProfileHelper with the application context;
		// there is no separate save step on this screen.
		mNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton compoundButton, boolean switchValue)
		    {
			ProfileHelper.setNotificationSetting(getActivity().getApplicationContext(), switchValue);
		    }

        });

        audioOnlySwitch = (Switch) view.findViewById(R.id.audioOnlySwitch);
        audioOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean switchValue)
            {
                ProfileHelper.setAudioOnly(getActivity().getApplicationContext(), switchValue);
            }

        });

		// setupFields runs after both switch listeners are attached, so setChecked on a changed
		// state calls them and writes the same value back.
		setupFields(storedPrefs);
		reloadNumbers();

		ViewGroup actionBarLayout = (ViewGroup) inflater.inflate(R.layout.actionbar_edit_profile, null);
		View editButton = actionBarLayout.findViewById(R.id.editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editProfile = new Intent(getActivity(), ProfileEditActivity.class);
				startActivity(editProfile);
				getActivity().overridePendingTransition(R.anim.from_top_right, R.anim.down_bottom);
			}
		});
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);

		// The custom view wraps its content and sits at the right, vertically centred.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		getActivity().getActionBar().setCustomView(actionBarLayout, lp);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on resume picks up locations or a default changed while another screen, such
		// as ProfileEditActivity, was in front.
		reloadNumbers();
	}

	protected void reloadNumbers()
	{
		// The list is rebuilt from scratch on each call; no rows are reused.
		phoneLocations.removeAllViewsInLayout();
		// Every row gets at least the checkmark's height, so rows with and without the mark share
		// one minimum height.
		int checkMarkMinHeight = getResources().getDrawable(R.drawable.ic_action_icon_default_checkmark).getMinimumHeight();

		LocationsDao defaultLocation = ProfileHelper.getDefaultLocation(getActivity());
        // show all locations; highlight the default number
		List<LocationsDao> locations = LocationsDao.getLocations(mDb);
		for(final LocationsDao location : locations){
			// Locations with a null or empty phone get no row.
			if(!Strings.isNullOrEmpty(location.getPhone())){
				final View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.location_view, phoneLocations, false);
				inflate.setTag(location);
				inflate.setMinimumHeight(checkMarkMinHeight);
				((TextView)inflate.findViewById(R.id.locationPhoneLocation)).setText(location.getLocation());
				TextView phoneView = ((TextView)inflate.findViewById(R.id.locationPhoneNumber));
				phoneView.setText(PhoneNumberUtils.formatNumber(location.getPhone()));
                // The default is matched by id, and its checkmark is drawn at the right end of the
                // same number view found above.
                boolean isDefault = location.getId().equals(defaultLocation.getId());
                TextView defaultLocationView = ((TextView) inflate.findViewById(R.id.locationPhoneNumber));
                defaultLocationView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        (isDefault ? R.drawable.ic_action_icon_default_checkmark : 0),
                        0
                        );
                inflate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap stores the new default, invalidates LocationAdapter and rebuilds
                        // this list so the checkmark moves to the tapped row.
                        ProfileHelper.setDefaultLocation(getActivity(), location.getId());
                        LocationAdapter.invalidateLocationAdapter();
                        reloadNumbers();
                    }
                });
				phoneLocations.addView(inflate);
			}
		}
		// Visibility follows the rows actually added, not the query size: three locations that all
		// have blank phones still show the empty view.
		noLocations.setVisibility(phoneLocations.getChildCount() != 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDestroyView()
	{
	    // Undoes the custom action bar and the listener set up in onCreateView.
	    getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		storedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	    super.onDestroyView();
	}

	/**
	 * Reads from the given preferences, so the change callback can pass its own instance.
	 */
	protected void setupFields(SharedPreferences prefsToLoad){
		name.setText(ProfileHelper.getName(prefsToLoad));
		accessNumber.setText(ProfileHelper.getAccessNumber(prefsToLoad));
		accessCode.setText(ProfileHelper.getAccessCode(prefsToLoad));
		passCode.setText(ProfileHelper.getPassCode(prefsToLoad));
		mNotifications.setChecked(ProfileHelper.getNotificationSetting(prefsToLoad));
		audioOnlySwitch.setChecked(ProfileHelper.getAudioOnlySettings(prefsToLoad));
	}

	/**
	 * If the preferences are changed we want to update the profile infomation
	 * 
	 * @param sharedPreferences Shared Preferences Serialized
	 * @param key Preference used
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The key is ignored; any change in the profile preferences refills all six fields.
		setupFields(sharedPreferences);
	}
}
