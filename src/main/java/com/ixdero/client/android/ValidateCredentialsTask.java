package com.ixdero.client.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.ExecutorUtil;
import com.ixdero.client.android.util.NetworkUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the access number, access code and passcode with the server, then stores the account's
 * international numbers; it reports "success", "fail" or "error" back to the activity.
 */
public class ValidateCredentialsTask extends AsyncTask<String, Void, String>
{
	/**
	 * Stays null when built with the Context-only constructor, so no dialog or callback happens
	 * then.
	 */
	public AsyncResponse response = null;
	private static Executor executor = ExecutorUtil.getExecutor();
	static Logger log = LoggerFactory.getLogger(ValidateCredentialsTask.class);
    private Context context;
    private NetworkUtil networkUtil;
	/**
	 * Need a reference to the current AsyncResponse, in this case it's the Profile Activity.
	 *
	 * @param profileActivity Should be the calling activity using this task.
	 * @param dialogText Text shown in the progress dialog.
	 */
	public ValidateCredentialsTask(ProfileActivity profileActivity, String dialogText)
	{
		response = profileActivity;
		// The progress dialog opens at construction time, before execute is called.
		response.showDialog(dialogText);
		context = profileActivity;
        networkUtil = new NetworkUtil();

	}

    public ValidateCredentialsTask(Context context)
    {
        networkUtil = new NetworkUtil();
        this.context = context;
    }

	/**
	 * Executes the task on the shared executor from ExecutorUtil.
	 *
	 * @param accessNumber The access number.
	 * @param accessCode The access code.
	 * @param accessPin The passcode.
	 *
	 * @see ExecutorUtil
	 */
	public void execute(String accessNumber, String accessCode, String accessPin) {
		// Runs on the shared executor instead of AsyncTask's default executor.
		super.executeOnExecutor(executor, accessNumber, accessCode, accessPin);
	}

	/**
	 * Calls the Authorization request and validates the profile.
	 *
	 * @param params List of strings that should comprise of access number, access code, and passcode in that order.
	 *
	 */
	@Override
	protected String doInBackground(String... params){
		// params must hold exactly access number, access code and passcode, in that order; fewer
		// than three throws inside the try and gives "error".
		String returnString = makeAuthorizationRequest(params);
		
		// on success then grab list of international numbers
		if (returnString.equals("success"))
		{
			returnString = makeInternationalNumberRequest(params);
		}

		return returnString;
	}
	
	/**
	 * Validates the Authentication information given to the app.
	 * 
	 * @param params String of information to pass through to the connection builder.
	 * 
	 * @return "success", "fail" or "error"
	 */
	String makeAuthorizationRequest(String... params){
		String returnString;
		try
		{
            String response;
            HttpsURLConnection conn;
			Uri uri = new Uri.Builder().scheme("https")
			    .authority(context.getString(R.string.API_CC_AUTHORITY))
			    .path("/api/1.3/svc/rs/accounts/option/ACTIVE")
			    .build();
			log.debug("ValidateCredentialsTask calling " + uri.toString());
			conn = networkUtil.getHttpsConnectionFrom(context, uri);

			try {
												// Basic auth with the three values joined by ':',
												// encoded in the platform default charset; NO_WRAP
												// keeps the header on one line.
												String encoded = Base64.encodeToString((params[0] + ":" + params[1] + ":" + params[2]).getBytes(), Base64.NO_WRAP);
												conn.setRequestProperty("Authorization", "Basic " + encoded);
												// The "\A" delimiter reads the whole stream as one
												// token; an empty body makes next() throw, which
												// gives "error".
												response = new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
										} catch (FileNotFoundException fnfe) {
												// HttpURLConnection throws FileNotFoundException for
												// error status codes such as 404, so the body is
												// read from the error stream.
												response = new Scanner(conn.getErrorStream()).useDelimiter("\\A").next();
										} finally {
												conn.disconnect();
										}
										// Only 401 and 200 are expected; anything else is also
										// reported to the tracker.
										if (conn.getResponseCode() != 401 && conn.getResponseCode() != 200) {
												AppTracker
										.trackerSet(context.getApplicationContext(),
										"Unexpected authorization response",
										("" + conn.getResponseCode() + ": " + response));
										}

										log.debug("This is what we get back: " + conn.getResponseCode() + ", " + response);
										// Any code below 400, redirects included, counts as
										// success; a 401 gives "fail" and a server error "error".
										returnString = conn.getResponseCode() < 400 ?
											"success" :
											conn.getResponseCode() < 500 ? "fail" : "error";
		}
		catch (Exception e)
		{
			// invalid URL, connection error, or stream error
			log.error("Bad response to validation request", e);
			AppTracker.trackException(context, e, false);
			returnString = "error";
		}
		
		return returnString;
	}

