package com.ixdero.client.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {
    /**
     * The application returned by AppJobs.standIns, used for the ProfileHelper reads.
     */
    private Application app;
    private ActivityController<ProfileCreateActivity> setup;
    private Activity a;

    private void firstRun() throws Exception {
        app = AppJobs.standIns();
        AppJobs.launch();
        Intent started = AppJobs.next();
        assertEquals("firstrun", started.getAction());
        setup = Robolectric.buildActivity(ProfileCreateActivity.class, started).setup();
        a = setup.get();
    }

    private TextView field(int id) {
        return (TextView) a.findViewById(id);
    }

    /** Fills the form with one location row and taps OK. */
    private void fill(String name, String location, String phone, String an, String ac, String pin) {
        field(R.id.profileName).setText(name);
        a.findViewById(R.id.add_location).performClick();
        // With only one row added, field finds that row's location fields directly.
        field(R.id.locationPhoneLocation).setText(location);
        field(R.id.locationPhoneNumber).setText(phone);
        field(R.id.profileAccessNumber).setText(an);
        field(R.id.profileAccessCode).setText(ac);
        field(R.id.profilePassCode).setText(pin);
        a.findViewById(R.id.ok_continue).performClick();
    }

    private void assertError(int id, int error) {
        assertEquals(a.getString(error), field(id).getError());
    }

    @Test
    public void okWithAKnownAccountSavesTheProfileAndCloses() throws Exception {
        firstRun();
        fill("Ann Lee", "Office", "2125550123", "1-800-555-0100", "1234567", "4321");
        AppJobs.waitFor(a::isFinishing);
        setup.destroy();
        // The access number is saved as typed, dashes included.
        assertEquals("1-800-555-0100", ProfileHelper.getAccessNumber(app));
        assertEquals("4321", ProfileHelper.getPassCode(app));
        // Saving also stores a list of access numbers that holds more than the one typed.
        assertTrue(ProfileHelper.getAllAccessNumbers(app).contains("442079460100"));
        assertEquals("2125550123", ProfileHelper.getDefaultLocation(app).getPhone());
        // Once the profile is saved, the next launch is no longer a first run.
        assertFalse(ProfileHelper.isFirstRun(app));
    }

    @Test
    public void unknownCredentialsGiveTheValidationErrorAndSaveNothing() throws Exception {
        firstRun();
        fill("Ann Lee", "Office", "2125550123", "18005550100", "1234567", "9999");
        // The progress dialog shown during the account check is also an alert dialog, so the wait
        // is for a later one.
        AppJobs.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(a.getString(R.string.validation_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(a.isFinishing());
        setup.destroy();
        // An empty access number and no default location show that nothing was saved.
        assertEquals("", ProfileHelper.getAccessNumber(app));
        assertNull(ProfileHelper.getDefaultLocation(app));
    }

    @Test
    public void emptyOrMalformedFieldsShowErrorsAndSkipClosesForGood() throws Exception {
        firstRun();
        // Submitting the empty form marks every required field at once.
        a.findViewById(R.id.ok_continue).performClick();
        for (int id : new int[] {R.id.profileName, R.id.profileAccessNumber, R.id.profileAccessCode, R.id.profilePassCode}) {
            assertError(id, R.string.required);
        }
        // Each malformed field gets its own error in a single submit; the empty location name
        // counts as required, while the plain name passes.
        fill("Ann", "", "12345", "abc", "12a", "x");
        assertError(R.id.locationPhoneLocation, R.string.required);
        assertError(R.id.locationPhoneNumber, R.string.invalidPhone);
        assertError(R.id.profileAccessNumber, R.string.invalidAN);
        assertError(R.id.profileAccessCode, R.string.invalidAC);
        assertError(R.id.profilePassCode, R.string.invalidPasscode);
        // Punctuation in the name is rejected once the other errors have been checked.
        field(R.id.profileName).setText("Ann!");
        a.findViewById(R.id.ok_continue).performClick();
        assertError(R.id.profileName, R.string.invalidName);

        // Skip closes the form, and a later launch starts nothing, so first run is not offered
        // again.
        a.findViewById(R.id.skip).performClick();
        AppJobs.waitFor(a::isFinishing);
        setup.destroy();
        AppJobs.launch();
        assertNull(AppJobs.next());
    }

    @Test
    public void mainScreenResumingWithAProfileSendsTheUsagePing() throws Exception {
        app = AppJobs.standIns();
        AppJobs.profile("18005550100", "1234567", "4321", "Office", "2125550123");
        // USAGE_PINGS is static on the stub server, so it is cleared before launch to hold only
        // this test's ping.
        WebServer.USAGE_PINGS.clear();
        AppJobs.launch();
        AppJobs.waitFor(() -> !WebServer.USAGE_PINGS.isEmpty());
        String ping = WebServer.USAGE_PINGS.get(0);
        // The ping must start with the access number, the code and the platform, and end with l=1;
        // anything may come between.
        assertTrue(ping, ping.matches("tf=18005550100&ac=1234567&p=Android&.*&l=1"));
    }
}
