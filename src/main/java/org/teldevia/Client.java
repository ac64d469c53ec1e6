/*
 * Declares a connection over a SelectableChannel that has read and write buffers with size limits,
 * a Reader callback for incoming data, a Closer callback type, a client name and an attached
 * SocketExecuterInterface.
 */
package org.teldevia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

public interface Client {
    public static interface Reader {
        public void onRead(Client client);
    }

    public static interface Closer {
        public void onClose(Client client);
    }

    public int getMaxBufferSize();

    public int getReadBufferSize();

    public int getWriteBufferSize();

    public void addRead(ByteBuffer buffer);

    public void reduceWrite(int amount);

    public ByteBuffer getRead();

    public ByteBuffer getWrite();

    public Client.Reader getOnRead();

    public void close() throws IOException;

    public void setSocketExecuter(SocketExecuterInterface se);

    public String getClientName();

    public SelectableChannel getChannel();

}
