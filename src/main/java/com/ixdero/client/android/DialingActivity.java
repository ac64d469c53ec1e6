/*
 * Drives the screen shown while a conference call is dialed out to the user's phone. onCreate
 * reads the intent action to choose a setup path (resume, chair or participant), and that path
 * fills the access number, access code, pass code, name and phone fields. bindIfNotBound, called
 * from onResume and on the resume path, starts and binds AudioDialOutService; afterBind then
 * either attaches to the service's current call or places a new one. Once attached, the activity
 * observes the CallState, and each update turns the state into a message and a progress step,
 * refreshes an ongoing notification, and on reaching the menu or stopping shows a result icon, a
 * fallback dial dialog or an invalid-login alert before finishing. The binding is dropped in
 * onStop and made again on the next onResume.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Observable;
import java.util.Observer;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialingActivity extends Activity implements Observer {
	/**
	 * Built lazily on the first showNotification and reused, so later states only change its text.
	 */
	private Notification.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private ProgressBar progressBar;
	private TextView progressMessageText;
	private TextView standbyMessage;
	private TextView anText, acText;
	private Button cancelButton;
	/**
	 * Current progress-bar step, 0 to 8 to match setMax below; while it is 0, update keeps the bar
	 * indeterminate.
	 */
	private int progress = 0;
	/**
	 * Counts repeated READY or DIALING updates so repeats show different messages; every other
	 * state resets it to 0.
	 */
	private int timesStateHasBeenShown;
	private AlertDialog alertDialog;
	/**
	 * Stays null until setCallState; the cancel button and exitActivity test it before touching a
	 * call.
	 */
	private CallState callState = null;
	private String locationName;
	private String accessCode, accessNumber, passCode, name, phoneNumber;
	private AudioDialOutService mService;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; bindIfNotBound
	 * checks it so the service is not bound twice.
	 */
	private boolean mBound;
	static Logger log = LoggerFactory.getLogger(DialingActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogbackConfiguration.configureLogging(this, DialingActivity.class.getName());

		// Restored values load first; the setup branch below may overwrite them.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		setContentView(R.layout.dialing);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		standbyMessage = (TextView) findViewById(R.id.standbyText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		anText = (TextView) findViewById(R.id.an_text);
		acText = (TextView) findViewById(R.id.ac_text);

		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelButton.setEnabled(false);
				cancelButton.setText(R.string.canceling);
				// callState is only set once the service has bound and a call exists. A tap before
				// that point, or after dialing failed, has no call to cancel and just leaves.
				if (callState != null) {
					callState.cancelCall();
				} else {
					finish();
				}
			}
		});

		progressMessageText = (TextView) findViewById(R.id.progress_message);
		// Eight is the highest step getStatusMessage assigns (CONNECTED).
		progressBar.setMax(8);

		timesStateHasBeenShown = 0;

		log.debug("On create called with intent action: " + getIntent().getAction());
		// The resume action comes from the notification's content intent built in
		// showNotification, whose extras are the saveState bundle.
		if ("com.ixdero.dial.resume".equals(getIntent().getAction())) {
			// This activity is resuming and possibly recreating itself from the
			// saved state, let it do so and then bind it.
			onRestoreInstanceState(getIntent().getExtras());
			bindIfNotBound();

		} else if ("com.ixdero.dial.chair".equals(getIntent().getAction())) {
			// setupChair has already launched profile creation when it returns false; finishing
			// here in onCreate skips onResume, so no binding or dialing happens.
			if (!setupChair()) {
				finish();
				return;
			}
		} else {
			// any other action is treated as a participant
			setupParticipant();
		}
		// Shows whatever values the chosen branch loaded; setCallState refreshes them once a call
		// is attached.
		updateFieldText();
	}

	/**
	 * Registers as observer, copies the call's access number and code over any values from the
	 * intent, then replays the current state through update so the screen matches a call already
	 * in progress.
	 */
	private void setCallState(CallState call) {
		callState = call;
		callState.addObserver(this);
		accessCode = callState.accessCode;
		accessNumber = callState.accessNumber;

		updateFieldText();
		update(call, call.getAudioSessionState());
	}

	private void afterBind() {
		// A call already held by the service wins, so rebinding after onStop reattaches instead of
		// dialing again.
		if (mService.getCall() != null) {
			setCallState(mService.getCall());
		} else {

			if ("com.ixdero.dial.resume".equals(getIntent().getAction())) {
				log.debug("Resume called but no call is in progress.");
				// A resume with no call has nothing to show; callState is still null here, so this
				// only finishes.
				exitActivity(true);
				return;

			} else {
				// means that we need to start dialing a brand new call
				dialCall();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bindIfNotBound();
	}

	private void updateFieldText() {
		standbyMessage.setText(getString(R.string.standby_dialing, locationName));
		anText.setText(PhoneNumberUtils.formatNumber(accessNumber));
		acText.setText(accessCode);
	}

	/**
	 * Participant values come only from the intent extras; when passCode is absent, dialCall tags
	 * the attempt as a join.
	 */
	private void setupParticipant() {
		loadNameAndNumber();
		accessNumber = getIntent().getStringExtra("accessNumber");
		accessCode = getIntent().getStringExtra("accessCode");
		passCode = getIntent().getStringExtra("passCode");
	}

	/**
	 * Needs mService bound; it is reached only from afterBind.
	 */
	private void dialCall() {
		log.debug("Dialing with args:  accessNumber: " + accessNumber + " accessCode: " + accessCode + " name: " + name + " phoneNumber: " + phoneNumber);

		try {
			AppTracker.sendEvent(this, "Dialer", "Dial", (passCode == null ? "Join" : "Host"));
			setCallState(mService.newCall(this, accessNumber, accessCode, passCode, name, phoneNumber));

		} catch (InvalidCredentialsException e) {
			Toast.makeText(this, "Invalid login.", Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			updateStatusMessage("Network error");
			log.error("Unhandled error: ", e);
			AppTracker.trackException(this, e, false);
			showStateIcon(true);
		}
	}

	private void bindIfNotBound() {
		if (mBound == false) {
			// bind to Local Service
			Intent intent = new Intent(this, AudioDialOutService.class);
			// Starting the service as well as binding keeps it running after onStop unbinds, so
			// the call survives while the screen is away.
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get
			// AudioService instance
			AudioDialOutService.AudioServiceBinder binder = (AudioDialOutService.AudioServiceBinder) service;
			// Every connection, including a rebind after onStop, runs afterBind.
			mService = binder.getService();
			mBound = true;
			afterBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	private void loadNameAndNumber() {
		// The location id arrives as an int extra, -1 when absent; with no location found,
		// locationName and phoneNumber stay unset.
		LocationsDao location = ProfileHelper.getLocation(this, getIntent().getIntExtra("defaultLocation", -1));
		if (location != null) {
			locationName = location.getLocation();
			
			LocationsDao defaultLocation = ProfileHelper.getDefaultLocation(this);
			
			DatabaseHelper db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			int locationCount = 0;
			// The helper is released in finally so acquire and release stay paired even if the
			// query throws.
			try {
				locationCount = db.getLocationsDao().queryForAll().size();
			} finally {
				OpenHelperManager.releaseHelper();
			}
			
			// Tags the event as default or non-default location by comparing ids, with the total
			// number of stored locations as its value.
			if (defaultLocation != null && defaultLocation.getId() == location.getId()) {
				AppTracker.sendEvent(this, "Dialer", "Location", "Default", locationCount);
			} else {
				AppTracker.sendEvent(this, "Dialer", "Location", "Nondefault", locationCount);
			}
			
			phoneNumber = location.getPhone();
		}

		name = ProfileHelper.getName(this);

		// With no profile name, the phone number stands in; it is null if no location was found.
		if (Strings.isNullOrEmpty(name)) {
			// just use the phone number if we don't have a name
			name = phoneNumber;
		}

	}

	private boolean setupChair() {
		loadNameAndNumber();

		// Profile values are defaults; each extra present in the intent replaces its own value,
		// and getString keeps the profile value when a key is absent.
		accessNumber = ProfileHelper.getAccessNumber(this);
		accessCode = ProfileHelper.getAccessCode(this);
		passCode = ProfileHelper.getPassCode(this);

		if (getIntent().getExtras() != null) {
			accessNumber = getIntent().getExtras().getString("accessNumber", accessNumber);
			accessCode = getIntent().getExtras().getString("accessCode", accessCode);
			passCode = getIntent().getExtras().getString("passCode", passCode);
		}

		log.debug("Chair inputs: name: " + name + " phone: " + phoneNumber + " an: " + accessNumber + " ac:" + accessCode);

		// Failed validation reroutes to profile creation, forwarding this intent's extras so the
		// meeting details survive the detour.
		if (!FormValidator.validateChair(name, phoneNumber, accessNumber, accessCode, passCode)) {
			Intent intent = new Intent(this, ProfileCreateActivity.class);
			intent.putExtras(getIntent());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// If the phone is blank launch into adding a location
			if (Strings.isNullOrEmpty(phoneNumber)) {
				intent.setAction("com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE");
			} else {
				intent.setAction("com.ixdero.ACTION.PROFILE.START_CONFERENCE");
			}

			startActivity(intent);
			return false;
		}
		return true;
	}

	// Updates text
	public void updateStatusMessage(String message) {
		progressMessageText.setText(message);
	}

	// exit the activity with no fanfare
	public void exitActivity(boolean cancelCall) {
		log.debug("exit called!");
		if (callState != null) {
			if (cancelCall) {
				callState.cancelCall();
			}
			callState.deleteObserver(this);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both paths hide the spinner; success also finishes the activity without canceling the call,
	 * while an error leaves it open.
	 */
	public void showStateIcon(boolean isError) {
		View imageOK = findViewById(R.id.imageConnected);
		View imageError = findViewById(R.id.imageError);
		if (isError) {
			progressBar.setVisibility(View.GONE);
			imageError.setVisibility(View.VISIBLE);
			imageOK.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			imageError.setVisibility(View.GONE);
			imageOK.setVisibility(View.VISIBLE);
			
			exitActivity(false);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		log.debug("Got an update from: " + observable.getClass()
				.toString());
		String statusMessage = null;
		// Only CallState sources are handled; data that is not a DialOutState skips the message
		// refresh but still reaches the end-of-call check.
		if (observable instanceof CallState) {
			callState = (CallState) observable;
			if (data instanceof DialOutState) {
				statusMessage = getStatusMessage((DialOutState) data);
				
				// The notification id is the parsed session id, so nothing is posted until the
				// call has one.
				if(callState.hasId())
					showNotification(statusMessage);

				updateStatusMessage(statusMessage);
				// States that set no step leave the earlier progress value in place.
				progressBar.setIndeterminate((progress == 0));
				progressBar.setProgress(progress);
			}
			// Reaching the conference menu counts as the end of dialing just as a stopped call
			// does; for example IN_MENU sets step 7, removes the notification and shows the
			// success icon.
			if (callState.getAudioSessionState()
					.equals(DialOutState.IN_MENU) || !callState.isRunning()) {
				cancelNotification();

				showStateIcon(callState.isFailed());
				AppTracker.sendEvent(this, "Dialer", (callState.isFailed() ? "Fail" : "Success"), statusMessage);

				// Dial-in calls end with the fallback dialog rather than a plain exit.
				if(callState.isDialIn()) {
					showFallback();
				} else {
				
				// An invalid login keeps an alert up; only its dismissal cancels the call and
				// exits.
				if (callState.isFailed() && (callState.getAudioSessionState()
						.equals(DialOutState.INVALID_LOGIN))) {
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.validation_invalid_title)
							.setMessage(R.string.validation_error_meesage)
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// ok button to dismiss the dialog
									dialog.dismiss();
								}
							})
							.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// cancel the call before exiting
							exitActivity(true);
						}
					});
					
				} else {
					// Other outcomes exit, canceling the call only when it failed.
					exitActivity(callState.isFailed());
				}
				}
			}
		}
	}
	
	private void showFallback() {
		// Commas are dialer pauses, so the number is called, then the code is sent; for access
		// number 5551234 and code 987 this gives 5551234,,987#, and a chair gets ,,*passCode#
		// appended.
		String fallbackCallNumber = accessNumber + ",," + accessCode + "#";
		
		if (callState != null && !callState.isGuest()) {
			// If this is the chair, add the pass code
			fallbackCallNumber += ",,*" + passCode + "#";
		}
		
		final Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.fromParts("tel", fallbackCallNumber, null));
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setPositiveButton(R.string.fallbackCallNow, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				// Every way out of this dialog (call now, cancel, back) cancels the service's call
				// and exits.
				dialog.dismiss();
				startActivity(callIntent);
				exitActivity(true);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.dismiss();
				exitActivity(true);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				exitActivity(true);
			}
			
		})
		.setIcon(R.drawable.ic_action_warning)
		.setTitle(getString(R.string.fallbackTitle))
		.setMessage(getString(DeviceInformationUtil.isOnline(this) ? R.string.fallbackMessage : R.string.fallbackMessageNoData, PhoneNumberUtils.formatNumber(accessNumber), accessCode));
		
		this.alertDialog = alertDialog.create();
		
		// Showing Alert Message
		if(!this.alertDialog.isShowing() && !this.isFinishing()) {
			this.alertDialog.show();
			TextView tv = (TextView)this.alertDialog.findViewById(android.R.id.message);
			tv.setGravity(Gravity.CENTER);
		}
		
	}

	private void showNotification(String message) {
		// The content intent reopens this activity with the resume action and the saveState
		// fields, behind its parent back stack.
		if (mBuilder == null) {
			mBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_icon_notification)
					.setContentTitle(getString(R.string.dialing_your_phone))
					.setContentText(message)
					.setOngoing(true)
					.setAutoCancel(true);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, DialingActivity.class);
			Bundle save = new Bundle();
			saveState(save);
			resultIntent.putExtras(save);
			resultIntent.setAction("com.ixdero.dial.resume");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The stack builder object will contain an artificial back stack for
			// the
			// started Activity.
			// This ensures that navigating backward from the Activity leads out
			// of
			// your application to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(this);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		mBuilder.setContentText(message);

		log.debug("Notifying with id: " + callState.getAudioSessionId());
		try {
			// The session id parsed as an int serves as the notification id, so cancelNotification
			// removes the same one; an id that does not parse clears all of this app's
			// notifications instead.
			mNotificationManager.notify(Integer.parseInt(callState.getAudioSessionId()), mBuilder.getNotification());
		} catch (NumberFormatException e) {
			log.debug("Could not parse id: " + callState.getAudioSessionId(), e);
			mNotificationManager.cancelAll();
		}
	}

	private void cancelNotification() {
		try {
			// Uses the same parse as showNotification to find the notification to remove.
			mNotificationManager.cancel(Integer.parseInt(callState.getAudioSessionId()));
		} catch (NumberFormatException e) {
			log.error("Could not parse id: " + callState.getAudioSessionId(), e);
			AppTracker.trackException(this, e, false);
			mNotificationManager.cancelAll();
		}
	}

	public String getStatusMessage(DialOutState audioSessionState) {
		String messageText = null;
		log.debug("State string has been shown " + timesStateHasBeenShown + " times. State is: " + audioSessionState);

		// While a cancel is running its message overrides the reported state.
		if (callState.isCanceling() && callState.isRunning()) {
			messageText = getResources().getString(R.string.dialoutstate_CANCELING);
		} else {
			switch (audioSessionState) {
				case READY:
					// The first READY shows the plain message at step 2; a repeat shows the
					// alternate message and drops to step 1.
					timesStateHasBeenShown++;
					if (timesStateHasBeenShown > 1) {
						messageText = getResources().getString(R.string.dialoutstate_READY_1);
						progress = 1;
					} else {
						messageText = getResources().getString(R.string.dialoutstate_READY);
						progress = 2;
					}
					break;
				case AUTHENTICATING:
					progress = 3;
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_AUTHENTICATING);
					break;
				case DIALING:
					// First DIALING gives step 4, second step 5, later ones step 6; the counter is
					// shared with READY, so READY then DIALING with no reset in between goes
					// straight to step 5.
					timesStateHasBeenShown++;
					switch (timesStateHasBeenShown) {
						case 1:
							progress = 4;
							messageText = getResources().getString(R.string.dialoutstate_DIALING);
							break;
						case 2:
							progress = 5;
							messageText = getResources().getString(R.string.dialoutstate_DIALING_1);
							break;
						default:
							progress = 6;
							messageText = getResources().getString(R.string.dialoutstate_DIALING_2);
					}
					break;
				case IN_MENU:
					progress = 7;
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_IN_MENU);
					break;
				case CONNECTED:
					progress = 8;
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_CONNECTED);
					break;
				case WAITING:
					progress = 6;
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_WAITING);
					break;
				// The failure states from here on keep the current step and only reset the
				// counter.
				case HUNGUP:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_HUNGUP);
					break;
				case INVALID_LOGIN:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_INVALID_LOGIN);
					break;
				case INTL_DIALOUT_OFF:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_INTL_DIALOUT_OFF);
					break;
				case TIMED_OUT:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_TIMED_OUT);
					break;
				case LOCKED_CONF:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_LOCKED_CONF);
					break;
				case FAILED:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_FAILED);
					break;
				case BRIDGE_FAILED:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_BRIDGE_FAILED);
					break;
				case ALREADY_IN:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_ALREADY_IN);
					break;
				case CANCELED:
					timesStateHasBeenShown = 0;
					messageText = getResources().getString(R.string.dialoutstate_CANCELED);
					break;
				default:
					// A state without a case here throws instead of showing a blank message.
					throw new RuntimeException("Invalid state passed: " + audioSessionState);
			}
		}
		return messageText;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	protected void saveState(Bundle outState) {
		// The same four keys serve onSaveInstanceState and the notification's resume extras;
		// restoreState reads them back.
		outState.putString("accessNumber", accessNumber);
		outState.putString("accessCode", accessCode);
		outState.putString("passCode", passCode);
		outState.putString("defaultLocation", locationName);
	}

	protected void restoreState(Bundle savedInstanceState) {
		accessNumber = savedInstanceState.getString("accessNumber");
		accessCode = savedInstanceState.getString("accessCode");
		passCode = savedInstanceState.getString("passCode");
		locationName = savedInstanceState.getString("defaultLocation");
	}
}
