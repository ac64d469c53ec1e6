/*
 * Checks how the JOIN broadcast is routed. With an access number, an access code and a default
 * location, it starts a participant dial-out; with only an access number, it opens the join screen
 * in MainActivity prefilled with that number. The first half also checks the CallState the dialing
 * screen creates.
 */
package com.ixdero.client.android;

import android.content.Intent;

import com.ixdero.client.android.library.R;
import com.ixdero.client.audiows.CallState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.ixdero.client.android.AppJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinReceiverTest {

    @After
    public void end() throws Exception {
        endCall();
    }

    @Test
    public void completeJoinDialsOutAsParticipantElseOpensTheJoinScreen() throws Exception {
        profile("", "", "", "Office", "2125550123");
        ActivityController<MainActivity> main = launch();
        // defaultLocation 1 picks the profile's first location, whose number then shows up on the
        // call.
        main.get().sendBroadcast(new Intent("com.ixdero.ACTION.JOIN").putExtra("defaultLocation", 1)
                .putExtra("accessNumber", "18005550100").putExtra("accessCode", "1234567"));

        Intent part = started(DialingActivity.class.getName());
        assertEquals("com.ixdero.dial.part", part.getAction());
        Robolectric.buildActivity(DialingActivity.class, part).setup();
        CallState call = call();
        assertTrue(call.isGuest());
        assertEquals("2125550123", call.number);
        assertEquals("1234567", call.accessCode);

        // No access code and no location here, so the receiver is expected to hand off to the
        // on-demand join screen instead of dialing.
        main.get().sendBroadcast(new Intent("com.ixdero.ACTION.JOIN").putExtra("accessNumber", "18885550199"));
        Intent join = started(MainActivity.class.getName());
        assertEquals("com.ixdero.ACTION.NAV.JOIN.ONDEMAND", join.getAction());
        main.newIntent(join);
        // Runs the fragment change posted by the new intent before the content frame is inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof ParticipantFragment);
        assertEquals("18885550199", text(main.get(), R.id.profileAccessNumber));
        // The code field stays empty because the broadcast carried none.
        assertEquals("", text(main.get(), R.id.profileAccessCode));
    }
}
