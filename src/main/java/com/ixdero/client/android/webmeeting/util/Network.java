package com.ixdero.client.android.webmeeting.util;

import android.os.AsyncTask;

import com.ixdero.client.android.webmeeting.core.NetworkErrorCallback;
import com.ixdero.client.android.webmeeting.network.AndroidHttpClient;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.net.io.SocketAgent;
import com.ixdero.protocol.messaging.Bridge;
import com.ixdero.protocol.shared.FlowControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threadly.util.Clock;

/**
 * Handle network connection over TCP or HTTP.
 */
public class Network {

    public enum NetworkConnection {
        NOT_CONNECTED, RAW, HTTP
    }

    static Logger log = LoggerFactory.getLogger(Network.class);
    private final NetworkErrorCallback networkErrorCallback;
    private final Bridge bridge;
    private final SocketAgent agent;
    private final String server;
    private int networkPreference;
    private volatile Object token;
    private NetworkConnection bridgeConnection = NetworkConnection.NOT_CONNECTED;
    /**
     * There is one ping task slot per connection type, indexed by ordinal. The NOT_CONNECTED slot
     * stays unused.
     */
    private TestPingAsyncTask[] testPingAsyncTasks = new TestPingAsyncTask[NetworkConnection.values().length];

    /**
     * Constructor
     */
    public Network(Bridge bridge, String serverUrl, int networkPreference,
            NetworkErrorCallback networkErrorCallback) throws Exception {
        this.bridge = bridge;
        this.server = serverUrl;
        this.networkPreference = networkPreference;
        this.networkErrorCallback = networkErrorCallback;
        agent = new SocketAgent();
    }

    private void attemptTCPConnection() throws Exception {
        // Connect via TCP
        agent.connect(1, server, 443,
                makeBridge(NetworkConnection.RAW).connectionHandler());
    }

    private void attemptHTTPConnection() throws Exception {
        // Connect via HTTP
        agent.connectHttp(new AndroidHttpClient(), "https://" + server + ":"
                + 443 + "/protobuf", makeBridge(NetworkConnection.HTTP)
                .connectionHandler());
    }

    public void start() {
        final Object myToken = new Object();
        // A new token makes any earlier loop exit on its next pass, because its token no longer
        // matches.
        token = myToken;
        new Thread() {
            @Override
            public void run() {
                try {
                    log.debug("run network loop");

                    // Prefer the network chosen in stored prefs
                    switch (networkPreference) {
                        case 1:
                            // user has selected RAW
                            attemptTCPConnection();
                            break;
                        case 2:
                            // user has selected HTTP
                            attemptHTTPConnection();
                            break;
                        case -1:
                        default:
                            // user has not selected a network, try all
                            attemptTCPConnection();
                            // With no preference, both transports are tried in parallel. The first
                            // pong decides which one is kept.
                            attemptHTTPConnection();
                            break;
                    }

                    // stop sets token to null, which ends this loop after the current select
                    // returns; select waits at most 10 seconds.
                    while (token == myToken) {
                        Clock.accurateTimeMillis();
                        agent.select(10000);
                    }
                } catch (final Exception e) {
                    // These are IOException or closed selector
                    // which most likely means network is gone. So log the
                    // exception, but don't let it reach Dalvik
                    log.error("Network Exception caught!", e);
                    // Notify Bridge handlers so the UI can be updated to
                    // reflect the current network problems
                    bridge.connectionHandler().handleException(e);
                } catch (final Throwable e) {
                    // These are severe exceptions
                    log.error("Network Throwable caught!", e);
                } finally {
                    try {
                        agent.close();
                    } catch (final Exception e) {
                        // Don't let exception reach Dalvik
                        log.error("Network Exception caught!", e);
                    }
                    log.debug("exit network loop");
                    // Threads waiting on this Network object are woken once the loop has fully
                    // exited and the agent is closed.
                    synchronized (Network.this) {
                        Network.this.notifyAll();
                    }
                }
            }
        }.start();
    }

