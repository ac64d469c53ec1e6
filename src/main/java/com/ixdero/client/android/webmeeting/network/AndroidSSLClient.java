/*
 * Layers TLS over the TCPClient base with an SSLEngine. The constructor runs the handshake on the
 * socket and returns only when it is done. addWrite encrypts outgoing bytes into records queued on
 * the base write list. onRead, installed as the base reader through getOnRead, decrypts raw
 * buffers from readList into decryptedReadList. The reader given to setOnRead is then notified and
 * drains plaintext with getRead. tmpBuffer, tmpStream and frontRead are shared across onRead calls
 * without a lock.
 */
package com.ixdero.client.android.webmeeting.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.teldevia.Client;
import org.teldevia.TCPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSSLClient extends TCPClient implements Client.Reader {
    static Logger log = LoggerFactory.getLogger(AndroidSSLClient.class);
    /**
     * Downstream reader told about new plaintext; readerLock keeps setOnRead from swapping it
     * during a notification.
     */
    private volatile Client.Reader setReader;
    private final Object readerLock = new Object();
    private ByteBuffer tmpBuffer, writeBuffer;
    private final SSLEngine ssle;
    private byte[] frontRead = new byte[0];
    private ByteArrayOutputStream tmpStream = new ByteArrayOutputStream(65536);
    private Deque<ByteBuffer> decryptedReadList = new ArrayDeque<ByteBuffer>();
    /**
     * Bytes of plaintext waiting in decryptedReadList, compared with maxBufferSize in getRead.
     */
    private AtomicInteger decryptedReadBuffer = new AtomicInteger();
    public AndroidSSLClient(String host, int port, SSLEngine ssle) throws IOException {
        super(host, port);
        // Failures from the handshake, including engine runtime errors, come out as one
        // IOException.
        try {
            this.clientType = "SSL";
            this.ssle = ssle;
            doHandshake();
        } catch (Exception e) {
            throw new IOException("Problems connecting SSL Client", e);
        }
    }

    /**
     * Reads what the socket has into peerNetData after any bytes kept from the last pass, unwraps,
     * then compacts so a partial record stays at the front for the next call. BUFFER_UNDERFLOW is
     * accepted because it only means more network bytes are needed; end of stream or any other
     * status aborts the handshake.
     */
    private HandshakeStatus sslHandshakeDounwrap(ByteBuffer peerNetData) throws IOException {
        ByteBuffer peerAppData = ByteBuffer.allocate(ssle.getSession().getApplicationBufferSize());
        if (this.socket.read(peerNetData) < 0) {
            throw new SSLHandshakeException("Problems SSL HandShake");
        }
        peerNetData.flip();
        SSLEngineResult res = ssle.unwrap(peerNetData, peerAppData);
        peerNetData.compact();
        HandshakeStatus hs = res.getHandshakeStatus();
        if (res.getStatus() != Status.OK && res.getStatus() != Status.BUFFER_UNDERFLOW) {
            throw new SSLHandshakeException("Problems SSL HandShake:" + res.getStatus());
        }
        return hs;
    }

    /**
     * myAppData is empty, so wrap produces only handshake messages; the write loops because one
     * socket write may send just part of the packet.
     */
    private HandshakeStatus sslHandshakeDowrap(ByteBuffer myAppData) throws IOException {
        ByteBuffer myNetData = ByteBuffer.allocate(ssle.getSession().getPacketBufferSize());
        myNetData.clear();
        SSLEngineResult res = ssle.wrap(myAppData, myNetData);
        HandshakeStatus hs = res.getHandshakeStatus();
        if (res.getStatus() != Status.OK) {
            throw new SSLHandshakeException("Problems SSL HandShake:" + res.getStatus());
        }
        myNetData.flip();
        while (myNetData.hasRemaining()) {
            if (this.socket.write(myNetData) < 0) {
                throw new SSLHandshakeException("Problems SSL HandShake");
            }
        }
        return hs;
    }

    /**
     * The application buffer is twice the session size because it becomes tmpBuffer for every
     * unwrap in onRead once the handshake ends.
     */
    private void doHandshake() throws IOException {
        ByteBuffer myAppData = ByteBuffer.allocate(ssle.getSession().getApplicationBufferSize() * 2);
        ByteBuffer peerNetData = ByteBuffer.allocate(ssle.getSession().getPacketBufferSize());
        // No application data goes out during the handshake.
        myAppData.limit(0);
        ssle.beginHandshake();
        HandshakeStatus hs = ssle.getHandshakeStatus();
        Selector select = Selector.open();
        // Read and write interest are both registered so select() returns as soon as the socket
        // can do either. Each pass may run unwrap, wrap and delegated tasks in that order.
        this.socket.register(select, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

        while (hs != HandshakeStatus.FINISHED && hs != HandshakeStatus.NOT_HANDSHAKING) {
            select.select();
            if (hs == HandshakeStatus.NEED_UNWRAP) {
                hs = sslHandshakeDounwrap(peerNetData);
            }
            if (hs == HandshakeStatus.NEED_WRAP) {
                hs = sslHandshakeDowrap(myAppData);
            }
            if (hs == HandshakeStatus.NEED_TASK) {
                processTasks();
                hs = ssle.getHandshakeStatus();
            }

        }
        select.close();
        tmpBuffer = myAppData;
        tmpBuffer.clear();
    }

    /**
     * Runs every delegated task on the calling thread until the engine has none left, which the
     * status needs before it can move past NEED_TASK.
     */
    private void processTasks() {
        Runnable r = ssle.getDelegatedTask();
        while (r != null) {
            r.run();
            r = ssle.getDelegatedTask();
        }
    }

    /**
     * A fresh buffer of three packet sizes is made once fewer than two packet sizes remain. For
     * example, with a packet size of 1000, a 3000-byte buffer survives one 1000-byte record (2000
     * left) and is replaced after the second (1000 left). Old buffers are never rewritten, so
     * queued slices keep their bytes.
     */
    private ByteBuffer getAppWriteBuffer() {
        if (writeBuffer == null || writeBuffer.remaining() < ssle.getSession().getPacketBufferSize() * 2) {
            writeBuffer = ByteBuffer.allocate(ssle.getSession().getPacketBufferSize() * 3);
        }
        return writeBuffer;
    }

    @Override
    public void addWrite(ByteBuffer buffer) {
        if (!this.isClosed() && buffer.hasRemaining()) {
            synchronized (this.writeList) {
                ByteBuffer tmpBB, bb;
                ByteBuffer oldBB = buffer.duplicate();
                while (oldBB.remaining() > 0) {
                    bb = getAppWriteBuffer();
                    try {
                        tmpBB = bb.duplicate();
                        SSLEngineResult res = ssle.wrap(oldBB, bb);
                        // The duplicate is limited to exactly the bytes this wrap wrote, so the
                        // next wrap into the same writeBuffer appends after it.
                        tmpBB.limit(bb.position());
                        super.addWrite(tmpBB);
                        if (res.getStatus() == SSLEngineResult.Status.CLOSED) {
                            this.close();
                            return;
                        }
                    } catch (Exception e) {
                        // On an exception encryption stops and the rest of the input is not sent.
                        return;
                    }
                }
            }

        }
    }

    @Override
    public ByteBuffer getRead() {
        ByteBuffer bb;
        synchronized (decryptedReadList) {
            if (decryptedReadList.isEmpty()) {
                return null;
            } else {
                bb = decryptedReadList.poll();
                // Re-adds this client to the executer's readers when draining crosses from above
                // maxBufferSize to at or below it; e.g. max 100, pending 120, polled 30 leaves 90,
                // so reading resumes.
                if (maxBufferSize < decryptedReadBuffer.get() && maxBufferSize >= decryptedReadBuffer.get() - bb.remaining()) {
                    this.socketEx.addReader(this);
                }
                decryptedReadBuffer.addAndGet(-bb.remaining());
            }
        }
        return bb;
    }

    @Override
    public Client.Reader getOnRead() {
        return this;
    }

    @Override
    public void setOnRead(Client.Reader r) {
        synchronized (readerLock) {
            this.setReader = r;
        }
    }

    @Override
    public int getReadBufferSize() {
        // Counts decrypted bytes, matching what getRead hands out.
        return this.decryptedReadBuffer.get();
    }

    @Override
    public void onRead(Client client) {
        ByteBuffer bb;
        ByteBuffer current;
        synchronized (this.readList) {
            if (readList.isEmpty()) {
                return;
            } else {
                current = this.readList.poll();
                // Raw byte count drops as soon as the buffer leaves readList, before decryption.
                this.readBufferSize.addAndGet(-current.remaining());
            }
        }
        // Prepend any partial SSL record left over from the previous read
        if (this.frontRead.length > 0) {
            // Example: 3 leftover bytes plus 100 new ones give a 103-byte buffer, flipped for
            // reading.
            bb = ByteBuffer.allocate(this.frontRead.length + current.remaining());
            bb.put(this.frontRead);
            this.frontRead = new byte[0];
            bb.put(current);
            bb.flip();
        } else {
            bb = current;
        }
        int size = 0;
        try {
            // Plaintext from every record in this batch collects here so a single buffer is
            // queued.
            tmpStream.reset();
            SSLEngineResult res;
            int closedLoop = 0;
            do {
                if (!bb.hasRemaining()) {
                    break;
                }
                tmpBuffer.clear();
                // unwrap decrypts at most one record per call, hence the loop.
                res = ssle.unwrap(bb, tmpBuffer);
                tmpBuffer.flip();
                size += tmpBuffer.remaining();
                tmpStream.write(this.tmpBuffer.array(), 0, this.tmpBuffer.remaining());
                if (res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // Underflow means the rest of bb is an incomplete record; moving it to
                    // frontRead lets the next onRead finish it.
                    this.frontRead = new byte[bb.remaining()];
                    bb.get(this.frontRead);
                    break;
                } else if (res.getStatus() == SSLEngineResult.Status.CLOSED) {
                    // CLOSED results are counted, and the loop stops once more than 100 have been
                    // seen.
                    closedLoop++;
                    if (closedLoop >= 500) {
                        log.error("Odd Condition, SSL data left but closed??? datasize:" + bb.remaining());
                        this.close();
                        return;
                    }
                }
            } while (closedLoop <= 100);
        } catch (SSLException e) {
            // A decrypt failure closes the client and queues nothing from this batch.
            log.error("Could not decrypt SSL data, closing", e);
            try {
                this.close();
            } catch (IOException ignore) {
            }
            return;
        } catch (IOException e) {

        }
        // Reads that produce only handshake traffic or a partial record queue nothing and notify
        // no one.
        if (size > 0) {
            ByteBuffer send = ByteBuffer.wrap(this.tmpStream.toByteArray());
            synchronized (decryptedReadList) {
                decryptedReadBuffer.getAndAdd(send.remaining());
                decryptedReadList.add(send);
            }
            synchronized (this.readerLock) {
                if (this.setReader != null) {
                    this.setReader.onRead(this);
                }
            }
        }
    }

}
