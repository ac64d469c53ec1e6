/*
 * Drives DialingActivity through dial-outs started by AppJobs.dial and checks several things: what
 * the screen shows at each DialOutState, the ongoing notification, cancel, the profile detour when
 * codes are missing, and the error and fallback dialogs. States and dialogs arrive asynchronously,
 * so the text, shows and dialog helpers poll with AppJobs.waitFor. The call lives on the
 * AudioDialOutService instance, so endCall runs after every test to keep one test's call out of
 * the next.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialingTest {
    /**
     * Each test sets this before it uses text, shows or dialog, since all three read views from
     * it.
     */
    private DialingActivity screen;

    @After
    public void endCall() throws Exception {
        AppJobs.endCall();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the state's text and returns the progress shown with it. */
    private int shows(int state) throws Exception {
        // Resolved once outside the lambda, so each poll only compares strings.
        String message = screen.getString(state);
        AppJobs.waitFor(() -> message.equals(text(R.id.progress_message)));
        // Read only after the message matches, so the value belongs to that state; the tests
        // expect 3 for authenticating and 4 for dialing.
        return ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress();
    }

    private AlertDialog dialog(int title) throws Exception {
        // Waits for any alert dialog and then checks its title, so an unexpected dialog shown
        // first fails the assertion instead of being skipped.
        AppJobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(title), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void participantCallShowsItsStatesAndItsNotificationBringsTheScreenBack() throws Exception {
        // A participant dial: false as first argument and an empty pass code; the last argument is
        // the phone to call, which the standby line reports as the Office location.
        screen = AppJobs.dial(false, "18005550100", "1234567", "", "2125550123");
        assertEquals(screen.getString(R.string.standby_dialing, "Office"), text(R.id.standbyText));
        assertEquals("1234567", text(R.id.ac_text));
        assertEquals(3, shows(R.string.dialoutstate_AUTHENTICATING));
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(screen.getString(R.string.dialing_your_phone), shadowOf(n).getContentTitle());

        // The home button finishes the screen, but the call is expected to go on, since the
        // reopened screen later reaches the dialing state.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // The pending intent may hold several intents, and the last one is the activity it brings
        // to the front, so the screen is rebuilt from that one.
        Intent[] back = shadowOf(n.contentIntent).getSavedIntents();
        screen = Robolectric.buildActivity(DialingActivity.class, back[back.length - 1]).setup().get();
        assertEquals(4, shows(R.string.dialoutstate_DIALING));
        AppJobs.waitFor(screen::isFinishing);
        // Once the call has finished the screen, no notification is expected to remain.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void chairCallClosesWhenTheCallIsIn() throws Exception {
        screen = AppJobs.dial(true, "18005550100", "1234567", "4321", "2125550123");
        CallState call = AudioDialOutService.getInstance().getCall();
        // The pass code given to dial ends up on the CallState the service holds.
        assertEquals("4321", call.passCode);
        AppJobs.waitFor(screen::isFinishing);
        assertEquals(DialOutState.IN_MENU, call.getAudioSessionState());
    }

    @Test
    public void cancelCancelsTheCallOrLeavesWhenThereIsNone() throws Exception {
        screen = AppJobs.dial(false, "18005550100", "1234567", "", "2125550123");
        shows(R.string.dialoutstate_AUTHENTICATING);
        CallState call = AudioDialOutService.getInstance().getCall();
        Button cancel = (Button) screen.findViewById(R.id.cancel_button);
        cancel.performClick();
        // The button label switches to the canceling text at once, before the call reaches
        // CANCELED.
        assertEquals(screen.getString(R.string.canceling), cancel.getText().toString());
        AppJobs.waitFor(screen::isFinishing);
        assertEquals(DialOutState.CANCELED, call.getAudioSessionState());

        // Built with create() only and with no pass code or location extras; the test expects
        // cancel here to finish the screen immediately.
        screen = Robolectric.buildActivity(DialingActivity.class, new Intent("com.ixdero.dial.part")
                .putExtra("accessNumber", "18005550100").putExtra("accessCode", "1234567")).create().get();
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chairWithoutExtrasAndProfileCodesGoesThroughTheProfileScreenToTheCall() throws Exception {
        AppJobs.profile("", "", "", "Office", "2125550123");
        // A chair intent with no extras, on a profile whose codes are empty, is expected to open
        // ProfileCreateActivity instead of dialing.
        Robolectric.buildActivity(DialingActivity.class, new Intent("com.ixdero.dial.chair")).setup();
        Intent edit = AppJobs.started(ProfileCreateActivity.class.getName());
        assertEquals("com.ixdero.ACTION.PROFILE.START_CONFERENCE", edit.getAction());
        Activity profile = Robolectric.buildActivity(ProfileCreateActivity.class, edit).setup().get();
        ((TextView) profile.findViewById(R.id.profileAccessNumber)).setText("18005550100");
        ((TextView) profile.findViewById(R.id.profileAccessCode)).setText("1234567");
        ((TextView) profile.findViewById(R.id.profilePassCode)).setText("4321");
        // Hosting from the profile screen starts the chair dial again.
        profile.findViewById(R.id.buttonHost).performClick();
        assertEquals("com.ixdero.dial.chair", AppJobs.started(DialingActivity.class.getName()).getAction());
    }

    @Test
    public void unknownAccountGivesTheInvalidLoginDialog() throws Exception {
        screen = AppJobs.dial(true, "18005550100", "1234567", "9999", "2125550123");
        // The neutral button of the invalid-login dialog is expected to close the dialing screen
        // as well.
        dialog(R.string.validation_invalid_title).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppJobs.waitFor(screen::isFinishing);
    }

    @Test
    public void failedCallOffersToCallInWithTheCodes() throws Exception {
        screen = AppJobs.dial(true, "18005550100", "1234567", "4321", "5551234567");
        AlertDialog fallback = dialog(R.string.fallbackTitle);
        // The message shows the access number in dashed form, while the code stays as typed.
        assertEquals(screen.getString(R.string.fallbackMessage, "1-800-555-0100", "1234567"),
                shadowOf(fallback).getMessage().toString());
        fallback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent call = AppJobs.started(Intent.ACTION_CALL);
        // Expected dial string: the access number, two pauses, the access code ending in #, two
        // more pauses, then * followed by the pass code and #.
        assertEquals("18005550100,,1234567#,,*4321#", call.getData().getSchemeSpecificPart());
        assertTrue(screen.isFinishing());
    }
}