    public void stop(final Runnable task) {
        // Stop the connection to the network
        // Pass in a runnable to be run after closing
        // Cancel any test ping tasks still running
        for (TestPingAsyncTask pingTask : testPingAsyncTasks) {
            if (pingTask != null) {
                pingTask.cancel(true);
            }
        }
        // The close runs on the agent's own thread so it happens in order with select and other
        // agent work.
        agent.execute(new Runnable() {
            public void run() {
                token = null;
                try {
                    agent.close();
                } catch (Exception e) {
                    log.warn("Network exceptions caught during stop", e);
                }
                // These might be IOException or closed selector
                // which most likely means network is gone, but
                // we don't care because we're quitting anyway
                if (task != null) {
                    log.debug("run stop task");
                    task.run();
                }
            }
        });
    }

    private Bridge makeBridge(final NetworkConnection type) {
        // Each transport gets its own bridge that shares the task handler and protocol. It is
        // promoted to the main bridge only when it answers first.
        Bridge bridge = new Bridge(this.bridge.taskHandler(), null,
                this.bridge.protocol());

        // Store instances of TestPingAsyncTask for each of the possible connection types.
        // This is important in case the AsyncTask for one connection type is
        // still running but the other connection type succeeds. We want to
        // cancel the task only if we get a pong from the connection.
        testPingAsyncTasks[type.ordinal()] = new TestPingAsyncTask(bridge, networkErrorCallback);
        bridge.handler().register(new MessageReceiver<FlowControl.TestPong>() {

            @Override
            public void receiveMessage(FlowControl.TestPong message) {
                log.debug(type.toString() + " success; already connected? " + bridgeConnection.toString() + "");

                // cancel the TestPingAsyncTask if necessary
                if (testPingAsyncTasks[type.ordinal()] != null && !testPingAsyncTasks[type.ordinal()].isCancelled()) {
                    testPingAsyncTasks[type.ordinal()].cancel(true);
                }

                // The first transport to answer wins. A later pong on the same transport changes
                // nothing.
                if (bridgeConnection == NetworkConnection.NOT_CONNECTED) {
                    // This is the first time through; set the network type
                    bridgeConnection = type;

                    // We replace the connection network handler on the underlying
                    // bridge with the given HTTP/TCP version
                    agent.execute(new Runnable() {

                        public void run() {
                            Network.this.bridge.setConnectionHandler(bridge
                                    .connectionHandler());
                        }
                    });

                    // Connectivity to the server has been made; trigger
                    // new connection actions on the UI
                    networkErrorCallback.networkConnect();
                } else if (bridgeConnection != type) {
                    // Already connected on a different network; stop this connection
                    agent.execute(new Runnable() {

                        public void run() {
                            bridge.connectionHandler().close();
                        }
                    });
                }
            }
        }, FlowControl.TestPong.class);

        testPingAsyncTasks[type.ordinal()].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return bridge;
    }

    /**
     * Asynchronous class to send test pings down each bridge connection
     */
    private class TestPingAsyncTask extends AsyncTask<Void, Void, Void> {
        private final Bridge bridge;
        private final NetworkErrorCallback networkErrorCallback;
        private int counter = 0;

        TestPingAsyncTask(final Bridge bridge, NetworkErrorCallback networkErrorCallback) {
            this.bridge = bridge;
            this.networkErrorCallback = networkErrorCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop sends up to 21 pings, one per second, so a connection gets about 21 seconds
            // to answer before it counts as failed.
            while (counter <= 20 && !isCancelled()) {
                // Send the test ping. If we receive a pong, then this connection method works
                bridge.sender()
                      .sendMessage(FlowControl.TestPing.newBuilder().build());
                try {
                    counter++;
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.info("TestPingAsyncTask interrupted, exiting loop");
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The error is raised only when no transport has connected. A cancelled task skips
            // onPostExecute, so a transport that answered never reports this.
            if (bridgeConnection == NetworkConnection.NOT_CONNECTED) {
                // we reach this point if a good connection is never established after a
                // set amount of time; we need to notify the user of this error.
                networkErrorCallback.fatalNetworkErrorCallback(new RuntimeException("No pong received"));
            }
        }
    }
}
