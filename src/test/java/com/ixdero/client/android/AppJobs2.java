package com.ixdero.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;
import stubs.WebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the receiver, settings, about and audio-control tests. */
final class AppJobs2 {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /** Starts the stand-ins and the app from its launcher intent. */
    static ActivityController<MainActivity> launch() throws Exception {
        freshDatabase();
        WebServer.start();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioDialOutService.class), new AudioDialOutService.AudioServiceBinder());
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Stores a name and account 1's host codes. */
    static void profile() {
        prefs().edit().putString("name", "Ann Lee").putString("accessNumber", "18005550100")
                .putString("accessCode", "1234567").putString("passCode", "4321").commit();
    }

    /** Robolectric keeps statics across tests: drops a database helper an earlier test's activities still hold. */
    private static void freshDatabase() {
        OpenHelperManager.setHelper(null);
    }

    static int location(String name, String phone) {
        freshDatabase();
        LocationsDao location = new LocationsDao(name, phone);
        OpenHelperManager.getHelper(app(), DatabaseHelper.class).getLocationsDao().create(location);
        OpenHelperManager.releaseHelper();
        return location.getId();
    }

    static void drawer(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer, position, position);
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** The next started activity with this class name or action, skipping others. */
    static Intent started(String what) {
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + what);
    }

    /** The call the dial-out service holds once the stand-in has given it an id. */
    static CallState call() throws Exception {
        waitFor(() -> AudioDialOutService.getInstance().getCall() != null
                && AudioDialOutService.getInstance().getCall().hasId());
        return AudioDialOutService.getInstance().getCall();
    }

    /** Cancels the service's call and waits until the service has let it go. */
    static void hangUp() throws Exception {
        CallState call = AudioDialOutService.getInstance().getCall();
        if (call != null) {
            call.cancelCall();
        }
        waitFor(() -> AudioDialOutService.getInstance().getCall() == null);
    }
}
