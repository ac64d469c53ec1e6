/*
 * Tests LobbyActivity, which loads a lobby page in its WebView and hands over to
 * WebMeetingActivity. One test follows the join screen of MainActivity into the lobby, then
 * reopens the lobby from a view link carrying the meeting's uid36. Another test covers new links
 * on a running lobby and the rejection of a certificate error. The last test checks the error
 * dialogs that end the lobby. Page checks read the last URL the shadow WebView was asked to load,
 * not the page content.
 */
package com.ixdero.client.android.webmeeting;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Lobby;
import stubs.WebServer;

import static com.ixdero.client.android.AppJobs.waitFor;
import static com.ixdero.client.android.webmeeting.MeetingSupport.handOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * Application context used to reach system services, shared by all tests in the class.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AppJobs.standIns();
    }

    /**
     * Parses the last URL given to the lobby's WebView, so its path and query parameters can be
     * checked.
     */
    private static Uri page(LobbyActivity lobby) {
        return Uri.parse(shadowOf((WebView) lobby.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theJoinScreenAndALinkOpenTheLobbyWhosePageHandsOverToTheMeeting() throws Exception {
        AppJobs.prefs().edit().putString("name", "Ann Lee").commit();
        MainActivity main = AppJobs.launch().get();
        AppJobs.drawer(main, 1);
        // The web-only button is pressed before joining, so the join with these codes starts
        // LobbyActivity.
        main.findViewById(R.id.webonlybtn).performClick();
        AppJobs.join(main, "18005550100", "1234567");

        Intent join = AppJobs.started(LobbyActivity.class.getName());
        ActivityController<LobbyActivity> lobby = Robolectric.buildActivity(LobbyActivity.class, join).setup();
        // The join codes and the stored name become the an, ac and un query parameters of
        // guest.jsp.
        Uri guest = page(lobby.get());
        assertEquals("/guest.jsp", guest.getPath());
        assertEquals("18005550100", guest.getQueryParameter("an"));
        assertEquals("1234567", guest.getQueryParameter("ac"));
        assertEquals("Ann Lee", guest.getQueryParameter("un"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing the lobby posts the notification with id 2 and resuming removes it, so it exists
        // only while the lobby is in the background.
        lobby.pause();
        assertNotNull(shadowOf(notifications).getNotification(2));
        lobby.resume();
        assertNull(shadowOf(notifications).getNotification(2));

        // The uid36 in the hand-over intent is looked up in Lobby.USERS to confirm the lobby
        // registered the user under it with the stored name.
        Intent meeting = handOver(lobby.get());
        assertEquals(WebMeetingActivity.class.getName(), meeting.getComponent().getClassName());
        String uid36 = meeting.getStringExtra("uid36");
        assertEquals("Ann Lee", Lobby.USERS.get(uid36).name);
        assertEquals("localhost", meeting.getStringExtra("shareServer"));
        assertEquals(WebServer.MEETING_PORT, meeting.getIntExtra("shareServerPort", 0));

        // A view link that already has a uid36 skips guest.jsp and loads lobby.jsp for that
        // meeting, then hands over with the same uid36.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/join?uid36=" + uid36 + "&an=18005550100&ac=1234567"));
        LobbyActivity redirected = Robolectric.buildActivity(LobbyActivity.class, link).setup().get();
        assertEquals("/lobby.jsp", page(redirected).getPath());
        assertEquals(uid36, page(redirected).getQueryParameter("uid36"));
        assertEquals(uid36, handOver(redirected).getStringExtra("uid36"));
    }

    @Test
    public void aLinkToAnotherMeetingReloadsTheLobbyAndACertificateErrorCancelsTheLoad() throws Exception {
        Intent a = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/join?uid36=a"));
        ActivityController<LobbyActivity> lobby = Robolectric.buildActivity(LobbyActivity.class, a).setup();
        // A new intent with another uid36 reloads the page for it, and the first link reloads
        // again, so the lobby follows each new link rather than keeping its first one.
        lobby.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/join?uid36=b")));
        assertEquals("b", page(lobby.get()).getQueryParameter("uid36"));
        lobby.newIntent(a);
        assertEquals("a", page(lobby.get()).getQueryParameter("uid36"));

        WebView web = (WebView) lobby.get().findViewById(R.id.webview);
        // The handler is created through Shadow.newInstanceOf so its shadow can record calls. On
        // an untrusted certificate the client is expected to cancel the load.
        SslErrorHandler ssl = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, ssl, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, page(lobby.get()).toString()));
        assertTrue(shadowOf(ssl).wasCancelCalled());
    }

    /**
     * Builds a lobby from the intent and waits until a dialog is showing, then checks its title
     * and presses the neutral button. The looper is idled so work posted by the click runs before
     * the test checks that the activity is finishing.
     */
    private static void assertDialogEndsTheLobby(Intent intent, int title) throws Exception {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, intent).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lobby.getString(title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(lobby.isFinishing());
    }

    @Test
    public void missingCodesAnUnreachableLobbyAndNoNetworkShowTheirDialogs() throws Exception {
        // An intent with no codes at all gives the invalid-conference dialog.
        assertDialogEndsTheLobby(new Intent(), R.string.invalid_conference);
        Intent codes = new Intent().putExtra("accessNumber", "18005550100").putExtra("accessCode", "1234567");
        // With coreServer set to an address the lobby cannot reach, the codes lead to the
        // no-network dialog. Removing the key afterwards stops it from affecting the next case.
        AppJobs.prefs().edit().putString("coreServer", "localhost:9").commit();
        assertDialogEndsTheLobby(codes, R.string.no_network);
        AppJobs.prefs().edit().remove("coreServer").commit();
        // With no active network, the same dialog appears even though coreServer is no longer set.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertDialogEndsTheLobby(codes, R.string.no_network);
    }
}
