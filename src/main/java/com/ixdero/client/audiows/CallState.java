package com.ixdero.client.audiows;

import android.content.Context;

import java.util.Observable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Observable state of one dial-out call: the dial inputs, the latest DialOutState, the session id
 * and running, failed and dial-in flags. Each instance owns one AudioAsyncTask, and all tasks
 * share one static single-thread executor, so started calls run one after another. Observers
 * receive the session id when it is set and the DialOutState when updateStatus notifies.
 */
public class CallState extends Observable {
	public final String accessNumber;
	public final String accessCode;
	public final String passCode;
	public final String name;
	public final String number;
	private boolean isRunning = false;
	private boolean isFailed = false;
	private boolean isCanceling = false;
	private boolean dialIn = true;
	private DialOutState audioSessionState;
	private String audioSessionId;
	private boolean hasId = false;

	private static Executor executor = Executors.newSingleThreadExecutor();
	private final boolean isGuest;

	protected AudioAsyncTask audioAsyncTask;

	public CallState(Context context, String accessNumber, String accessCode, String passCode, String name, String number) {
		this.accessNumber = accessNumber;
		this.accessCode = accessCode;
		this.passCode = passCode;
		// An empty name falls back to the phone number; only a null passcode makes the caller a
		// guest.
		this.name = name.isEmpty() ? number : name;
		this.number = number;
		this.isGuest = this.passCode == null;
		audioSessionState = DialOutState.READY;
		audioAsyncTask = new AudioAsyncTask(context, this);
	}

	public CallState start() {
		isRunning = true;
		// An AsyncTask executes only once, so calling start a second time throws
		// IllegalStateException.
		audioAsyncTask.executeOnExecutor(executor);
		return this;
	}

	public DialOutState getAudioSessionState() {
		return audioSessionState;
	}

	public void setAudioSessionState(DialOutState audioSessionState) {
		this.audioSessionState = audioSessionState;
	}

	public String getAudioSessionId() {
		return audioSessionId;
	}

	public void setAudioSessionId(String audioSessionId) {
		this.audioSessionId = audioSessionId;
		this.hasId = true;
		setChanged();
		notifyObservers(audioSessionId);
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public boolean isFailed() {
		return isFailed;
	}

	void setFailed(boolean isFailed) {
		this.isFailed = isFailed;
	}

	@Override
	public String toString() {
		return audioSessionId;
	}

	public boolean isCanceling() {
		return this.isCanceling;
	}

	public void cancelCall() {
		this.isCanceling = true;
		if (this.isRunning()) {
			// Passing true interrupts the worker's sleep; isCanceling is set even when the call is
			// not running.
			this.audioAsyncTask.cancel(true);
		}
	}

	public void updateStatus(boolean shouldNotify) {
		// CANCELED, HUNGUP and INVALID_LOGIN clear dialIn and fall through to the failure case, so
		// HUNGUP leaves running false, failed true and dialIn false, while LOCKED_CONF keeps
		// dialIn; AUTHENTICATING, DIALING and READY change nothing.
		switch (audioSessionState) {
		case CANCELED:
		case HUNGUP:
		case INVALID_LOGIN:
			dialIn = false;
		case LOCKED_CONF:
		case INTL_DIALOUT_OFF:
		case FAILED:
		case TIMED_OUT:
		case BRIDGE_FAILED:
		case ALREADY_IN:
			isRunning = false;
			isFailed = true;
			break;
		case CONNECTED:
			isRunning = false;
			isFailed = false;
			break;
		case IN_MENU:
		case WAITING:
			if (this.isGuest)
				isFailed = false;
			break;
		}

		if (shouldNotify) {
				setChanged();
				notifyObservers(audioSessionState);
		}
	}

	public boolean isDialIn() {
		return dialIn;
	}

	public boolean hasId() {
		return hasId;
	}

	public boolean isGuest() {
		return isGuest;
	}
}
