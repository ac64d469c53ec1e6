/*
 * Runs one framed protobuf connection over AndroidSSLClient and routes incoming messages by type.
 * connect() builds the SSL client on a static single-thread scheduler shared by every instance. It
 * registers the client with a shared SocketExecuter and first sends the 5-byte
 * PROTOBUF_CLIENT_MAGIC. ClientReader skips the peer's first 5 bytes, then cuts frames of 2-byte
 * id, 2-byte length and payload. It builds each message through MetaProtocol and passes it on
 * callExecutor to listeners registered for its class. sendMessage writes the same frame layout,
 * and ClientClose resets the read state and fires close listeners.
 */
package com.ixdero.client.android.webmeeting.network;

import com.ixdero.messaging.MessageHandler;
import com.ixdero.messaging.MessageReceiver;
import com.ixdero.messaging.MessageSendFuture;
import com.ixdero.messaging.MessageSender;
import com.ixdero.messaging.MetaProtocol;
import com.google.protobuf.AbstractMessage;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.teldevia.Client;
import org.teldevia.SocketExecuter;
import org.teldevia.utils.ByteBufferConsolidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threadly.concurrent.ConfigurableThreadFactory;
import org.threadly.concurrent.SingleThreadScheduler;
import org.threadly.concurrent.event.ListenerHelper;
import org.threadly.concurrent.event.RunnableListenerHelper;
import org.threadly.concurrent.future.ListenableFuture;
import org.threadly.concurrent.future.SettableListenableFuture;

public class NetworkManager implements MessageHandler, MessageSender {
    public enum TYPE {RAW, HTTP}

    static Logger log = LoggerFactory.getLogger(NetworkManager.class);

    public static final byte[] PROTOBUF_CLIENT_MAGIC = new byte[]{0x42, 0, 0, 0, 0};
    private static final SingleThreadScheduler scheduler;
    /**
     * One SocketExecuter serves all instances; the first constructor creates and starts it.
     */
    private static AtomicReference<SocketExecuter> SOCKET_EXECUTER = new AtomicReference<SocketExecuter>();
    private volatile AndroidSSLClient client;
    private SSLEngine ssle;
    private final ConcurrentHashMap<Class<? extends GeneratedMessage>, ListenerHelper<MessageReceiver>> messageListeners;
    private final ByteBufferConsolidator buffers = new ByteBufferConsolidator();
    private final ClientClose closer = new ClientClose();
    private final ClientReader reader = new ClientReader();
    private final RunnableListenerHelper closeCaller;
    /**
     * Whether the peer's 5-byte preamble has been skipped on this connection; cleared on close.
     */
    private volatile boolean gotMagic = false;
    private int port = 443;
    private String host = null;
    private TYPE connectionType = TYPE.RAW;
    private final SSLContext sctx;
    private Executor callExecutor;
    private final MetaProtocol mp;

    static {
        scheduler = new SingleThreadScheduler(new ConfigurableThreadFactory("NetworkThread", true, true, 0, null, null));
    }

