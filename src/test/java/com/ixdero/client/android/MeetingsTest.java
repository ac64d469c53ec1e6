/*
 * Checks the upcoming-meetings list built from calendar events: day headers, which buttons each
 * meeting row offers, what those buttons start, pull to refresh, and reload after a profile
 * change. Setup adds three events, two with dial-in text in their description and one without, for
 * a profile whose access number matches only the first. Tests find rows and controls by meeting id
 * through AppJobs.row and AppJobs.entry, and wait on the list because it loads asynchronously.
 */
package com.ixdero.client.android;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    /**
     * Event ids returned by AppJobs.event, used both to find rows and as the expected meeting
     * extra.
     */
    private long sync;
    private long review;
    private ActivityController<MainActivity> main;
    private ListView list;

    @Before
    public void meetings() throws Exception {
        Application app = AppJobs.standIns();
        AppJobs.profile("18005550100", "1234567", "4321", "Office", "2125550123");
        // Starts just before now and ends within the hour, with the profile's own access number
        // and code in its text.
        sync = AppJobs.event(app, "Weekly sync", "Dial 1-800-555-0100, access code 1234567#", -1, 59);
        // A day later and with a different access number, so the profile cannot host it.
        review = AppJobs.event(app, "Partner review", "Phone: 1-888-555-0199\nCode: 7654321", 24 * 60, 25 * 60);
        AppJobs.event(app, "Lunch", "Room 4012", 60, 90);
        main = AppJobs.launch();
        list = (ListView) main.get().findViewById(R.id.calendar_list);
        // Rows load after launch, so the test waits for the count and for both dial-in meetings to
        // have rows.
        AppJobs.waitFor(() -> list.getCount() == 3 && row(sync) != null && row(review) != null);
    }

    private View row(long meeting) {
        return AppJobs.row(main.get(), meeting);
    }

    private View entry(long meeting, int id) {
        return AppJobs.entry(main.get(), meeting, id);
    }

    @Test
    public void meetingsShowUnderDayHeadersWithTheirButtons() throws Exception {
        // Position 0 carries id -10 instead of an event id, which the test expects of a day
        // header.
        assertEquals(-10L, list.getItemIdAtPosition(0));
        assertEquals("Weekly sync", ((TextView) row(sync).findViewById(R.id.meeting_title)).getText().toString());
        for (long meeting : new long[] {sync, review}) {
            assertEquals(View.VISIBLE, row(meeting).findViewById(R.id.meeting_group).getVisibility());
            // Only sync falls on today, and its number matches the profile, so it offers host and
            // hides join; review is the reverse.
            assertEquals(meeting == sync ? View.VISIBLE : View.INVISIBLE, row(meeting).findViewById(R.id.today).getVisibility());
            assertEquals(meeting == sync ? View.VISIBLE : View.GONE, entry(meeting, R.id.additional).getVisibility());
            assertEquals(meeting == sync ? View.VISIBLE : View.GONE, entry(meeting, R.id.buttonHost).getVisibility());
            assertEquals(meeting == sync ? View.GONE : View.VISIBLE, entry(meeting, R.id.buttonJoin).getVisibility());
        }
        Cursor meetings = ((CursorAdapter) list.getAdapter()).getCursor();
        int rows = 0;
        // Walks the cursor from before the first row and counts each move; all three events are
        // rows, even Lunch, which has no dial-in.
        for (meetings.moveToPosition(-1); meetings.moveToNext(); rows++);
        assertEquals(3, rows);
        // The loop must leave the cursor past the end, neither wrapping nor stopping early.
        assertTrue(meetings.isAfterLast());

        entry(sync, R.id.buttonHost).performClick();
        Intent host = AppJobs.started(DialingActivity.class.getName());
        assertEquals("com.ixdero.dial.chair", host.getAction());
        assertEquals(sync, host.getLongExtra("selectedMeeting", 0));
        row(sync).findViewById(R.id.openCalender).performClick();
        // The calendar button opens the event through the calendar provider's events URI.
        assertEquals("content://com.android.calendar/events/" + sync, AppJobs.next().getDataString());

        // Tapping review's row is followed by a reload, so its join entry is rebuilt before it is
        // clicked.
        row(review).performClick();
        reload();
        entry(review, R.id.buttonJoin).performClick();
        main.newIntent(AppJobs.next());
        // Waits until the join screen has replaced the meetings list.
        AppJobs.waitFor(() -> main.get().findViewById(R.id.buttonJoin) != null && main.get().findViewById(R.id.calendar_list) == null);
        // The dashed phone number and the code line from review's description reach the join
        // fields as digits.
        assertEquals("18885550199", AppJobs.text(main.get(), R.id.profileAccessNumber));
        assertEquals("7654321", AppJobs.text(main.get(), R.id.profileAccessCode));
    }

    @Test
    public void addLocationEntryAndPullToRefresh() throws Exception {
        Spinner spinner = (Spinner) entry(sync, R.id.location_spinner);
        // The last spinner entry asks to add a location instead of picking one.
        spinner.setSelection(spinner.getCount() - 1);
        Intent add = AppJobs.next();
        assertEquals("com.ixdero.ACTION.NAV.ADD.LOCATION", add.getAction());
        main.newIntent(add);
        Intent edit = AppJobs.next();
        assertEquals(ProfileEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("com.ixdero.ACTION.PROFILE.ADD.LOCATION", edit.getAction());

        reload();
    }

    @Test
    public void aProfileChangeWhileTheListIsShownReloadsIt() throws Exception {
        // With review's access number and code and no locations, the list should reload on its own
        // and offer host on review.
        AppJobs.profile("18885550199", "7654321", "4321");
        AppJobs.waitFor(() -> row(review) != null && entry(review, R.id.buttonHost).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, entry(review, R.id.buttonJoin).getVisibility());
    }

    /** Pulls to refresh and waits for the list to show the new load. */
    private void reload() throws Exception {
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        Cursor before = adapter.getCursor();
        ((UpcomingCalendarFragment) main.get().getFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        // A new cursor instance, not just a non-null one, shows that the refresh delivered a fresh
        // load.
        AppJobs.waitFor(() -> adapter.getCursor() != null && adapter.getCursor() != before);
    }
}
