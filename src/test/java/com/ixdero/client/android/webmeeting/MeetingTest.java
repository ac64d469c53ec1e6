package com.ixdero.client.android.webmeeting;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.webmeeting.core.NetworkErrorCallback;
import com.ixdero.client.android.webmeeting.handlers.LoginClientHandler;
import com.ixdero.client.android.webmeeting.ui.AndroidShareView;
import com.ixdero.client.android.webmeeting.util.Network;
import com.ixdero.messaging.MetaProtocol;
import com.ixdero.protocol.client.client.Network.NetworkStatus.Status;
import com.ixdero.protocol.messaging.Bridge;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.MeetingServer;

import static com.ixdero.client.android.AppJobs.waitFor;
import static com.ixdero.client.android.webmeeting.MeetingSupport.join;
import static com.ixdero.client.android.webmeeting.MeetingSupport.link;
import static com.ixdero.client.android.webmeeting.MeetingSupport.loggedIn;
import static com.ixdero.client.android.webmeeting.MeetingSupport.present;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest {

    @Before
    public void start() throws Exception {
        AppJobs.standIns();
    }

    @After
    public void leave() {
        MeetingSupport.leave();
    }

    /**
     * Uses commit() rather than apply() so the preference is written before the next meeting reads
     * it.
     */
    private static void useRawNetwork() {
        AppJobs.prefs().edit().putInt("networkPreference", 1).commit();
    }

    @Test
    public void logsInOverTheTunnelAndOverTheSocket() throws Exception {
        for (String server : new String[] {"localhost:443", "127.0.0.1:8443"}) {
            WebMeetingActivity meeting = join();
            MeetingServer.Connection c = loggedIn(meeting.getIntent().getStringExtra("uid36"), server);
            // loggedIn has already waited for seven subscriptions; this checks their exact names
            // and order.
            assertEquals(Arrays.asList("SubscribeToSlideDisplay", "SubscribeToWhiteboardDisplay", "SubscribeToAppShareDisplay",
                    "SubscribeToChat", "SubscribeToVideoDisplay", "SubscribeToPoll", "SubscribeToDisplay"), c.subscriptions);
            FrameLayout frame = (FrameLayout) meeting.findViewById(R.id.content_frame);
            // Login is not enough: the content frame must also end up holding the share view as
            // its only child.
            waitFor(() -> frame.getChildCount() == 1 && frame.getChildAt(0) instanceof AndroidShareView);
            // The meeting is closed here because the loop joins a second one; the @After hook only
            // covers the last.
            meeting.finishActivity();
            useRawNetwork();
        }
    }

    @Test
    public void anIdTheServerDoesNotKnowEndsInTheErrorDialogAfterTwentySeconds() throws Exception {
        // This intent does not come through the lobby. It carries an id the stub server does not
        // know.
        Intent stale = new Intent().putExtra("uid36", "unknown").putExtra("shareServer", "localhost").putExtra("shareServerPort", 0);
        WebMeetingActivity meeting = Robolectric.buildActivity(WebMeetingActivity.class, stale).setup().get();
        // Runs the pending main-looper work, then advances the clock 19 s, when no dialog may show
        // yet. One more second, 20 s in all, must bring it, so the timeout lies after 19 s and no
        // later than 20 s.
        ShadowLooper.idleMainLooper();
        shadowOf(meeting.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(meeting.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(meeting.getString(R.string.generic_error_title), shadowOf(error).getTitle());
        // The click's work only runs when the looper is idled, and after that the activity must be
        // finishing.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(meeting.isFinishing());
    }

    @Test
    public void aLostSocketReconnectsAndShowsTheBarWhileTheServersListedCannotBeReached() throws Exception {
        useRawNetwork();
        WebMeetingActivity meeting = join();
        String user = meeting.getIntent().getStringExtra("uid36");
        View bar = meeting.findViewById(R.id.bottom_alert_bar);
        View chat = meeting.findViewById(R.id.chatText);
        View hand = meeting.findViewById(R.id.actionbar_raiseHand);
        // Drops the first socket. The second loggedIn waits for the client to log in again by
        // itself at the same server.
        loggedIn(user, "127.0.0.1:8443").cut();
        MeetingServer.Connection again = loggedIn(user, "127.0.0.1:8443");
        // Once reconnected, the alert bar is hidden and chat and raise-hand are enabled again.
        waitFor(() -> bar.getVisibility() == View.GONE && chat.isEnabled() && hand.isEnabled());

        // Sends the client a reconnect list naming only a reserved .invalid host, which never
        // resolves, so the next cut leaves it with no server to reach.
        present("com.ixdero.protocol.client.LoginClient$ReconnectServers servers: \"nowhere.invalid\"");
        again.cut();
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertFalse(chat.isEnabled() || hand.isEnabled());
        // Twenty one-second steps of the main looper's clock, each followed by a short real sleep
        // so background threads can act. After that the server must hold no connection for this
        // user.
        for (int i = 0; i < 20; i++) {
            shadowOf(meeting.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertFalse(MeetingServer.CONNECTIONS.stream().anyMatch(c -> user.equals(c.user)));
    }

    @Test
    public void aRedirectFailureLogsInAgainAtTheServerNamed() throws Exception {
        WebMeetingActivity meeting = join();
        loggedIn(meeting.getIntent().getStringExtra("uid36"), "localhost:443");
        // Fetches a second lobby page for the same meeting to get another user id from its link,
        // so the redirected login can be told apart from the first.
        String other = Uri.parse(link("https://localhost/guest.jsp?an=18005550100&ac=1234567")).getQueryParameter("uid36");
        // A CONFERENCE_NOT_HOSTED_HERE failure whose message names 127.0.0.1. The client must then
        // log in as the given user at that host on port 443.
        present("com.ixdero.protocol.client.LoginClient$Failure type: CONFERENCE_NOT_HOSTED_HERE message: \"127.0.0.1\" user_id: \"" + other + "\"");
        loggedIn(other, "127.0.0.1:443");
    }

    @Test
    public void withNoPreferenceTheTunnelIsTestedWhileTheSocketGetsNoPong() throws Exception {
        // state[0] is set on connect and state[1] on a fatal error. The wait ends at the first of
        // them, and the test passes only if no fatal error was reported.
        boolean[] state = new boolean[2];
        // The Network is built by hand with a Bridge that runs each task on the calling thread and
        // reads its message ids from the properties resource.
        Network net = new Network(new Bridge(Runnable::run, null, MetaProtocol.fromPropertiesFile(
                getClass().getResourceAsStream("/com/ixdero/protocol/message-ids.properties"))), "localhost", -1, new NetworkErrorCallback() {
            public void fatalNetworkErrorCallback(Exception e) { state[1] = true; }
            public void noNetworkCallback() { }
            public void networkConnect() { state[0] = true; }
        });
        net.start();
        waitFor(() -> state[0] || state[1]);
        // Stopped before the assert, so the probe ends whatever the outcome.
        net.stop(null);
        assertFalse(state[1]);
    }

    @Test
    public void pongDelaysMapToTheirStatus() throws Exception {
        // status(long) is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method status = LoginClientHandler.class.getDeclaredMethod("status", long.class);
        status.setAccessible(true);
        // Each pair sits on both sides of a bound. Below 10000 is OK, 10000 to 19999 is
        // SOFT_TIMEOUT, 20000 to 299999 is RECONNECT_TIMEOUT, and 300000 is LOGOUT_TIMEOUT.
        long[] delays = {9999, 10000, 19999, 20000, 299999, 300000};
        Status[] expected = {Status.OK, Status.SOFT_TIMEOUT, Status.SOFT_TIMEOUT, Status.RECONNECT_TIMEOUT,
                Status.RECONNECT_TIMEOUT, Status.LOGOUT_TIMEOUT};
        for (int i = 0; i < delays.length; i++) {
            assertEquals(expected[i], status.invoke(null, delays[i]));
        }
    }
}
