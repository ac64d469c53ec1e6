/*
 * Keeps each element as both key and value of a TreeMap, so membership, size and order come from
 * the map. The mode chosen at construction decides whether set or add is the insert to use.
 */
package com.ixdero.nat.util;

/**
 * Non synchronized ordered set over TreeMap; a Multiple-mode set keeps and counts duplicates.
 */
public class TreeSet<T> implements Iterable<T> {

  private final TreeMap<T, T> map;

  public TreeSet(TreeMap.Mode mode) {
    this.map = new TreeMap<T, T>(mode);
  }

  public TreeSet() {
    this(TreeMap.Mode.Single);
  }

  /** Single mode only. */
  public void set(T element) {
    map.set(element, element);
  }

  /** Multiple mode only. */
  public void add(T element) {
    map.add(element, element);
  }

  public boolean contains(T element) {
    return map.containsKey(element);
  }

  public void clear() {
    map.clear();
  }

  public int size() {
    return map.size();
  }

  @Override
  public java.util.Iterator<T> iterator() {
    final TreeMap.Iterator<T, T> i = map.iterator();
    // Wraps the map's iterator to yield only keys; remove goes to that same map iterator, so it
    // drops the element from the set.
    return new java.util.Iterator<T>() {

      @Override
      public boolean hasNext() {
        return i.hasNext();
      }

      @Override
      public T next() {
        return i.next().key;
      }

      @Override
      public void remove() {
        i.remove();
      }
    };
  }
}
