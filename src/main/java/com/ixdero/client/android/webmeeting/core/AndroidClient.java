/*
 * Runs one conference session on Android. It picks a transport by networkPreference: a
 * NetworkManager socket for 1, or a Bridge over a Network thread for 2. It then connects to a
 * login server, registers message receivers and sends a Hello. start() calls reset(), which tears
 * down any live connection, connects to the next server in loginServers and runs the login task
 * once connected; a failed connect schedules start() again after 5 seconds. Redirect and
 * ReconnectServers messages rewrite loginServers and nextLoginServer, which nextServer() rotates
 * through, and dispose() clears alive so any later login task does nothing.
 */
package com.ixdero.client.android.webmeeting.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.NotificationUtil;
import com.ixdero.client.android.webmeeting.handlers.LoginClientHandler;
import com.ixdero.client.android.webmeeting.network.NetworkManager;
import com.ixdero.client.android.webmeeting.ui.UserInterface;
import com.ixdero.client.android.webmeeting.util.Audio;
import com.ixdero.client.android.webmeeting.util.Network;
import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSender;
import com.ixdero.messaging.MetaProtocol;
import com.ixdero.nat.util.Util;
import com.ixdero.protocol.client.ConfManagementClient;
import com.ixdero.protocol.client.LoginClient;
import com.ixdero.protocol.messaging.Bridge;
import com.ixdero.protocol.messaging.Bus;
import com.ixdero.protocol.server.LoginServer;
import com.ixdero.protocol.shared.Chat;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threadly.concurrent.future.FutureCallback;

public class AndroidClient implements NetworkErrorCallback, Executor {

    static Logger log = LoggerFactory.getLogger(AndroidClient.class);

    /**
     * Cleared by dispose(); the login task in start() checks it and skips all registration and the
     * Hello once it is false.
     */
    private boolean alive = true;

    /**
     * Same object as this; it is handed to each Network created in reset() as its callback target.
     */
    private final AndroidClient androidClient;

    private final UserInterface ui;

    private String user;

    private String originalLoginServer;

    private List<String> loginServers; // will always contain at least one server

    /**
     * Index in loginServers of the server nextServer() returns next; it advances modulo the list
     * size after each pick, so servers are tried round robin.
     */
    private int nextLoginServer;

    private int networkPreference;

    /**
     * Running Network, only used when networkPreference is 2; reset() sets it to null before
     * stopping it.
     */
    private Network net;

    /**
     * Socket transport, only created when networkPreference is 1, where it also serves as
     * msgHandler and msgSender.
     */
    private NetworkManager netMan;

    private MessageHandler msgHandler;

    private MessageSender msgSender;

    private Bus bus;

    private Audio audio;

    private LoginClientHandler loginClientHandler;

    /**
     * Non-null once the fatal error dialog has been built, so repeated fatal callbacks build and
     * show it at most once.
     */
    private AlertDialog fatalNetworkError;

    private Bridge bridge;

    /**
     * Only stores configuration and builds objects; nothing connects until start() is called.
     * networkPreference must be 1 or 2, since any other value leaves msgHandler and msgSender
     * null, and the login handler receives those nulls.
     */
    public AndroidClient(UserInterface ui, String user, String shareServer, int shareServerPort, int networkPreference)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        this.androidClient = this;

        this.ui = ui;
        this.user = user;
        this.originalLoginServer = shareServer;
        // loginServers starts as a one-element list holding the share server, so the first
        // nextServer() returns it.
        this.loginServers = Util.list(originalLoginServer);
        this.networkPreference = networkPreference;

        MetaProtocol protocol;
        // Message ids for the protocol come from a classpath properties file; the stream is closed
        // even if parsing throws.
        InputStream in = getClass()
                .getResourceAsStream("/com/ixdero/protocol/message-ids.properties");
        try {
            protocol = MetaProtocol.fromPropertiesFile(in);
        } finally {
            in.close();
        }

