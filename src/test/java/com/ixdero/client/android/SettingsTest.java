/*
 * Robolectric tests of the settings screen reached from the main screen's drawer, and of the
 * profile edit activity it starts. Each test seeds a profile, launches MainActivity and switches
 * the drawer. It then drives views by id and checks the results in the shared preferences and, for
 * locations, in the database through LocationsDao. Location rows are found by the LocationsDao
 * stored as the tag of each child of the location list, so both helpers depend on every row
 * carrying that tag.
 */
package com.ixdero.client.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.ixdero.client.android.AppJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Scans the children of the location list and matches the id of the LocationsDao each row
     * holds as its tag. If no row matches, the test fails with an AssertionError naming the id.
     */
    private static View row(MainActivity main, int locationId) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.location_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((LocationsDao) rows.getChildAt(i).getTag()).getId() == locationId) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row for location " + locationId);
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable of the phone number text. The
     * test reads it as the default-location checkmark: present on the default row and null on the
     * others.
     */
    private static Object checkmark(MainActivity main, int locationId) {
        return ((TextView) row(main, locationId).findViewById(R.id.locationPhoneNumber)).getCompoundDrawables()[2];
    }

    @Test
    public void settingsShowTheProfileAndApplyDefaultLocationAndSwitches() throws Exception {
        profile("18005550100", "1234567", "4321", "Office", "2125550123", "Home", "2125550124");
        // The test takes the two locations passed above to have ids 1 and 2, in that order.
        int office = 1, home = 2;
        MainActivity main = launch().get();
        // Drawer position 2 is used as the settings screen. Position 1, used further down, is the
        // screen that holds segmentedJoinButton.
        drawer(main, 2);
        assertEquals("Ann Lee", text(main, R.id.profileName));
        assertEquals("18005550100", text(main, R.id.profileAccessNumber));
        assertEquals("1234567", text(main, R.id.profileAccessCode));
        assertEquals("4321", text(main, R.id.profilePassCode));
        // Before any click, the first location is already the default and its row shows the
        // checkmark.
        assertNotNull(checkmark(main, office));

        // Clicking a row makes it the default: its id is stored under defaultLocation and the
        // checkmark moves, so only one row stays marked.
        row(main, home).performClick();
        assertEquals(home, prefs().getInt("defaultLocation", -1));
        assertNotNull(checkmark(main, home));
        assertNull(checkmark(main, office));

        // Turning notifications off alone leaves the join button visible. Only the audio-only
        // switch, flipped after coming back to settings, hides segmentedJoinButton on the join
        // screen.
        main.findViewById(R.id.notificationSwitch).performClick();
        assertFalse(prefs().getBoolean("settingNotificationEnabled", true));
        drawer(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.segmentedJoinButton).getVisibility());
        drawer(main, 2);
        main.findViewById(R.id.audioOnlySwitch).performClick();
        drawer(main, 1);
        assertEquals(View.GONE, main.findViewById(R.id.segmentedJoinButton).getVisibility());
    }

    @Test
    public void editScreenAddsAndRemovesLocationsValidatesCodesCancelsAndOpensDebugSettings() throws Exception {
        profile("18005550100", "1234567", "4321", "Office", "2125550123");
        MainActivity main = launch().get();
        drawer(main, 2);
        // The edit button sits in the action bar's custom view, not in the content layout. The
        // click is expected to start ProfileEditActivity, and its intent is reused below for two
        // separate instances.
        main.getActionBar().getCustomView().findViewById(R.id.editButton).performClick();
        Intent edit = started(ProfileEditActivity.class.getName());

        // The first instance changes the name and then cancels. It finishes without writing, so
        // the stored name stays as it was.
        ProfileEditActivity discarded = Robolectric.buildActivity(ProfileEditActivity.class, edit).setup().get();
        ((EditText) discarded.findViewById(R.id.profileName)).setText("Bob");
        discarded.getActionBar().getCustomView().findViewById(R.id.cancelButton).performClick();
        assertTrue(discarded.isFinishing());
        assertEquals("Ann Lee", prefs().getString("name", ""));

        ProfileEditActivity profile = Robolectric.buildActivity(ProfileEditActivity.class, edit).setup().get();
        ViewGroup rows = (ViewGroup) profile.findViewById(R.id.location_list);
        // The profile has a single location, so removing it and adding a new one leaves an empty
        // row at index 0, which is then filled in.
        rows.getChildAt(0).findViewById(R.id.locationRemove).performClick();
        profile.findViewById(R.id.add_location).performClick();
        ((EditText) rows.getChildAt(0).findViewById(R.id.locationPhoneLocation)).setText("Home");
        ((EditText) rows.getChildAt(0).findViewById(R.id.locationPhoneNumber)).setText("2125550124");

        View debug = profile.findViewById(R.id.debugSettings);
        View header = profile.findViewById(R.id.meeting_info_header);
        // The debug settings stay hidden through six taps on the header and appear only after the
        // seventh. Each tap is a raw down and up pair of touch events, not a performClick.
        for (int tap = 1; tap <= 7; tap++) {
            assertEquals(View.GONE, debug.getVisibility());
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertEquals(View.VISIBLE, debug.getVisibility());
        ((TextView) profile.findViewById(R.id.profileCoreServer)).setText("meet.localhost");
        // The later check that networkPreference is 1, read with a fallback of 2, shows that this
        // click was saved.
        profile.findViewById(R.id.useRaw).performClick();

        ((EditText) profile.findViewById(R.id.profileAccessNumber)).setText("18885550199");
        ((EditText) profile.findViewById(R.id.profileAccessCode)).setText("7654321");
        ((EditText) profile.findViewById(R.id.profilePassCode)).setText("9999");
        // The first save, with these codes, is expected to fail validation. It shows the
        // validation error dialog and leaves the old access code in the preferences.
        View save = profile.getActionBar().getCustomView().findViewById(R.id.saveButton);
        save.performClick();
        // The wait ends once the latest dialog is no longer a ProgressDialog, so a progress dialog
        // shown during the save is not mistaken for the result.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(profile.getString(R.string.validation_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("1234567", prefs().getString("accessCode", ""));

        ((EditText) profile.findViewById(R.id.profilePassCode)).setText("8765");
        // With the passcode changed to 8765 the save succeeds and the activity finishes. Every
        // edited field is stored, including the debug core server, the network preference and the
        // replaced location.
        save.performClick();
        waitFor(profile::isFinishing);
        assertEquals("7654321", prefs().getString("accessCode", ""));
        assertEquals("8765", prefs().getString("passCode", ""));
        assertEquals("meet.localhost", prefs().getString("coreServer", ""));
        assertEquals(1, prefs().getInt("networkPreference", 2));
        // The helper comes from OpenHelperManager and is released after the reads, which keeps
        // each acquire paired with a release.
        DatabaseHelper db = OpenHelperManager.getHelper(profile, DatabaseHelper.class);
        assertEquals("Home", LocationsDao.getLocations(db).get(0).getLocation());
        assertEquals(1, LocationsDao.getLocations(db).size());
        OpenHelperManager.releaseHelper();
    }
}
