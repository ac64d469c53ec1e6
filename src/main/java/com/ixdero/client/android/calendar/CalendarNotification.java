/*
 * Schedules and posts reminders for meetings in the device calendar. onReceive dispatches on the
 * intent action. NOTIFY (only while the notification setting is on) and END.NOTIFY run
 * NotifyCalendarTask for a single meeting instance. REFRESH, boot and any other action run
 * LoadCalendarTask, which reads the instances for the coming week and sets alarms that come back
 * here as NOTIFY and END.NOTIFY broadcasts. The constructor of each task also sets the forced
 * refresh alarm six days ahead, which keeps the refresh chain going. Notification ids and pending
 * intent request codes are the meeting id cast to int, and each task closes its cursor in
 * onPostExecute.
 */
package com.ixdero.client.android.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.phone.ValidationServiceAccessor;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.ExecutorUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarNotification extends BroadcastReceiver {
  private static Executor executor = ExecutorUtil.getExecutor();
  static Logger log = LoggerFactory.getLogger(CalendarNotification.class);
  /**
   * The start alarm fires this long before a meeting begins, and NotifyCalendarTask accepts a
   * start within this margin.
   */
  protected static final long REMINDER_TIME_MS = TimeUnit.SECONDS.toMillis(30);
  /**
   * The refresh alarm always uses the same PendingIntent, and setting an alarm with the same
   * intent replaces the previous one, so each new task moves the refresh another six days out.
   */
  private static final long CALENDAR_FORCE_REFRESH_FREQUENCY_MS = TimeUnit.DAYS.toMillis(6);
  private static final UpcomingEventCursorLoaderFactory loaderFactory = new UpcomingEventCursorLoaderFactory();

  @Override
  public void onReceive(Context context, Intent intent) {
    LogbackConfiguration.configureLogging(context, CalendarNotification.class.getName());
    switch (intent.getAction()) {
      case "com.ixdero.ACTION.CALENDAR.NOTIFY":
        // Only start reminders depend on the setting; end alarms always run so a shown
        // notification can still be cancelled.
        if (ProfileHelper.getNotificationSetting(context)) {
          // A missing extra reads as 0.
          log.debug("calendar alarm:" + intent.getLongExtra("selectedMeeting", 0));
          new NotifyCalendarTask(context, intent.getLongExtra("selectedMeeting", 0), false).executeOnExecutor(executor);
        }
        break;
      case "com.ixdero.ACTION.CALENDAR.END.NOTIFY":
        log.debug("calendar unalarm:" + intent.getLongExtra("selectedMeeting", 0));
        new NotifyCalendarTask(context, intent.getLongExtra("selectedMeeting", 0), true).executeOnExecutor(executor);
        break;
      case "com.ixdero.ACTION.CALENDAR.REFRESH":
        log.debug("calendar refresh timer! " + intent.toUri(Intent.URI_INTENT_SCHEME));
        new LoadCalendarTask(context).executeOnExecutor(executor);
        break;
      case "android.intent.action.BOOT_COMPLETED":
        log.debug("boot detected! " + intent.toUri(Intent.URI_INTENT_SCHEME));
        new LoadCalendarTask(context).executeOnExecutor(executor);
        break;
      // Any action not listed above triggers a full reload.
      default:
        log.debug("calendar changed! " + intent.toUri(Intent.URI_INTENT_SCHEME));
        new LoadCalendarTask(context).executeOnExecutor(executor);
        break;
    }
  }

  /**
   * Handled by onReceive, which runs LoadCalendarTask.
   */
  public static void refresh(Context mContext) {
    Intent i = new Intent(mContext, CalendarNotification.class);
    i.setAction("com.ixdero.ACTION.CALENDAR.REFRESH");
    mContext.sendBroadcast(i);
  }

  public static void setupCalendarNotificationRefreshing(Context context) {
    // Schedule a periodic forced calendar refresh
    long nextRun = Calendar.getInstance().getTimeInMillis() + CALENDAR_FORCE_REFRESH_FREQUENCY_MS;
    Intent intent = new Intent(context, CalendarNotification.class);
    intent.setAction("com.ixdero.ACTION.CALENDAR.REFRESH");
    // Request code 0 and a fixed action make each call return the same PendingIntent, which is
    // what lets the new alarm replace the old one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_ACTION);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    try {
      alarmManager.set(AlarmManager.RTC_WAKEUP, nextRun, pendingIntent);
    } catch (SecurityException e) {
      log.error("Security Exception caught setting alarm!", e);
      AppTracker.trackException(context, e, false);
    }
    log.debug("calendar refresh timer configured! " + pendingIntent.toString());
  }

  public static void cancelNotification(Context context, long meetingId) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same int id that NotifyCalendarTask posts with.
    nm.cancel((int) meetingId);
  }

  /**
   * Looks up one instance by id in a window from one day before now to one day after. It posts a
   * notification only for a start alarm, inside the reminder window, when the event text yields
   * access codes.
   */
  public class NotifyCalendarTask extends AsyncTask<String, Void, Cursor> {
    private final Context context;
    private final long meetingId;
    private final boolean ended;

    public NotifyCalendarTask(Context context, long meetingID, boolean ended) {
      this.context = context;
      this.meetingId = meetingID;
      this.ended = ended;
      setupCalendarNotificationRefreshing(context);
    }

    @Override
    protected Cursor doInBackground(String... parms) {
      Calendar beginTime = Calendar.getInstance();
      // An instance outside the ±1 day window returns no row, so nothing is posted or cancelled.
      beginTime.add(Calendar.DAY_OF_MONTH, -1);
      Calendar endTime = Calendar.getInstance();
      endTime.add(Calendar.DAY_OF_MONTH, 1);

      // Construct the query with the desired date range.
      Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
      ContentUris.appendId(uriBuilder, beginTime.getTimeInMillis());
      ContentUris.appendId(uriBuilder, endTime.getTimeInMillis());

      Cursor cursor = context.getContentResolver().query(uriBuilder.build(), UpcomingEventCursorLoaderFactory.PROJECTION, "Instances._ID" + "=?", new String[]{String.valueOf(meetingId)}, null);
      if (cursor.moveToNext()) {
        long now = Calendar.getInstance().getTimeInMillis();
        long start = cursor.getLong(cursor.getColumnIndex("begin"));
        long end = cursor.getLong(cursor.getColumnIndex("end"));
        // With a start at 10:00:00, a notification is allowed from just after 09:59:30 until the
        // end time.
        if (!ended && start - REMINDER_TIME_MS < now && end > now) {
          // Title, location and description are joined with spaces so the extractor searches all
          // three.
          StringBuilder sb = new StringBuilder().append(cursor.getString(cursor.getColumnIndex("title")));
          sb.append(" ").append(cursor.getString(cursor.getColumnIndex("eventLocation")));
          sb.append(" ").append(cursor.getString(cursor.getColumnIndex("description")));
          // The database helper is held only while parse runs.
          DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
          ConferenceInfoExtractor cie = new ConferenceInfoExtractor(db, sb.toString()).parse(new ValidationServiceAccessor());
          OpenHelperManager.releaseHelper();
          if (cie.hasAccessCodes()) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_icon_notification);

            String title = cursor.getString(cursor.getColumnIndex("title"));
            if (title == null || title.isEmpty()) {
              title = context.getString(R.string.untitled_event);
            }
            builder.setContentTitle(title);
            builder.setContentText(context.getString(R.string.notification_subtext));
            builder.setTicker(title);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("com.ixdero.ACTION.NAVIGATE");
            intent.putExtra("navPositionn", 0);
            intent.putExtra("selectedMeeting", meetingId);
            // Using the meeting id as request code keeps one content intent per meeting;
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) meetingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);


            builder.setWhen(start);
            // Re-posting under the same id replaces the notification without alerting again.
            builder.setOnlyAlertOnce(true);
            builder.setDefaults(Notification.DEFAULT_ALL);


            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify((int) meetingId, builder.getNotification());
          } else {
            log.debug("access-less notification skipped:" + meetingId);
          }
        } else {
          // END.NOTIFY alarms always land here; once the end has passed, the notification is
          // removed.
          log.debug("late notification skipped:" + meetingId);
          if (end < now) {
            cancelNotification(context, meetingId);
          }
        }
      }
      // Returned so onPostExecute can close it.
      return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
      cursor.close();
    }

  }

  /**
   * Reads the instances from one day back to seven days ahead that match the loader factory
   * selection, ordered by begin time, and sets alarms for each one.
   */
  public class LoadCalendarTask extends AsyncTask<String, Void, Cursor> {
    private final Context context;

    public LoadCalendarTask(Context context) {
      this.context = context;
      setupCalendarNotificationRefreshing(context);
    }

    @Override
    protected Cursor doInBackground(String... parms) {
      Calendar beginTime = Calendar.getInstance();
      beginTime.add(Calendar.DAY_OF_MONTH, -1);
      Calendar endTime = Calendar.getInstance();
      endTime.add(Calendar.DAY_OF_MONTH, 7);

      // Construct the query with the desired date range.
      Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
      ContentUris.appendId(uriBuilder, beginTime.getTimeInMillis());
      ContentUris.appendId(uriBuilder, endTime.getTimeInMillis());

      long now = Calendar.getInstance().getTimeInMillis();

      Cursor cursor = context.getContentResolver().query(uriBuilder.build(), UpcomingEventCursorLoaderFactory.PROJECTION, loaderFactory.getSelection(), null, CalendarContract.Instances.BEGIN);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      int counter = 0;
      if (cursor.moveToFirst()) {
        do {
          long meetingId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances._ID));
          long start = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));
          long end = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END));
          // A meeting not yet started gets a stale notification cleared and both alarms set; a
          // running meeting gets only the end alarm; a finished one has its notification
          // cancelled.
          if (start > now) {
            cancelNotification(context, meetingId);
            try {
              am.set(AlarmManager.RTC_WAKEUP, end, getAlarmIntent(context, meetingId, cursor, true));
              am.set(AlarmManager.RTC_WAKEUP, start - REMINDER_TIME_MS, getAlarmIntent(context, meetingId, cursor, false));
              counter += 2;
            } catch (SecurityException e) {
              log.error("Security Exception caught setting alarm!", e);
              AppTracker.trackException(context, e, false);
            }
          } else if (now < end) {
            try {
              am.set(AlarmManager.RTC_WAKEUP, end, getAlarmIntent(context, meetingId, cursor, true));
              counter++;
            } catch (SecurityException e) {
              log.error("Security Exception caught setting alarm!", e);
              AppTracker.trackException(context, e, false);
            }
          } else {
            cancelNotification(context, meetingId);
          }
        } while (cursor.moveToNext());
      }
      // Counts alarms set; calls that threw SecurityException are not counted.
      log.debug("Total alarms set: " + counter);
      return cursor;
    }

    private PendingIntent getAlarmIntent(Context context, long meetingID, Cursor cursor, boolean ended) {
      Intent intent = new Intent(context, CalendarNotification.class);
      if (ended) {
        intent.setAction("com.ixdero.ACTION.CALENDAR.END.NOTIFY");
      } else {
        intent.setAction("com.ixdero.ACTION.CALENDAR.NOTIFY");
      }
      // The data URI holds the id and the ended flag, so the start and end intents for one meeting
      // are distinct and do not replace each other.
      intent.setData(Uri.parse("calendar://event/" + meetingID + "/" + ended));
      intent.putExtra("selectedMeeting", meetingID);

      // FLAG_CANCEL_CURRENT cancels the previous intent of the same kind for the same meeting, so
      // a reload reschedules its alarm instead of adding a second one.
      return PendingIntent.getBroadcast(context, (int) meetingID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
    }

    @Override
    protected void onPostExecute(Cursor result) {
      result.close();
    }

  }

}
