package com.ixdero.nat.util;

/**
 * Factory for building instances of type {@code T}.
 *
 * @param <T> the factory result type
 */
public interface Factory<T> {

  /**
   * Returns a new or reused instance of type T on each call.
   */
  T make();
}
