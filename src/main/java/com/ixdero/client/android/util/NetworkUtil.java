/*
 * Opens HTTPS connections that carry 30-second connect and read timeouts and a User-Agent built
 * from a fixed app label, the app version and the Android release.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtil {
	/**
	 * 30 seconds converted to 30000 ms. The field is static, so every instance shares it.
	 */
	private static int CONNECTION_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(30);
	
	public static String getAgent(Context context) {
		return "ReadyTalkAudioConferencingApp " + DeviceInformationUtil.getVersionName(context) + " Android " + Build.VERSION.RELEASE;
	}
	
	public HttpsURLConnection getHttpsConnectionFrom(Context context, Uri uri) throws IOException {
		// The Uri is turned into a URL through its string form; a malformed one throws
		// MalformedURLException, which is an IOException.
		return getHttpsConnectionFrom(context, new URL(uri.toString()));
	}
	
	public HttpsURLConnection getHttpsConnectionFrom(Context context, URL url) throws IOException {
		// The cast throws ClassCastException if the URL does not use https.
		HttpsURLConnection urlConnection =(HttpsURLConnection) url.openConnection();
		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
		urlConnection.setRequestProperty("User-Agent", getAgent(context));
		return urlConnection;
	}
}
