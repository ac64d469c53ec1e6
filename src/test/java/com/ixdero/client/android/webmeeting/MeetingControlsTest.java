/*
 * Tests the meeting screen's controls: the raised hand, streamed audio during a phone call, full
 * screen, and leaving, including the notifications shown while away and after the meeting ends.
 * Each test joins through MeetingSupport.join and logs in at a given address. It keeps the
 * returned MeetingServer.Connection so it can cut the link, and the After method calls
 * MeetingSupport.leave. Server messages are fed in with present, and asynchronous results are
 * awaited with waitFor or by idling the main looper for a second.
 */
package com.ixdero.client.android.webmeeting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.library.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.CalendarProvider;
import stubs.MeetingServer;

import static com.ixdero.client.android.AppJobs.waitFor;
import static com.ixdero.client.android.webmeeting.MeetingSupport.join;
import static com.ixdero.client.android.webmeeting.MeetingSupport.loggedIn;
import static com.ixdero.client.android.webmeeting.MeetingSupport.present;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class MeetingControlsTest {

    /** Counts the PCM samples the app writes, which the stock shadow drops. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        /**
         * Nothing in the class resets this counter, so the audio test only checks that it has
         * risen above zero.
         */
        static final AtomicInteger SAMPLES = new AtomicInteger();

        /**
         * Replaces the native write: it adds the given size to SAMPLES and returns the full size,
         * so each write counts as complete.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            SAMPLES.addAndGet(size);
            return size;
        }
    }

    private WebMeetingActivity meeting;
    /**
     * Connection returned by loggedIn for the current meeting. The back test cuts it to take the
     * meeting offline, and the second enter replaces it.
     */
    private MeetingServer.Connection server;

    @Before
    public void start() throws Exception {
        AppJobs.standIns();
    }

    @After
    public void leave() {
        MeetingSupport.leave();
    }

    /**
     * Joins a new meeting and logs its uid36 in at the given host and port, replacing both meeting
     * and server.
     */
    private void enter(String at) throws Exception {
        meeting = join();
        server = loggedIn(meeting.getIntent().getStringExtra("uid36"), at);
    }

    /**
     * Advances the main looper by one second, so delayed UI work such as showing or hiding the
     * bars has run before the checks.
     */
    private static void settle(WebMeetingActivity meeting) {
        shadowOf(meeting.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theHandIsRaisedAndLoweredAsTheServerConfirms() throws Exception {
        enter("localhost:443");
        Button hand = (Button) meeting.findViewById(R.id.actionbar_raiseHand);
        String raise = meeting.getString(R.string.actionbar_raiseHand);
        String lower = meeting.getString(R.string.actionbar_lowerHand);
        // Right after the click the button still says raise; it reads lower, in the brand color,
        // only once the server confirms. Lowering then brings back the raise text in white.
        hand.performClick();
        assertEquals(raise, hand.getText().toString());
        waitFor(() -> hand.getText().toString().equals(lower));
        assertEquals(meeting.getResources().getColor(R.color.branded_main_color), hand.getCurrentTextColor());
        hand.performClick();
        waitFor(() -> hand.getText().toString().equals(raise));
        assertEquals(meeting.getResources().getColor(android.R.color.white), hand.getCurrentTextColor());
    }

    @Test
    @Config(shadows = Track.class)
    public void streamedAudioPlaysTheMp3AndDuringACallAsksToHangUpThenTheAudioControlOffersTheDevice() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The audio mode is set to MODE_IN_CALL before joining, so starting the stream finds a
        // call in progress.
        audio.setMode(AudioManager.MODE_IN_CALL);
        enter("localhost:443");
        present("com.ixdero.protocol.client.LoginClient$AudioStream urls: \"https://localhost/stream.mp3\"");
        // The wait needs both the dialog and at least one PCM sample written through Track, so the
        // mp3 is already playing while the hang-up question is shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Track.SAMPLES.get() > 0);
        AlertDialog hangUp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(meeting.getString(R.string.stream_title), shadowOf(hangUp).getTitle().toString());
        assertEquals(meeting.getString(R.string.stream_hangup_message), message(hangUp));
        hangUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the question is answered, the audio control menu item offers to stream to the
        // device.
        shadowOf(meeting).clickMenuItem(R.id.action_audio_control);
        assertEquals(meeting.getString(R.string.stream_to_device), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void fullScreenHidesTheBarsAndTheExitButtonOrBackRestoresThem() throws Exception {
        enter("localhost:443");
        View bar = meeting.findViewById(R.id.actionbar);
        View exit = meeting.findViewById(R.id.exit_fullscreen);
        View chat = meeting.findViewById(R.id.chat_layout);
        // The chat panel is opened first, so the test can see full screen hide it too.
        meeting.findViewById(R.id.actionbar_chat).performClick();
        // Runs twice: the first pass leaves full screen with the exit button and the second with
        // back. Both must restore the bar, the action bar and the window flags.
        for (int i = 0; i < 2; i++) {
            meeting.findViewById(R.id.actionbar_fullscreen).performClick();
            settle(meeting);
            assertEquals(View.INVISIBLE, bar.getVisibility());
            assertEquals(View.INVISIBLE, chat.getVisibility());
            assertEquals(View.VISIBLE, exit.getVisibility());
            assertFalse(meeting.getActionBar().isShowing());
            assertTrue((meeting.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

            if (i == 0) {
                exit.performClick();
            } else {
                meeting.onBackPressed();
            }
            settle(meeting);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(View.INVISIBLE, exit.getVisibility());
            assertTrue(meeting.getActionBar().isShowing());
            assertEquals(0, meeting.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Leaving full screen with back does not ask about leaving the meeting, so no dialog has
        // been shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAsksBeforeLeavingEvenOfflineTheServerCanEndTheMeetingAndTheMainScreenBringsItBack() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putInt("networkPreference", 1).commit();
        enter("127.0.0.1:8443");
        NotificationManager manager = (NotificationManager) meeting.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing posts a notification whose content intent is the meeting's own intent, so
        // tapping it reopens this meeting. Resuming removes it.
        getInstrumentation().callActivityOnPause(meeting);
        Notification away = shadowOf(manager).getNotification(481516234);
        assertEquals(meeting.getString(R.string.notification_web_title), shadowOf(away).getContentTitle());
        assertEquals(meeting.getIntent(), shadowOf(away.contentIntent).getSavedIntent());
        getInstrumentation().callActivityOnResume(meeting);
        assertNull(shadowOf(manager).getNotification(481516234));

        // A new MainActivity launched while the meeting is open is expected to start
        // WebMeetingActivity for the same uid36. The loop skips any other started activities and
        // throws NullPointerException if none matches.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(WebMeetingActivity.class.getName()));
        assertEquals(meeting.getIntent().getStringExtra("uid36"), started.getStringExtra("uid36"));

        // The reconnect server list is given a host that is not expected to answer before the
        // connection is cut, so the meeting stays offline and shows the bottom alert bar.
        present("com.ixdero.protocol.client.LoginClient$ReconnectServers servers: \"nowhere.invalid\"");
        server.cut();
        waitFor(() -> meeting.findViewById(R.id.bottom_alert_bar).getVisibility() == View.VISIBLE);
        // Even offline, back only shows the leave dialog. The activity finishes only after the
        // positive button is pressed.
        meeting.onBackPressed();
        settle(meeting);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(meeting.getString(R.string.dialog_leave_message), message(ask));
        assertFalse(meeting.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(meeting);
        assertTrue(meeting.isFinishing());

        // A second join in the same test, ended by ConferenceStopped. The activity finishes and
        // posts a notification whose intent opens MainActivity.
        enter("127.0.0.1:8443");
        present("com.ixdero.protocol.client.ConfManagementClient$ConferenceStopped");
        waitFor(meeting::isFinishing);
        Notification ended = shadowOf(manager).getNotification(12345678);
        assertEquals(meeting.getString(R.string.notification_conf_end_title), shadowOf(ended).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(ended.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
