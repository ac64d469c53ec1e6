/*
 * Runs the client session from connection to teardown. The constructor builds the share, video and
 * poll views. register() starts a 20-second connection timer on the UI thread and installs the
 * login receivers. A Success message cancels that timer, starts a self-rescheduling ping loop, and
 * registers and subscribes each display, chat and poll channel. The userId field is shared by
 * pings, subscription requests and, through a Callable, the image loader and poll view. dispose()
 * unregisters the handlers and clears pingTask, which stops the ping loop and the close listener.
 */
package com.ixdero.client.android.webmeeting.handlers;

import android.os.CountDownTimer;
import android.widget.VideoView;

import com.ixdero.client.android.webmeeting.core.AndroidClient;
import com.ixdero.client.android.webmeeting.core.NetworkErrorCallback;
import com.ixdero.client.android.webmeeting.ui.AndroidShareView;
import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.client.android.webmeeting.util.AndroidCachingImageLoader;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSender;
import com.ixdero.messaging.StreamReceiver;
import com.ixdero.protocol.client.LoginClient;
import com.ixdero.protocol.client.client.AppState;
import com.ixdero.protocol.client.client.Network;
import com.ixdero.protocol.server.AppshareDisplayServer;
import com.ixdero.protocol.server.ChatServer;
import com.ixdero.protocol.server.DisplayServer;
import com.ixdero.protocol.server.LoginServer;
import com.ixdero.protocol.server.PollServer;
import com.ixdero.protocol.server.SlideDisplayServer;
import com.ixdero.protocol.server.VideoDisplayServer;
import com.ixdero.protocol.server.WhiteboardDisplayServer;
import com.ixdero.protocol.shared.Display;
import com.ixdero.protocol.shared.FlowControl;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threadly.util.Clock;

public class LoginClientHandler {
	static Logger log = LoggerFactory.getLogger(LoginClientHandler.class);
	private final UserInterface ui;
	/**
	 * Created only when still null, so repeated register() calls share one countdown. Success
	 * cancels it; otherwise it reports a connection timeout to the UI after 20 seconds.
	 */
	private CountDownTimer timeout;
	private final AndroidClient androidClient;
	private final MessageHandler handler;
	private final MessageSender sender;
	private final StreamReceiver receiver;
	private final AndroidShareView shareView;
	private final VideoView videoView;
	private final UserInterface.PollView pollView;
	private final NetworkErrorCallback networkErrorCallback;
	/**
	 * lastPing and lastPong hold readings of Clock.accurateForwardProgressingMillis. lastPing
	 * marks when the current ping round started and lastPong when the last Pong arrived, so
	 * lastPong >= lastPing means the round was answered.
	 */
	private long lastPing;
	private long lastPong;
	/**
	 * The ping loop runs only while this field still points at it, so setting it to null or to a
	 * new Runnable stops the old loop at its next tick. It is volatile because the close listener,
	 * the UI task and dispose() all read or write it.
	 */
	private volatile Runnable pingTask;
	/**
	 * Null until UserLoggedIn or Success arrives.
	 */
	private String userId;

	public LoginClientHandler(UserInterface ui, AndroidClient androidClient,
			MessageHandler handler, MessageSender sender) {
		this.ui = ui;
		this.androidClient = androidClient;
		this.handler = handler;
		this.sender = sender;

		// Hands out the id lazily, so the image loader and poll view, which are built before
		// login, see the id set later.
		Callable<String> user = new Callable<String>() {
			@Override
			public String call() {
				return userId;
			}
		};

		receiver = new StreamReceiver(handler, ui);
		shareView = (AndroidShareView) ui.makeShareView(new AndroidCachingImageLoader(
				user, sender, receiver));
		videoView = ui.makeVideoView();
		pollView = ui.makePollView(user, sender, shareView);
		// The AndroidClient also serves as the network error callback.
		networkErrorCallback = androidClient;
	}

