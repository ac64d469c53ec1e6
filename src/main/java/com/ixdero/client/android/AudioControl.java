/*
 * Keeps one shared instance that drives an audio dial-out menu button and a status bar placed over
 * the current activity's content. getInstanceInContext binds it to the calling activity and menu
 * item, then syncs with the call that AudioDialOutService reports. performClick shows a notice
 * while audio streams to the device, cancels a running call, or opens a location picker whose
 * choice starts a new call. As an observer of the call state it changes the status text, dismisses
 * the bar and brings the task forward on connect. The conference access number and code decide
 * whether the button is visible, and detach clears them.
 */
package com.ixdero.client.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages starting an audio call and updating status bar
 */
public class AudioControl implements LocationCreateDialog.CreateLocationListener, LocationDialog.LocationDialogListener, Observer {
    static Logger log = LoggerFactory.getLogger(AudioControl.class);
    /**
     * Created lazily in getInstanceInContext and reused across activities by rebinding its
     * context.
     */
    static AudioControl instance = null;

    public ViewGroup view;
    CallState callState;
    TextView statusBar;
    MenuItem menuItem;
    /**
     * When streamingAudio is true, a click only shows a notice. useCustomColors is true only while
     * bound to a LobbyActivity.
     */
    private boolean streamingAudio = false, useCustomColors = false;
    private final Drawable activeIcon, inactiveIcon;
    private final int activeColor, inactiveColor;
    /**
     * Y position of the status bar per activity context; read in displayStatusBar and removed in
     * detach.
     */
    private final Map<Context, Integer> customStatusPlacement;
    private AudioDialOutService dialOutService;
    /**
     * Both must be non-null for the button to be visible; they are passed to newCall when dialing.
     */
    private String accessNumber, accessCode;
    private Context context;
    private LinearLayout statusLayout;

    /**
     * Empty constructor; leaves icons, colors and placements unset.
     */
    AudioControl() {
        activeIcon = null;
        inactiveIcon = null;
        activeColor = 0;
        inactiveColor = 0;
        customStatusPlacement = null;
    }

    /**
     * Private constructor
     *
     * @param context
     */
    private AudioControl(Context context) {
        dialOutService = AudioDialOutService.getInstance();
        customStatusPlacement = new HashMap<>();
        // setContext runs before the drawables are loaded; menuItem is still null here, so
        // setContext skips setIcon.
        setContext(context);
        activeColor = context.getResources().getColor(android.R.color.holo_red_light);
        inactiveColor = context.getResources().getColor(R.color.branded_main_color);
        activeIcon = context.getResources().getDrawable(R.drawable.ac_active);
        inactiveIcon = context.getResources().getDrawable(R.drawable.ac_inactive);
    }

    public static AudioControl getInstanceInContext(Context context, MenuItem item) {
        // Example: the first call from activity A constructs the instance; a later call from B
        // rebinds it through setContext, which inflates a fresh status layout; a repeat call from
        // A skips rebinding.
        if (instance == null) {
            instance = new AudioControl(context);
        } else if (!context.equals(instance.context)) {
            instance.setContext(context);
        }
        // The menu item must be set before updateAudioStatus, since displayStatusBar calls
        // setIcon, which dereferences menuItem.
        instance.setMenuItem(item);
        instance.updateAudioStatus();
        return instance;
    }

    private void setMenuItem(MenuItem item) {
        menuItem = item;
        // Uses the call state from the last refresh; on a fresh instance it is null, so the
        // inactive icon is shown until updateAudioStatus finds a running call with a known
        // location.
        if (callState != null && callState.isRunning()) {
            setIcon(activeIcon);
        } else {
            setIcon(inactiveIcon);
        }
    }