	/**
	 * Gets a list of all the available international numbers associated witht he provided credentials.
	 *
	 * @param params String of information for the connection builder.
	 *
	 * @return "error", "fail", "success"
	 */
	String makeInternationalNumberRequest(String... params)
	{
		try
		{
			Uri uri = new Uri.Builder().scheme("https")
					.authority(context.getString(R.string.API_CC_AUTHORITY))
					.path("/api/1.3/svc/rs/accounts/internationalNumbers.json")
					.build();
			log.debug("Getting international numbers with uri: "+ uri);
			HttpsURLConnection conn = networkUtil.getHttpsConnectionFrom(context, uri);
							
			String response;
		    try {
				String encoded = Base64.encodeToString((params[0] + ":" + params[1] + ":" + params[2]).getBytes(), Base64.NO_WRAP);
		    	conn.setRequestProperty("Authorization", "Basic " + encoded);
			    // A 4xx or 5xx reply throws here and gives "error", so the "fail" branch below is
			    // not reached for those codes.
			    response = new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
		    } finally {
		    	conn.disconnect();
		    }
		    log.debug("This is what we get back: " + conn.getResponseCode() + ", " + response);
		    Set<String> numberSet = new InternationalJson(response).getAllNumbers();
		    // A body that parses as JSON but has the wrong shape gives null; the stored set is
		    // then replaced by an empty set.
		    if ( numberSet == null ) numberSet = new HashSet<String>();
		    ProfileHelper.setAllAccessNumbers(context, numberSet);
		    return conn.getResponseCode() < 400 ? "success" : "fail";
		}
		catch (Exception e)
		{
			// invalid URL, connection error, or stream error
			log.error("Error requesting international numbers", e);
			return"error";
		}
	}

	private class InternationalJson extends JSONObject
	{

		public InternationalJson(String detail) throws JSONException
		{
			super(detail);
		}

		public Set<String> getAllNumbers()
		{
			Set<String> set;
			try
			{
				set = new HashSet<String>();
				JSONArray list = getJSONObject("listInternationalNumbersResult").getJSONArray("internationalNumber");
				for (int i = 0; i < list.length(); i++)
				{
					// normalizeDigitsOnly removes formatting, for example "+1 (800) 555-0100"
					// becomes "18005550100"; a HashSet drops duplicates.
					set.add(PhoneNumberUtil.normalizeDigitsOnly(list.getJSONObject(i).getString("number")));
				}
			}
			catch (JSONException e)
			{
				// unexpected response format; the caller falls back to an empty set
				log.error("Error parsing international numbers", e);
				return null;
			}
			return set;
		}

	}

	
	/**
	 * Post Validation and Authorization message, dismisses the progress dialog and calls the the original activity that
	 * the task was started from.
	 *
	 * @param result Returns the AsyncResponse result.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		// Tasks built without a response object finish quietly.
		if(response != null){
			response.dismissDialog();
			response.onProcessFinish(result);
		}				
	}

}
