package com.ixdero.client.audiows;

/**
 * Operations the call task needs from the audio service: dialing as chair or participant, status
 * by session id, cancel for a CallState and the server base URL.
 */
public interface AudioWSInterface {
	public String dialChair(String accessNumber, String accessCode,
			String pin, String name, String number) throws Exception;

	public String dialPart(String accessNumber, String accessCode, String name,
			String number) throws Exception;

	public String status(String audioSessionId) throws Exception;

	public boolean cancel(CallState callState) throws Exception;
	
	public String getUrl();
}
