/*
 * Wraps a calendar instances cursor and shows only a filtered subset of its rows: the ad hoc first
 * row plus the rows whose parsed conference info has access codes. The constructor reads the
 * column indexes and seeds an identity filter. preprocessCursor then walks the rows once to build
 * the filter, a map from meeting id to visible position, the set of positions that start a new
 * day, and the meeting to show by default. Every move method goes through moveToPosition, which
 * translates a visible position into a wrapped row, and parsed conference info is cached per
 * meeting id.
 */
package com.ixdero.client.android.calendar;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.phone.ValidationServiceAccessor;
import com.ixdero.client.android.util.CalendarUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarCursor extends CursorWrapper {

  Logger log = LoggerFactory.getLogger("CalendarLogs");

  private final ValidationServiceAccessor validationService;
  private final DatabaseHelper db;
  /**
   * This cache has no size limit and holds one parsed result per meeting id for the life of this
   * cursor.
   */
  private final Cache<Long, ConferenceInfoExtractor> confInfoCache = CacheBuilder.newBuilder().build();

  /**
   * Maps a meeting id to its visible position. Only preprocessCursor fills it, and the ad hoc id
   * always maps to 0.
   */
  private HashMap<Long, Integer> meetingPositions;

  public CalendarCursor(DatabaseHelper db, Cursor cursor, ValidationServiceAccessor validationService, long defaultMeeting, long startConfTriggerMilliseconds) {
    super(cursor);
    this.db = db;
    this.validationService = validationService;

    mIDColumn = getColumnIndex("_id");
    mEventIDColumn = getColumnIndex("event_id");
    mTitleColumn = getColumnIndex("title");
    mLocationColumn = getColumnIndex("eventLocation");
    mDescriptionColumn = getColumnIndex("description");
    mStartTimeColumn = getColumnIndex("begin");
    mEndTimeColumn = getColumnIndex("end");

    // initialize list of positions used for filtering to show/hide
    for (int ix = 0; ix < cursor.getCount(); ix++)
      positionsFilter.add(ix);

    // The identity filter must already be in place, because preprocessCursor iterates with this
    // class's own move methods.
    this.defaultMeeting = preprocessCursor(defaultMeeting, startConfTriggerMilliseconds);
  }

  /**
   * Maps a visible position to a raw row index; its size is the count that callers see.
   */
  private List<Integer> positionsFilter = Lists.newArrayList();

  /**
   * Holds the visible position: -1 before the first row and getCount() after the last. The wrapped
   * cursor keeps its own raw position.
   */
  private int mPos = -1;

  /**
   * Number of items in the cursor.
   *
   * @return Number of items in the cursor.
   */
  @Override
  public int getCount() {
    return positionsFilter.size();
  }

  @Override
  public boolean moveToPosition(int position) {
    // Make sure position is in range.
    if (position >= 0 && position < positionsFilter.size()) {
      // Example: with the filter [0, 2, 5], position 2 moves the wrapped cursor to raw row 5.
      boolean status = super.moveToPosition(positionsFilter.get(position));
      if (status)
        mPos = position;
      return status;
    }
    // Out of range the position stops before the first or after the last row, as a cursor's does.
    mPos = position < 0 ? -1 : positionsFilter.size();
    return false;
  }

  @Override
  public final boolean move(int offset) {
    // Relative moves use the visible position, so they step over rows that were filtered out.
    return moveToPosition(mPos + offset);
  }

  @Override
  public final boolean moveToFirst() {
    return moveToPosition(0);
  }

  @Override
  public final boolean moveToLast() {
    return moveToPosition(getCount() - 1);
  }

  @Override
  public final boolean moveToNext() {
    return moveToPosition(mPos + 1);
  }

  @Override
  public final boolean moveToPrevious() {
    return moveToPosition(mPos - 1);
  }

  @Override
  public final boolean isFirst() {
    return mPos == 0 && getCount() != 0;
  }

  @Override
  public final boolean isLast() {
    int cnt = getCount();
    return mPos == (cnt - 1) && cnt != 0;
  }

  @Override
  public final boolean isBeforeFirst() {
    // An empty filter counts as both before the first row and after the last.
    return getCount() == 0 || mPos == -1;
  }

  @Override
  public final boolean isAfterLast() {
    // True after a move past the last row, such as the moveToNext that ends an iteration.
    return getCount() == 0 || mPos == getCount();
  }

  @Override
  public int getPosition() {
    return mPos;
  }

  @Override
  public void close() {
    super.close();
  }

  private final int mIDColumn;
  private final int mEventIDColumn;
  private final int mTitleColumn;
  private final int mLocationColumn;
  private final int mDescriptionColumn;
  private final int mStartTimeColumn;
  private final int mEndTimeColumn;

  /**
   * Returns null for an id that was filtered out or was never in the cursor.
   */
  public Integer getMeetingPosition(long meetingId) {
    return meetingPositions.get(meetingId);
  }

  private long defaultMeeting;

  /**
   * Find the first item that should be shown when starting the activity
   * Also create a list of calendar header positions
   * @return the meeting id to show by default
   */
  private long preprocessCursor(long defaultMeeting, long startConfTriggerMilliseconds) {
    // Falls back to the ad hoc entry's id when no meeting is in progress or starting soon.
    long activeItem = UpcomingEventLoaderCallbacks.ADHOC_MEETING;
    // Set when the caller's meeting is among the kept rows; otherwise the result falls back to
    // activeItem.
    boolean foundDefaultMeeting = false;
    Calendar now = Calendar.getInstance();


    Calendar lastStart = null;
    HashMap<Long, Integer> meetingPos = Maps.newHashMap();
    Set<Integer> firstMeeting = Sets.newHashSet();
    List<Integer> posFilter = Lists.newArrayList();


    // Adhoc calendar entry
    moveToFirst();
    // Assumes raw row 0 is the ad hoc entry and always keeps it as visible position 0.
    meetingPos.put(UpcomingEventLoaderCallbacks.ADHOC_MEETING, 0);
    posFilter.add(0);

    // moveToNext still runs over the identity filter here, so every raw row after the first is
    // visited.
    while (moveToNext()) {
      ConferenceInfoExtractor confInfo = getConfInfo();
      if (confInfo != null && confInfo.hasAccessCodes()) {

        // idx is the visible position this row will get, read before the row is added.
        int idx = posFilter.size();
        posFilter.add(getPosition());

        long meetingId = getColumnMeetingId();
        meetingPos.put(meetingId, idx);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(getColumnStart());
        CalendarUtils.setBeginningOfDay(start);

        // Starts are cut to the beginning of their day, and each is compared only with the
        // previous kept row. So only a change of day marks idx as a first meeting, which relies on
        // rows arriving in start order.
        if (lastStart == null || !lastStart.equals(start)) {
          firstMeeting.add(idx);
          lastStart = start;
        }

        // Such a row keeps its position and day header but is never picked as the default or
        // active meeting.
        if (-100L == meetingId)
          continue;

        // A later row inside its window replaces an earlier one, so the last in-progress or
        // upcoming row wins.
        if (defaultMeeting == meetingId)
          foundDefaultMeeting = true;
        else if (compareTo(now, startConfTriggerMilliseconds) == 0)
          activeItem = getColumnMeetingId();
      }
    }

    // Resets to raw row 0 before the filter is swapped. Visible 0 maps to raw 0 in both filters,
    // so mPos stays correct.
    moveToFirst();

    positionsFilter = posFilter;
    meetingPositions = meetingPos;
    firstMeetingOfDay = firstMeeting;

    if (!foundDefaultMeeting) {
      log.debug("activeItem="+activeItem);
      defaultMeeting = activeItem;
    }

    return defaultMeeting;
  }

  /**
   * Returns -1 before the window, 1 after it and 0 inside it; the window opens
   * startConfTriggerMilliseconds before the start, and both ends count as inside. Example: for a
   * meeting from 10:00 to 11:00 with a trigger of 300000 ms, the result is 0 from 9:55 through
   * 11:00 and -1 at 9:54.
   */
  private int compareTo(Calendar now, long startConfTriggerMilliseconds) {
    long startTime = getColumnStart();
    long endTime = getColumnEnd();

    Calendar meetingStartCalendar = Calendar.getInstance();
    meetingStartCalendar.setTimeInMillis(startTime - startConfTriggerMilliseconds);

    Calendar meetingEndCalendar = Calendar.getInstance();
    meetingEndCalendar.setTimeInMillis(endTime);


    if (now.before(meetingStartCalendar)) return -1; // now < start
    if (now.after(meetingEndCalendar)) return 1; // now > end;

    return 0;
  }

  private Set<Integer> firstMeetingOfDay;

  /**
   * Checks the current visible position, so the cursor must already be on the row.
   */
  public boolean isFirstMeetingOfDay() {
    return firstMeetingOfDay.contains(getPosition());
  }


  public long getDefaultMeeting() {
    return defaultMeeting;
  }

  public long getColumnMeetingId() {
    return getLong(mIDColumn);
  }

  public long getColumnStart() {
    return getLong(mStartTimeColumn);
  }

  public long getColumnEnd() {
    return getLong(mEndTimeColumn);
  }

  public long getColumnEventId() {
    return getLong(mEventIDColumn);
  }

  public String getColumnTitle() {
    return getString(mTitleColumn);
  }

  public String getColumnDescription() {
    return getString(mDescriptionColumn);
  }

  public String getColumnLocation() {
    return getString(mLocationColumn);
  }

  /**
   * Reads the current row and returns null for the ad hoc row. Otherwise it parses description,
   * title and location joined by spaces, with null columns treated as empty.
   */
  public ConferenceInfoExtractor getConfInfo() {
    long id = getColumnMeetingId();
    ConferenceInfoExtractor result;

    if (id == UpcomingEventLoaderCallbacks.ADHOC_MEETING) {
      // there is no conference info for the ADHOC meeting
      return null;
    } else {
      result = confInfoCache.getIfPresent(id);
    }

    if (result != null) {
      return result;
    }

    String tmp = getColumnTitle();
    final String title = tmp == null ? "" : tmp;
    tmp = getColumnLocation();
    final String location = tmp == null ? "" : tmp;
    tmp = getColumnDescription();
    final String description = tmp == null ? "" : tmp;

    final StringBuilder sb = new StringBuilder(description).append(" ").append(title).append(" ").append(location);
    try {
      result = confInfoCache.get(id, new Callable<ConferenceInfoExtractor>() {
            @Override
            public ConferenceInfoExtractor call() throws Exception {
              return new ConferenceInfoExtractor(db, sb.toString()).parse(validationService);
            }
          }
      );
    } catch (ExecutionException e) {
      // A failed cache load is parsed once more outside the cache. That result is not stored, so
      // the next call for this id parses again.
      result = new ConferenceInfoExtractor(db, sb.toString()).parse(validationService); // do same as the callable did, without caching

    }

    return result;
  }

}
