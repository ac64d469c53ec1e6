/*
 * Shows one calendar meeting as a row with a details area that can be collapsed, plus join and
 * host buttons. onFinishInflate finds the child views, and bindView stores the meeting id and
 * conference info, chooses which buttons are enabled and sets up the location spinner. The first
 * usable layout pass records the full row height and the details height. After that, expandEntry
 * and collapseEntry switch the row between the full height and the full height minus the details,
 * either with ExpandingAnim or at once. Subclasses provide the join listener and the cached
 * location storage.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdero.client.android.HostReceiver;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CalendarItem extends LinearLayout {
  Logger log = LoggerFactory.getLogger(CalendarItem.class);
  /**
   * Set by bindView and sent as the selectedMeeting extra of the host broadcast.
   */
  protected long mMeetingId;

  private View mExpandedView;
  private ImageView mExpanderImage;

  /**
   * moreHeight is the details view height and fullHeight is the row height with the details
   * included; both stay zero until onLayout captures them once.
   */
  private int moreHeight;
  private int fullHeight;
  /**
   * Until this is true, expandEntry and collapseEntry only record isExpanded and leave the layout
   * params alone.
   */
  protected boolean layoutComplete = false;

  private LocationSpinner locationSpinner;

  private ConferenceInfoExtractor confInfo;

  private Button meetingJoinButton;

  private Button meetingHostButton;

  private Runnable postExpandAnimationRunnable;

  /**
   * Starts true so the first layout measures the row with the details in place; a collapse
   * requested before then is applied by onLayout.
   */
  private boolean isExpanded = true;

  public CalendarItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CalendarItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CalendarItem(Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    mExpandedView = findViewById(R.id.additional);
    // INVISIBLE rather than GONE keeps the details in the layout, so onLayout can measure their
    // height before deciding to show or collapse them.
    mExpandedView.setVisibility(INVISIBLE);
    meetingJoinButton = (Button) findViewById(R.id.buttonJoin);
    meetingHostButton = (Button) findViewById(R.id.buttonHost);
    mExpanderImage = (ImageView) findViewById(R.id.expander);
  }

  /**
   * When enabled, a click broadcasts the HOST action to HostReceiver with the meeting id and the
   * location chosen at click time; when disabled, the button is hidden and its listener removed.
   */
  protected void setHostClickListener(Button hostButton, boolean enabled) {
    if (enabled) {
      hostButton.setVisibility(VISIBLE);

      hostButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(getContext(), HostReceiver.class);
          i.setAction("com.ixdero.ACTION.HOST");
          i.putExtra("selectedMeeting", CalendarItem.this.getMeetingID());
          // Reads the spinner set up by configureLocationPickViews, so bindView must have run
          // before the button is clicked.
          i.putExtra("defaultLocation", CalendarItem.this.getLocationID());
          CalendarItem.this.getContext().sendBroadcast(i);
        }
      });
    } else {
      hostButton.setVisibility(GONE);
      hostButton.setOnClickListener(null);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (layoutComplete) {
      return;
    }
    // The captured heights are never reset, so measuring happens at most once per view.
    if (moreHeight != 0 || fullHeight != 0) {
      return;
    }
    int fullHeight = getHeight();
    int moreHeight = mExpandedView.getHeight();
    // A zero height means the children are not laid out yet; requestLayout asks for another pass
    // and this check runs again.
    if (moreHeight > 0 && fullHeight > 0) {
      this.moreHeight = moreHeight;
      this.fullHeight = fullHeight;
      layoutComplete = true;
      if (!isExpanded) {
        // Posted rather than called here, because collapsing changes layout params and requests a
        // layout while this layout pass is still running.
        post(colapseEntryRunnable);
      } else {
        mExpandedView.setVisibility(VISIBLE);
      }
    } else {
      requestLayout();
    }
  }

  public long getMeetingID() {
    return mMeetingId;
  }

  public void expandEntry(boolean animate) {
    if (!isExpanded) {
      Animation anim = AnimationUtils.loadAnimation(mExpanderImage.getContext(), android.R.anim.fade_out);
      anim.setFillAfter(true);
      mExpanderImage.startAnimation(anim);
    } else {
      mExpanderImage.setVisibility(GONE);
    }
    isExpanded = true;
    if (layoutComplete) {
      ViewGroup.LayoutParams lp = getLayoutParams();
      // Skips the work when the row already has the full height, so repeated calls do not restart
      // the animation.
      if (lp.height != fullHeight) {
        // Stops any running ExpandingAnim so two animations do not both write the height.
        clearAnimation();
        if (animate) {
          Animation anim = new ExpandingAnim(fullHeight, true);
          anim.setDuration(250);
          startAnimation(anim);
        } else {
          mExpandedView.setVisibility(VISIBLE);
          lp.height = fullHeight;
          requestLayout();
        }
      }
    }
  }

  public void collapseEntry(boolean animate) {
    if (isExpanded) {
      Animation anim = AnimationUtils.loadAnimation(mExpanderImage.getContext(),
          android.R.anim.fade_in);
      anim.setFillAfter(true);
      mExpanderImage.startAnimation(anim);
    }
    // The expander is shown in both cases; it only fades in when the row was expanded.
    mExpanderImage.setVisibility(VISIBLE);
    isExpanded = false;
    if (layoutComplete) {
      ViewGroup.LayoutParams lp = getLayoutParams();
      // For example, fullHeight 300 and moreHeight 120 give a collapsed height of 180.
      int shortHeight = fullHeight - moreHeight;
      if (lp.height != shortHeight) {
        clearAnimation();
        if (animate) {
          Animation anim = new ExpandingAnim(shortHeight, false);
          anim.setDuration(250);
          startAnimation(anim);
        } else {
          mExpandedView.setVisibility(GONE);
          lp.height = shortHeight;
          requestLayout();
        }
      }
    }
  }

  public void bindView(CalendarCursor c, ConferenceInfoExtractor cie) {
    mMeetingId = c.getColumnMeetingId();
    confInfo = cie;

    if (confInfo == null) {
      setJoinClickListener(meetingJoinButton, true);
      setHostClickListener(meetingHostButton, true);
    } else {
      // get() is called on both values, so conference info passed here is expected to hold an
      // access number and an access code; a host sees Host and everyone else sees Join.
      boolean host = ProfileHelper.isHost(getContext(), confInfo.accessNumber().get(), confInfo.accessCode().get());
      setHostClickListener(meetingHostButton, host);
      setJoinClickListener(meetingJoinButton, !host);
    }
    configureLocationPickViews();
    requestLayout();
  }

  /**
   * Restores the cached location or the spinner default, then caches each later choice, except an
   * item whose id is -11.
   */
  protected void configureLocationPickViews() {
    locationSpinner = (LocationSpinner) findViewById(R.id.location_spinner);

    Integer callLocationID = getCachedCallLocationID();
    if (callLocationID != null) {
      locationSpinner.setSelectedLocationID(callLocationID);
    } else {
      locationSpinner.setDefaultSpinnerValue();
    }

    locationSpinner.setExtraOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (id != -11L) {
          setCachedCallLocationID((int) id);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  public Integer getLocationID() {
    return locationSpinner.getSelectedLocationID();
  }

  public String getAccessNumber() {
    // Null when there is no conference info or it holds no value.
    return confInfo != null ? confInfo.accessNumber().orNull() : null;
  }

  public String getAccessCode() {
    return confInfo != null ? confInfo.accessCode().orNull() : null;
  }

  public void setPostExpandAnimationRunnable(Runnable runnable) {
    postExpandAnimationRunnable = runnable;
  }

  protected abstract Integer getCachedCallLocationID();

  protected abstract void setCachedCallLocationID(Integer locationId);

  protected abstract void setJoinClickListener(Button joinButton, boolean enabled);

  /**
   * Animates the row height from its height at construction to targetHeight, rewriting the layout
   * params on each frame.
   */
  public class ExpandingAnim extends Animation implements Animation.AnimationListener {

    private final int startHeight;
    private final int targetHeight;
    private final boolean down;

    public ExpandingAnim(int targetHeight, boolean down) {
      startHeight = getHeight();
      this.targetHeight = targetHeight;
      this.down = down;
      setAnimationListener(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      int adjHeight;
      if (down) {
        // Both branches give (target - start) * t: expanding 180 to 300 at t 0.5 gives 240, and
        // collapsing 300 to 180 at t 0.5 also gives 240.
        adjHeight = (int) ((targetHeight - startHeight) * interpolatedTime);
      } else {
        adjHeight = (int) (-(startHeight - targetHeight) * interpolatedTime);
      }

      getLayoutParams().height = startHeight + adjHeight;

      requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
      return true;
    }

    @Override
    public void onAnimationStart(Animation animation) {
      // The details appear when growing starts and disappear only after shrinking ends, so they
      // stay visible while the row resizes.
      if (down) {
        mExpandedView.setVisibility(VISIBLE);
      }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      if (!down) {
        mExpandedView.setVisibility(GONE);
      } else {
        // Posts the runnable given to setPostExpandAnimationRunnable.
        mExpandedView.post(postExpandAnimationRunnable);
      }
      // Leaves the layout params at the target height, the value expandEntry and collapseEntry
      // compare against to skip extra work.
      getLayoutParams().height = targetHeight;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

  }

  /**
   * Lets onLayout collapse the row without animation once the heights are known.
   */
  private Runnable colapseEntryRunnable = new Runnable() {
    @Override
    public void run() {
      log.debug("collapseEntry ran");
      collapseEntry(false);
    }
  };
}
