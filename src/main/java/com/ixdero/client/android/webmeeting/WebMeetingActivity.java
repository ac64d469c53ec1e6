/*
 * Runs a web meeting screen: it reads the user id and share server from the launching intent,
 * starts an AndroidClient, and serves as the UserInterface that the client calls back into for
 * views, chat, hand raise, audio and timeouts. The bottom action strip, the system action bar and
 * the chat panel are coordinated through their visibility. Full screen means both bars are hidden,
 * and opening chat hides only the system bar. Pause and resume post or cancel an ongoing
 * notification and report PAUSED or AWAKE on the client's bus. Every exit path goes through
 * finishActivity, which clears flags and notifications and disposes the client before finishing.
 */
package com.ixdero.client.android.webmeeting;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ixdero.client.android.AudioControl;
import com.ixdero.client.android.ConfirmationDialog;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.NotificationUtil;
import com.ixdero.client.android.util.PhoneUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.ixdero.client.android.webmeeting.core.AndroidClient;
import com.ixdero.client.android.webmeeting.core.StreamingAudioPlayer;
import com.ixdero.client.android.webmeeting.ui.AndroidShareView;
import com.ixdero.client.android.webmeeting.ui.PollViewContainer;
import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.client.android.webmeeting.ui.chat.ChatInterface;
import com.ixdero.messaging.MessageSender;
import com.ixdero.protocol.client.client.AppState;
import com.ixdero.protocol.shared.Chat;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebMeetingActivity extends Activity implements ConfirmationDialog.ConfirmationDialogListener, UserInterface {

  /**
   * Set in onCreate and cleared in both onDestroy and finishActivity, so it is null whenever no
   * instance of this screen is live.
   */
  public static WebMeetingActivity runningActivity;
  
  static Logger log = LoggerFactory.getLogger(WebMeetingActivity.class);

  /**
   * Counts chat messages that arrived while the chat panel was not visible; showChat resets it to
   * zero, and the count is shown on the chat button and as the notification number.
   */
  protected int unreadChats = 0;
  /**
   * Changed only by toggleHandRaise; the button's click handler sends the opposite value but
   * leaves this field as it is.
   */
  private boolean handRaised = false;

  protected FrameLayout frameLayout;
  protected LinearLayout actionBar;
  private ImageButton exitFullScreenButton;
  private Button raiseHandButton;
  protected Button actionChatButton;
  protected LinearLayout chatLayout;
  protected ChatInterface chatInterface;
  protected AudioControl audioControl;
  private FrameLayout bottomAlertBar;

  private String user;
  private String originalLoginServer;
  /**
   * Kept at 443 unless the intent carries a "shareServerPort" extra, whose read also defaults to
   * 443.
   */
  private int shareServerPort = 443;
  protected AndroidClient androidClient;
  /**
   * The last non-null view passed to setView; invalidate() redraws it in addition to the content
   * root.
   */
  private View currentView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogbackConfiguration.configureLogging(this, WebMeetingActivity.class.getName());
    log.debug("Got Create!");
    runningActivity = this;
    // Cleared again in finishActivity, so the screen stays awake for the whole meeting.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    user = getIntent().getStringExtra("uid36");
    originalLoginServer = getIntent().getStringExtra("shareServer");
    shareServerPort = getIntent().getIntExtra("shareServerPort", 443);

    setContentView(R.layout.activity_web_meeting);
    this.frameLayout = (FrameLayout)findViewById(R.id.content_frame);
    this.actionBar = (LinearLayout)findViewById(R.id.actionbar);

    ActionBar topBar = getActionBar();
    if (topBar != null) {

      //Clone background of action bar layout to config the background of normal action bar
      Drawable bgClone = actionBar.getBackground().getConstantState().newDrawable();
      topBar.setBackgroundDrawable(bgClone);

      //Toggle title display to refresh the action bar after setting its background
      topBar.setDisplayShowTitleEnabled(false);
      topBar.setDisplayShowTitleEnabled(true);
    }

    this.raiseHandButton = (Button)findViewById(R.id.actionbar_raiseHand);
    this.raiseHandButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Requests the opposite of the current state; the label and colour change only when
        // toggleHandRaise is later called with the new value.
        androidClient.messageSender().sendMessage(Chat.HandRaiseMessage.newBuilder().setHandRaised(!handRaised).setSenderId(user).build());
      }
    });

    ImageButton fullScreenButton = (ImageButton)findViewById(R.id.actionbar_fullscreen);
    fullScreenButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        enterFullScreen();
        AppTracker.sendEvent(getUIContext(), "Action", "Conference", "FullScreen");
      }
    });
    this.exitFullScreenButton = (ImageButton)findViewById(R.id.exit_fullscreen);
    this.exitFullScreenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitFullScreen();
      }
    });
    // The exit button starts hidden; the following exitFullScreen call does anything only if both
    // bars already count as hidden at creation.
    this.exitFullScreenButton.setVisibility(View.INVISIBLE);
    exitFullScreen();

    this.actionChatButton = (Button)findViewById(R.id.actionbar_chat);
    this.actionChatButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        toggleChatLayout();
        AppTracker.sendEvent(getUIContext(), "Action", "Conference", "ChatNonFullScreen");
      }
    });

    this.chatLayout = (LinearLayout)findViewById(R.id.chat_layout);
    // Puts the activity in non-chat mode: the panel is hidden and the system action bar is shown.
    dismissChat();

    this.bottomAlertBar = (FrameLayout)findViewById(R.id.bottom_alert_bar);

    // Both extras are required. Without them, or when the client fails to start, no usable client
    // or chatInterface is created, and the activity is left waiting for the user to confirm the
    // fatal error dialog.
    if (user != null && originalLoginServer != null) {
      try {
        androidClient = new AndroidClient(this, user, originalLoginServer, shareServerPort, ProfileHelper.getNetworkPreference(this));
        androidClient.start();
        // Created only after start() returns; if start throws, chatInterface remains null.
        chatInterface = new ChatInterface((LinearLayout)findViewById(R.id.chat_layout), androidClient, user);
      } catch (IOException e) {
        log.error("Could not start the client.", e);
        showGenericFatalErrorDialog();
      } catch (NoSuchAlgorithmException e) {
        log.error("Could not start the client.", e);
        showGenericFatalErrorDialog();
      } catch (KeyManagementException e) {
        log.error("Could not start the client.", e);
        showGenericFatalErrorDialog();
      }
    } else {
      Exception e = new RuntimeException("Null intent extra, id36 is " + (user == null ? "null" : user)
                                         + "; shareServer is " + (originalLoginServer == null ? "null" : originalLoginServer));
      log.error("A required intent extra is null! Cannot continue.", e);
      AppTracker.trackException(this, e, false);
      showGenericFatalErrorDialog();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    log.debug("Got Pause!");
    // No notification is posted when the activity is being finished. Otherwise, tapping it reopens
    // the activity through its own launch intent, and FLAG_UPDATE_CURRENT refreshes the extras of
    // any pending intent already registered.
    if (!isFinishing()) {
      NotificationUtil.presentNotification(
          this,
          getString(R.string.notification_web_title),
          getString(R.string.notification_web_text),
          PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT),
          481516234);
      if (androidClient != null) androidClient.bus().sender().sendMessage(AppState.AppStatus.newBuilder().setStatus(AppState.AppStatus.Status.PAUSED).build());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Uses the same notification id as onPause, so the ongoing notification disappears once the
    // screen is visible again.
    NotificationUtil.cancelNotification(this, 481516234);
    if (androidClient != null) androidClient.bus().sender().sendMessage(AppState.AppStatus.newBuilder().setStatus(AppState.AppStatus.Status.AWAKE).build());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // "chat_action" is the action set on the chat notification's intent in addAddChatMessage;
    // receiving it leaves full screen first and then opens the chat panel.
    if ("chat_action".equals(intent.getAction())) {
      exitFullScreen();
      showChat();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    log.debug("Got Destroy!");
    runningActivity = null;
    // audioControl is assigned in onCreateOptionsMenu, not in onCreate.
    audioControl.detach(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_web_meeting, menu);

      // Binds the audio control to its menu item and places it using the system action bar's
      // height at the time the menu is created.
      audioControl = AudioControl.getInstanceInContext(this, menu.findItem(R.id.action_audio_control));
      audioControl.setCustomPlacementForView(this, getActionBar().getHeight());

      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(false);
      }

      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      showLeaveDialog();
      return true;
    } else if (id == R.id.action_audio_control) {
      // Performs the audio click and then still falls through, so the return value comes from the
      // superclass.
      audioControl.performClick();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Back closes the chat panel first, then leaves full screen, and only after both shows the
    // leave confirmation.
    if (chatLayout.getVisibility() == View.VISIBLE) {
      dismissChat();
    } else if (inFullScreen()) {
      exitFullScreen();
    } else {
      showLeaveDialog();
    }
  }

  /**
   * When a system action bar exists, both bars must be hidden. For example, with the chat panel
   * open the system bar is hidden but the bottom strip is visible, so the result is false. Without
   * a system bar, only the bottom strip is checked.
   */
  protected boolean inFullScreen() {
    boolean actionBarVisible = actionBar.getVisibility() == View.VISIBLE;
    ActionBar topBar = getActionBar();
    if (topBar != null) {
      return !topBar.isShowing() && !actionBarVisible;
    }

    return !actionBarVisible;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void showGenericFatalErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
            .setTitle(R.string.generic_error_title)
            .setMessage(R.string.generic_error_text)
            .setIcon(R.drawable.ic_action_error)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                finishActivity();
              }
            });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The user's choice comes back through onDialogAffClick or onDialogNegClick, because this
   * activity is the ConfirmationDialogListener.
   */
  protected void showLeaveDialog() {
    ConfirmationDialog confirm = ConfirmationDialog.newInstance(getResources().getString(R.string.dialog_leave_title),
                                                                getResources().getString(R.string.dialog_leave_message));
    confirm.show(getFragmentManager(), "ConfirmationDialogFragment");
  }

  @Override
  public void onDialogAffClick(DialogFragment dialog) {
    AppTracker.sendEvent(this, "Action", "Conference", "Leave");
    finishActivity();
  }

  @Override
  public void onDialogNegClick(DialogFragment dialog) {
    dialog.dismiss();
  }

  /**
   * Drops the task when the client is null or no longer alive. Otherwise the task is posted to the
   * frame layout and later runs on the UI thread; execute posts without that check.
   */
  public void scheduleTask(Runnable runnable, int delayMillis) {
    if (androidClient != null && androidClient.isAlive()) {
      frameLayout.postDelayed(runnable, delayMillis);
    }
  }

  public void execute(Runnable runnable) {
    frameLayout.post(runnable);
  }
  
  /**
   * Tapping the shared content toggles full screen.
   */
  public ShareView makeShareView(CachingImageLoader loader) {
    AndroidShareView shareView = new AndroidShareView(this, loader);
    shareView.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        toggleFullScreen();
      }
    });

    return shareView;
  }

  public VideoView makeVideoView() {
    return new VideoView(this);
  }

  public PollView makePollView(Callable<String> userProvider, MessageSender sender, ShareView shareView) {
    return new PollViewContainer(this, userProvider, sender, shareView);
  }

  public AudioPlayer makeAudioPlayer() {
    return new StreamingAudioPlayer();
  }

  public void setView(View view) {
    // A null view is ignored and the current content is kept.
    if (view != null) {
      frameLayout.removeAllViews();
      frameLayout.addView(view);
      currentView = view;
    }
  }

  public void updateView() {
    invalidate();
  }

  public void updateAudioPlayerUI(boolean playing) {
    audioControl.setStreamingAudio(playing);
    // Warns the user only when a phone call is active and streaming has just turned on; the audio
    // control is updated in both cases.
    if (PhoneUtil.isCallActive(this) && playing) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.stream_title)
             .setMessage(R.string.stream_hangup_message)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
               }
             });
      Dialog dialog = builder.create();
      dialog.show();
    }
  }

  public Context getUIContext() {
    return this;
  }

  public int getWidth() {
    return frameLayout.getWidth();
  }

  public int getHeight() {
    return frameLayout.getHeight();
  }

  public void invalidate() {
    // Requests a redraw of the whole content root and then of the current view, if any.
    getWindow().getDecorView().findViewById(android.R.id.content).postInvalidate();

    if (currentView != null) {
      currentView.invalidate();
    }
  }

  public View getView() {
    return frameLayout;
  }

  public void addChatMessage(Chat.ChatMessage chat) {
    log.debug("addChatMessage");
    chatInterface.addChatMessage(chat);

    //Display unread (since last time checked) chats.
    if (chatLayout.getVisibility() != View.VISIBLE) {
      // Example: with the panel hidden, two messages produce a button label of the chat string
      // followed by " (2)" and a notification number of 2.
      unreadChats += 1;
      String countedChatContent = getString(R.string.actionbar_content_chat) + " (" + unreadChats + ")";
      actionChatButton.setText(countedChatContent);
      // Clears the full-screen window flags, so the status bar reappears even while the bottom
      // strip stays hidden.
      showStatusBar();

      // A copy, so the activity's own intent, which the onPause notification reuses, keeps its
      // action.
      Intent intent = new Intent(getIntent());
      intent.setAction("chat_action");
      // Both pending intents use request code 0, but this one has a different action, so it does
      // not replace the one used by the onPause notification.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      String title = getString(R.string.notification_chat_title);
      String text = getString(R.string.notification_chat_text);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(
          getApplicationContext());
      builder.setSmallIcon(R.drawable.ic_stat_chat_notification)
             .setNumber(unreadChats)
             .setContentIntent(pendingIntent)
             .setContentTitle(title)
             .setTicker(title)
             .setContentText(text)
             .setAutoCancel(true);
      Notification notificationPopup = builder.build();
      // This chat notification id is cancelled again by showChat and by finishActivity.
      NotificationUtil.showNotification(this, notificationPopup, 8675309);
    }
  }

  public void chatEnabledStateChanged(Chat.ChatEnabledState chatEnabledState) {
    chatInterface.setEnabled(chatEnabledState.getEnabled());
  }

  /**
   * Stores the state reported by the client and restyles the button to match; a tracking event is
   * sent only when the hand goes up.
   */
  public void toggleHandRaise(boolean handRaised) {
    log.debug("toggleHandRaise");
    this.handRaised = handRaised;
    if (this.handRaised) {
      raiseHandButton.setText(R.string.actionbar_lowerHand);
      setHandRaiseColor(getResources().getColor(R.color.branded_main_color));
      AppTracker.sendEvent(this, "Action", "Conference", "HandRaise");
    } else {
      raiseHandButton.setText(R.string.actionbar_raiseHand);
      setHandRaiseColor(getResources().getColor(android.R.color.white));
    }
  }

  /**
   * The old filter is cleared before the new one is applied. getCompoundDrawables returns four
   * slots, and unused ones are null, which is why both helpers skip nulls.
   */
  private void setHandRaiseColor(int color) {
    clearColorFilter(raiseHandButton.getCompoundDrawables());
    applyColorFilter(raiseHandButton.getCompoundDrawables(), color);
    raiseHandButton.setTextColor(color);
  }

  private void applyColorFilter(Drawable[] drawables, int color) {
    for (Drawable icon : drawables) {
      if (icon != null)
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
  }

  private void clearColorFilter(Drawable[] drawables) {
    for (Drawable icon : drawables) {
      if (icon != null)
        icon.clearColorFilter();
    }
  }

  private void toggleChatLayout() {
    if (chatLayout.getVisibility() != View.VISIBLE){
      showChat();
    } else {
      dismissChat();
    }
  }

  /**
   * Opening chat cancels the chat notification, resets the unread count and label, hides the
   * system action bar, tints the chat button and scrolls to the newest message.
   */
  protected void showChat() {
    NotificationUtil.cancelNotification(this, 8675309);
    actionChatButton.setText(R.string.actionbar_content_chat);
    unreadChats = 0;
    chatLayout.setVisibility(View.VISIBLE);
    getActionBar().hide();

    int color = getResources().getColor(R.color.branded_main_color);
    applyColorFilter(actionChatButton.getCompoundDrawables(), color);
    actionChatButton.setTextColor(color);

    chatInterface.scrollChatsToBottom();
  }

  /**
   * INVISIBLE keeps the panel's layout space. The soft keyboard is hidden through the panel's
   * window token, so text being typed in chat does not leave the keyboard open.
   */
  protected void dismissChat() {
    chatLayout.setVisibility(View.INVISIBLE);
    getActionBar().show();

    clearColorFilter(actionChatButton.getCompoundDrawables());
    actionChatButton.setTextColor(getResources().getColor(android.R.color.white));

    dismissKeyboard(chatLayout.getWindowToken());
  }

  protected void toggleFullScreen() {
    // The chat panel also hides the system action bar, so full screen is judged by both bars.
    if (!inFullScreen()) {
      enterFullScreen();
    } else {
      exitFullScreen();
    }
  }

  /**
   * dismissChat shows the system bar, which is then hidden right after. The bottom strip becomes
   * invisible only when the slide-out animation ends, so inFullScreen keeps returning false until
   * then.
   */
  protected void enterFullScreen() {
    if (!inFullScreen()) {
      hideStatusBar();

      dismissChat();
      ActionBar topBar = getActionBar();
      if (topBar != null) {
        topBar.hide();
      }

      Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
      anim.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation anim) {
          actionBar.setVisibility(View.INVISIBLE);
          exitFullScreenButton.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation anim) {
        }

        public void onAnimationStart(Animation anim) {
        }
      });
      actionBar.startAnimation(anim);
    }
  }

  /**
   * The bottom strip is made visible when the slide-in animation starts, so inFullScreen turns
   * false as soon as the animation begins.
   */
  protected void exitFullScreen() {
    if (inFullScreen()) {
      showStatusBar();

      ActionBar topBar = getActionBar();
      if (topBar != null) {
        topBar.show();
      }

      Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
      anim.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation anim) {
          actionBar.invalidate();
        }

        public void onAnimationRepeat(Animation anim) {
        }

        public void onAnimationStart(Animation anim) {
          actionBar.setVisibility(View.VISIBLE);
          exitFullScreenButton.setVisibility(View.INVISIBLE);
        }
      });
      actionBar.startAnimation(anim);

    }
  }

  /**
   * The two window flags are always set as a pair, so forcing non-full-screen and full screen
   * never both stay set.
   */
  protected void showStatusBar() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  protected void hideStatusBar() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  }

  private void dismissKeyboard(IBinder windowToken) {
    InputMethodManager manager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    manager.hideSoftInputFromWindow(windowToken, 0);
  }

  /**
   * A timeout is treated like a start failure: the fatal dialog's OK ends the meeting.
   */
  public void connectionTimeout() {
    showGenericFatalErrorDialog();
  }

  /**
   * Releases the keep-awake flag and both notification ids. When a client exists, finish() is
   * deferred until dispose runs the callback; otherwise the activity finishes at once.
   */
  public void finishActivity() {
    runningActivity = null;
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    NotificationUtil.cancelNotification(this, 8675309);
    NotificationUtil.cancelNotification(this, 481516234);
    clearColorFilter(raiseHandButton.getCompoundDrawables());
    clearColorFilter(actionChatButton.getCompoundDrawables());
    if (androidClient != null) {
      androidClient.dispose(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    } else {
      finish();
    }
  }

  /**
   * Disabling greys out the button. Enabling recomputes the colour from handRaised, while the
   * label keeps its current text.
   */
  public void handRaiseEnabled(boolean enabled) {
    raiseHandButton.setEnabled(enabled);
    if (!enabled) {
      setHandRaiseColor(getResources().getColor(android.R.color.darker_gray));
    } else {
      // Restore proper hand raise color state based on existing state.
      setHandRaiseColor(getResources().getColor(handRaised ? R.color.branded_main_color : android.R.color.white));
    }
  }

  /**
   * All children are removed first, so the bar holds at most one view. A null view hides the bar
   * with GONE, which frees its layout space.
   */
  public void setBottomAlertBar(View view) {
    bottomAlertBar.removeAllViews();
    if (view != null) {
      bottomAlertBar.addView(view);
      bottomAlertBar.setVisibility(View.VISIBLE);
    } else {
      bottomAlertBar.setVisibility(View.GONE);
    }
  }

  /**
   * Forwards connectivity changes to the client's audio state.
   */
  public void networkStateChanged(boolean connected) {
    androidClient.updateAudioState(connected);
  }
}
