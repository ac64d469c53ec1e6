/*
 * Drives the lobby's audio-control menu end to end. The first tap lists saved locations plus an
 * add item, and the add dialog rejects bad input and saves a new location. Picking that location
 * dials a guest call, and a tap during the call cancels it. Dialing the original location then
 * reaches the menu state and keeps running.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.ixdero.client.android.AppJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioControlTest {

    private ActivityController<LobbyActivity> controller;

    @After
    public void leaveTheLobby() throws Exception {
        // Ending the call before destroying the lobby drains the shared call thread, so a late end
        // cannot reach the next test's call.
        endCall();
        controller.destroy();
    }

    /**
     * Returns whatever dialog is newest; during a call the tap cancels instead, and callers ignore
     * the result.
     */
    private static AlertDialog tap(LobbyActivity lobby) {
        shadowOf(lobby).clickMenuItem(R.id.action_audio_control);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void save(AlertDialog dialog, String name, String phone) {
        ((EditText) dialog.findViewById(R.id.locationName)).setText(name);
        ((EditText) dialog.findViewById(R.id.locationNumber)).setText(phone);
        // The positive button runs validation; on errors the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertErrors(AlertDialog dialog, int nameError, int phoneError) {
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(nameError),
                ((EditText) dialog.findViewById(R.id.locationName)).getError().toString());
        assertEquals(dialog.getContext().getString(phoneError),
                ((EditText) dialog.findViewById(R.id.locationNumber)).getError().toString());
    }

    @Test
    public void lobbyAudioControlAddsALocationDialsItShowsTheStatusCancelsAndAnswers() throws Exception {
        // One saved location, Office, makes the list read Office and then the add item.
        profile("18005550100", "1234567", "4321", "Office", "2125550123");
        MainActivity main = launch().get();
        controller = Robolectric.buildActivity(LobbyActivity.class, new Intent(main, LobbyActivity.class)
                .putExtra("accessNumber", "18005550100").putExtra("accessCode", "1234567")).setup();
        LobbyActivity lobby = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(AudioControl.instance.menuItem.isVisible());

        AlertDialog list = tap(lobby);
        assertEquals(Arrays.asList("Office", lobby.getString(R.string.audiocontrols_add_location)),
                Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        save(create, "", "");
        assertErrors(create, R.string.required, R.string.required);
        // Office repeats the saved name and 2125 is rejected as a phone number, so both fields
        // show errors.
        save(create, "Office", "2125");
        assertErrors(create, R.string.invalidDuplicateLocation, R.string.invalidPhone);
        save(create, "Home", "2125550124");
        assertFalse(create.isShowing());

        list = ShadowAlertDialog.getLatestAlertDialog();
        // The new location sits at index 1, ahead of the add item.
        assertEquals("Home", shadowOf(list).getItems()[1].toString());
        shadowOf(list).clickOnItem(1);
        CallState call = call();
        assertEquals("2125550124", call.number);
        assertTrue(call.isGuest());
        assertEquals(lobby.getString(R.string.audiocontrols_dialing) + " Home", text(lobby, R.id.status_bar_textview));
        // Rebuilding the menu lets it reflect the running call, so the next tap cancels instead of
        // opening the list.
        lobby.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();

        tap(lobby);
        assertEquals(lobby.getString(R.string.audiocontrols_canceling), text(lobby, R.id.status_bar_textview));
        waitFor(() -> !call.isRunning());
        assertEquals(DialOutState.CANCELED, call.getAudioSessionState());
        // The status bar disappears once the cancel has been handled.
        waitFor(() -> lobby.findViewById(R.id.status_bar_textview) == null);

        shadowOf(tap(lobby)).clickOnItem(0);
        CallState answered = call();
        assertEquals(lobby.getString(R.string.audiocontrols_dialing) + " Office", text(lobby, R.id.status_bar_textview));
        waitFor(() -> answered.getAudioSessionState() == DialOutState.IN_MENU);
        waitFor(() -> lobby.findViewById(R.id.status_bar_textview) == null);
        // Waits 3.5 seconds past IN_MENU; the call must still be running afterwards.
        long polled = now() + 3500;
        waitFor(() -> now() > polled);
        assertTrue(answered.isRunning());
    }
}
