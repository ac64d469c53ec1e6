/*
 * Shows a conference lobby page in a WebView and hands off to WebMeetingActivity once the page
 * navigates to a URL that names a meeting uid and a share server. The conference comes from the
 * launching intent: either a data URI whose query holds uid36, an and ac and whose host serves the
 * page, or plain extras plus the profile's core server. loadGuestJsp builds the https page URL,
 * starts a background reachability check and loads the page. LobbyWebViewClient sends navigations
 * through shouldLaunchWebMeeting and resource requests through shouldReplaceRequest. The launched
 * and paused flags drive the handoff: if the lobby is in the background when the meeting is ready,
 * the intent is parked in webMeetingIntent behind a notification, and onResume completes it.
 */
package com.ixdero.client.android.webmeeting;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdero.client.android.AudioControl;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.NotificationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("javadoc")
public class LobbyActivity extends Activity {

    static Logger log = LoggerFactory.getLogger(LobbyActivity.class);
    /**
     * Static handle to the live lobby, set in onCreate and cleared in onDestroy or when onPause
     * sees the activity finishing.
     */
    public static LobbyActivity runningActivity;
    String uid36;
    protected String accessCode;
    protected String accessNumber;
    /**
     * Meeting intent parked while the lobby is paused; onResume relaunches it and
     * startWebWithNewStack clears it.
     */
    Intent webMeetingIntent;
    private String host;
    /**
     * Set once a meeting is started or parked; after that startWebMeetingActivity ignores further
     * requests, and onPause and onDestroy skip the lobby notification and cancel cleanup.
     */
    protected boolean launched = false;
    /**
     * True between onPause and the next onResume or onNewIntent; decides whether the meeting
     * starts at once or waits behind a notification.
     */
    boolean paused = false;
    protected WebView webview;
    /**
     * Kept so killWebView can cancel the check if it is still running.
     */
    AsyncTask<String, Void, Boolean> connectionCheck;
    private Activity activity;
    private AlertDialog.Builder alertDialogBuilder;
    protected AudioControl audioControl;
    protected WebViewClient lobbyWebViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runningActivity = this;
        // Only one of the two screens stays open: an existing meeting activity is closed before
        // the lobby takes over.
        if (WebMeetingActivity.runningActivity != null) {
            WebMeetingActivity.runningActivity.finishActivity();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_lobby);

        activity = this;
        alertDialogBuilder = new AlertDialog.Builder(activity);
        // Clears any notification already posted under this id before the lobby shows.
        NotificationUtil.cancelNotification(this, 12345678);

        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        lobbyWebViewClient = new LobbyWebViewClient();
        webview.setWebViewClient(lobbyWebViewClient);

