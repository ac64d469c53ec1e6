package com.ixdero.nat.util;

/** Interface listing exception event handler methods. */
public interface ExceptionHandler {

  /**
   * Called when a fatal error occurs that prevents the operation from completing.
   *
   * @param r the fatal error
   */
  void handleException(Exception r);
}
