package com.ixdero.nat.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of the {@link Callback} interface that will relay the callback events to a provided {@link
 * Callback} instance when the event is not handled.
 *
 * @param <T> the result type
 */
public abstract class CallbackAdapter<T> implements Callback<T> {

  private static final Logger log = Logger.getLogger("CallbackAdapter");

  private final Callback cb;

  /**
   * New instance with a target callback. The callback events will be relayed to the provided callback. This may be
   * {@code null}.
   *
   * @param cb the callback
   */
  public CallbackAdapter(Callback cb) {
    // May be null; handleException then logs instead of relaying.
    this.cb = cb;
  }

  /** New instance with no relayed callback. */
  public CallbackAdapter() {
    this(null);
  }

  /**
   * Only exceptions are relayed; subclasses must still implement handleResult themselves.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  @Override
  public void handleException(Exception r) {
    // Without a target the exception is logged at SEVERE and goes no further.
    if (cb == null) {
      log.log(Level.SEVERE, "unhandled exception", r);
    } else {
      cb.handleException(r);
    }
  }
}
