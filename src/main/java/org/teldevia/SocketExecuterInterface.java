/*
 * Lets a client ask its executer to resume reading its channel.
 */
package org.teldevia;

public interface SocketExecuterInterface {
    public void addReader(Client client);
}
