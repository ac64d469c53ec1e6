/*
 * Single callback that ShareAdapter forwards to its meta listener field.
 */
package com.ixdero.nat.logic.share;

public interface MetaListener {

    public void shareStreamNowShowing(int type, int presenter) throws Exception;
}
