/*
 * Supplies the ad hoc row of the calendar list. When its join button is on, a click starts
 * MainActivity with the on-demand join action and passes the meeting and location ids. The call
 * location it remembers is one static value rather than one per meeting.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ixdero.client.android.MainActivity;

public class CalendarAdHoc extends CalendarItem {

  public CalendarAdHoc(Context context) {
    super(context);
  }

  public CalendarAdHoc(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CalendarAdHoc(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void setJoinClickListener(Button joinButton, boolean on) {
    // With on false the button is hidden and its listener removed, so a hidden button cannot fire
    // a stale click.
    if (on) {
      joinButton.setVisibility(View.VISIBLE);
      joinButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent startOnDemandMeetingIntent = new Intent(getContext(), MainActivity.class);
          startOnDemandMeetingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startOnDemandMeetingIntent.setAction("com.ixdero.ACTION.NAV.JOIN.ONDEMAND");
          // Unlike the scheduled join, no access code or number is sent, only the two ids.
          startOnDemandMeetingIntent.putExtra("selectedMeeting", getMeetingID());
          startOnDemandMeetingIntent.putExtra("defaultLocation", getLocationID());
          getContext().startActivity(startOnDemandMeetingIntent);
        }
      });
    } else {
      joinButton.setVisibility(View.GONE);
      joinButton.setOnClickListener(null);
    }
  }

  @Override
  protected Integer getCachedCallLocationID() {
    return cachedCallLocationID;
  }

  /**
   * This is static, so every CalendarAdHoc instance reads and writes the same value, and it
   * outlives any single view.
   */
  private static Integer cachedCallLocationID;
  @Override
  public void setCachedCallLocationID(Integer cachedCallLocationID) {
    CalendarAdHoc.cachedCallLocationID = cachedCallLocationID;
  }

}
