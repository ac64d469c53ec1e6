/*
 * Sends the HOST broadcast from a launched MainActivity that has no saved profile, and follows it
 * through the profile form into a chair dial-out. After the form is saved, the same broadcast goes
 * out again and must reach DialingActivity directly, which shows that the completed profile
 * persists between broadcasts. endCall runs afterwards because the dial-out lives on a shared
 * service.
 */
package com.ixdero.client.android;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdero.client.android.library.R;
import com.ixdero.client.audiows.CallState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixdero.client.android.AppJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class HostReceiverTest {

    @After
    public void end() throws Exception {
        endCall();
    }

    /**
     * Used for the form's own fields; the location fields are looked up inside the added row
     * instead.
     */
    private static void type(ProfileCreateActivity profile, int id, String text) {
        ((EditText) profile.findViewById(id)).setText(text);
    }

    @Test
    public void hostWithoutCodesCompletesTheProfileAndDialsAsChairThenDialsStraightAway() throws Exception {
        MainActivity main = launch().get();
        Intent host = new Intent("com.ixdero.ACTION.HOST").putExtra("selectedMeeting", 7L);
        main.sendBroadcast(host);

        Intent create = started(ProfileCreateActivity.class.getName());
        assertEquals("com.ixdero.ACTION.PROFILE.START_CONFERENCE", create.getAction());
        ProfileCreateActivity profile = Robolectric.buildActivity(ProfileCreateActivity.class, create).setup().get();
        type(profile, R.id.profileName, "Ann Lee");
        // Adding a location puts a row into location_list, and child 0 is the first row.
        profile.findViewById(R.id.add_location).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.location_list)).getChildAt(0);
        ((EditText) row.findViewById(R.id.locationPhoneLocation)).setText("Office");
        ((EditText) row.findViewById(R.id.locationPhoneNumber)).setText("2125550123");
        type(profile, R.id.profileAccessNumber, "18005550100");
        type(profile, R.id.profileAccessCode, "1234567");
        type(profile, R.id.profilePassCode, "4321");
        profile.findViewById(R.id.buttonHost).performClick();
        waitFor(profile::isFinishing);

        Intent chair = started(DialingActivity.class.getName());
        assertEquals("com.ixdero.dial.chair", chair.getAction());
        // The pass code typed on the form is saved to preferences under passCode before the dial
        // starts.
        assertEquals("4321", prefs().getString("passCode", ""));
        Robolectric.buildActivity(DialingActivity.class, chair).setup();
        CallState call = call();
        // A chair call is not a guest call, and it carries the typed pass code and the location's
        // phone number.
        assertFalse(call.isGuest());
        assertEquals("4321", call.passCode);
        assertEquals("2125550123", call.number);

        // The same intent object again; with a complete profile, no profile screen is expected in
        // between.
        main.sendBroadcast(host);
        assertEquals("com.ixdero.dial.chair", started(DialingActivity.class.getName()).getAction());
    }
}
