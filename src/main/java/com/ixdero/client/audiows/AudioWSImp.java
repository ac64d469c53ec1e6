/*
 * Client for the audio dial-out REST service over HTTPS. Construction asks a picker page on the
 * core API host for a server and builds the base URL from its reply. Dial, status and cancel then
 * append path segments to that base and go through makeRestCall, which adds ".json?", returns the
 * body of a 2xx reply and turns error bodies into LockedConferenceException,
 * AuthenticationException or IOException.
 */
package com.ixdero.client.audiows;

import android.content.Context;
import android.net.Uri;
import android.util.JsonReader;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.auth.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioWSImp implements AudioWSInterface {
	static Logger log = LoggerFactory.getLogger(AudioWSImp.class);

	public final String audioServerUrl;
	private final Context context;
	private NetworkUtil networkUtil;

	/**
	 * Thrown by makeRestCall when an error reply contains "Security is true".
	 */
	public class LockedConferenceException extends Exception {
		public LockedConferenceException(String s) {
			super(s);
		}
	}

	public AudioWSImp(Context context) throws IOException {
		this.context = context;
		networkUtil = new NetworkUtil();
		// Performs a network request, so constructing this object blocks the calling thread.
		audioServerUrl = requestNewAudioServer(getAudioServerUrl(context));
	}

	/**
	 * Returns the string value of the top-level "server" field, the last one if it repeats, or
	 * null if it is absent; other fields are skipped, and the reader is closed even on failure.
	 */
	protected String readJsonStreamAudioPicker(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		String retVal = null;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("server")) {
					retVal = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} finally {
			reader.close();
		}
		return retVal;
	}

	protected String requestNewAudioServer(URL url) throws IOException {
		HttpsURLConnection urlConnection = networkUtil.getHttpsConnectionFrom(
				context, url);
		urlConnection.connect();

		// read the response
		log.debug("newAudioServer HttpResponse code: "
				+ urlConnection.getResponseCode());
		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		String rawContent = readJsonStreamAudioPicker(in);
		// The picked server plus "/services/rest/AudioDialOut" is the base for every later REST
		// call.
		return rawContent + "/services/rest/AudioDialOut";
	}

	protected URL getAudioServerUrl(Context context)
			throws MalformedURLException {
		Uri audioServerUri = new Uri.Builder()
				.scheme("https")
				.authority(
						context.getString(R.string.API_CORE_AUTHORITY))
				.path("/interface/audiopicker.jsp").build();
		return new URL(audioServerUri.toString());
	}

	/**
	 * Trims, keeps at most 30 characters, then URL-encodes; URLEncoder writes spaces as "+", so
	 * they become "%20" for the path, while a literal "+" is already "%2B". Example: " Ann Lee "
	 * becomes "Ann%20Lee".
	 */
	protected String encodeName(String name) throws UnsupportedEncodingException {
		String retName = name.trim();
		retName = retName.substring(0, Math.min(retName.length(), 30));
		retName = URLEncoder.encode(retName, "UTF-8");
        retName = retName.replaceAll("\\+", "%20");
		return retName;
	}
	
	/**
	 * Drops one leading "+", so "+15551234" becomes "15551234"; other characters are sent
	 * unchanged.
	 */
	protected String encodePhone(String phone) {
		String retPhone = phone;
		if (phone.startsWith("+")) retPhone = phone.substring(1);
		return retPhone;
	}
	
	@Override
	public String dialChair(String accessNumber, String accessCode,
			String pin, String name, String number) throws IOException, LockedConferenceException, AuthenticationException {
		// Path order is endpoint, access number, access code, pin, name, phone; only name and
		// phone are encoded, and an empty reply becomes null.
		String retVal = makeRestCall(audioServerUrl
				+ "/"
				+ context
						.getString(R.string.audioWsModeratorEndPoint)
				+ "/"
				+ accessNumber + "/" + accessCode + "/" + pin + "/"
				+ encodeName(name) + "/" + encodePhone(number));
		if (retVal == null || retVal.isEmpty()) {
			retVal = null;
		}
		return retVal;

	}

	@Override
	public String dialPart(String accessNumber, String accessCode, String name, String number) throws IOException, LockedConferenceException, AuthenticationException {
		String retVal = makeRestCall(audioServerUrl
				+ "/"
				+ context
						.getString(R.string.audioWsParticipantEndPoint)
				+ "/"
				+ accessNumber + "/" + accessCode + "/"
				+ encodeName(name) + "/" + encodePhone(number));
		if (retVal == null || retVal.isEmpty()) {
			retVal = null;
		}
		return retVal;
	}

	@Override
	public String getUrl() {
		return audioServerUrl;
	}

	@Override
	public boolean cancel(CallState callState) throws LockedConferenceException, IOException, AuthenticationException {
		// True only when the reply is "true" in any letter case; any other reply, or null, gives
		// false.
		String retVal = makeRestCall(audioServerUrl
				+ "/" + "cancel" + "/" + callState.getAudioSessionId());
		return Boolean.parseBoolean(retVal);
	}

	@Override
	public String status(String audioSessionId) throws LockedConferenceException, IOException, AuthenticationException {
		return makeRestCall(audioServerUrl
				+ "/" + "status" + "/" + audioSessionId);
	}
	
	/**
	 * Reads 4096-byte chunks until read returns -1 or 0, decoding each chunk with the platform
	 * default charset, then closes the stream.
	 */
	protected String getASCIIContentFromEntity(InputStream in) throws IllegalStateException,  IOException {
        StringBuffer out = new StringBuffer();
	    int n = 1;
	    while (n>0) {
	        byte[] b = new byte[4096];
	        n =  in.read(b);
	        if (n>0) 
	        	out.append(new String(b, 0, n));
	    }
	    in.close();
	    return out.toString();
    }

	protected String makeRestCall(String url) throws IOException, AuthenticationException, LockedConferenceException {
        String retVal = null;
	        log.debug("Making a rest call to url: " + url + ".json");
			// The trailing "?" adds an empty query string to the request.
			URL jsonUrl = new URL(url + ".json?");
			
			HttpsURLConnection urlConnection = networkUtil.getHttpsConnectionFrom(context, jsonUrl);
			urlConnection.connect();
			
	        log.debug("Rest Call HttpResponse code: " + urlConnection.getResponseCode() );
			int statusCode = urlConnection.getResponseCode();
			// Integer division keeps the hundreds digit, so 200 to 299 succeed, while 404 gives 4
			// and takes the error path.
			if ( statusCode / 100 == 2 ) {
			    // read the response
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				String responseText = getASCIIContentFromEntity(in);
			    log.debug("HttpResponse text: " + responseText);
		        retVal = responseText;
			}else{
				// getErrorStream returns null for a reply with no body, which reads as empty text.
				InputStream in = urlConnection.getErrorStream();
				String responseText = in == null ? "" : getASCIIContentFromEntity(in);
			    log.debug("HttpResponse text: " + responseText);

				// The body text picks the exception: a locked conference is checked before
				// authorization, and anything else becomes an IOException carrying the status
				// code.
				if (responseText.contains("Security is true")){
					throw new LockedConferenceException("Locked Conference");
				} else if (responseText.contains("Not Authorized")) {
					throw new AuthenticationException("Not Authorized");
				} else {
		        throw new IOException("Server Error with response code: " + urlConnection.getResponseCode());
				}
			}
		return retVal;
	}	
}
