/*
 * Bound service that validates and starts dial-out calls and watches the current one as an
 * Observer of its CallState. Clients reach a single shared instance through the binder. When a
 * client unbinds, the service stops at once if no call is running, or later, when update sees that
 * call finish.
 */
package com.ixdero.client.audiows;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixdero.client.android.util.FormValidator;

import java.util.Observable;
import java.util.Observer;

import org.apache.http.auth.InvalidCredentialsException;

public class AudioDialOutService extends Service implements Observer {

	private CallState call = null;

	private static AudioDialOutService audioDialOutServiceSingleton;
	private boolean stopOnComplete = false;

	/**
	 * Lazily creates the shared instance that the binder hands to clients.
	 */
	public static AudioDialOutService getInstance() {
		if (audioDialOutServiceSingleton == null) {
			AudioDialOutService.audioDialOutServiceSingleton = new AudioDialOutService();
		}
		return audioDialOutServiceSingleton;
	}
	
    private final IBinder mBinder = new AudioServiceBinder();	

    @Override
	public IBinder onBind(Intent intent) {
    	// A new bind cancels a stop that an earlier unbind left pending.
    	stopOnComplete = false;
		return mBinder;
	}
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// Calls run on the instance the binder returns, so its call decides: with none, or one that
    	// has ended, the service stops now; otherwise it waits until update() sees that call finish.
    	CallState current = getInstance().getCall();
    	if (current == null || !current.isRunning())
    		stopSelf();
    	else {
    		stopOnComplete = true;
    		current.addObserver(this);
    	}
    	
    	return super.onUnbind(intent);
    }

	public CallState newCall(Context context, String accessNumber, String accessCode, String passCode, String name, String phoneNumber) throws InvalidCredentialsException {
		return newCall(new CallState(context, accessNumber, accessCode, passCode, name, phoneNumber));
	}
	protected CallState newCall(CallState callstate) throws InvalidCredentialsException {
		
		// An empty or null passcode skips passcode validation; CallState treats only null as a
		// guest, so "" still dials as chair with an empty pin.
		if (!FormValidator.validatePart(callstate.name, callstate.number, callstate.accessNumber, callstate.accessCode)) {
			throw new InvalidCredentialsException();
		}
		if (callstate.passCode != null && !callstate.passCode.isEmpty() && 
			FormValidator.validatePasscode(callstate.passCode) != FormValidator.ValidationResult.OK) {
			throw new InvalidCredentialsException();
		}
		
		// The call starts before this service observes it, and it replaces any earlier call
		// reference held here.
		callstate.start();
		callstate.addObserver(this);
		this.call = callstate;
		return callstate;
	}
	
	public CallState getCall() {
		return this.call;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof CallState) {
			CallState callState = (CallState) observable;
			// Any notification from a call that is no longer running clears the current call; the
			// service stops only if an unbind asked for it.
			if (!callState.isRunning()) {
				call = null;
				if (stopOnComplete){
					stopSelf();
				}
			}
		}
	}

	public static class AudioServiceBinder extends Binder {
        public AudioDialOutService getService() {
            return AudioDialOutService.getInstance();
        }
    }
}
