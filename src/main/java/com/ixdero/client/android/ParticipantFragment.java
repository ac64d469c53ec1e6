/*
 * Shows a join form for a meeting and starts the chosen way of joining. populateValues fills the
 * access number and code from the launching intent, falling back to the "join" preferences, and
 * reads the meeting type. The three segmented buttons set selectedMeetingPreference. The Join
 * click validates the form, saves the values for on-demand meetings, sends a tracking event, and
 * then starts a dial-out plus the lobby, the lobby alone, or DialingActivity. onCreate must run
 * before onCreateView, and onCreateView before onResume, because populateValues uses both the
 * preferences and the views.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdero.client.android.calendar.LocationSpinner;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Fragment that manages the user participation
 *
 */
public class ParticipantFragment extends AnimatorFragment implements OnClickListener {
	/**
	 * Shared by every instance; used only for the populate debug line and the credentials error.
	 */
	static Logger log = LoggerFactory.getLogger(ParticipantFragment.class);
	/**
	 * Set on each populateValues from the launching intent's "meetingtypekey" ordinal; it decides
	 * whether the join saves the entered values and which tracking label is sent. Null while a new
	 * view waits to be filled in.
	 */
	private Constants.MeetingType MEETING_TYPE;
	
	/**
	 * Set by populateValues and only copied into the views; onClick reads the views, so edits the
	 * user makes are what get joined.
	 */
	private String accessNumberText;
	private String accessCodeText;
	private LocationSpinner locationSpinner;
	private SharedPreferences storedPrefs;

	protected TextView accessNumberView;
	protected TextView accessCodeView;
	/**
	 * Built once in onCreate and reused by showNoLocationDialog, so settings from an earlier call
	 * stay on the builder.
	 */
	private AlertDialog.Builder alertDialogBuilder;

	private Button webAndAudio;
	private Button webOnly;
	private Button audioOnly;

	/**
	 * Holds the three preference buttons; hidden when the audio-only profile setting is on.
	 */
	View segmentedButtons;
	/**
	 * Always set in onCreateView before a click can happen, so the switch in onClick has a value.
	 */
	protected MeetingPreference selectedMeetingPreference;
	private final MeetingPreference DEFAULT_MEETING_TYPE = MeetingPreference.WEB_AUDIO;
	
	/**
	 * Taken once when the fragment is constructed; the WEB_AUDIO join calls newCall on it.
	 */
	protected AudioDialOutService audioDialOutService = AudioDialOutService.getInstance();

	/**
	 * WEB is the only choice that hides the location picker and joins without a phone location.
	 */
	protected enum MeetingPreference {
		WEB_AUDIO,WEB,AUDIO
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same "join" file is read by populateValues and written by onClick for on-demand
		// meetings.
		storedPrefs = getActivity().getSharedPreferences("join", Context.MODE_PRIVATE);
		// Alert dialog is used for no location dialog
		alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
	}

	/**
	 * Refills the form from the launching intent, or from stored values where the intent has none.
	 */
	protected void populateValues() {
		// Populate access code / access number
		Intent intent = getActivity().getIntent();
		// An extra that is present, even an empty one, wins over the stored value. For example, a
		// launch with accessNumber "123" and no accessCode shows 123 and the stored code, or "" if
		// none is stored.
		String an = intent.getStringExtra("accessNumber");
		if (an == null)
			an = storedPrefs.getString("accessNumber", "");
		accessNumberText = an;
		String ac = intent.getStringExtra("accessCode");
		if (ac == null)
			ac = storedPrefs.getString("accessCode", "");
		accessCodeText = ac;
		// The extras are removed after being read, so the join screen opened later from the drawer
		// shows the stored values instead of the original launch values.
		intent.removeExtra("accessNumber");
		intent.removeExtra("accessCode");
		
		// The extra is an ordinal into MeetingType. When it is absent, index 0 is used; an ordinal
		// outside the range throws ArrayIndexOutOfBoundsException.
		MEETING_TYPE = Constants.MeetingType.values()[intent.getIntExtra("meetingtypekey", 0)];
		// Removing the extra means a later onResume repopulates only for a new view or when the
		// intent carries the key again.
		intent.removeExtra("meetingtypekey");

		// Set values to text views
		accessNumberView.setText(accessNumberText);
		accessCodeView.setText(accessCodeText);

		// Populate Location for auto Dial Out
		configureLocationPickViews();
		log.debug("Populating with:  accessNumber: " + accessNumberText);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Remove errors
		accessNumberView.setError(null);
		accessCodeView.setError(null);
		// Runs for a new view or a new launch (which brings a meeting type); a plain return to the
		// app keeps the launched meeting, the meeting type and the location the user picked.
		if (MEETING_TYPE == null || getActivity().getIntent().hasExtra("meetingtypekey"))
			populateValues();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.join, container, false);
		// A new view is filled in again on its first resume.
		MEETING_TYPE = null;
		// Get views
		accessNumberView = (TextView) view.findViewById(R.id.profileAccessNumber);
		accessCodeView = (TextView) view.findViewById(R.id.profileAccessCode);
		locationSpinner = (LocationSpinner) view.findViewById(R.id.location_spinner);
		
