package com.ixdero.client.android;

import android.content.Intent;
import android.widget.ListView;

import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnMeetingsAndTheDrawerReachesEachScreen() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UpcomingCalendarFragment);
        assertEquals(ProfileCreateActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        Class<?>[] screens = {ParticipantFragment.class, ProfileFragment.class, AboutFragment.class};
        for (int i = 1; i <= 3; i++) {
            drawer.performItemClick(drawer, i, i);
            ShadowLooper.idleMainLooper();
            assertEquals(screens[i - 1], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
            assertEquals(drawer.getAdapter().getItem(i), main.getTitle());
        }
    }
}
