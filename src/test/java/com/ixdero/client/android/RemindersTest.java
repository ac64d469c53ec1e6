/*
 * Fires the alarms the app schedules for meetings and checks the reminder notifications they
 * produce. A reminder posts on start, opens the meetings list with that meeting expanded, clears
 * on end, and is not posted once reminders are switched off on the profile screen. alarm polls the
 * shadow AlarmManager for the pending intent whose data URI names the meeting and whether it is
 * the end alarm.
 */
package com.ixdero.client.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;

import com.ixdero.client.android.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;

    /** The start (or end) alarm the app set for this meeting. */
    private PendingIntent alarm(long meeting, boolean end) throws Exception {
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        PendingIntent[] found = new PendingIntent[1];
        AppJobs.waitFor(() -> {
            for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                if (("calendar://event/" + meeting + "/" + end).equals(shadowOf(a.operation).getSavedIntent().getDataString())) {
                    found[0] = a.operation;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void remindersPostOpenTheMeetingClearAtTheEndAndCanBeTurnedOff() throws Exception {
        app = AppJobs.standIns();
        AppJobs.profile("18005550100", "1234567", "4321", "Office", "2125550123");
        AppJobs.launch();
        // These events are added after the first launch, so the second launch is the one that sees
        // them.
        long review = AppJobs.event(app, "Design review", "Dial 1-800-555-0100 code 1234567", 0.05, 0.12);
        long standup = AppJobs.event(app, "Standup", "Dial 1-800-555-0100 code 1234567", 0.4, 30);
        ActivityController<MainActivity> main = AppJobs.launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        alarm(review, false).send();
        // Notifications use the meeting id, cast to int, as their id.
        AppJobs.waitFor(() -> shadowOf(nm).getNotification((int) review) != null);
        Notification n = shadowOf(nm).getNotification((int) review);
        assertEquals("Design review", shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.notification_subtext), shadowOf(n).getContentText());

        // Drawer item 2 is the profile screen, where the switch turns reminders off.
        AppJobs.drawer(main.get(), 2);
        main.get().findViewById(R.id.notificationSwitch).performClick();
        alarm(standup, false).send();

        // Sleeps until 4.5 seconds past the notification's time, clamped at zero, before firing
        // the end alarm.
        Thread.sleep(Math.max(0, n.when + 4500 - AppJobs.now()));
        alarm(review, true).send();
        AppJobs.waitFor(() -> shadowOf(nm).getNotification((int) review) == null);
        // Standup's start alarm fired after the switch, so no notification is expected for it.
        assertNull(shadowOf(nm).getNotification((int) standup));

        // Opening review's notification returns to the meetings list with review expanded and
        // standup collapsed.
        main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        AppJobs.waitFor(() -> AppJobs.row(main.get(), standup) != null);
        assertEquals(View.VISIBLE, AppJobs.entry(main.get(), review, R.id.additional).getVisibility());
        assertEquals(View.GONE, AppJobs.entry(main.get(), standup, R.id.additional).getVisibility());
    }
}