		// The Join button is handled by this fragment's own onClick.
		Button joinBtn = (Button) view.findViewById(R.id.buttonJoin);
		joinBtn.setOnClickListener(this);

		webAndAudio = (Button) view.findViewById(R.id.webandaudiobtn);
		// Each button passes the root view so setSelectedMeetingPreference can find the
		// location_pick layout inside it.
		webAndAudio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectedMeetingPreference(MeetingPreference.WEB_AUDIO, view);
			}
		});

		webOnly = (Button) view.findViewById(R.id.webonlybtn);
		webOnly.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectedMeetingPreference(MeetingPreference.WEB, view);
			}
		});

		audioOnly = (Button) view.findViewById(R.id.audioonlybtn);
		audioOnly.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectedMeetingPreference(MeetingPreference.AUDIO, view);
			}
		});

		segmentedButtons = view.findViewById(R.id.segmentedJoinButton);

		if (ProfileHelper.getAudioOnlySettings(getActivity())) {
			// hide the segmented preference control
			segmentedButtons.setVisibility(View.GONE);
			// force past the preference
			setSelectedMeetingPreference(MeetingPreference.AUDIO, view);
		} else {
			setSelectedMeetingPreference(DEFAULT_MEETING_TYPE, view);
		}

		// Sets the spinner before the first resume; populateValues sets it again.
		configureLocationPickViews();
		return view;
	}

	@SuppressWarnings("deprecation")
	private void setSelectedMeetingPreference(MeetingPreference meetingPreference, View view) {
		this.selectedMeetingPreference = meetingPreference;
		int unselectedColor = getResources().getColor(R.color.button_unselected);
		int selectedColor = getResources().getColor(R.color.branded_main_color);
		int selectedTextColor = getResources().getColor(android.R.color.white);
		int unselectedTextColor = getResources().getColor(R.color.button_text);
		int icon = R.drawable.icon_check;

		webAndAudio.setBackgroundColor(selectedMeetingPreference == MeetingPreference.WEB_AUDIO ? selectedColor
				: unselectedColor);
		webAndAudio.setTextColor(selectedMeetingPreference == MeetingPreference.WEB_AUDIO ? selectedTextColor
				: unselectedTextColor);
		// A drawable id of 0 removes the left icon.
		webAndAudio.setCompoundDrawablesWithIntrinsicBounds(selectedMeetingPreference == MeetingPreference.WEB_AUDIO ? icon : 0, 0, 0, 0);

		webOnly.setBackgroundColor(selectedMeetingPreference == MeetingPreference.WEB ? selectedColor
				: unselectedColor);
		webOnly.setTextColor(selectedMeetingPreference == MeetingPreference.WEB ? selectedTextColor
				: unselectedTextColor);
		webOnly.setCompoundDrawablesWithIntrinsicBounds(selectedMeetingPreference == MeetingPreference.WEB ? icon : 0, 0, 0, 0);

		audioOnly.setBackgroundColor(selectedMeetingPreference == MeetingPreference.AUDIO ? selectedColor
				: unselectedColor);
		audioOnly.setTextColor(selectedMeetingPreference == MeetingPreference.AUDIO ? selectedTextColor
				: unselectedTextColor);
		audioOnly.setCompoundDrawablesWithIntrinsicBounds(selectedMeetingPreference == MeetingPreference.AUDIO ? icon : 0, 0, 0, 0);

		// find the location selection layout
		LinearLayout locationSelection = (LinearLayout) view.findViewById(R.id.location_pick);

		if (selectedMeetingPreference == MeetingPreference.WEB) {
			// INVISIBLE keeps the layout's space, so the controls below do not move when switching
			// to web only.
			locationSelection.setVisibility(View.INVISIBLE);
		} else {
			locationSelection.setVisibility(View.VISIBLE);
		}
	}

	private void configureLocationPickViews() {
		// -1 marks an intent without a location; the spinner then falls back to its default value.
		Integer callLocationID = getActivity().getIntent().getIntExtra("defaultLocation", -1);
		if (callLocationID != -1)
			locationSpinner.setSelectedLocationID(callLocationID);
		else{
			locationSpinner.setDefaultSpinnerValue();
		}
	}

	/**
	 * Validates both access number and access code fields.
	 * 
	 * @return Whether the form is valid or not
	 */
	private boolean validate() {
		// Only the access number and access code views are passed; the other field slots are null.
		return FormValidator.validate(null, null, accessNumberView, accessCodeView, null, true);
	}

	@Override
	public void onClick(View view) {
		// An invalid form does nothing further here.
		if (validate()) {
			String name = ProfileHelper.getName(getActivity());
			String accessNumber = accessNumberView.getText().toString();
			String accessCode =  accessCodeView.getText().toString();
			
			// Only ONDEMAND saves; a null or other meeting type leaves the stored values
			// untouched.
			if(MEETING_TYPE == Constants.MeetingType.ONDEMAND ){
				//Save Access code and Access Number
				SharedPreferences.Editor editStoredPrefs = this.storedPrefs.edit();
				editStoredPrefs.putString("accessNumber", accessNumber);
				editStoredPrefs.putString("accessCode", accessCode);
				editStoredPrefs.apply();
			}
			
			// The location is looked up for every choice, although WEB never uses it.
			Integer callLocationID = locationSpinner.getSelectedLocationID();
			LocationsDao location = ProfileHelper.getLocation(getActivity(), callLocationID);
			switch (this.selectedMeetingPreference) {
			case WEB_AUDIO:
				// get location
				sendTrackingForMeetingPreference(MeetingPreference.WEB_AUDIO);
				if (location == null) {
					showNoLocationDialog();
					break;
				}
				try {
					// The dial-out is started before the lobby opens. If it throws
					// InvalidCredentialsException, the lobby is not opened and the user is told.
					audioDialOutService.newCall(getActivity().getApplicationContext(),accessNumber,accessCode,null,name,location.getPhone());
					joinWebMeeting(accessNumber, accessCode);
				} catch (InvalidCredentialsException e) {
					log.error("Invalid credentials",e);
					Toast.makeText(getActivity(), "Invalid login.", Toast.LENGTH_LONG).show();
				}
				break;
			case WEB:
				sendTrackingForMeetingPreference(MeetingPreference.WEB);
				joinWebMeeting(accessNumber, accessCode);
				break;
			case AUDIO:
				sendTrackingForMeetingPreference(MeetingPreference.AUDIO);
				if (location == null) {
					showNoLocationDialog();
					break;
				}
				// Only the AUDIO path checks connectivity before starting.
				if (DeviceInformationUtil.isOnline(getActivity())) {
					// DialingActivity receives the name, the selected location id and both access
					// values in one bundle.
					Intent intent = new Intent(getView().getContext(), DialingActivity.class);
					intent.setAction("com.ixdero.dial.part");
					Bundle bundle = new Bundle();
					bundle.putString("name", name);
					bundle.putInt("defaultLocation", callLocationID);
					bundle.putString("accessNumber", accessNumber);
					bundle.putString("accessCode", accessCode);
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				} else {
					// No connectivity
					Toast.makeText(getActivity().getBaseContext(), R.string.no_network, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * Offers Cancel, or a neutral button that opens MainActivity with the add-location navigation
	 * action.
	 */
	private void showNoLocationDialog() {
		// This neutral button replaces the OK button set in onCreate on the shared builder.
		alertDialogBuilder.setIcon(R.drawable.ic_action_error).setTitle(getString(R.string.no_phone_error_title))
				.setMessage(getString(R.string.no_phone_error_message))
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.add_phone_location, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent editProfile = new Intent(getActivity(), MainActivity.class);
						editProfile.setAction("com.ixdero.ACTION.NAV.ADD.LOCATION");
						startActivity(editProfile);
					}

				}).show();
	}

	private void joinWebMeeting(String accessNumber, String accessCode) {
		// The lobby receives only the access number and code; the name and location are not
		// passed.
		Intent intent = new Intent(getView().getContext(), LobbyActivity.class);
		intent.putExtra("accessNumber", accessNumber);
		intent.putExtra("accessCode", accessCode);
		getActivity().startActivity(intent);
	}

	/**
	 * Builds the join event label from the preference and the meeting type. For example, WEB with
	 * ONDEMAND gives "OnDemand-Web", and WEB with any other type gives "Meetings-Web".
	 */
	private void sendTrackingForMeetingPreference(MeetingPreference preference) {
		// web/audio meeting:
		// Category: Action
		// Action: Join
		// Label: Meetings-Web&Audio, Meetings-Web, Meetings-Audio
		String eventLabel = null;
		switch (preference) {
		case WEB_AUDIO:				
			if (this.MEETING_TYPE == Constants.MeetingType.ONDEMAND)
				eventLabel = "OnDemand-Web&Audio";
			else 
				eventLabel = "Meetings-Web&Audio";                   
			break;
		case WEB:
			if (this.MEETING_TYPE == Constants.MeetingType.ONDEMAND)
				eventLabel = "OnDemand-Web";
			else
				eventLabel = "Meetings-Web";	
			break;
		case AUDIO:
			if (this.MEETING_TYPE == Constants.MeetingType.ONDEMAND)
				eventLabel = "OnDemand-Audio";
			else
				eventLabel = "Meetings-Audio";				
			break;
		default:
			break;
		}
		// The event is sent even if no case matched and the label is still null.
		AppTracker.sendEvent(getActivity(), "Action", "Join", eventLabel); 
	}
}
