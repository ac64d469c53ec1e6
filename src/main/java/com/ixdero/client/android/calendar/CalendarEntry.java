/*
 * Shows a scheduled calendar meeting. bindView fills in the title, a day label and the time range
 * from the current CalendarCursor row, and it stores the event id and times that openCalendar
 * later uses to open the event in the system calendar. The join button starts MainActivity with
 * the scheduled join action plus the meeting's access code and number. Call locations chosen for
 * meetings are kept in a static cache that all entries share, keyed by meeting id.
 */
package com.ixdero.client.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Calendar;

public class CalendarEntry extends CalendarItem {

  private TextView meetingTitleView;
  private TextView meetingStartDateView;
  private TextView meetingStartTimeView;

  /**
   * Remembers at most 500 meetings; beyond that Guava evicts entries, and an evicted id reads back
   * as null.
   */
  private static final Cache<Long, Integer> meetingLocation = CacheBuilder.newBuilder().maximumSize(500).build();

  public CalendarEntry(Context context) {
    super(context);
  }

  public CalendarEntry(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CalendarEntry(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    meetingTitleView = (TextView) findViewById(R.id.meeting_title);
    meetingStartDateView = (TextView) findViewById(R.id.startDate);
    meetingStartTimeView = (TextView) findViewById(R.id.meetingTimes);

    // Child views exist only once inflation finishes, so the lookups and the calendar button's
    // listener are set up here rather than in the constructors.
    ImageButton view = (ImageButton) findViewById(R.id.openCalender);
    view.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        openCalendar(v.getContext());
      }
    });
  }

  @Override
  public void bindView(CalendarCursor c, ConferenceInfoExtractor cie) {
    super.bindView(c, cie);
    // Saved for openCalendar, which runs later on a click with no cursor at hand.
    eventId = c.getColumnEventId();
    String tmp = c.getColumnTitle();
    // A null or empty title falls back to the untitled string.
    if (tmp==null || tmp.isEmpty())
      tmp = getContext().getString(R.string.untitled_event);
    meetingTitleView.setText(tmp);

    startTime = c.getColumnStart();
    endTime = c.getColumnEnd();

    Calendar nowCalendar = Calendar.getInstance();
    Calendar tomorrowCalendar = (Calendar) nowCalendar.clone();
    // Adding a day to now rolls over month and year; for example, the last day of a year gives the
    // first day of the next, which the year check below then matches.
    tomorrowCalendar.add(Calendar.DATE, 1);

    Calendar startCalendar = Calendar.getInstance();
    startCalendar.setTimeInMillis(startTime);

    Context context = meetingStartTimeView.getContext();
    // Compares the year and the day of the year, so the same date in another year shows its date.
    if (nowCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR)
        && nowCalendar.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR)) {
      meetingStartDateView.setText(context.getString(R.string.today));
    } else if (tomorrowCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR)
        && tomorrowCalendar.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR)) {
      meetingStartDateView.setText(context.getString(R.string.tomorrow));
    } else {
      // Any other day, past or future, shows the weekday followed by the month, day and year.
      meetingStartDateView.setText(DateFormat.format("EEEE", startTime) + ", " + DateFormat.format("MMM dd, yyyy", startTime));
    }
    // Both times use the device's 12 or 24 hour setting, and the end time is shown without a date
    // even if it falls on another day.
    meetingStartTimeView.setText(DateFormat.getTimeFormat(context).format(startTime) + " - " + DateFormat.getTimeFormat(context).format(endTime));
  }

  @Override
  protected void setJoinClickListener(Button joinButton, boolean on) {
    if (on) {
      joinButton.setVisibility(View.VISIBLE);

      joinButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent startConferenceIntent = new Intent(getContext(), MainActivity.class);
          startConferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startConferenceIntent.setAction("com.ixdero.ACTION.NAV.JOIN.SCHEDULED");
          startConferenceIntent.putExtra("selectedMeeting", getMeetingID());
          startConferenceIntent.putExtra("defaultLocation", getLocationID());
          // Unlike the ad hoc join, this also passes the access code and number.
          startConferenceIntent.putExtra("accessCode", getAccessCode());
          startConferenceIntent.putExtra("accessNumber", getAccessNumber());
          getContext().startActivity(startConferenceIntent);
        }
      });
    } else {
      joinButton.setVisibility(View.GONE);
      joinButton.setOnClickListener(null);
    }
  }

  @Override
  protected Integer getCachedCallLocationID() {
    // Returns null when no location was stored for this meeting or its entry was evicted.
    return meetingLocation.getIfPresent(getMeetingID());
  }

  @Override
  public void setCachedCallLocationID(Integer locationId) {
    meetingLocation.put(getMeetingID(), locationId);
  }

  /**
   * These are set only in bindView, so they stay zero until a row is bound.
   */
  long startTime;
  long endTime;
  long eventId;

  public void openCalendar(Context context) {
    AppTracker.sendEvent(context, "Action", "Calendar", "Open");

    // The event URI comes from eventId, and the begin and end extras tell the calendar app which
    // occurrence to show.
    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
    // NO_HISTORY keeps the calendar screen off the back stack once the user leaves it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    getContext().startActivity(intent);
  }

}
