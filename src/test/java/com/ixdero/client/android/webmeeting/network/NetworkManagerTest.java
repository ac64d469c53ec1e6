/*
 * Runs NetworkManager and AndroidSSLClient against a real TLS server socket on loopback, using
 * Conscrypt as the provider. setUp builds that server from a PKCS12 key store, and tearDown closes
 * the manager, when one was made, before the server. connect() wires a manager to the test's
 * queue, accepts its socket and checks the five preamble bytes it writes first. The first two
 * tests then talk in frames: a type id short, a body length short, then the protobuf body,
 * sometimes preceded by a preamble. The third test drives AndroidSSLClient directly on a
 * SocketExecuter to check its read buffer cap.
 */
package com.ixdero.client.android.webmeeting.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.ixdero.messaging.MetaProtocol;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.teldevia.SocketExecuter;
import org.threadly.concurrent.SingleThreadScheduler;

public class NetworkManagerTest {
    /**
     * Five bytes the client must write first. Frames written to the client may also begin with
     * them, whole or split across writes.
     */
    private static final byte[] MAGIC = {0x42, 0, 0, 0, 0};
    /**
     * Filled by the manager's delivery callback registered in connect; nextName takes from it in
     * arrival order.
     */
    private final BlockingQueue<FileDescriptorProto> received = new LinkedBlockingQueue<FileDescriptorProto>();
    private SSLServerSocket server;
    private NetworkManager nm;
    private DataInputStream in;
    private OutputStream out;

    @Before
    public void setUp() throws Exception {
        // TLS comes from Conscrypt, as on Android and under Robolectric.
        java.security.Security.insertProviderAt(org.conscrypt.Conscrypt.newProvider(), 1);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Both the key store path, relative to the working directory, and the password are fixed
        // values.
        ks.load(new FileInputStream("stubs/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the platform defaults; the
        // server only needs its key.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which connect reads back with getLocalPort; the
        // backlog is 1 and only loopback is bound.
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        // The SSL client test never calls connect, so nm is still null there.
        if (nm != null) {
            nm.close();
        }
        server.close();
    }

    private void connect() throws Exception {
        // Type id 1 for FileDescriptorProto is the id frame() writes, and Runnable::run as
        // executor hands each message over on the calling thread.
        nm = new NetworkManager(new MetaProtocol(Collections.<Class, Integer>singletonMap(FileDescriptorProto.class, 1)), Runnable::run);
        nm.setHost("127.0.0.1");
        nm.setPort(server.getLocalPort());
        nm.register(received::add, FileDescriptorProto.class);
        Future<Boolean> connected = nm.connect();
        // No explicit server handshake is needed: an SSLSocket starts it on its first read, here
        // readFully.
        Socket s = server.accept();
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        byte[] magic = new byte[5];
        in.readFully(magic);
        assertArrayEquals(MAGIC, magic);
        // The future is checked only after the preamble arrived, with a five second limit.
        assertTrue(connected.get(5, TimeUnit.SECONDS));
    }

    /**
     * Layout: head bytes, then type id 1 and the body length as big-endian shorts, then the body.
     * For name "ab" the body is 4 bytes (tag, length, two chars), so frame(new byte[0], "ab") is 8
     * bytes.
     */
    private static byte[] frame(byte[] head, String name) {
        byte[] body = FileDescriptorProto.newBuilder().setName(name).build().toByteArray();
        return ByteBuffer.allocate(head.length + 4 + body.length).put(head).putShort((short) 1).putShort((short) body.length).put(body).array();
    }

    private String nextName() throws InterruptedException {
        // When nothing arrives in five seconds poll returns null and the call throws
        // NullPointerException, failing the test.
        return received.poll(5, TimeUnit.SECONDS).getName();
    }

    @Test
    public void exchangesFramesOverTls() throws Exception {
        connect();
        nm.sendMessage(FileDescriptorProto.newBuilder().setName("hello").build());
        // The preamble was consumed in connect, so the client's frame starts straight with type id
        // 1.
        assertEquals(1, in.readUnsignedShort());
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        assertEquals("hello", FileDescriptorProto.parseFrom(body).getName());

        out.write(frame(MAGIC, "with preamble"));
        assertEquals("with preamble", nextName());
        // A 60000-char name gives a 60004-byte body (one tag byte, a three-byte length varint, the
        // text). That is above Short.MAX_VALUE, so the length short must be read as unsigned, and
        // it spans several TLS records of at most 16384 bytes each.
        char[] big = new char[60000];
        Arrays.fill(big, 'x');
        out.write(frame(new byte[0], new String(big)));
        assertEquals(new String(big), nextName());
    }

    @Test
    public void waitsForWholePreamble() throws Exception {
        connect();
        // Only four of the five preamble bytes go out, and the pause lets them arrive alone. The
        // frame's one-byte zero head then supplies the fifth, which in MAGIC is also zero, so the
        // manager must wait for a whole preamble before reading a frame.
        out.write(MAGIC, 0, 4);
        Thread.sleep(100);
        out.write(frame(new byte[1], "after preamble"));
        assertEquals("after preamble", nextName());
    }

    @Test
    public void sslClientResumesReadingOnceDrainedAndClosesOnACorruptRecord() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, null);
        final SSLEngine engine = ctx.createSSLEngine();
        engine.setUseClientMode(true);
        ExecutorService peer = Executors.newSingleThreadExecutor();
        // The client is built on the peer thread so the test thread can accept and run the server
        // side of the handshake meanwhile.
        Future<AndroidSSLClient> made = peer.submit(() -> new AndroidSSLClient("127.0.0.1", server.getLocalPort(), engine));
        final SSLSocket s = (SSLSocket) server.accept();
        s.startHandshake();
        AndroidSSLClient client = made.get(5, TimeUnit.SECONDS);
        // An empty handler leaves the bytes in the client's read buffer, so its size can be
        // watched.
        client.setOnRead(c -> { });
        SocketExecuter se = new SocketExecuter(new SingleThreadScheduler(true));
        se.start();
        se.addClient(client);
        // Sixteen times the cap: if the client never stopped reading, its buffer would grow far
        // past the limit.
        final byte[] data = new byte[16 * client.getMaxBufferSize()];
        peer.submit(() -> {
            s.getOutputStream().write(data);
            return null;
        });
        long end = System.currentTimeMillis() + 5000;
        // Waits until the buffer first exceeds the cap or the shared five second deadline passes,
        // then a further 100 ms, and expects the buffer still to hold less than everything sent.
        while (client.getReadBufferSize() <= client.getMaxBufferSize() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        assertTrue(client.getReadBufferSize() < data.length);
        int total = data.length;
        // Draining with getRead must let the client resume reading until all bytes arrive; a null
        // buffer counts as zero.
        while (total > 0 && System.currentTimeMillis() < end) {
            ByteBuffer bb = client.getRead();
            total -= bb == null ? 0 : bb.remaining();
        }
        assertEquals(0, total);
        // Arrays.copyOf pads the five given bytes with 32 zeros to 37; fed through onRead this
        // record is expected to close the client.
        client.addRead(ByteBuffer.wrap(Arrays.copyOf(new byte[] {23, 3, 3, 0, 32}, 37)));
        client.onRead(client);
        assertTrue(client.isClosed());
    }
}