	/**
	 * Resets the share view and starts the stream receiver, then installs the timer, the chat
	 * receivers and the login receivers. Most channel receivers are registered only when Success
	 * arrives.
	 */
	public void register() {
		shareView.reset();
		receiver.register();
		ui.execute(new Runnable() {
			@Override
			public void run() {
				if (LoginClientHandler.this.timeout == null) {
					// onTick runs every 5 seconds and onFinish after 20 seconds.
					LoginClientHandler.this.timeout = new CountDownTimer(TimeUnit.SECONDS.toMillis(20),
							TimeUnit.SECONDS.toMillis(5)) {
						@Override
						public void onTick(long millisUntilFinished) {
							log.warn("No connection, waiting for " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " seconds");
						}

						@Override
						public void onFinish() {
							log.warn("Could not connect to conference, sending connection timeout");
							ui.connectionTimeout();
						}
					};

					LoginClientHandler.this.timeout.start();
				}
			}
		});

		ChatClientHandler.register(ui, handler, sender);
		handler.register(new MessageReceiver<LoginClient.UserLoggedIn>() {
			@Override
			public void receiveMessage(final LoginClient.UserLoggedIn message) {
				LoginClientHandler.log.info("got UserLoggedIn");
				// The id is stored first, then sent back as the TokenHello token.
				LoginClientHandler.this.userId = message.getUserId();
				LoginClientHandler.this.sender.sendMessage(
						LoginServer.TokenHello.newBuilder()
								.setToken(message.getUserId()).build());
			}
		}, LoginClient.UserLoggedIn.class);

		handler.register(new MessageReceiver<LoginClient.Success>() {
			@Override
			public void receiveMessage(final LoginClient.Success message) {
				LoginClientHandler.log.info("login success!");
				// Login finished within the window, so the pending connection-timeout report is
				// dropped.
				LoginClientHandler.this.timeout.cancel();
				
				// The close listener is added only when a network manager exists. On close it
				// reports loss of network and restarts the client, unless pingTask is already
				// null.
				if (androidClient.networkManager() != null) {
					androidClient.networkManager().addCloseListener(new Runnable() {
						@Override
						public void run() {
							// A null ping task means the handler was disposed or the close was
							// already handled.
							if (pingTask != null) {
								ui.execute(new Runnable() {
									@Override
									public void run() {
										log.warn("Got Connection Close!");
										
										// Stops the current ping loop before reconnecting.
										pingTask=null;
										timeoutAlert();
										
										androidClient.start();
									}
								});
							}
						}
					});
				}
				

				
				// Overwrites the id from UserLoggedIn, so pings, subscriptions and the Callable
				// use the id from Success.
				LoginClientHandler.this.userId = message.getUserId();

				LoginClientHandler.this.handler.register(
						new MessageReceiver<FlowControl.Ping>() {
							@Override
							public void receiveMessage(FlowControl.Ping message)
									throws Exception {
								// Server pings are echoed back with the same ack size and
								// timestamp, tagged with this user's id.
								LoginClientHandler.this.sender
										.sendMessage(FlowControl.Pong
												.newBuilder()
												.setUserId(
														LoginClientHandler.this.userId)
												.setAckSize(
														message.getAckSize())
												.setTimestamp(
														message.getTimestamp())
												.build());
							}
						}, FlowControl.Ping.class);
				LoginClientHandler.this.handler.register(
						new MessageReceiver<FlowControl.Pong>() {
							@Override
							public void receiveMessage(FlowControl.Pong message)
									throws Exception {
								// Only the arrival time is kept. The timestamp echoed in the Pong
								// is not used to compute the delay.
								LoginClientHandler.this.lastPong = Clock
										.accurateForwardProgressingMillis();
							}
						}, FlowControl.Pong.class);
				LoginClientHandler.this.pingTask = new Runnable() {
					// Starts as null and status() never returns null, so the first run always
					// publishes its status to the bus.
					Network.NetworkStatus.Status status;

					@Override
					public void run() {
						// A replaced or cleared loop fails this check, so it neither pings nor
						// reschedules itself.
						if (LoginClientHandler.this.pingTask == this) {
							long now = Clock
									.accurateForwardProgressingMillis();
							long delay;
							// Use the round trip if the last ping was answered,
							// otherwise the time since it was sent.
							if (LoginClientHandler.this.lastPong >= LoginClientHandler.this.lastPing) {
								delay = LoginClientHandler.this.lastPong
										- LoginClientHandler.this.lastPing;
								// Starts the next round. The ping sent below carries this same
								// timestamp.
								LoginClientHandler.this.lastPing = now;
							} else {
								// Without an answer lastPing stays put, so the delay grows by
								// about 10 seconds per tick. About 10000 gives SOFT_TIMEOUT and
								// about 20000 gives RECONNECT_TIMEOUT.
								delay = now - LoginClientHandler.this.lastPing;
							}
							LoginClientHandler.log.info("pong delay " + delay
									+ " ms");
							Network.NetworkStatus.Status newStatus = LoginClientHandler.status(delay);
							// NetworkStatus goes to the client bus only when the level changes,
							// not on every tick.
							if (newStatus != this.status) {
								LoginClientHandler.this.androidClient
										.bus()
										.sender()
										.sendMessage(
												Network.NetworkStatus.newBuilder()
														.setStatus(newStatus)
														.build());
							}
							this.status = newStatus;
							switch (this.status) {
							case OK:
							case SOFT_TIMEOUT:
								if (this.status==Network.NetworkStatus.Status.SOFT_TIMEOUT) {
									log.info("Soft pong timeout");
								}
								// send a ping
								LoginClientHandler.this.sender
										.sendMessage(FlowControl.Ping
												.newBuilder()
												.setUserId(
														LoginClientHandler.this.userId)
												.setAckSize(0).setTimestamp(
														now).build());
								break;
							// Reports loss of network and restarts the client. The loop still
							// reschedules itself below.
							case RECONNECT_TIMEOUT:
								log.warn("pong timeout; reconnecting...");
								timeoutAlert();
								// restart the client
								LoginClientHandler.this.androidClient
										.start();
								break;
							// Reached once the delay is five minutes or more. It is passed to the
							// fatal error callback.
							case LOGOUT_TIMEOUT:
								LoginClientHandler.this.networkErrorCallback
										.fatalNetworkErrorCallback(new RuntimeException(
												"Logout timeout after pong delay of "
														+ delay
														+ " milliseconds"));
								break;
							default:
								break;
							}
							// Reschedules every 10 seconds whatever the status, as long as the
							// identity check passed.
							LoginClientHandler.this.ui
									.scheduleTask(this, 10 * 1000);
						}
					}
				};
				// Makes the first run take the answered branch with delay 0. That run reports OK,
				// sets lastPing to now and sends the first ping at once.
				LoginClientHandler.this.lastPong = LoginClientHandler.this.lastPing;
				LoginClientHandler.this.pingTask.run();

				// For each channel, the receivers are registered before its Subscribe message is
				// sent. Keep this order when adding channels.
				SlideDisplayClientHandler.register(LoginClientHandler.this.shareView
						.listener(), LoginClientHandler.this.handler,
						LoginClientHandler.this.sender);
				LoginClientHandler.this.sender
						.sendMessage(SlideDisplayServer.SubscribeToSlideDisplay.newBuilder()
								.setSenderId(message.getUserId()).build());

				WhiteboardDisplayHandler.register(
						LoginClientHandler.this.shareView
								.pointerListener(),
						LoginClientHandler.this.shareView
								.listener(), LoginClientHandler.this.handler,
						LoginClientHandler.this.ui);
				LoginClientHandler.this.sender
						.sendMessage(WhiteboardDisplayServer.SubscribeToWhiteboardDisplay
								.newBuilder().setSenderId(message.getUserId())
								.build());

				AppshareDisplayHandler.register(
						LoginClientHandler.this.shareView
								.imageLoader(),
						LoginClientHandler.this.shareView
								.listener(), LoginClientHandler.this.handler);
				LoginClientHandler.this.sender
						.sendMessage(AppshareDisplayServer.SubscribeToAppShareDisplay
								.newBuilder().setSenderId(message.getUserId())
								.build());

				// Chat receivers were registered in register(), before login.
				LoginClientHandler.this.sender
						.sendMessage(ChatServer.SubscribeToChat.newBuilder()
								.setSenderId(message.getUserId()).build());

				VideoDisplayClientHandler.register(
						LoginClientHandler.this.videoView,
						LoginClientHandler.this.handler);
				LoginClientHandler.this.sender.sendMessage(
						VideoDisplayServer.SubscribeToVideoDisplay.newBuilder()
								.setSenderId(message.getUserId()).build());
				// This receiver is on the client bus, not the session handler. While the app is
				// backgrounded the video is paused and unsubscribed, and it is resubscribed when
				// the app returns to the foreground.
				LoginClientHandler.this.androidClient.bus().handler()
						.register(new MessageReceiver<AppState.AppStatus>() {
							@Override
							public void receiveMessage(AppState.AppStatus appStatus) {
								switch (appStatus.getStatus()) {
								case PAUSED: {
									LoginClientHandler.log
											.info("backgrounded -- unsubscribe video");
									LoginClientHandler.this.videoView.pause();
									LoginClientHandler.this.sender
											.sendMessage(VideoDisplayServer.UnsubscribeToVideoDisplay
													.newBuilder()
													.setSenderId(
															message.getUserId())
													.build());
									break;
								}
								case AWAKE: {
									LoginClientHandler.log
											.info("foregrounded -- resubscribe video");
									LoginClientHandler.this.sender
											.sendMessage(VideoDisplayServer.SubscribeToVideoDisplay
													.newBuilder()
													.setSenderId(
															message.getUserId())
													.build());
									break;
								}
								default:
									break;
								}
							}
						}, AppState.AppStatus.class);

				PollClientHandler.register(
						LoginClientHandler.this.pollView,
						LoginClientHandler.this.shareView
								.listener(), LoginClientHandler.this.handler);
				LoginClientHandler.this.sender
						.sendMessage(PollServer.SubscribeToPoll.newBuilder()
								.setSenderId(message.getUserId()).build());

				LoginClientHandler.this.handler.register(
						new MessageReceiver<Display.Select>() {
							@Override
							public void receiveMessage(Display.Select message)
									throws Exception {
								LoginClientHandler.log.info("select share mode "
										+ message.getMode());
								// Leaving VIDEO stops playback before another view replaces the
								// video view.
								switch (message.getMode()) {
								case VIDEO:
									LoginClientHandler.this.ui.
										setView(LoginClientHandler.this.videoView);
									break;
								case POLLING:
									LoginClientHandler.this.videoView
											.stopPlayback();
									LoginClientHandler.this.ui.
										setView(LoginClientHandler.this.pollView.getView());
									break;
								default:
									LoginClientHandler.this.videoView
											.stopPlayback();
									LoginClientHandler.this.ui.
										setView(LoginClientHandler.this.shareView);
									break;
								}
							}
						}, Display.Select.class);
				LoginClientHandler.this.sender
						.sendMessage(DisplayServer.SubscribeToDisplay
								.newBuilder().setSenderId(message.getUserId())
								.build());

				// The share view is shown until the server selects a mode.
				LoginClientHandler.this.ui.
					setView(LoginClientHandler.this.shareView);
			}
		}, LoginClient.Success.class);
	}

