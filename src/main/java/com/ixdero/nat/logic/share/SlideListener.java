/*
 * Two Resource callbacks, both forwarded by ShareAdapter to its slide listener.
 */
package com.ixdero.nat.logic.share;

import com.ixdero.shared.xmlrpc.Resource;

public interface SlideListener {
    public void shareStreamPushResource(Resource slide) throws Exception;
    public void shareStreamPrefetch(Resource slide) throws Exception;
}