    public NetworkManager(MetaProtocol mp, Executor exec) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        closeCaller = new RunnableListenerHelper(false);
        messageListeners = new ConcurrentHashMap<Class<? extends GeneratedMessage>, ListenerHelper<MessageReceiver>>();
        sctx = SSLContext.getInstance("TLS");
        // Null managers make the context use the platform's default key and trust managers.
        sctx.init(null, null, null);
        callExecutor = exec;
        createSocketExecuter();
        this.mp = mp;
    }

    /**
     * compareAndSet lets only one racing constructor install and start an executer; the loser's
     * instance is dropped without starting.
     */
    private static final void createSocketExecuter() throws IOException {
        if (SOCKET_EXECUTER.get() == null) {
            if (SOCKET_EXECUTER.compareAndSet(null, new SocketExecuter(scheduler))) {
                SOCKET_EXECUTER.get().start();
            }
        }
    }

    private static final SocketExecuter getSocketExecuter() {
        return SOCKET_EXECUTER.get();
    }

    public void setPort(int port) {
        // Host and port are read by the connect task, so they can only change while disconnected.
        if (this.isConnected()) {
            throw new IllegalStateException("Can not set port while Connected!");
        }
        this.port = port;
    }

    public void setHost(String host) {
        if (this.isConnected()) {
            throw new IllegalStateException("Can not set host while Connected!");
        }
        this.host = host;
    }

    public boolean isConnected() {
        return (client != null && !client.isClosed());
    }

    @SuppressWarnings("unchecked")
    public ListenableFuture<Boolean> connect() throws IOException {
        if (host == null || port <= 0) {
            throw new IllegalStateException("Host and port must be set before starting!");
        }
        if (this.isConnected()) {
            this.client.close();
        }
        final SettableListenableFuture<Boolean> slf = new SettableListenableFuture<Boolean>();
        Runnable connect = new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    log.info("Connecting to: " + host + ":" + port);
                    // Host and port go to the engine for its session. Client mode makes this side
                    // send the first handshake message.
                    ssle = sctx.createSSLEngine(host, port);
                    ssle.setUseClientMode(true);
                    // This constructor blocks the scheduler thread until the TLS handshake
                    // completes.
                    client = new AndroidSSLClient(host, port, ssle);
                    client.setOnRead(reader);
                    client.setOnClose(closer);
                    getSocketExecuter().addClient(client);
                    // The magic goes through addWrite, so it is encrypted like any frame.
                    client.addWrite(ByteBuffer.wrap(PROTOBUF_CLIENT_MAGIC));
                    slf.setResult(true);
                } catch (Exception e) {
                    log.error("Problem connecting", e);
                    slf.setFailure(e);
                }
            }

        };
        scheduler.execute(connect);
        return slf;
    }

    public void close() {
        if (isConnected()) {
            log.debug("SomeThing called Close???");
            try {
                client.close();
            } catch (IOException e) {
                log.info("Error Closing Client", e);
            }
        }
    }

    private class ClientClose implements Client.Closer {
        /**
         * Discards any partial frame still buffered and clears gotMagic, so a new connection skips
         * the preamble again. Close listeners run and are then cleared, so each fires for one
         * close and must be added again for the next connection.
         */
        @Override
        public void onClose(Client client) {
            log.info("Client Closed");
            buffers.discard(buffers.remaining());
            gotMagic = false;
            closeCaller.callListeners();
            closeCaller.clearListeners();
        }
    }

    public void addCloseListener(Runnable listener) {
        this.closeCaller.addListener(listener);
    }

    private class ClientReader implements Client.Reader {
        @Override
        public void onRead(final Client client) {
            buffers.add(client.getRead());
            // The preamble is dropped only once 5 bytes are buffered; a first read of 3 bytes
            // waits for more.
            if (!gotMagic && buffers.remaining() >= 5) {
                buffers.discard(5);
                gotMagic = true;
                log.info("Got Magic");
            }
            if (gotMagic) {
                // Each frame: 2-byte message id, 2-byte payload length, payload
                while (buffers.remaining() >= 4) {
                    // begin marks the frame start; if the header claims 300 bytes but only 120
                    // follow, rollback returns to this header and parsing resumes on the next
                    // read.
                    buffers.begin();
                    // Id and length are read unsigned, 0 to 65535.
                    int pid = buffers.getUnsignedShort();
                    final int size = buffers.getUnsignedShort();
                    if (buffers.remaining() >= size) {
                        byte[] ba = new byte[size];
                        buffers.get(ba);
                        buffers.commit();
                        AbstractMessage.Builder builder = mp.getBuilder(pid);
                        // Frames with an unknown id are still consumed, since commit already ran,
                        // and then dropped.
                        if (builder != null) {
                            try {
                                final GeneratedMessage message = (GeneratedMessage) ((Message.Builder) builder.mergeFrom(ba)).build();
                                Class<?> cls = mp.getClass(pid);
                                // Listeners are found by the class MetaProtocol maps the id to; a
                                // message whose class has no listeners is dropped.
                                final ListenerHelper<MessageReceiver> lh = messageListeners.get(cls);
                                if (lh != null) {
                                    // Listeners run on callExecutor, off the thread that delivered
                                    // the read; their exceptions are logged and do not stop
                                    // parsing.
                                    callExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                lh.call().receiveMessage(message);
                                            } catch (Exception e) {
                                                log.error("Error calling protobuf message listener!!", e);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                log.error("Error deserializing protobuf message!!", e);
                            }
                        }
                    } else {
                        buffers.rollback();
                        return;
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends GeneratedMessage> void register(MessageReceiver<T> tMessageReceiver, Class<T> tClass) {
        ListenerHelper<MessageReceiver> lh = messageListeners.get(tClass);
        if (lh == null) {
            lh = new ListenerHelper<MessageReceiver>(MessageReceiver.class);
            if (messageListeners.putIfAbsent(tClass, lh) == null) {
                lh.addListener(tMessageReceiver);
            } else {
                messageListeners.get(tClass).addListener(tMessageReceiver);
            }
        } else {
            lh.addListener(tMessageReceiver);
        }
    }

    @Override
    public void unregisterAll() {
        messageListeners.clear();
    }

    @Override
    public MessageSendFuture sendMessage(GeneratedMessage msg) {
        final MessageSendFuture future;
        if (this.isConnected()) {
            // Frame layout, big-endian: id 7 with a 300-byte payload gives 304 bytes, 00 07 01 2C
            // then the payload.
            int pid = this.mp.getId(msg);
            byte[] ba = msg.toByteArray();
            int size = ba.length;
            ByteBuffer bb = ByteBuffer.allocate(size + 4);
            bb.putShort((short) pid);
            bb.putShort((short) size);
            bb.put(ba);
            bb.flip();
            this.client.addWrite(bb);
            // Both branches return a new MessageSendFuture with no overrides; when disconnected
            // nothing is written.
            future = new MessageSendFuture() {
            };
        } else {
            future = new MessageSendFuture() {
            };
        }
        return future;
    }
}
