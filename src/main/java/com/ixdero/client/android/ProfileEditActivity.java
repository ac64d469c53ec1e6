/*
 * Edits the stored profile. It shows the inherited profile form plus a settings panel with
 * notification and audio-only switches, and puts Save and Cancel in the action bar. Save checks
 * the credentials through ValidateCredentialsTask only when they are not all blank and differ from
 * the stored ones. Every save path ends in onProcessFinish, which stores fields and switches,
 * closes the screen and, for the conference-start actions, opens DialingActivity.
 */
package com.ixdero.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;

public class ProfileEditActivity extends ProfileActivity
{
    protected ViewGroup mSettings;
    private Switch mNotifications;
    private Switch audioOnlySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
        LogbackConfiguration.configureLogging(this, ProfileEditActivity.class.getName());

	// Attaches the settings layout to mProfile, so the switches looked up below come from it.
	mSettings = (ViewGroup)getLayoutInflater().inflate(R.layout.settings, mProfile, true);
	getActionBar().setDisplayShowHomeEnabled(false);
	getActionBar().setDisplayHomeAsUpEnabled(false);
	getActionBar().setDisplayShowTitleEnabled(false);

	mNotifications = (Switch)this.findViewById(R.id.notificationSwitch);
	// Both switches start from the stored values and are written back only in save(), so toggles
	// made before Cancel are dropped.
	mNotifications.setChecked(ProfileHelper.getNotificationSetting(this));

       audioOnlySwitch = (Switch) findViewById(R.id.audioOnlySwitch);
       audioOnlySwitch.setChecked(ProfileHelper.getAudioOnlySettings(this));


	ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_save_profile, null);
	View saveButton = actionBarLayout.findViewById(R.id.saveButton);
	saveButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
		if (validate(false)){
		    // With all three credential fields blank, the network is skipped and the success path
		    // runs, so the success toast still shows. Credentials equal to the stored ones give
		    // "nochange", which saves without a toast.
		    if (accessNumber.getText().toString().isEmpty() && accessCode.getText().toString().isEmpty() && passCode.getText().toString().isEmpty()){
			onProcessFinish("success");
		    }else if (ProfileHelper.getAccessNumber(v.getContext()).equals(accessNumber.getText().toString()) &&
			      ProfileHelper.getAccessCode(v.getContext()).equals(accessCode.getText().toString()) &&
			      ProfileHelper.getPassCode(v.getContext()).equals(passCode.getText().toString())){
			onProcessFinish("nochange");
		    }else{
			// Only changed, non-blank credentials reach the server; the task shows a progress
			// dialog and later calls onProcessFinish with "success", "fail" or "error".
			new ValidateCredentialsTask(ProfileEditActivity.this, ProfileEditActivity.this.getResources().
			    getString(R.string.ValidatingCredentials)).execute(accessNumber.getText().toString(),
			    accessCode.getText().toString(), passCode.getText().toString());
		    }
		}
	    }
	});
	View cancelButton = actionBarLayout.findViewById(R.id.cancelButton);
	cancelButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Cancel reports RESULT_CANCELED and finishes without calling save().
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.bottom_up, R.anim.to_top_right);
	    }
	});
	getActionBar().setDisplayShowCustomEnabled(true);
	getActionBar().setCustomView(actionBarLayout);
    }

    @Override
    protected void save(){
	super.save();
	ProfileHelper.setNotificationSetting(this, mNotifications.isChecked());
    ProfileHelper.setAudioOnly(this, audioOnlySwitch.isChecked());
    }

    @Override
    public void onProcessFinish(String result)
    {
	// Both "success" and "nochange" save and finish. Any other result leaves the screen open and
	// shows a network error when offline, otherwise a validation error.
	if ("success".equals(result) || "nochange".equals(result)){
	    ProfileEditActivity.this.save();
	    this.overridePendingTransition(R.anim.bottom_up, R.anim.to_top_right);
		postFinish();
	    if ("success".equals(result)) {
		Toast.makeText(ProfileEditActivity.this, ProfileEditActivity.this.getString(R.string.ValidateCredentialsSuccess), Toast.LENGTH_LONG).show();
	    }
	    // The conference-start actions go on to dialing as chair; here the original intent's
	    // extras are not copied into the new intent.
	    if ("com.ixdero.ACTION.PROFILE.START_CONFERENCE".equals(this.getIntent().getAction()) || "com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE".equals(this.getIntent().getAction())) {
		Intent i = new Intent(this, DialingActivity.class);
		i.setAction("com.ixdero.dial.chair");
		startActivity(i);
	    }
	}else if(!DeviceInformationUtil.isOnline(this)){
	    showNetworkError();
	}else{
	    showValidationError();
	}
    }
}
