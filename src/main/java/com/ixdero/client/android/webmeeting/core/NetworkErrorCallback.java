/*
 * Callbacks a transport uses to report fatal errors, lost connectivity and reconnection.
 */
package com.ixdero.client.android.webmeeting.core;

public interface NetworkErrorCallback {
    public void fatalNetworkErrorCallback(Exception e);
    public void noNetworkCallback();
    public void networkConnect();
}
