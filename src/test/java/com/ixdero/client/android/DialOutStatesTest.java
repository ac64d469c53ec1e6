/*
 * Checks the call model and its screens against the dial-out states. It covers which states stop a
 * call, mark it failed and offer dial-in, and how the dialing screen's message and progress move
 * when a state repeats. It also checks when the service stops itself and that an error reply
 * surfaces as an IOException.
 */
package com.ixdero.client.android;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.AudioWSImp;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixdero.client.audiows.DialOutState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialOutStatesTest {

    /**
     * A running call set to the given state, so each check starts from the same point.
     */
    private CallState call(DialOutState state) {
        CallState call = new CallState(RuntimeEnvironment.getApplication(), "18005550100", "1234567", null, "Ann", "2125550123");
        call.setRunning(true);
        call.setAudioSessionState(state);
        return call;
    }

    @Test
    public void statesDecideWhetherTheCallRunsFailsAndOffersTheFallback() {
        Set<DialOutState> fallback = EnumSet.of(LOCKED_CONF, INTL_DIALOUT_OFF, FAILED, TIMED_OUT, BRIDGE_FAILED, ALREADY_IN);
        for (DialOutState state : DialOutState.values()) {
            CallState call = call(state);
            call.updateStatus(false);
            // CONNECTED stops without failure; the six fallback states stop failed with dial-in
            // offered; CANCELED, HUNGUP and INVALID_LOGIN stop failed without it; every other
            // state keeps running.
            String expected = state == CONNECTED ? "stopped ok" : fallback.contains(state) ? "stopped failed fallback"
                    : EnumSet.of(CANCELED, HUNGUP, INVALID_LOGIN).contains(state) ? "stopped failed" : "running ok";
            // The state name is the assertion message, so a failure names the state that broke.
            assertEquals(state.name(), expected, (call.isRunning() ? "running" : "stopped") + (call.isFailed() ? " failed" : " ok")
                    + (call.isFailed() && call.isDialIn() ? " fallback" : ""));
        }
    }

    @Test
    public void repeatedStatesMoveTheDialingScreenOn() {
        DialingActivity screen = Robolectric.buildActivity(DialingActivity.class,
                new Intent("com.ixdero.dial.part").putExtra("accessNumber", "18005550100")).create().get();
        TextView message = (TextView) screen.findViewById(R.id.progress_message);
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progressBar);
        // Each step is a state, its expected message and its expected progress. A repeated READY
        // shows its _1 text with progress back from 2 to 1, and a repeated DIALING moves through
        // _1 and _2 as progress rises from 4 to 6. Null means cancel.
        Object[][] steps = {{READY, R.string.dialoutstate_READY, 2}, {READY, R.string.dialoutstate_READY_1, 1},
                {AUTHENTICATING, R.string.dialoutstate_AUTHENTICATING, 3}, {DIALING, R.string.dialoutstate_DIALING, 4},
                {DIALING, R.string.dialoutstate_DIALING_1, 5}, {DIALING, R.string.dialoutstate_DIALING_2, 6},
                {WAITING, R.string.dialoutstate_WAITING, 6}, {null, R.string.dialoutstate_CANCELING, 6}};
        CallState call = call(READY);
        for (Object[] step : steps) {
            if (step[0] == null) {
                call.cancelCall();
            } else {
                call.setAudioSessionState((DialOutState) step[0]);
            }
            // The screen gets the call's own state, so after a cancel it shows the state that
            // cancelCall left.
            screen.update(call, call.getAudioSessionState());
            assertEquals(screen.getString((Integer) step[1]), message.getText().toString());
            assertEquals(step[2], bar.getProgress());
        }
    }

    @Test
    public void theServiceStopsOnceTheCallOfItsLastClientEnds() throws Exception {
        AppJobs.standIns();
        AudioDialOutService idle = Robolectric.buildService(AudioDialOutService.class).create().get();
        // A service with no call stops itself as soon as its client unbinds.
        idle.onUnbind(new Intent());
        assertTrue(shadowOf(idle).isStoppedBySelf());

        AudioDialOutService service = Robolectric.buildService(AudioDialOutService.class).create().get();
        ((AudioDialOutService.AudioServiceBinder) service.onBind(new Intent())).getService()
                .newCall(RuntimeEnvironment.getApplication(), "18005550100", "1234567", null, "Ann", "2125550123");
        // With a call in progress, unbinding alone must not stop the service; draining the call
        // thread with endCall does.
        service.onUnbind(new Intent());
        assertFalse(shadowOf(service).isStoppedBySelf());
        AppJobs.endCall();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anErrorReplyWithNoBodyIsAnIOException() throws Exception {
        AppJobs.standIns();
        AudioWSImp ws = new AudioWSImp(RuntimeEnvironment.getApplication());
        // Only an IOException passes, not another exception or a normal return.
        assertThrows(IOException.class, () -> ws.status("0"));
    }
}
