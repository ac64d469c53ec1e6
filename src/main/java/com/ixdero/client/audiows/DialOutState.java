package com.ixdero.client.audiows;

public enum DialOutState { 
	AUTHENTICATING, DIALING, IN_MENU, //these match the status strings from Audio WS
	CONNECTED, HUNGUP, INVALID_LOGIN, INTL_DIALOUT_OFF,
	TIMED_OUT, LOCKED_CONF, FAILED, 
	/**
	 * The statuses below are set locally; the server does not send them.
	 */
	BRIDGE_FAILED, //set when setting up the call with the audio server fails
	ALREADY_IN, //set when the user is already in the conference
	CANCELED, READY, WAITING
}
