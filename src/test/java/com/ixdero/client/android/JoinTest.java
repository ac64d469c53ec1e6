/*
 * Exercises the join screen reached through drawer item 1: the three join modes, restoring codes
 * handed in by a scheduled-meeting intent, field validation and the no-location dialog. joinScreen
 * saves a profile whose varargs are location name and phone pairs, launches MainActivity and opens
 * the screen. join fills and submits the screen through AppJobs. Each test ends the call so the
 * service starts without one in the next test.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    /**
     * Set by joinScreen or by the test itself; field, join and the assertions all read views from
     * it.
     */
    private Activity main;

    private void joinScreen(String... locations) throws Exception {
        AppJobs.profile("18005550100", "1234567", "4321", locations);
        main = AppJobs.launch().get();
        AppJobs.drawer(main, 1);
    }

    private void join(String an, String ac) {
        AppJobs.join(main, an, ac);
    }

    private TextView field(int id) {
        return (TextView) main.findViewById(id);
    }

    /**
     * Both the audio-and-web mode and the web-only mode are expected to open the lobby carrying
     * the typed codes.
     */
    private void assertLobby() {
        Intent lobby = AppJobs.next();
        assertEquals(LobbyActivity.class.getName(), lobby.getComponent().getClassName());
        assertEquals("18005550100", lobby.getStringExtra("accessNumber"));
        assertEquals("1234567", lobby.getStringExtra("accessCode"));
    }

    @After
    public void endCall() throws Exception {
        AppJobs.endCall();
    }

    @Test
    public void eachModeJoinsItsWay() throws Exception {
        joinScreen("Office", "2125550123", "Home", "2125550188");
        ((Spinner) main.findViewById(R.id.location_spinner)).setSelection(1);
        join("18005550100", "1234567");
        assertLobby();
        CallState call = AudioDialOutService.getInstance().getCall();
        assertEquals("2125550188", call.number);
        // Waits for the call to reach IN_MENU before ending it, so the next mode starts with no
        // call.
        AppJobs.waitFor(() -> call.getAudioSessionState() == DialOutState.IN_MENU);
        AppJobs.endCall();

        main.findViewById(R.id.webonlybtn).performClick();
        // Web-only hides the location picker but keeps its space, and no call is placed.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.location_pick).getVisibility());
        join("18005550100", "1234567");
        assertLobby();
        assertNull(AudioDialOutService.getInstance().getCall());

        main.findViewById(R.id.audioonlybtn).performClick();
        join("18005550100", "1234567");
        Intent dial = AppJobs.next();
        assertEquals(DialingActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("com.ixdero.dial.part", dial.getAction());
        // The spinner still holds position 1, which arrives here as defaultLocation 2.
        assertEquals(2, dial.getIntExtra("defaultLocation", 0));
        assertEquals("1234567", dial.getStringExtra("accessCode"));
    }

    @Test
    public void aLaunchedMeetingKeepsItsCodesWhenTheAppComesBack() throws Exception {
        AppJobs.profile("18005550100", "1234567", "4321", "Office", "2125550123");
        ActivityController<MainActivity> launched = AppJobs.launch();
        main = launched.get();
        launched.newIntent(new Intent("com.ixdero.ACTION.NAV.JOIN.SCHEDULED")
                .putExtra("accessNumber", "18885550199").putExtra("accessCode", "7654321"));
        ShadowLooper.idleMainLooper();
        assertEquals("18885550199", field(R.id.profileAccessNumber).getText().toString());
        // A full stop-and-restart cycle must not reset the fields to the profile's own codes.
        launched.pause().stop().restart().start().resume();
        assertEquals("18885550199", field(R.id.profileAccessNumber).getText().toString());
        assertEquals("7654321", field(R.id.profileAccessCode).getText().toString());
    }

    @Test
    public void badCodesShowFieldErrorsAndNoLocationLeadsToAddingOne() throws Exception {
        joinScreen();
        join("", "");
        assertEquals(main.getString(R.string.required), field(R.id.profileAccessNumber).getError());
        assertEquals(main.getString(R.string.required), field(R.id.profileAccessCode).getError());
        // Letters in the access number and a dash in the code are both rejected, and no failed
        // submit starts an activity.
        join("12ab", "12-34");
        assertEquals(main.getString(R.string.invalidAN), field(R.id.profileAccessNumber).getError());
        assertEquals(main.getString(R.string.invalidAC), field(R.id.profileAccessCode).getError());
        assertNull(AppJobs.next());

        // Valid codes pass, but a profile with no locations leads to the no-phone dialog, whose
        // neutral button goes on to adding a location.
        join("18005550100", "1234567");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_phone_error_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("com.ixdero.ACTION.NAV.ADD.LOCATION", AppJobs.started(MainActivity.class.getName()).getAction());
    }
}
