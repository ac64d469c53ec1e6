/*
 * Declares a server by the SelectableChannel it exposes through getSocket.
 */
package org.teldevia;

import java.nio.channels.SelectableChannel;

public interface Server {

    public SelectableChannel getSocket();
}