    /**
     * Set the icon of the audio control and set its visibility
     *
     * @param icon
     */
    private void setIcon(Drawable icon) {
        // Drawable does not override equals, so this matches only the two stored drawables; any
        // other drawable is set with its filter unchanged. Example: the inactive icon gets the
        // branded tint in LobbyActivity, while elsewhere its filter is cleared.
        if (icon.equals(activeIcon)) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
        } else if (icon.equals(inactiveIcon)) {
            if (useCustomColors) {
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                icon.clearColorFilter();
            }
        }
        menuItem.setIcon(icon);
        // Visibility is recomputed on every icon change, so the button stays hidden until both
        // access number and code are set.
        menuItem.setVisible(hasConferenceInformation());
    }

    /**
     * Set the context of the audio control and inflate its status bar.
     *
     * @param context
     */
    private void setContext(Context context) {
        // Decided before the current icon is reapplied, so the tint matches the activity being
        // bound.
        useCustomColors = (context instanceof LobbyActivity);
        if (menuItem != null) {
            setIcon(menuItem.getIcon());
        }
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        view = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        LayoutInflater li = (LayoutInflater.from(context));
        // Inflated with no parent; it is attached to the content view only in displayStatusBar.
        statusLayout = (LinearLayout) li.inflate(R.layout.status_bar, null);
        statusBar = (TextView) statusLayout.findViewById(R.id.status_bar_textview);
        this.context = context;
    }

    /**
     * In displayStatusBar, the bar uses this Y when this context is the bound one, and 0
     * otherwise.
     */
    public void setCustomPlacementForView(Context activity, int yPos) {
        customStatusPlacement.put(activity, yPos);
    }

    public void setStreamingAudio(boolean isStreaming) {
        streamingAudio = isStreaming;
    }

    public void detach(Context context) {
        log.debug("detach");
        customStatusPlacement.remove(context);
        // Placements are dropped for any context, but the binding and conference info are cleared
        // only when this exact object is the bound one. Afterwards the UI methods guarded by
        // context != null do nothing.
        if (this.context == context) {
            log.debug("Removing the context from audio controls.");
            this.context = null;
            accessNumber = null;
            accessCode = null;
        }
    }

    /**
     * Receives a notice to update the audio call status. If the audio call is started or running it shows the status bar and icon.
     */
    private void updateAudioStatus() {
        // Reads the service's current call; the bar is shown only if a saved location matches the
        // dialed number, but the observer is added for every running call. Observable ignores
        // repeated registrations of the same observer.
        callState = dialOutService.getCall();
        if (callState != null && callState.isRunning()) {
            DatabaseHelper helper = new DatabaseHelper(context);
            Optional<LocationsDao> optionalLocation = Optional.fromNullable(LocationsDao.getLocation(helper, callState.number));
            if (optionalLocation.isPresent()) {
                displayStatusBar(optionalLocation.get());
            }

            callState.addObserver(this);
        }
    }

    public void performClick() {
        // The streaming check comes first, so while audio streams to the device a click never
        // cancels or starts a call.
        if (streamingAudio) {
            // Display the alert dialog with a message
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.stream_to_device)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // Create the AlertDialog object and show it
                builder.create().show();
            }
        } else {
            // Cancels only a running call that is not already canceling and not in the menu.
            // Example: running and WAITING cancels; running and IN_MENU falls through to the
            // picker.
            if (callState != null && callState.isRunning() && !callState.isCanceling() && !callState.getAudioSessionState().equals(DialOutState.IN_MENU)) {
                // We need to cancel the call
                callState.cancelCall();
                AppTracker.sendEvent(context, "Action", "AudioControl", "CancelDialout");
                statusBar.setText(R.string.audiocontrols_canceling);
            } else {
                // We need to initiate a call
                if (callState == null || !callState.isRunning() || callState.getAudioSessionState().equals(DialOutState.IN_MENU)) {
                    LocationDialog locationDialog = new LocationDialog();
                    locationDialog.setDialogListener(this);
                    locationDialog.show(((Activity) context).getFragmentManager(), "AudioControl");
                }
            }
        }
    }

    public void setConferenceInformation(String accessNumber, String accessCode) {
        // If the menuItem has not been set then we will not show the button.
        if (menuItem != null) {
            // If the item is not set yet, setIcon later applies the same rule through
            // hasConferenceInformation.
            menuItem.setVisible((accessNumber != null && accessCode != null));
        }
        this.accessNumber = accessNumber;
        this.accessCode = accessCode;
    }

    public boolean hasConferenceInformation() {
        return (accessNumber != null && accessCode != null);
    }

    @Override
    public void onLocationSelected(DialogFragment dialog, LocationsDao location) {
        // Same guard as performClick. The old call is marked not running and unobserved before
        // being replaced, so its updates no longer reach this instance.
        if (callState == null || !callState.isRunning() || callState.getAudioSessionState().equals(DialOutState.IN_MENU)) {
            // disassociate from another call
            if (callState != null) {
                callState.setRunning(false);
                callState.deleteObserver(this);
            }

            String name = ProfileHelper.getName(context);
            // Falls back to the location's phone number when no profile name is set.
            if (Strings.isNullOrEmpty(name))
                name = location.getPhone();
            try {
                // Start a new call
                callState = dialOutService.newCall(context, accessNumber, accessCode, null, name, location.getPhone());
                // Start monitoring the callState
                callState.addObserver(this);
                displayStatusBar(location);
                AppTracker.sendEvent(context, "Action", "AudioControl", "Dialout");
            } catch (InvalidCredentialsException e) {
                // something has gone wrong. We did not have AN AC, etc
                log.error("Invalid credentials attempting dial out. AN:" + accessNumber, e);
                // No new call was assigned, so callState still refers to the old one, already
                // marked not running; the bar is dismissed only if shown.
                dismissStatusBar();
            }
        }
    }

    @Override
    public void onCreateNewLocationSelected(DialogFragment dialog) {
        LocationCreateDialog locationCreateDialog = new LocationCreateDialog();
        locationCreateDialog.setListener(this);
        locationCreateDialog.show(((Activity) context).getFragmentManager(), "AudioControl");
    }

    @Override
    public void onLocationCreated() {
        // Runs the click logic again so the picker reopens with the new location, unless streaming
        // is on.
        performClick();
        AppTracker.sendEvent(context, "Action", "AudioControl", "AddLocation");
    }

    @Override
    public void update(Observable observable, Object data) {
        // Example: WAITING changes the text; CONNECTED brings the task forward and then falls
        // through to the IN_MENU dismissal; other states keep the bar. Once the call stops
        // running, the observer is removed and the bar dismissed whatever the state.
        if (observable instanceof CallState) {
            CallState call = (CallState) observable;
            log.debug("Callstate update: " + call.toString() + " : " + call.getAudioSessionState().toString());
            switch (call.getAudioSessionState()) {
                case WAITING: {
                    setStatusBarWaiting();
                    break;
                }
                case CONNECTED:
                    bringActivityToFront();
                case IN_MENU:
                    dismissStatusBar();
                    break;
            }
            if (!call.isRunning()) {
                call.deleteObserver(this);
                dismissStatusBar();
            }
        }
    }

    /**
     * Bring the task of this app to the front.
     */
    @TargetApi(21)
    private void bringActivityToFront() {
        // Below API 21 it moves the first running task whose base activity names this package;
        // from 21 on it moves the last task returned by getAppTasks.
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < 21) {
                List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

                for (int i = 0; i < recentTasks.size(); i++) {
                    if (recentTasks.get(i).baseActivity.toShortString().contains(context.getApplicationContext().getPackageName())) {
                        activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                        return;
                    }
                }
            } else {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                activityManager.moveTaskToFront(appTasks.get(appTasks.size() - 1).getTaskInfo().id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    void displayStatusBar(LocationsDao location) {
        if (context != null) {
            // Tints the icon active, shows dialing text with the location name, and animates the
            // bar from the custom or zero Y.
            setIcon(activeIcon);
            statusBar.setText(context.getResources().getString(R.string.audiocontrols_dialing) + " " + location.getLocation());
            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.top_down);
            if (customStatusPlacement.get(context) != null) {
                statusBar.setY(customStatusPlacement.get(context));
            } else {
                statusBar.setY(0);
            }
            statusBar.startAnimation(anim1);
            // Adding the layout while it already has a parent throws, so a bar still shown, as on a
            // second call in the same activity, is left where it is.
            if (statusLayout.getParent() == null) {
                view.addView(statusLayout);
            }
        }
    }

    void dismissStatusBar() {
        // Acts only while the bar is attached; the detach and the inactive icon wait for the
        // animation to end, so the icon stays active until then.
        if (context != null && statusLayout.getParent() != null) {
            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.up_top);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((ViewGroup) statusLayout.getParent()).removeView(statusLayout);
                    setIcon(inactiveIcon);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            statusBar.startAnimation(anim1);
        }
    }

    void setStatusBarWaiting() {
        if (context != null) {
            // Only the text changes; whether the bar is shown is left as it is.
            statusBar.setText(context.getText(R.string.dialoutstate_WAITING));
        }
    }
}
