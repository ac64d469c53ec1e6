package com.ixdero.client.android;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DialOutStatesTest {

    private CallState call(DialOutState state) {
        CallState call = new CallState(RuntimeEnvironment.getApplication(), "18005550100", "1234567", null, "Ann", "2125550123");
        call.setRunning(true);
        call.setAudioSessionState(state);
        return call;
    }

    @Test
    public void statesDecideWhetherTheCallRunsFailsAndOffersTheFallback() {
        List<String> fallback = Arrays.asList("LOCKED_CONF", "INTL_DIALOUT_OFF", "FAILED", "TIMED_OUT", "BRIDGE_FAILED", "ALREADY_IN");
        List<String> ended = Arrays.asList("CANCELED", "HUNGUP", "INVALID_LOGIN");
        for (DialOutState state : DialOutState.values()) {
            CallState call = call(state);
            call.updateStatus(false);
            String expected = state == DialOutState.CONNECTED ? "stopped ok" : fallback.contains(state.name())
                    ? "stopped failed fallback" : ended.contains(state.name()) ? "stopped failed" : "running ok";
            assertEquals(state.name(), expected, (call.isRunning() ? "running" : "stopped") + (call.isFailed() ? " failed" : " ok")
                    + (call.isFailed() && call.isDialIn() ? " fallback" : ""));
        }
    }

    @Test
    public void repeatedStatesMoveTheDialingScreenOn() {
        DialingActivity screen = Robolectric.buildActivity(DialingActivity.class, new Intent("com.ixdero.dial.part").putExtra("accessNumber", "18005550100")).create().get();
        Object[][] steps = {{DialOutState.READY, R.string.dialoutstate_READY, 2}, {DialOutState.READY, R.string.dialoutstate_READY_1, 1},
                {DialOutState.AUTHENTICATING, R.string.dialoutstate_AUTHENTICATING, 3},
                {DialOutState.DIALING, R.string.dialoutstate_DIALING, 4}, {DialOutState.DIALING, R.string.dialoutstate_DIALING_1, 5},
                {DialOutState.DIALING, R.string.dialoutstate_DIALING_2, 6}, {DialOutState.WAITING, R.string.dialoutstate_WAITING, 6}};
        CallState call = call(DialOutState.READY);
        for (Object[] step : steps) {
            call.setAudioSessionState((DialOutState) step[0]);
            screen.update(call, step[0]);
            assertEquals(screen.getString((Integer) step[1]), ((TextView) screen.findViewById(R.id.progress_message)).getText().toString());
            assertEquals(step[2], ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        }
        call.cancelCall();
        screen.update(call, DialOutState.DIALING);
        assertEquals(screen.getString(R.string.dialoutstate_CANCELING), ((TextView) screen.findViewById(R.id.progress_message)).getText().toString());
    }
}
