package com.ixdero.client.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;
import stubs.WebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app-job tests: the stand-ins, the launch, waiting, a profile and calendar events. */
public class AppJobs {

    /** Starts the stand-ins; Robolectric binds no service itself, and keeps statics while the application is new. */
    static Application standIns() throws Exception {
        WebServer.start();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioDialOutService.class),
                new AudioDialOutService.AudioServiceBinder());
        Field adapter = LocationAdapter.class.getDeclaredField("INSTANCE");
        adapter.setAccessible(true);
        adapter.set(null, null);
        return app;
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Opens the join screen from the drawer. */
    static void joinScreen(Activity main) throws InterruptedException {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer, 1, 1);
        waitFor(() -> main.findViewById(R.id.webonlybtn) != null);
    }

    /** Types the codes on the join screen and taps Join. */
    static void join(Activity main, String an, String ac) {
        ((TextView) main.findViewById(R.id.profileAccessNumber)).setText(an);
        ((TextView) main.findViewById(R.id.profileAccessCode)).setText(ac);
        main.findViewById(R.id.buttonJoin).performClick();
    }

    /** Opens the dial-out screen as chair from the ad-hoc row's Host, or as participant from the join screen. */
    static DialingActivity dial(boolean chair, String an, String ac, String pin, String phone) throws Exception {
        profile(standIns(), an, ac, pin, "Office", phone);
        Activity main = launch().get();
        if (chair) {
            waitFor(() -> row(main, -10) != null);
            row(main, -10).findViewById(R.id.calendar_adhoc).findViewById(R.id.buttonHost).performClick();
        } else {
            joinScreen(main);
            main.findViewById(R.id.audioonlybtn).performClick();
            join(main, an, ac);
        }
        return Robolectric.buildActivity(DialingActivity.class, started()).setup().get();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity started. */
    static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = next()) != null);
        return next[0];
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = now() + 20000;
        boolean met;
        while (!(met = done.getAsBoolean()) && now() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    /** Stores the profile's codes, the name Ann, and each location as a name, phone pair. */
    static void profile(Context c, String an, String ac, String pin, String... locations) {
        ProfileHelper.setAccessNumber(c, an);
        ProfileHelper.setAccessCode(c, ac);
        ProfileHelper.setPassCode(c, pin);
        ProfileHelper.setName(c, "Ann");
        DatabaseHelper db = OpenHelperManager.getHelper(c, DatabaseHelper.class);
        for (int i = 0; i < locations.length; i += 2) {
            db.getLocationsDao().create(new LocationsDao(locations[i], locations[i + 1]));
        }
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
        v.put(Events.DTSTART, now + (long) (fromMinutes * 60000));
        v.put(Events.DTEND, now + (long) (toMinutes * 60000));
        Uri uri = c.getContentResolver().insert(Events.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The meetings list's row of this meeting, or null while it is not shown. */
    static View row(Activity main, long meeting) {
        ListView list = (ListView) main.findViewById(R.id.calendar_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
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

    /** Cancels the service's call and lets all calls end: they share a thread, and a late end clears the next call. */
    static void endCall() throws Exception {
        CallState call = AudioDialOutService.getInstance().getCall();
        if (call != null) {
            call.cancelCall();
        }
        Field calls = CallState.class.getDeclaredField("executor");
        calls.setAccessible(true);
        Future<?> drained = ((ExecutorService) calls.get(null)).submit(() -> { });
        waitFor(drained::isDone);
        ShadowLooper.idleMainLooper();
    }
}
