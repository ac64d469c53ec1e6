package com.ixdero.nat.util;

/**
 * Handler for asynchronous events.
 * <p/>
 * <p>The {@link #handleResult(Object)} method is called when the asynchronous operation completes successfully. If a
 * fatal error occurs during processing the {@link #handleException(Exception)} method will be called.
 * <p/>
 * <p>An asynchronous operation should produce exactly one of either a {@link #handleResult(Object)} or {@link
 * #handleException(Exception)} call.
 *
 * @param <T> the result type
 */
public interface Callback<T> extends ExceptionHandler {

  /**
   * Handles the result of the asynchronous operation.
   *
   * @param result the result of the operation
   */
  void handleResult(T result);
}
