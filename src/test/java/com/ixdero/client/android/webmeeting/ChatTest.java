/*
 * Tests the in-meeting chat with two WebMeetingActivity instances in one meeting. One comes from
 * MeetingSupport.join, and one is built from its own lobby link as a second participant. Each
 * activity goes through enter, which logs it in and records it in meetings, so the After method
 * can finish all of them. The tests drive the chat panel by id, then wait for what one side sends,
 * or what present feeds in, to appear.
 */
package com.ixdero.client.android.webmeeting;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.library.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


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
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Every activity passed through enter, in order. leave walks this list and finishes each one,
     * so no meeting outlives its test.
     */
    private final List<WebMeetingActivity> meetings = new ArrayList<WebMeetingActivity>();

    @Before
    public void start() throws Exception {
        AppJobs.standIns();
    }

    @After
    public void leave() {
        for (WebMeetingActivity meeting : meetings) {
            meeting.finishActivity();
        }
    }

    /**
     * Logs the activity's uid36 in at localhost:443 before returning it, so callers get a meeting
     * that is already logged in.
     */
    private WebMeetingActivity enter(WebMeetingActivity meeting) throws Exception {
        meetings.add(meeting);
        loggedIn(meeting.getIntent().getStringExtra("uid36"), "localhost:443");
        return meeting;
    }

    /** Another participant, on another device: its meeting screen only, from its own lobby link. */
    private WebMeetingActivity other(String name) throws Exception {
        // The uid36 query parameter of the link returned by link() is the only meeting identity
        // given to this activity, with localhost as the share server.
        Uri link = Uri.parse(link("https://localhost/guest.jsp?an=18005550100&ac=1234567&un=" + name));
        return enter(Robolectric.buildActivity(WebMeetingActivity.class, new Intent()
                .putExtra("uid36", link.getQueryParameter("uid36")).putExtra("shareServer", "localhost")).setup().get());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aSentMessageReachesTheOthersWhoSeeItsSenderAndCountItUntilTheyOpenThePanel() throws Exception {
        // The sender name comes from the profile preferences. It is written before join so the
        // other participant sees it on the message.
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("name", "Ann").commit();
        WebMeetingActivity ann = enter(join());
        WebMeetingActivity bob = other("Bob");
        View annPanel = ann.findViewById(R.id.chat_layout);
        // Opening the chat panel also hides the action bar.
        ann.findViewById(R.id.actionbar_chat).performClick();
        assertEquals(View.VISIBLE, annPanel.getVisibility());
        assertFalse(ann.getActionBar().isShowing());
        ((EditText) ann.findViewById(R.id.chatText)).setText(" Hello all ");
        ann.findViewById(R.id.chat_button).performClick();
        ListView annList = (ListView) ann.findViewById(R.id.chatListView);
        View own = annList.getAdapter().getView(0, null, annList);
        assertEquals("Hello all", text(own, R.id.chat_message));
        // A participant's own messages have no sender_name view, so findViewById returns null
        // rather than an empty text.
        assertNull(own.findViewById(R.id.sender_name));

        ListView bobList = (ListView) bob.findViewById(R.id.chatListView);
        // The message reaches the second participant asynchronously, so the test waits until that
        // adapter holds one row.
        waitFor(() -> bobList.getAdapter().getCount() == 1);
        View row = bobList.getAdapter().getView(0, null, bobList);
        assertEquals("Ann", text(row, R.id.sender_name));
        assertEquals("Hello all", text(row, R.id.chat_message));
        Button bobChat = (Button) bob.findViewById(R.id.actionbar_chat);
        // While the panel is closed, unread messages are counted on the chat button and in the
        // notification's number, here 1.
        assertEquals("Chat (1)", bobChat.getText().toString());
        NotificationManager manager = (NotificationManager) bob.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(manager).getNotification(8675309);
        assertEquals(bob.getString(R.string.notification_chat_title), shadowOf(note).getContentTitle());
        assertEquals(1, note.number);

        // Delivering the notification's saved intent as a new intent, as a tap on it would, opens
        // the panel, clears the count from the button and removes the notification.
        getInstrumentation().callActivityOnNewIntent(bob, shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.chat_layout).getVisibility());
        assertEquals("Chat", bobChat.getText().toString());
        assertNull(shadowOf(manager).getNotification(8675309));

        ann.findViewById(R.id.actionbar_chat).performClick();
        // Closing the panel is checked only after a second of main-looper time, because the panel
        // does not hide at once.
        shadowOf(ann.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, annPanel.getVisibility());
        assertTrue(ann.getActionBar().isShowing());
    }

    @Test
    public void chatEnabledStateDisablesTheInputAndEnablingRestoresTheDraft() throws Exception {
        WebMeetingActivity meeting = enter(join());
        EditText input = (EditText) meeting.findViewById(R.id.chatText);
        input.setText("draft");
        // ChatEnabledState with enabled false disables the input and the send button, clears the
        // text and shows the disabled hint. The later enabled true puts back the draft that was
        // cleared.
        present("com.ixdero.protocol.shared.Chat$ChatEnabledState enabled: false");
        waitFor(() -> !input.isEnabled());
        assertFalse(meeting.findViewById(R.id.chat_button).isEnabled());
        assertEquals(meeting.getString(R.string.chat_hint_disabled), input.getHint().toString());
        assertEquals("", input.getText().toString());

        present("com.ixdero.protocol.shared.Chat$ChatEnabledState enabled: true");
        waitFor(() -> input.isEnabled());
        assertTrue(meeting.findViewById(R.id.chat_button).isEnabled());
        assertEquals("draft", input.getText().toString());
    }
}
