package com.ixdero.nat.util;

/**
 * A node of TreeMap.
 */
public class Entry<K, V> {

  K key;

  V value;

  Entry<K, V> left;

  Entry<K, V> right;

  Entry<K, V> parent;

  /**
   * The node's colour flag; a new node starts with false.
   */
  boolean red;

  /**
   * All three links start at nil, the map's sentinel.
   */
  Entry(K key, V value, Entry<K, V> nil) {
    this.key = key;
    this.value = value;
    this.left = nil;
    this.right = nil;
    this.parent = nil;
  }

  public K key() {
    return key;
  }

  public V value() {
    return value;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
