/*
 * Binds CalendarCursor rows to inflated calendar_item views; each view holds both an ad hoc entry
 * and a meeting entry and shows only the one that fits the row. A meeting row is hidden unless it
 * has both an access code and an access number, and the first meeting of each day gets a day
 * header. The adapter remembers the selected meeting id and every view it inflated. This lets
 * expandMeetingId expand the selected entry and collapse the others, and lets bindView restore
 * that state when views are reused.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.CalendarUtils;

import java.util.Calendar;
import java.util.LinkedList;

public class CalendarCursorAdapter extends CursorAdapter {
  private final UpcomingCalendarFragment mCalendarFragment;

  private LayoutInflater mInflater;

  /**
   * Id of the expanded entry: bindView expands the row that matches it and collapses every other
   * row.
   */
  private long selectedMeetingId = -100L;
  /**
   * Every inflated view is kept for as long as the adapter lives, because expandMeetingId walks
   * them all.
   */
  private LinkedList<View> createdViews = new LinkedList<View>();

  public CalendarCursorAdapter(UpcomingCalendarFragment calendarFragment) {
    super(calendarFragment.getActivity(), null);
    mInflater = (LayoutInflater) calendarFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mCalendarFragment = calendarFragment;
  }

  @Override
  public View newView(Context context, Cursor cur, ViewGroup parent) {
    final View itemView = mInflater.inflate(R.layout.calendar_item, parent, false);

    //attach listener here so the entire itemView is clickable
    //this listener will uncollapse the collapsed itemview
    itemView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The tag is the meeting id set by bindView, which runs before a view can be clicked.
        long id = (Long) itemView.getTag();

        mCalendarFragment.clickedItem(id);
        expandMeetingId(id, true);     //expands this entry and collapses the others
      }
    });

    createdViews.add(itemView);

    return itemView;

  }
  @Override
  public void bindView(View view, final Context context, Cursor calCursor) {
    CalendarCursor cursor = (CalendarCursor) calCursor;
    long meetingId = cursor.getColumnMeetingId();
    final CalendarItem item;
    final ConferenceInfoExtractor confInfo;

    view.setTag(meetingId);  //required for click listeners


    Boolean visible;

    // The ad hoc row has no conference info and is always visible.
    if (meetingId == UpcomingEventLoaderCallbacks.ADHOC_MEETING) {
      item = (CalendarItem) view.findViewById(R.id.calendar_adhoc);
      confInfo = null;
      visible = true;
    } else {
      item = (CalendarItem) view.findViewById(R.id.calendar_entry);
      confInfo = cursor.getConfInfo();
      // A meeting needs both an access code and an access number to be shown; otherwise the whole
      // row is hidden.
      visible = (confInfo != null && confInfo.accessCode().isPresent() && confInfo.accessNumber().isPresent());
    }

    if (visible) {
      final View group = view.findViewById(R.id.meeting_group);

      if (meetingId == UpcomingEventLoaderCallbacks.ADHOC_MEETING) {
        //hide the calendar entry view and the day header
        view.findViewById(R.id.calendar_entry).setVisibility(View.GONE);
        // The ad hoc row never shows a day header.
        group.setVisibility(View.GONE);
      } else {
        view.findViewById(R.id.calendar_adhoc).setVisibility(View.GONE);

        if (cursor.isFirstMeetingOfDay()) {
          //The assumption here is that isFirstMeetingOfDay() will only return true if there are meetings with calls. This group
          //should only be present if that's true.
          group.setVisibility(View.VISIBLE);

          Calendar startTimeCalendar = Calendar.getInstance();
          startTimeCalendar.setTimeInMillis(cursor.getColumnStart());
          CalendarUtils.setBeginningOfDay(startTimeCalendar);
          TextView dow = (TextView) group.findViewById(R.id.dow);
          dow.setText(DateFormat.format("EEEE", startTimeCalendar.getTimeInMillis()));

          TextView isToday = (TextView) group.findViewById(R.id.today);
          Calendar today = Calendar.getInstance();
          CalendarUtils.setBeginningOfDay(today);
          // Both calendars are cut to the start of the day, so equal millis mean the meeting is
          // today.
          if (today.getTimeInMillis() == startTimeCalendar.getTimeInMillis()) {
            isToday.setVisibility(View.VISIBLE);
          } else {
            // INVISIBLE keeps the marker's space, so the header layout does not shift from day to
            // day.
            isToday.setVisibility(View.INVISIBLE);
          }
          TextView date = (TextView) group.findViewById(R.id.date);
          date.setText(DateFormat.format("MMM dd", startTimeCalendar));
        } else {
          group.setVisibility(View.GONE);
        }
      }

      item.setVisibility(View.VISIBLE);
      view.setVisibility(View.VISIBLE);
      item.bindView(cursor, confInfo);

      // Reapplies the selection without animation, because a reused view may have shown another
      // meeting.
      if (selectedMeetingId == meetingId)
        item.expandEntry(false);
      else
        item.collapseEntry(false);
    } else {
      view.setVisibility(View.GONE);
    }

    view.forceLayout();
  }

  /**
   * Sets the selection first so rows bound later follow it, then updates every created view now.
   * The matched entry also calls clickedItem once its expand animation ends.
   */
  public void expandMeetingId(long meetingIdToExpand, boolean animation) {
    selectedMeetingId = meetingIdToExpand;

    for (View view : createdViews) {
      long meetingId = (Long) view.getTag();
      final CalendarItem item;
      if (meetingId == UpcomingEventLoaderCallbacks.ADHOC_MEETING)
        item = (CalendarItem) view.findViewById(R.id.calendar_adhoc);
      else
        item = (CalendarItem) view.findViewById(R.id.calendar_entry);

      final long id = meetingId;
      if (meetingId == meetingIdToExpand) {
        item.setPostExpandAnimationRunnable(new Runnable() {
          @Override
          public void run() {
            mCalendarFragment.clickedItem(id);
          }
        });
        item.expandEntry(animation);
      } else {
        item.collapseEntry(animation);
      }
    }
  }

  public long getSelectedMeetingId() {
    return selectedMeetingId;
  }

  /**
   * Falls back to 0, the ad hoc row's position, when there is no cursor or the id is not visible.
   */
  public int getMeetingPosition(Long meetingId) {
    CalendarCursor cursor = (CalendarCursor) getCursor();
    Integer ret = null;
    if (cursor != null) {
      ret = cursor.getMeetingPosition(meetingId);
    }

    if (ret == null)
      return 0;
    else
      return ret;
  }

}