        // On recreation the WebView's saved history is restored instead of reading the intent and
        // loading the page again.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState);
        }
        else {

            extractConstFromIntent(getIntent());
            loadGuestJsp();

        }

    }

    /**
     * For a data URI with query uid36=u1&an=5&ac=7, uid36 is u1, accessNumber 5, accessCode 7 and
     * host is the URI's host; without uid36 both numbers come from extras, and a missing one shows
     * a dialog whose OK button finishes the lobby.
     */
    void extractConstFromIntent(Intent intent) {
        uid36 = getUid36IfRedirected(intent);
        log.debug("Extracted uid: " + uid36);
        // The analytics label separates launches from a redirect link from launches with plain
        // extras.
        String trackingLabel = (uid36 == null) ? "Non-Redirect" : "Redirect";
        AppTracker.sendEvent(this, "Action", "Lobby", trackingLabel);
        host = getHost(intent);
        if (uid36 == null) {
            accessNumber = intent.getStringExtra("accessNumber");
            accessCode = intent.getStringExtra("accessCode");
            if ((accessNumber == null) || (accessCode == null)) {
                if (uid36 == null) {
                    log.warn("Restored an invalid state in the app. Finishing activity.");
                    showInvalidConferenceDialog();
                }
            }
        }
        else {
            accessNumber = getAccessNumber(intent);
            accessCode = getAccessCode(intent);
            log.debug("Extracted an: " + accessNumber + ", ac: " + accessCode);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        paused = false;
        // filterEquals ignores extras, so only a change in action, data, type, component or
        // categories reloads the lobby.
        if (!getIntent().filterEquals(intent)) {
            setIntent(intent);
            // Cleared first so values from the previous conference cannot survive when the new
            // intent lacks them.
            accessCode = null;
            accessNumber = null;
            webview.stopLoading();
            extractConstFromIntent(intent);
            // Pushes the new conference to the audio control created in onCreateOptionsMenu.
            audioControl.setConferenceInformation(accessNumber, accessCode);
            loadGuestJsp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so the page survives recreation.
        webview.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Leaving the lobby before launch posts notification 2; its PendingIntent reopens the
        // current intent, and FLAG_UPDATE_CURRENT refreshes the extras of one already pending.
        if (!launched && !isFinishing()) {
            NotificationUtil.presentNotification(this, getString(R.string.notification_lobby_title), getString(R.string.notification_lobby_text),
                PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT), 2);
        }
        else {
            if (isFinishing()) {
                runningActivity = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The lobby is visible again, so its reminder notification goes away.
        NotificationUtil.cancelNotification(this, 2);
        // Completes a handoff that startWebMeetingActivity parked while paused, replacing the
        // meeting notification with the meeting itself.
        if (launched && webMeetingIntent != null) {
            NotificationUtil.cancelNotification(this, 481516234);
            startWebWithNewStack(webMeetingIntent);
        }
    }

    /**
     * Returns null when the intent has no data URI or the URI has no uid36 parameter; the next two
     * helpers read an and ac the same way.
     */
    protected String getUid36IfRedirected(Intent intent) {
        String uid36 = null;
        Uri data = intent.getData();
        if (data != null) {
            uid36 = data.getQueryParameter("uid36");
        }
        return uid36;
    }

    private String getAccessNumber(Intent intent) {
        String accessNumber = null;
        Uri data = intent.getData();
        if (data != null) {
            accessNumber = data.getQueryParameter("an");
        }
        return accessNumber;
    }

    private String getAccessCode(Intent intent) {
        String accessCode = null;
        Uri data = intent.getData();
        if (data != null) {
            accessCode = data.getQueryParameter("ac");
        }
        return accessCode;
    }

    /**
     * A deep link supplies its own host, which Uri.getHost returns without the port; otherwise the
     * profile's core server is used.
     */
    protected String getHost(Intent intent) {
        String host = null;
        Uri data = intent.getData();
        if (data != null) {
            host = data.getHost();
        }
        else {
            host = ProfileHelper.getCoreServer(this);
        }

        return host;
    }

    protected void loadGuestJsp() {
        Uri.Builder uriBuiler = new Uri.Builder();
        uriBuiler.scheme("https").encodedAuthority(host).appendQueryParameter("jvm", "iOS").appendQueryParameter("nativeLaunch", "t")
            .appendQueryParameter("nocache", String.valueOf(System.currentTimeMillis()));
        if (uid36 != null) {
            uriBuiler.path(getString(R.string.lobby_path)).appendQueryParameter("uid36", uid36);
        }
        else {
            uriBuiler.path(getString(R.string.guest_path)).appendQueryParameter("ac", accessCode)
                .appendQueryParameter("an", accessNumber);
        }
        String name = ProfileHelper.getName(this);
        if (!Strings.isNullOrEmpty(name)) {
            uriBuiler.appendQueryParameter("un", name);
        }
        String url = uriBuiler.build().toString();
        // The check runs beside the page load rather than before it; a failure only shows the
        // no-network dialog.
        testServerConnection(this, url);
        log.debug("Loading url: " + url.toString());
        webview.loadUrl(url);
    }

    protected void testServerConnection(Context context, String url) {
        // With no network at all the dialog appears at once and no background task is started.
        if (DeviceInformationUtil.isOnline(context)) {
            connectionCheck = new NetworkCheckAsyncTask();
            connectionCheck.execute(url);
        }
        else {
            showNoNetworkDialog();
        }
    }

    /**
     * Reuses the shared builder; OK dismisses the dialog and finishes the lobby. Called from
     * onPostExecute and onReceivedError, both on the main thread.
     */
    protected void showNoNetworkDialog() {
        alertDialogBuilder.setNeutralButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        }).setIcon(R.drawable.ic_action_error).setTitle(R.string.no_network).setMessage(R.string.no_network_message).show();
    }

    protected void showInvalidConferenceDialog() {
        // Posted to the UI thread so callers on other threads can show it too.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                alertDialogBuilder.setNeutralButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                }).setIcon(R.drawable.ic_action_error).setTitle(R.string.invalid_conference).setMessage(R.string.invalid_conference_details).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lobby, menu);
        // The audio control is bound to the menu item; conference info is set only when both
        // numbers are known, otherwise onNewIntent supplies it later.
        audioControl = AudioControl.getInstanceInContext(this, menu.findItem(R.id.action_audio_control));
        if ((accessNumber != null) && (accessCode != null)) {
            audioControl.setConferenceInformation(accessNumber, accessCode);
        }
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_audio_control) {
            audioControl.performClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The share server comes from the shareserver parameter, or else from the URL's authority when
     * the path contains applet.jsp. For an applet.jsp URL with uid36=u1 and shareServerPort=443
     * the meeting starts with that authority and port 443; with no port parameter the port is 0.
     * Returns true only when a meeting was requested, which stops the WebView loading that URL.
     */
    protected boolean shouldLaunchWebMeeting(final Uri url) {
        boolean requestHandled = false;
        uid36 = url.getQueryParameter("uid36");
        String shareServer = null;
        if (url.getQueryParameter("shareserver") != null) {
            shareServer = url.getQueryParameter("shareserver");
        }
        else {
            if (url.getPath().contains("applet.jsp")) {
                shareServer = url.getAuthority();
            }
        }

        if (uid36 != null && shareServer != null) {
            int shareServerPort = 0;
            String port = url.getQueryParameter("shareServerPort");
            if (port != null) {
                // A non-numeric port makes parseInt throw NumberFormatException.
                shareServerPort = Integer.parseInt(port);
            }
            startWebMeetingActivity(uid36, shareServer, shareServerPort);
            requestHandled = true;
        }
        return requestHandled;

    }

    protected void startWebMeetingActivity(String uid36, String shareServer, int shareServerPort) {
        // Repeated navigations to meeting URLs start at most one meeting.
        if (launched) {
            log.debug("Conference has been started already! Ignoring request.");
        }
        else {
            log.info("Starting conference with uid: " + uid36 + ", and core server: " + shareServer);
            launched = true;
            Intent webMeetingIntent = new Intent(this, WebMeetingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("shareServer", shareServer);
            bundle.putString("uid36", uid36);
            bundle.putInt("shareServerPort", shareServerPort);
            webMeetingIntent.putExtras(bundle);
            // While paused the lobby reminder is swapped for a meeting notification and the intent
            // is kept for onResume.
            if (paused) {
                this.webMeetingIntent = webMeetingIntent;
                NotificationUtil.cancelNotification(this, 2);
                NotificationUtil.presentNotification(this, R.string.notification_web_title, R.string.notification_web_text, WebMeetingActivity.class, webMeetingIntent,
                    481516234);
            }
            else {
                startWebWithNewStack(webMeetingIntent);
            }
        }

    }

    void startWebWithNewStack(Intent intent) {
        // The lobby finishes first and the parked intent is cleared so onResume will not relaunch
        // it; the stack then holds WebMeetingActivity's declared parents with the meeting intent
        // on top.
        finish();
        webMeetingIntent = null;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(WebMeetingActivity.class);
        stackBuilder.addNextIntent(intent);
        stackBuilder.startActivities();
    }

    private void killWebView() {

        log.debug("Killing webview");

        // cancel(true) interrupts a check still waiting on the network.
        if (connectionCheck != null && connectionCheck.getStatus().equals(AsyncTask.Status.RUNNING)) {
            connectionCheck.cancel(true);
        }

        if (webview != null) {
            webview.stopLoading();
            // Blanks the page before pausing the WebView through reflection; any failure there is
            // logged, and the reference is dropped afterwards.
            webview.loadData("", "text/html", "utf-8");

            try {
                Method method = WebView.class.getMethod("onPause");
                method.invoke(webview);
            }
            catch (Exception e) {
                log.error("Could not call the onPause method of the webview", e);
            }
            webview = null;
        }
    }


    @Override
    protected void onDestroy() {
        runningActivity = null;
        killWebView();
        audioControl.detach(this);
        // The keep-screen flag, reminder and Cancel event are handled only when the lobby closes
        // without launching a meeting.
        if (!launched && isFinishing()) {
            NotificationUtil.cancelNotification(this, 2);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppTracker.sendEvent(this, "Action", "Lobby", "Cancel");
        }
        super.onDestroy();
    }

    /**
     * Opens a connection to the lobby URL with a 5 second connect timeout and reads nothing; any
     * exception, such as a timeout, DNS or TLS failure, yields false.
     */
    private class NetworkCheckAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;

            try {
                URL myUrl = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.connect();
                connection.disconnect();
                result = Boolean.TRUE;
            }
            catch (Exception e) {
                log.error("Could not open a connection to server: " + params[0], e);
                result = Boolean.FALSE;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPostExecute runs on the main thread, so the dialog can be shown directly.
            if (!success) {
                showNoNetworkDialog();
            }
        }
    }

    /**
     * Returns null to let the WebView load normally. Called from both shouldInterceptRequest
     * overloads, which WebView runs off the main thread.
     */
    protected WebResourceResponse shouldReplaceRequest(Uri url) {
        WebResourceResponse response = null;
        if (url.isHierarchical()) {
            // The lobby slide is served as a local spinner image instead
            if (url.toString().endsWith("lobbySlide.jpg")) {
                try {
                    response = new WebResourceResponse("image/gif", "base64", getResources().getAssets().open("spinner.gif"));
                }
                catch (IOException e) {
                    log.error("Error loading spinner gif", e);
                }
            }
            else if (url.getPath().contains("guest.jsp") && url.getQueryParameter("uid36") != null && url.getQueryParameter("frame") != null
                && url.getQueryParameter("frame").contains("inner-lobby")) {

                // A guest.jsp request with uid36 and an inner-lobby frame is reloaded with the
                // same query at lobby_path, and its uid36 is recorded.
                uid36 = url.getQueryParameter("uid36");
                final Uri newUrl = url.buildUpon().path(getString(R.string.lobby_path)).build();

                // loadUrl must run on the WebView's thread, so the reload is posted; the current
                // request still returns null and loads until stopLoading.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        log.info("Replacing url: " + url.toString() + " with new url: " + newUrl.toString());
                        webview.stopLoading();
                        webview.loadUrl(newUrl.toString());
                    }
                });

            }
        }
        return response;
    }

    private class LobbyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            log.error("SSL Error when conecting to " + host + error.toString());
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlAsString) {
            log.debug("Checking if we should override loading url: " + urlAsString.toString());
            boolean overrideUrl = false;
            Uri url = Uri.parse(urlAsString);
            // Hierarchical http and https URLs stay in the WebView unless they carry uid36 and
            // shouldLaunchWebMeeting starts a meeting.
            if (url.isHierarchical() && (urlAsString.startsWith("http:") || urlAsString.startsWith("https:"))) {
                if (url.getQueryParameter("uid36") != null) {
                    overrideUrl = shouldLaunchWebMeeting(url);

                }
            }
            else {
                // Any other scheme or opaque URI goes to an external app if one resolves, and is
                // never loaded in the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAsString));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                overrideUrl = true;
            }
            return overrideUrl;
        }

        /**
         * The String overload serves older API levels and the request overload Lollipop and later;
         * both delegate to shouldReplaceRequest.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return shouldReplaceRequest(Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return shouldReplaceRequest(request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            log.error("JS Error: " + errorCode + " - " + description);
            // Only a failed host lookup blanks the page and shows the no-network dialog; other
            // errors are just logged.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                webview.loadData("", "text/html", "UTF-8");
                showNoNetworkDialog();
            }
        }

    }
}
