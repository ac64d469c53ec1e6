/*
 * Tests video and poll handling. Playback and the poll screens run end to end through the stub
 * server, while the handler's private URL choice and poll aggregation are called by reflection.
 * enter() must run before meeting, server or frame are used; the reflection tests never call it.
 * Playback goes through Robolectric's ShadowVideoView, whose prepared and error listeners the test
 * fires by hand. Poll charts are read by drawing them on a canvas and listing the text Robolectric
 * records.
 */
package com.ixdero.client.android.webmeeting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.webmeeting.handlers.PollClientHandler;
import com.ixdero.client.android.webmeeting.handlers.VideoDisplayClientHandler;
import com.ixdero.nat.logic.share.AggregatePollResponse;
import com.ixdero.protocol.client.PollClient.AggregateResponse;
import com.ixdero.protocol.shared.Poll.AddOrUpdatePoll;
import com.ixdero.protocol.shared.Video.VideoFile;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowVideoView;

import stubs.MeetingServer;

import static com.ixdero.client.android.AppJobs.waitFor;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;
import static com.ixdero.client.android.webmeeting.MeetingSupport.join;
import static com.ixdero.client.android.webmeeting.MeetingSupport.loggedIn;
import static com.ixdero.client.android.webmeeting.MeetingSupport.present;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPollTest {

    /**
     * A Play for video v1 listing one local MP4 and two remote MP4s of quality 10 and 80. Each use
     * appends its own offset.
     */
    private static final String PLAY = "com.ixdero.protocol.client.VideoDisplayClient$Play video_id: \"v1\" local_videos"
            + " { type: MP4 url: \"https://localhost/local.mp4\" } remote_videos { type: MP4 url: \"https://localhost/low.mp4\""
            + " quality: 10 } remote_videos { type: MP4 url: \"https://localhost/high.mp4\" quality: 80 } offset_in_millis: ";
    private static final String POLL = "com.ixdero.protocol.shared.Poll$";

    private WebMeetingActivity meeting;
    /**
     * The stub server's connection for this user. The last entry of its subscription list shows
     * the client's latest subscribe or unsubscribe.
     */
    private MeetingServer.Connection server;
    private FrameLayout frame;

    private void enter() throws Exception {
        AppJobs.standIns();
        meeting = join();
        server = loggedIn(meeting.getIntent().getStringExtra("uid36"), "localhost:443");
        frame = (FrameLayout) meeting.findViewById(R.id.content_frame);
    }

    @After
    public void leave() {
        // Null when the test never called enter().
        if (meeting != null) {
            meeting.finishActivity();
        }
    }

    private void subscription(String last) throws InterruptedException {
        // Waits until the newest subscription entry is the given message name.
        waitFor(() -> server.subscriptions.get(server.subscriptions.size() - 1).equals(last));
    }

    @Test
    public void playLoadsTheSuitableUrlSeeksAndPlaysPausePausesAndTheBackgroundDropsVideo() throws Exception {
        enter();
        present("com.ixdero.protocol.shared.Display$Select mode: VIDEO\n" + PLAY + 5000);
        waitFor(() -> frame.getChildAt(0) instanceof VideoView);
        VideoView video = (VideoView) frame.getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        // Expects high.mp4, the quality 80 remote file, rather than low.mp4 or the local file.
        waitFor(() -> shadow.getOnPreparedListener() != null && "https://localhost/high.mp4".equals(shadow.getVideoURIString()));
        shadow.setDuration(60000);
        // Robolectric never prepares the video itself, so the test calls the listener. After that
        // the video must be playing from the 5000 offset.
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(5000, video.getCurrentPosition());

        // Pausing the activity must stop the video and unsubscribe from the video display.
        // Resuming subscribes again, and a later Play must restart playback at its new offset of
        // 7000.
        getInstrumentation().callActivityOnPause(meeting);
        assertFalse(video.isPlaying());
        subscription("UnsubscribeToVideoDisplay");
        getInstrumentation().callActivityOnResume(meeting);
        subscription("SubscribeToVideoDisplay");
        present(PLAY + 7000);
        waitFor(() -> video.isPlaying() && video.getCurrentPosition() == 7000);

        // A Pause for the current video v1 stops it.
        present("com.ixdero.protocol.client.VideoDisplayClient$Pause video_id: \"v1\" offset_in_millis: 8000"
                + " remote_choices { type: MP4 url: \"https://localhost/high.mp4\" }");
        waitFor(() -> !video.isPlaying());
        // A Pause for a different id, v2, loads that video's URL and, once prepared, seeks to its
        // offset of 3000.
        present("com.ixdero.protocol.client.VideoDisplayClient$Pause video_id: \"v2\" offset_in_millis: 3000"
                + " remote_choices { type: MP4 url: \"https://localhost/v2.mp4\" }");
        waitFor(() -> "https://localhost/v2.mp4".equals(shadow.getVideoURIString()));
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(3000, video.getCurrentPosition());
        // A player error must leave the video in STOP state.
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
    }

    /**
     * Builds an MP4 entry, leaving quality unset when it is null.
     */
    private static VideoFile file(String url, Integer quality) {
        VideoFile.Builder file = VideoFile.newBuilder().setType(VideoFile.Type.MP4).setUrl(url);
        return quality == null ? file.build() : file.setQuality(quality).build();
    }

    @Test
    public void theUrlIsTheFirstMp4ForWifiRemoteBeforeLocal() throws Exception {
        Method pick = VideoDisplayClientHandler.class.getDeclaredMethod("pickURL", List.class, List.class);
        pick.setAccessible(true);
        List<VideoFile> none = new ArrayList<VideoFile>();
        // Traced cases: a remote file of quality 49 loses to the local file, and one of quality 50
        // wins. With no local file, "old" at quality -1 is still chosen, but a lone file of
        // quality 49 makes pickURL throw a RuntimeException, which reflection wraps in
        // InvocationTargetException.
        assertEquals("local", pick.invoke(null, Arrays.asList(file("local", null)), Arrays.asList(file("low", 49))));
        assertEquals("fifty", pick.invoke(null, Arrays.asList(file("local", null)), Arrays.asList(file("low", 49), file("fifty", 50))));
        assertEquals("old", pick.invoke(null, none, Arrays.asList(file("old", -1))));
        try {
            pick.invoke(null, none, Arrays.asList(file("low", 49)));
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
    }

    @Test
    public void aPollUpdatedWithAChoiceItsResultsLackAggregatesThatChoiceAsNoVotes() throws Exception {
        // Poll is a nested class reached by its binary name with $. Its constructor, its fields
        // results and update, and aggregate are all made accessible in one call.
        Class<?> poll = Class.forName(PollClientHandler.class.getName() + "$Poll");
        Method aggregate = PollClientHandler.class.getDeclaredMethod("aggregate", poll);
        Constructor<?> make = poll.getConstructor(AddOrUpdatePoll.class);
        Field results = poll.getField("results"), update = poll.getField("update");
        AccessibleObject.setAccessible(new AccessibleObject[] {aggregate, make, results, update}, true);
        for (AddOrUpdatePoll.Type type : new AddOrUpdatePoll.Type[] {AddOrUpdatePoll.Type.MULTIPLE_CHOICE, AddOrUpdatePoll.Type.MULTIPLE_ANSWER}) {
            // For each type, the poll starts with the single choice Tea and results of 1 responder
            // with count 1. The update then adds Milk, which has no count in the results, so
            // aggregate must give Milk 0 while Tea keeps 1.
            AddOrUpdatePoll.Builder tea = AddOrUpdatePoll.newBuilder().setPoll("1").setType(type).addChoices("Tea");
            Object p = make.newInstance(tea.build());
            results.set(p, AggregateResponse.newBuilder().setPoll("1").setResponderCount(1).addCounts(1).build());
            update.set(p, tea.addChoices("Milk").build());
            AggregatePollResponse result = (AggregatePollResponse) aggregate.invoke(null, p);
            assertEquals(1, result.getFrequency(0));
            assertEquals(0, result.getFrequency(1));
        }
    }

    /**
     * Only valid once the message view exists in the frame.
     */
    private String message() {
        return ((TextView) frame.findViewById(R.id.message)).getText().toString();
    }

    /** The texts the results chart draws: choice labels and percentages. */
    private List<String> chart() {
        ViewGroup results = (ViewGroup) frame.findViewById(R.id.pollResults);
        View chart = results.getChildAt(0);
        // The chart gets a fixed 480 by 800 layout before drawing. Every text drawn on the canvas
        // is then collected in order: labels first, then percentages.
        chart.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void pollsSayVotingIsUnsupportedAndShowChoiceResultsAsBarsOfEachShare() throws Exception {
        enter();
        present("com.ixdero.protocol.shared.Display$Select mode: POLLING\n"
                + POLL + "AddOrUpdatePoll poll: \"1\" type: MULTIPLE_CHOICE text: \"Lunch?\" choices: \"Pizza\" choices: \"Soup\" choices: \"Salad\"\n"
                + POLL + "ShowPoll poll: \"1\"");
        // Showing the poll itself only brings the message that taking part is not supported.
        waitFor(() -> frame.findViewById(R.id.message) != null
                && message().equals(meeting.getString(R.string.poll_participation_not_supported)));

        present(POLL + "ShowPollResults poll: \"1\"");
        waitFor(() -> frame.findViewById(R.id.pollResults) != null);
        assertEquals("Lunch?", ((TextView) frame.findViewById(R.id.pollTitle)).getText().toString());
        assertEquals(Arrays.asList("Pizza", "Soup", "Salad"), chart());
        // Counts 3, 5 and 0 out of 8 responders. 3/8 = 37.5% shows as 38% and 5/8 = 62.5% as 63%.
        // Salad's 0 adds no percentage, which leaves five texts.
        present("com.ixdero.protocol.client.PollClient$AggregateResponse poll: \"1\" responder_count: 8 counts: 3 counts: 5 counts: 0");
        waitFor(() -> chart().size() == 5);
        assertEquals(Arrays.asList("Pizza", "Soup", "Salad", "38%", "63%"), chart());

        // For a multiple-answer poll, shares are taken of responders, so 2 of 2 gives 100% and 1
        // of 2 gives 50%, which together exceed 100%.
        present(POLL + "AddOrUpdatePoll poll: \"2\" type: MULTIPLE_ANSWER text: \"Drinks?\" choices: \"Tea\" choices: \"Milk\"\n"
                + "com.ixdero.protocol.client.PollClient$AggregateResponse poll: \"2\" responder_count: 2 counts: 2 counts: 1\n"
                + POLL + "ShowPollResults poll: \"2\"");
        waitFor(() -> ((TextView) frame.findViewById(R.id.pollTitle)).getText().toString().equals("Drinks?"));
        assertEquals(Arrays.asList("Tea", "Milk", "100%", "50%"), chart());

        // A TEXT poll has no choices, so showing its results only brings the results-not-supported
        // message.
        present(POLL + "AddOrUpdatePoll poll: \"3\" type: TEXT text: \"Why?\"\n" + POLL + "ShowPollResults poll: \"3\"");
        waitFor(() -> frame.findViewById(R.id.message) != null
                && message().equals(meeting.getString(R.string.poll_results_not_supported)));
    }
}
