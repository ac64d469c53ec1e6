/*
 * Checks that MainActivity opens on the upcoming-meetings fragment and, with no profile, starts
 * ProfileCreateActivity. It also checks that drawer items 1 to 3 each put their fragment in the
 * content frame and set the title to the item's text.
 */
package com.ixdero.client.android;

import android.widget.ListView;

import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnMeetingsAndTheDrawerReachesEachScreen() throws Exception {
        MainActivity main = AppJobs.launch().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UpcomingCalendarFragment);
        assertEquals(ProfileCreateActivity.class.getName(), AppJobs.next().getComponent().getClassName());

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        Class<?>[] screens = {ParticipantFragment.class, ProfileFragment.class, AboutFragment.class};
        // Item 0 is the starting meetings screen, so the loop covers items 1 to 3 and indexes
        // screens from 0.
        for (int i = 1; i <= 3; i++) {
            AppJobs.drawer(main, i);
            assertEquals(screens[i - 1], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertEquals(drawer.getAdapter().getItem(i), main.getTitle());
        }
    }
}
