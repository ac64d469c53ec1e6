package com.ixdero.nat.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {

  /** A mutable list of the given items. */
  @SafeVarargs
  public static <T> List<T> list(T... items) {
    // Copied into an ArrayList because Arrays.asList alone is fixed-size and writes through to the
    // array.
    return new ArrayList<T>(Arrays.asList(items));
  }

  /** A new list of head followed by tail. */
  public static <T> List<T> cons(T head, List<T> tail) {
    // Sized up front, so neither add has to grow the list.
    List<T> list = new ArrayList<T>(tail.size() + 1);
    list.add(head);
    list.addAll(tail);
    return list;
  }

  public static void expect(boolean condition) {
    if (!condition) {
      throw new IllegalStateException("Unexpected state");
    }
  }

  public static void unexpected(Object value) {
    throw new IllegalStateException("Unexpected value: " + value);
  }
}