	/**
	 * Clearing pingTask stops the ping loop at its next tick and makes the close listener do
	 * nothing.
	 */
	public void dispose() {
		this.handler.unregisterAll();
		VideoDisplayClientHandler.dispose();
		this.shareView.dispose();
		this.pingTask = null;
	}
	
	/**
	 * Called by the close listener and by a reconnect timeout, each time before the client
	 * restarts.
	 */
	private void timeoutAlert() {
		this.networkErrorCallback.noNetworkCallback();
	}

	/**
	 * The bounds are exclusive. For example, 300 gives OK, exactly 10000 gives SOFT_TIMEOUT, 60000
	 * gives RECONNECT_TIMEOUT, and 300000 or more gives LOGOUT_TIMEOUT.
	 */
	private static Network.NetworkStatus.Status status(long delay) {
		return delay < TimeUnit.SECONDS.toMillis(10) ? Network.NetworkStatus.Status.OK
				: delay < TimeUnit.SECONDS.toMillis(20) ? Network.NetworkStatus.Status.SOFT_TIMEOUT
						: (delay < TimeUnit.MINUTES.toMillis(5)) ? Network.NetworkStatus.Status.RECONNECT_TIMEOUT
								: Network.NetworkStatus.Status.LOGOUT_TIMEOUT;
	}
}
