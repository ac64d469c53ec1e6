/*
 * Dials one audio conference call in the background and polls its status until the call settles,
 * storing each result in the shared CallState. doInBackground first picks a server and dials
 * through setupAndDial, then queries status every 3 seconds. Each reply is written to CallState
 * and handed to the UI thread by publishProgress, where updateStatus re-evaluates the flags and
 * notifies observers. A terminal state clears CallState's running flag, which ends the loop; a
 * cancel triggers repeated cancel requests until the server reports CANCELED.
 */
package com.ixdero.client.audiows;

import android.content.Context;
import android.os.AsyncTask;

import com.ixdero.client.android.util.AppTracker;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioAsyncTask extends AsyncTask<Void, Void, String> {
	static Logger log = LoggerFactory.getLogger(AudioAsyncTask.class);

	private final Context context;
	private final CallState callState;
	private AudioWSInterface audioWS;

	public AudioAsyncTask(Context context, CallState callState) {
		this.context = context;
		this.callState = callState;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays null when setup or dialing failed; the failure state is already in CallState, and
		// onPostExecute still reports it.
		String retString = null;
		if (setupAndDial()) {
			try {
				log.debug("Starting status loop");
				// At most 60 polls 3 seconds apart, about three minutes; updateStatus clears
				// isRunning once a terminal state such as CONNECTED or HUNGUP is applied.
				for (int i = 0; callState.isRunning() && i < 60
						&& !isCancelled(); i++) {
					publishCallStatus();
					try {
						// cancel(true) interrupts this sleep, and the loop condition then sees
						// isCancelled and exits.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
				
				if (isCancelled()) {
					runIsCancelledLoop();
				}
				
				retString = callState.getAudioSessionState().toString();
			} catch (Exception e) {
				// Any failure while polling, including a reply that is not a DialOutState name,
				// ends the call as FAILED.
				log.error("Exception caught getting conference status", e);
				AppTracker.trackException(context, e, false);
				callState.setAudioSessionState(DialOutState.FAILED);
				retString = callState.getAudioSessionState().toString();
			}
		}
		return retString;
	}

	@Override
	protected void onPostExecute(String result) {
		log.debug("Finished executing with status: " + result);
		// AsyncTask runs this on the UI thread only when the task was not cancelled; clearing
		// isRunning first makes a call that is still WAITING after 60 polls count as finished.
		callState.setRunning(false);
		callState.updateStatus(true);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		callState.updateStatus(true);
	}

	@Override
	protected void onCancelled() {
		log.debug("onCancelled");
		callState.setRunning(false);
		callState.setFailed(true);
		callState.updateStatus(true);
	}
	
	private void publishCallStatus() throws Exception {
		DialOutState oldState = callState.getAudioSessionState();
		String retVal = audioWS.status(callState.getAudioSessionId());
		log.debug("status returned: " + retVal);
		DialOutState dialOutState = DialOutState.valueOf(retVal);

		if (!oldState.equals(dialOutState)){
			callState.setAudioSessionState(dialOutState);
		}

		// AsyncTask skips onProgressUpdate once cancelled, so the flags are updated here on the
		// worker thread, without notifying observers.
		if (this.isCancelled())
			callState.updateStatus(false);
		else
			publishProgress();
	}
	
	private void runIsCancelledLoop() throws Exception {
		// Up to five cancel attempts, the first at once and the rest 3 seconds apart; it stops
		// early at CANCELED or when another terminal state has cleared isRunning.
		for (int j = 0; j < 5
				&& callState.isRunning()
				&& !callState.getAudioSessionState().equals(DialOutState.CANCELED); j++) {
			if (j != 0) {
				log.debug("cancel status returned: " + callState.getAudioSessionState());
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log.debug("isCanceled loop interrupted", e);
				}
			}
			
			audioWS.cancel(callState);
			publishCallStatus();
		}
	}

	protected AudioWSImp getAudioWS() throws IOException {
		// Building AudioWSImp queries the server picker over the network, which is why this runs
		// inside doInBackground; a subclass can override it to supply another AudioWSImp.
		return new AudioWSImp(context);
	}
	
	private boolean setupAndDial() {
		log.debug("Getting an audio server");
		boolean retVal = false;
		try {
			audioWS = getAudioWS();
			log.debug("Audio server for this call is: " + audioWS.getUrl());
			publishProgress();

			if (this.isCancelled()){
				retVal = false;
			} else {
				log.debug("Starting the call");
				if (callState.isGuest()) {
					callState.setAudioSessionId(audioWS
							.dialPart(callState.accessNumber, callState.accessCode,
									callState.name, callState.number));
				} else {
					callState.setAudioSessionId(audioWS
							.dialChair(callState.accessNumber, callState.accessCode,
									callState.passCode, callState.name, callState.number));
				}
				retVal = true;
			}
		} catch (AudioWSImp.LockedConferenceException e) {
			// Id "0" marks a call without a session; onPostExecute later applies the failure state
			// set here through updateStatus.
			callState.setAudioSessionId("0");
			callState.setAudioSessionState(DialOutState.LOCKED_CONF);
			log.error("AudioWS reported locked conference.", e);
		} catch (AuthenticationException e) {
			callState.setAudioSessionId("0");
			callState.setAudioSessionState(DialOutState.INVALID_LOGIN);
			log.error("AudioWS failed to authenticate.", e);
		} catch (Exception e) {
			callState.setAudioSessionId("0");
			callState.setAudioSessionState(DialOutState.BRIDGE_FAILED);
			AppTracker.trackException(context, e, false);
			log.error("AudioWS had a network error.", e);
		}
		return retVal;
	}
}
