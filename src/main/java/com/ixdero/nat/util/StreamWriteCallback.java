/*
 * Abstract base that holds only a public stop flag and declares no methods.
 */
package com.ixdero.nat.util;

public abstract class StreamWriteCallback {

  public boolean stop;

  public StreamWriteCallback() {
  }
}