        // the network is selected by the preference
        if (this.networkPreference == 1) {
            // NetworkManager gets the first server as its host, and setPort is called only when
            // shareServerPort is positive, so 0 or a negative value leaves the port untouched.
            netMan = new NetworkManager(protocol, this);
            netMan.setHost(nextServer());
            if (shareServerPort > 0) {
                netMan.setPort(shareServerPort);
            }
            msgHandler = netMan;
            msgSender = netMan;

        } else if (this.networkPreference == 2) {
            // An unexpected Bridge disconnection restarts the whole connect and login cycle
            // through start().
            bridge = new Bridge(this, new Runnable() {
                @Override
                public void run() {
                    log.warn("unexpected disconnection; reconnecting...");
                    start();
                }
            }, protocol);
            msgHandler = bridge.handler();
            msgSender = bridge.sender();
        }

        // handles socket messages
        bus = new Bus(protocol);
        // init audio service
        audio = new Audio(ui);
        // handler for messages associated with login
        loginClientHandler = new LoginClientHandler(ui, this, msgHandler, msgSender);
    }

    /**
     * Returns loginServers[nextLoginServer] and moves the index one step forward, wrapping around.
     * For example, with 3 servers and index 2 it returns the third server and sets the index to 0.
     * If loginServers is null, the NullPointerException is logged and null is returned.
     */
    private String nextServer() {
        String server = null;
        try {
            server = loginServers.get(nextLoginServer);
            nextLoginServer = (nextLoginServer + 1) % loginServers.size();
        } catch (NullPointerException earlyAndroid) {
            log.error("No login servers in list!", earlyAndroid);
        }
        return server;
    }

    // turn audio on/off
    public void updateAudioState(final boolean play) {
        // The audio change runs on the UI's executor, not on the caller's thread.
        ui.execute(new Runnable() {
            @Override
            public void run() {
                audio.updateAudioState(play);
            }
        });
    }

    // true if the name consists only of digits and dots
    private static boolean isIpAddress(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '.' || (c >= '0' && c <= '9'))
                continue;
            else
                return false;
        }
        return true;
    }

    /**
     * Returns the index of item in list, inserting it at the front when absent; an insertion
     * shifts every existing entry one place, so earlier indices then point elsewhere.
     */
    private static int findOrAdd(List list, Object item) {
        int index = list.indexOf(item);
        if (index > -1)
            return index;
        else {
            list.add(0, item);
            return 0;
        }
    }

    private String fullServerName(String name) {
        if (!isIpAddress(originalLoginServer)) {
            int lsi = originalLoginServer.indexOf('.'); // dot in login server
            int ni = name.indexOf('.'); // dot in new server
            // a bare host name inherits the domain of the original login server
            if (lsi > 0 && ni < 0) {
                // substring(lsi) keeps the leading dot, so the result is the name followed by
                // ".example.org".
                name += originalLoginServer.substring(lsi);
            }
        }

        return name;
    }

    /**
     * Start the handlers:
     *  1. stop any active threads
     *  2. reconnect/connect to server
     *  3. re-establish communication
     */
    public void start() {

        // reset() drops the current connection and then runs this task once a new one exists. With
        // NetworkManager that is after connect succeeds; with the Bridge it is right after
        // Network.start().
        reset(new Runnable() {
            @Override
            public void run() {

                // Skips login if the socket manager failed to connect, or if the client has been
                // disposed.
                if ((netMan == null || netMan.isConnected()) && alive) {

                    // Receivers are registered on every new connection, before the Hello is sent,
                    // so replies to it find their receivers.
                    audio.register(msgHandler);
                    loginClientHandler.register();

                    msgHandler.register(new MessageReceiver<ConfManagementClient.ConferenceStopped>() {
                        @Override
                        public void receiveMessage(ConfManagementClient.ConferenceStopped message) throws Exception {
                            // A stopped conference posts a notification with the fixed id
                            // 12345678, records the event and closes the activity.
                            NotificationUtil.presentNotification(ui.getUIContext(), R.string.notification_conf_end_title, R.string.notification_conf_end_text, MainActivity.class, 12345678);
                            AppTracker.sendEvent(ui.getUIContext(), "Action", "Conference", "Ended");
                            ui.finishActivity();
                        }
                    }, ConfManagementClient.ConferenceStopped.class);

                    msgHandler.register(new MessageReceiver<LoginClient.Success>() {
                        @Override
                        public void receiveMessage(LoginClient.Success message) {
                            log.debug("Success message recieved in Android Client Class!");
                            // The server-assigned id replaces user, so the Hello after any later
                            // reconnect carries it.
                            user = message.getUserId();
                        }
                    }, LoginClient.Success.class);

                    msgHandler.register(new MessageReceiver<LoginClient.Failure>() {
                        @Override
                        public void receiveMessage(LoginClient.Failure message) {
                            // Only CONFERENCE_NOT_HOSTED_HERE is acted on, and other failure types
                            // are ignored here; the message text carries the host to use instead.
                            if (message.getType() == LoginClient.Failure.Type.CONFERENCE_NOT_HOSTED_HERE) {
                                log.info("share server wants me to connect to " + message.getMessage() + " instead");
                                if(message.getUserId() != null){
                                    user = message.getUserId();
                                    log.debug("Received new user id from new share server: " + user);
                                } else {
                                    log.error("Received null user id from new share server! Attempting to continue with old uid36: " + user);
                                }
                                // findOrAdd points nextLoginServer at the redirect host, adding it
                                // at the front if it is new, so the start() below connects there;
                                // e.g. servers [a, b] and a redirect to c become [c, a, b] with
                                // index 0.
                                nextLoginServer = findOrAdd(loginServers, fullServerName(message.getMessage()));
                                start();
                            }
                        }
                    }, LoginClient.Failure.class);

                    msgHandler.register(new MessageReceiver<LoginClient.ReconnectServers>() {
                        @Override
                        public void receiveMessage(LoginClient.ReconnectServers message) {
                            int count = message.getServersCount();
                            // An empty server list keeps the current servers.
                            if (count > 0) {
                                List<String> servers = new ArrayList<String>(count);
                                for (String server : message.getServersList()) {
                                    servers.add(fullServerName(server));
                                }
                                // The order is randomized, so the rotation in nextServer() walks
                                // the new servers in a random order.
                                Collections.shuffle(servers);
                                // The old index is kept while it is still in range, otherwise it
                                // is reset; e.g. index 3 with 2 new servers becomes 0.
                                if (nextLoginServer >= count) {
                                    nextLoginServer = 0;
                                }
                                loginServers = servers;
                                log.info("my login servers are " + servers);
                            }
                        }
                    }, LoginClient.ReconnectServers.class);

                    String version = "2";
                    log.info("Client version is: " + version);

                    // shouldRedirect is set only when the Hello carries no user id, i.e. before
                    // any Success or redirect has supplied one.
                    LoginServer.ClientInfo info =
                            LoginServer.ClientInfo.newBuilder()
                                .setVersion(2)
                                .setType(LoginServer.ClientInfo.Type.IOS)
                                .setShouldRedirect(user == null)
                                .build();

                    // send hello to share server
                    msgSender.sendMessage(
                            LoginServer.Hello.newBuilder()
                                    .setUser(user)
                                    .setInfo(info)
                                    .build());
                }

            }
        });
    }


    /**
     * Null unless networkPreference is 1.
     */
    public NetworkManager networkManager() {
        return netMan;
    }

    public MessageSender messageSender() {
        return msgSender;
    }

    public Bus bus() {
        return bus;
    }

    /**
     * Life/death cycle
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Teardown:
     * 1. cancel network connection
     * 2. run the task
     */
    public void dispose(Runnable task) {
        alive = false; // will cause the reset task to not run (for example)

        // Call dispose now so we don't get any more interface callbacks.
        if (audio != null) audio.dispose();
        if (loginClientHandler != null) loginClientHandler.dispose();

        // close network connections
        reset(null);

        loginClientHandler = null;
        // The task runs on the calling thread after teardown.
        if (task != null) task.run();
    }

    /**
     * With a null task it only stops audio and closes the active transport. With a task it also
     * connects to nextServer() and runs the task once connected, and a failed attempt schedules
     * start() again after 5 seconds.
     */
    private void reset(final Runnable task) {

        // Stop audio by default.
        audio.updateAudioState(false);

        // A connected NetworkManager is closed; otherwise a running Network is stopped and the
        // Bridge reset, with net cleared first so a given Network is stopped by this branch only
        // once.
        if (netMan != null && netMan.isConnected()) {
            netMan.close();
            log.info("Closing all Connections");
        } else if (net != null) {
            final Network myNet = net;
            net = null;
            bridge.reset();
            log.info("stop net thread");
            myNet.stop(null);
        }

        if (task != null) {
            log.info("run reset task");
            try {
                if (netMan != null) {
                    // Earlier registrations are cleared before the task registers its receivers
                    // again, and the host moves on to the next server in the rotation.
                    netMan.unregisterAll();
                    netMan.setHost(nextServer());
                    // The connect is asynchronous, so the task runs from this callback and not
                    // inline.
                    netMan.connect().addCallback(new FutureCallback<Boolean>() {

                        @Override
                        public void handleResult(Boolean result) {
                            // The UI update goes through ui.execute, while the task runs directly
                            // on the callback's thread; the Boolean result itself is not checked.
                            ui.execute(new Runnable() {
                                @Override
                                public void run() {
                                    networkConnect();
                                }
                            });
                            task.run();
                        }

                        @Override
                        public void handleFailure(Throwable t) {
                            log.error("We where unable to connect, trying again in 5 seconds", t);
                            // A failed connect repeats the whole start() cycle after 5000 ms,
                            // which also advances to the next server.
                            ui.scheduleTask(new Runnable() {
                                public void run() {
                                    start();
                                }
                            }, 5000);
                        }
                    });

                    // This is logged right after the connect was started, so it can print false
                    // while connecting is still pending.
                    log.info("Client Connected! " + netMan.isConnected());
                } else {
                    // In order to catch when the URL doesn't result in a valid
                    // connection, we pull the login server routine here, to this
                    // try catch block.
                    try {
                        // A null server skips the connect, and no retry is scheduled.
                        String server = nextServer();
                        if (server != null) {
                            log.info("attempting to connect to " + server);
                            net = new Network(bridge, server, networkPreference, androidClient);
                            net.start();
                            // The task runs right after the Network thread starts, without waiting
                            // for a connection.
                            task.run();
                        }
                    } catch (Exception e) {
                        log.warn("Exception trying to start.", e);
                        // retry in 5 seconds
                        ui.scheduleTask(new Runnable() {
                            public void run() {
                                start();
                            }
                        }, 5000);
                    }
                }
            } catch (Exception e) {
                log.info("client Problem", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Executor support: passes the command through to the ui.
     */
    @Override
    public void execute(Runnable command) {
        ui.execute(command);
    }

    @Override
    public void fatalNetworkErrorCallback(Exception e) {
        // The session is torn down first, then the error is recorded and a non-cancelable dialog
        // is shown whose OK button finishes the activity.
        dispose(null);
        AppTracker.trackException(ui.getUIContext(), e, false);
        if (fatalNetworkError == null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(ui.getUIContext());
            fatalNetworkError = ad
                    .setTitle(R.string.generic_error_title)
                    .setMessage(R.string.fatal_network_message)
                    .setIcon(R.drawable.ic_action_error)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ui.finishActivity();
                        }
                    }).create();
            try {
                fatalNetworkError.show();
            } catch (WindowManager.BadTokenException bte) {
                log.error("Could not display network due to app being disposed", e);
                ui.finishActivity();
            }
        }
    }

    @Override
    public void noNetworkCallback() {
        // Lost connectivity disables chat and hand raising and shows the no-connection layout in
        // the bottom alert bar.
        ui.networkStateChanged(false);
        ui.chatEnabledStateChanged(Chat.ChatEnabledState.newBuilder().setEnabled(false).build());
        ui.handRaiseEnabled(false);
        LayoutInflater inflater = (LayoutInflater) this.ui.getUIContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.no_connection_toast, null);
        ui.setBottomAlertBar(layout);
    }

    @Override
    public void networkConnect() {
        // Reverses noNetworkCallback, and passing null clears the bottom alert bar.
        ui.networkStateChanged(true);
        ui.chatEnabledStateChanged(Chat.ChatEnabledState.newBuilder().setEnabled(true).build());
        ui.handRaiseEnabled(true);
        ui.setBottomAlertBar(null);
    }
}
