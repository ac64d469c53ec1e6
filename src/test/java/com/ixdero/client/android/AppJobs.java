package com.ixdero.client.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.cache.Cache;
import com.ixdero.client.android.calendar.CalendarAdHoc;
import com.ixdero.client.android.calendar.ConferenceInfoExtractor;
import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.android.webmeeting.WebMeetingActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;
import stubs.WebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app tests: the stand-ins, the launch, waiting, a profile and calendar events. */
public class AppJobs {
    /**
     * The application that standIns last prepared; a different one means a new test.
     */
    private static Application ready;

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // The fields read through this are private.
        f.setAccessible(true);
        return f;
    }

    /**
     * Once per test: ends the last test's call and drops the statics Robolectric keeps across tests, as a new app
     * process would, then starts the stand-ins; Robolectric binds no service itself.
     */
    public static Application standIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != ready) {
            ready = app;
            // Goes first, so no call from the last test is still running when the statics below
            // are cleared.
            endCall();
            field(AudioDialOutService.class, "audioDialOutServiceSingleton").set(null, null);
            LobbyActivity.runningActivity = null;
            WebMeetingActivity.runningActivity = null;
            AudioControl.instance = null;
            OpenHelperManager.setHelper(null);
            field(LocationAdapter.class, "INSTANCE").set(null, null);
            field(CalendarAdHoc.class, "cachedCallLocationID").set(null, null);
            ((AtomicReference<?>) field(ConferenceInfoExtractor.class, "whiteListedNumbersAtom").get(null)).set(null);
            ((Cache<?, ?>) field(ConferenceInfoExtractor.class, "blackListedNumbers").get(null)).invalidateAll();
            WebServer.start();
            // Serves the calendar authority the app queries and inserts into.
            Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
            // Hands binds to this service the real binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioDialOutService.class),
                    new AudioDialOutService.AudioServiceBinder());
        }
        return app;
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        standIns();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Picks this screen in the drawer. */
    public static void drawer(Activity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The position is passed as the row id too.
        drawer.performItemClick(drawer, position, position);
        // Runs the posted screen change before the caller looks at it.
        ShadowLooper.idleMainLooper();
    }

    /** Types the codes on the join screen and taps Join. */
    public static void join(Activity main, String an, String ac) {
        ((TextView) main.findViewById(R.id.profileAccessNumber)).setText(an);
        ((TextView) main.findViewById(R.id.profileAccessCode)).setText(ac);
        main.findViewById(R.id.buttonJoin).performClick();
    }

    /** Opens the dial-out screen as chair from the ad-hoc row's Host, or as participant from the join screen. */
    static DialingActivity dial(boolean chair, String an, String ac, String pin, String phone) throws Exception {
        profile(an, ac, pin, "Office", phone);
        Activity main = launch().get();
        if (chair) {
            // -10 is the tag of the ad-hoc row, which shows up only once the list has filled.
            waitFor(() -> row(main, -10) != null);
            row(main, -10).findViewById(R.id.calendar_adhoc).findViewById(R.id.buttonHost).performClick();
        } else {
            // Drawer position 1 is the join screen.
            drawer(main, 1);
            main.findViewById(R.id.audioonlybtn).performClick();
            join(main, an, ac);
        }
        // Robolectric only records started activities, so the dialing screen is built from the
        // recorded intent.
        return Robolectric.buildActivity(DialingActivity.class, started(DialingActivity.class.getName())).setup().get();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for an activity started with this class name or action, skipping others. */
    public static Intent started(String what) throws InterruptedException {
        Intent[] found = new Intent[1];
        // Lets posted start calls run before the queue is read.
        ShadowLooper.idleMainLooper();
        waitFor(() -> {
            // Each next() takes an intent off the queue, so skipped intents are gone for later
            // calls too.
            for (Intent i; found[0] == null && (i = next()) != null; ) {
                if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for 20 seconds of wall clock, every 50 ms, idling the main looper between tries.
        long deadline = now() + 20000;
        boolean met;
        while (!(met = done.getAsBoolean()) && now() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Fails the test if the deadline passed before the condition held.
        assertTrue(met);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /** Stores the profile's codes, the name Ann Lee, and each location (ids 1, 2, ...) as a name, phone pair. */
    static void profile(String an, String ac, String pin, String... locations) throws Exception {
        // standIns runs first, so the profile goes into this test's fresh app and database.
        Context c = standIns();
        ProfileHelper.setAccessNumber(c, an);
        ProfileHelper.setAccessCode(c, ac);
        ProfileHelper.setPassCode(c, pin);
        ProfileHelper.setName(c, "Ann Lee");
        DatabaseHelper db = OpenHelperManager.getHelper(c, DatabaseHelper.class);
        // The array holds name and phone pairs; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < locations.length; i += 2) {
            db.getLocationsDao().create(new LocationsDao(locations[i], locations[i + 1]));
        }
        // Balances the getHelper above.
        OpenHelperManager.releaseHelper();
    }

    /** The wall clock, as the app reads it through Calendar. */
    static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /** Adds a calendar event starting and ending these many minutes from now. */
    static long event(Context c, String title, String description, double fromMinutes, double toMinutes) {
        long now = now();
        ContentValues v = new ContentValues();
        v.put(Events.TITLE, title);
        v.put(Events.DESCRIPTION, description);
        // Minutes may be fractional: 0.5 gives 30000 ms after now.
        v.put(Events.DTSTART, now + (long) (fromMinutes * 60000));
        v.put(Events.DTEND, now + (long) (toMinutes * 60000));
        Uri uri = c.getContentResolver().insert(Events.CONTENT_URI, v);
        // The last segment of the returned URI is the new event's id.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The meetings list's row of this meeting, or null while it is not shown. */
    static View row(Activity main, long meeting) {
        ListView list = (ListView) main.findViewById(R.id.calendar_list);
        // The list is null when the current screen has none.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Boxed as Long so it equals a Long tag; a tag of any other type never matches.
            if (Long.valueOf(meeting).equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The view with this id in the meeting's own part of its row. */
    static View entry(Activity main, long meeting, int id) {
        return row(main, meeting).findViewById(R.id.calendar_entry).findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The call the dial-out service holds once the stand-in has given it an id. */
    static CallState call() throws Exception {
        // A call can exist before it has an id, so the id is waited for too.
        waitFor(() -> AudioDialOutService.getInstance().getCall() != null && AudioDialOutService.getInstance().getCall().hasId());
        return AudioDialOutService.getInstance().getCall();
    }

    /** Cancels the service's call and lets all calls end: they share a thread, and a late end clears the next call. */
    static void endCall() throws Exception {
        CallState call = AudioDialOutService.getInstance().getCall();
        if (call != null) {
            call.cancelCall();
        }
        // An empty task queued last on the shared call thread, so it is done only after all
        // earlier call work.
        Future<?> drained = ((ExecutorService) field(CallState.class, "executor").get(null)).submit(() -> { });
        waitFor(drained::isDone);
        // Then runs whatever those tasks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }
}
