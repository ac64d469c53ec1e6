package com.ixdero.client.android.calendar;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixdero.client.android.AppJobs;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.phone.ValidationServiceAccessor;
import com.ixdero.client.android.util.JsonReaderWrapper;
import com.ixdero.client.android.util.ProfileHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConferenceInfoExtractorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns "number code", with "null" for any part not found. The helper is released right
     * after parsing.
     */
    private String codes(String meeting) {
        ConferenceInfoExtractor info = new ConferenceInfoExtractor(OpenHelperManager.getHelper(app, DatabaseHelper.class),
                meeting).parse(new ValidationServiceAccessor());
        OpenHelperManager.releaseHelper();
        return info.accessNumber().orNull() + " " + info.accessCode().orNull();
    }

    @Before
    public void start() throws Exception {
        AppJobs.standIns();
    }

    @Test
    public void theValidatorTellsNumbersFromCodesPastLinksShortNumbersAndOtherNumbers() throws Exception {
        // Digits from the link and the room number are never taken. Hyphens are dropped from the
        // number.
        assertEquals("2125550147 4455667", codes("Dial 212-555-0147 https://meet.example.com/j/99887766 room 4012, code 4455667#"));
        // A text with a number but no code gives a null code.
        assertEquals("3125550147 null", codes("Planning review, room 4012, call 3125550147"));
        // With several numbers in the text, the one matching the profile's access number is
        // chosen. Matching is by digits only, so "1 (800) 555-0100" matches "1-800-555-0100".
        ProfileHelper.setAccessNumber(app, "1 (800) 555-0100");
        assertEquals("18005550100 1234567", codes("US 1-888-555-0199 or toll free 1-800-555-0100, passcode 1234567"));
    }

    @Test
    public void theValidatorsReplyIsReadPastOtherKeys() throws Exception {
        // The status object comes before phoneNumbers and must be skipped. Only the phoneNumbers
        // entries end up in the map.
        String reply = "{\"status\":{\"code\":200},\"phoneNumbers\":{\"2125550147\":true}}";
        assertEquals(Collections.singletonMap("2125550147", true), new ValidationServiceAccessor() {
            Map<String, Boolean> read() throws IOException {
                return getValidatorResponse(new JsonReaderWrapper(new ByteArrayInputStream(reply.getBytes("UTF-8"))));
            }
        }.read());
    }

    @Test
    public void offlineTheNumberAndCodeAreGuessedInTheirOrder() {
        // A null active network means offline. The first number and the next digit run are then
        // taken as number and code, in the order they appear.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("6465550188 9988776", codes("Weekly call: 646-555-0188, id 9988776"));
    }
}
