/*
 * Launches MainActivity the way a launcher does, with a MAIN intent in the LAUNCHER category.
 * Before that it starts WebServer and registers CalendarProvider under the calendar authority. It
 * then prints the title, each drawer entry, the fragment in the content frame and the first
 * activity the launch started. It asserts nothing and only reports the startup state on the
 * console.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ixdero.client.android.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;
import stubs.WebServer;

/**
 * The start: brings up the stand-ins, launches MainActivity from its launcher intent in
 * Robolectric and prints what the screen shows.
 * Run with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebServer.start();
        // Registered before the launch, so calendar queries made during startup reach
        // CalendarProvider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ixdero.client.android.library", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs the tasks posted to the main looper, so work queued during setup has finished
        // before the screen is read.
        ShadowLooper.idleMainLooper();
        Activity main = controller.get();
        System.out.println("Title: " + main.getTitle());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("Drawer " + i + ": " + drawer.getAdapter().getItem(i));
        }
        System.out.println("In front: " + main.getFragmentManager().findFragmentById(R.id.content_frame));
        // Only the first started activity is printed. A null result means the launch started no
        // activity.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
    }
}
