package com.ixdero.client.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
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
    private Application app;
    private ActivityController<ProfileCreateActivity> setup;

    private Activity firstRun() throws Exception {
        app = AppJobs.standIns();
        AppJobs.launch();
        Intent started = AppJobs.next();
        assertEquals("firstrun", started.getAction());
        setup = Robolectric.buildActivity(ProfileCreateActivity.class, started).setup();
        return setup.get();
    }

    private TextView field(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private void fill(Activity a, String name, String location, String phone, String an, String ac, String pin) {
        field(a, R.id.profileName).setText(name);
        a.findViewById(R.id.add_location).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.location_list)).getChildAt(0);
        field(row, R.id.locationPhoneLocation).setText(location);
        field(row, R.id.locationPhoneNumber).setText(phone);
        field(a, R.id.profileAccessNumber).setText(an);
        field(a, R.id.profileAccessCode).setText(ac);
        field(a, R.id.profilePassCode).setText(pin);
        a.findViewById(R.id.ok_continue).performClick();
    }

    private TextView field(ViewGroup row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void okWithAKnownAccountSavesTheProfileAndCloses() throws Exception {
        Activity a = firstRun();
        fill(a, "Ann Lee", "Office", "2125550123", "1-800-555-0100", "1234567", "4321");
        AppJobs.waitFor(a::isFinishing);
        setup.destroy();
        assertEquals("1-800-555-0100", ProfileHelper.getAccessNumber(app));
        assertEquals("4321", ProfileHelper.getPassCode(app));
        assertTrue(ProfileHelper.getAllAccessNumbers(app).contains("442079460100"));
        assertEquals("2125550123", ProfileHelper.getDefaultLocation(app).getPhone());
        assertFalse(ProfileHelper.isFirstRun(app));
    }

    @Test
    public void unknownCredentialsGiveTheValidationErrorAndSaveNothing() throws Exception {
        Activity a = firstRun();
        fill(a, "Ann Lee", "Office", "2125550123", "18005550100", "1234567", "9999");
        AppJobs.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(a.getString(R.string.validation_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(a.isFinishing());
        setup.destroy();
        assertEquals("", ProfileHelper.getAccessNumber(app));
        assertNull(ProfileHelper.getDefaultLocation(app));
    }

    @Test
    public void emptyOrMalformedFieldsShowErrorsAndSkipClosesForGood() throws Exception {
        Activity a = firstRun();
        a.findViewById(R.id.ok_continue).performClick();
        String required = a.getString(R.string.required);
        for (int id : new int[] {R.id.profileName, R.id.profileAccessNumber, R.id.profileAccessCode, R.id.profilePassCode}) {
            assertEquals(required, field(a, id).getError());
        }
        fill(a, "Ann", "", "12345", "abc", "12a", "x");
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.location_list)).getChildAt(0);
        assertEquals(required, field(row, R.id.locationPhoneLocation).getError());
        assertEquals(a.getString(R.string.invalidPhone), field(row, R.id.locationPhoneNumber).getError());
        assertEquals(a.getString(R.string.invalidAN), field(a, R.id.profileAccessNumber).getError());
        assertEquals(a.getString(R.string.invalidAC), field(a, R.id.profileAccessCode).getError());
        assertEquals(a.getString(R.string.invalidPasscode), field(a, R.id.profilePassCode).getError());
        field(a, R.id.profileName).setText("Ann!");
        a.findViewById(R.id.ok_continue).performClick();
        assertEquals(a.getString(R.string.invalidName), field(a, R.id.profileName).getError());

        a.findViewById(R.id.skip).performClick();
        AppJobs.waitFor(a::isFinishing);
        setup.destroy();
        AppJobs.launch();
        assertNull(AppJobs.next());
    }

    @Test
    public void mainScreenResumingWithAProfileSendsTheUsagePing() throws Exception {
        app = AppJobs.standIns();
        AppJobs.profile(app, "18005550100", "1234567", "4321", "Ann", "Office", "2125550123");
        WebServer.USAGE_PINGS.clear();
        AppJobs.launch();
        AppJobs.waitFor(() -> !WebServer.USAGE_PINGS.isEmpty());
        assertTrue(WebServer.USAGE_PINGS.get(0), WebServer.USAGE_PINGS.get(0).matches("tf=18005550100&ac=1234567&p=Android&.*&l=1"));
    }
}
