/*
 * Declares no methods; ShareListener extends it and ShareAdapter stores one.
 */
package com.ixdero.nat.logic.share;

public interface VideoListener {
}
