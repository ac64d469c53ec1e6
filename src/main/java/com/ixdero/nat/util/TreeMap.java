/*
 * Keeps key/value entries in a red-black tree ordered by the comparator. One sentinel entry stands
 * in for every missing child and for the root's parent, so links are never null. In Single mode
 * set() puts a new entry in the place of an existing entry with an equal key; in Multiple mode
 * add() inserts equal keys after the existing ones, so they iterate in insertion order. remove(K)
 * deletes every entry with an equal key, and the Iterator walks successor links and can delete the
 * entry it last returned.
 */
package com.ixdero.nat.util;

import java.util.Comparator;

/**
 * Non synchronized red-black tree map ordered by a comparator on the key.
 */
public class TreeMap<K, V> implements Iterable<Entry<K, V>> {

  /**
   * Shared end marker: find returns it for a missing key, first and last return it on an empty
   * map, and removal may write its parent link while rebalancing.
   */
  private final Entry sentinal = new Entry<K, V>(null, null, null);

  private Entry<K, V> root = sentinal;

  private final Comparator<K> comparator;

  private final Mode mode;

  private int size;

  public TreeMap(Comparator<K> comparator, Mode mode) {
    this.comparator = comparator;
    this.mode = mode;
    // The self-links let any walk that steps off the sentinel stay on it; first() and last() on an
    // empty map rely on this.
    this.sentinal.parent = sentinal;
    this.sentinal.left = sentinal;
    this.sentinal.right = sentinal;
  }

  public TreeMap(Mode mode) {
    // Uses the keys' natural ordering; a key that is not Comparable fails with ClassCastException
    // at its first comparison.
    this(new Comparator<K>() {

      @Override
      @SuppressWarnings({"unchecked"})
      public int compare(K k1, K k2) {
        return ((Comparable<K>) k1).compareTo(k2);
      }
    }, mode);
  }

  public TreeMap() {
    this(Mode.Single);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("{ ");
    for (Iterator<K, V> i = iterator(); i.hasNext(); ) {
      b.append(i.next());
      if (i.hasNext()) {
        b.append(", ");
      }
    }
    b.append(" }");
    return b.toString();
  }

  public void clear() {
    root = sentinal;
    size = 0;
  }

  public int size() {
    return size;
  }

  public void add(K key, V value) {
    // add is only for Multiple mode and set only for Single mode; the wrong call throws
    // IllegalStateException.
    if (mode != Mode.Multiple) {
      throw new IllegalStateException();
    }
    add(new Entry<K, V>(key, value, sentinal), mode);
  }

  public void set(K key, V value) {
    if (mode != Mode.Single) {
      throw new IllegalStateException();
    }
    add(new Entry<K, V>(key, value, sentinal), mode);
  }

  public V get(K key) {
    Entry<K, V> n = find(key);
    // Null means either an absent key or a key mapped to null; in Multiple mode this is the equal
    // entry met first on the path down from the root.
    return n == sentinal ? null : n.value;
  }

  public V remove(K key) {
    Entry<K, V> n = find(key);
    if (n == sentinal) {
      return null;
    }
    // find may land on any entry of a run of equal keys, so step back to the first one; the loop
    // below then walks forward through the run and returns that first entry's value.
    for (Entry<K, V> p = predecessor(n); p != sentinal && comparator.compare(key, p.key) == 0; p = predecessor(n)) {
      n = p;
    }
    V value = n.value;
    Entry<K, V> t;
    do {
      t = n;
      // Taken before the removal while t's links still lead to it; when t has at most one child
      // the successor stays a separate node and is used unchanged.
      n = successor(t);
      // the successor's contents were moved into t, so t is the next entry
      if (n == remove(t)) {
        n = t;
      }
    }
    while (n != sentinal && comparator.compare(key, n.key) == 0);
    return value;
  }

  public boolean containsKey(K key) {
    return find(key) != sentinal;
  }

  public Entry<K, V> first() {
    Entry<K, V> n = root;
    while (n.left != sentinal) {
      n = n.left;
    }
    return n;
  }

  public Entry<K, V> last() {
    Entry<K, V> n = root;
    while (n.right != sentinal) {
      n = n.right;
    }
    return n;
  }

  @Override
  public Iterator<K, V> iterator() {
    // Starts at the smallest entry with the sentinel as previous, so remove() before the first
    // next() does nothing.
    return new Iterator<K, V>(this, first(), sentinal);
  }

  public Iterator<K, V> iterator(Iterator start) {
    // Resumes at another iterator's position; remove() on the new iterator deletes the entry the
    // given one last returned.
    return new Iterator<K, V>(this, start.next, start.previous);
  }

  /** BST search */
  private Entry<K, V> find(K key) {

    Entry<K, V> n = root;
    while (n != sentinal) {
      int d = comparator.compare(key, n.key);
      if (d < 0) {
        n = n.left;
      } else if (d > 0) {
        n = n.right;
      } else {
        return n;
      }
    }
    return n;
  }

  /** BST predecessor node. */
  private Entry<K, V> predecessor(Entry<K, V> n) {

    if (n.left != sentinal) {
      n = n.left;
      while (n.right != sentinal) {
        n = n.right;
      }
      return n;
    } else {
      // With no left subtree, climb while n is a left child; the parent reached is the nearest
      // earlier entry, or the sentinel when n is the first entry.
      while (n.parent != sentinal) {
        if (n == n.parent.left) {
          n = n.parent;
        } else {
          break;
        }
      }
      return n.parent;
    }
  }

  /** BST successor node. */
  private Entry<K, V> successor(Entry<K, V> n) {

    if (n.right != sentinal) {
      n = n.right;
      while (n.left != sentinal) {
        n = n.left;
      }
      return n;
    } else {
      // Mirror of the predecessor walk: climb while n is a right child; the sentinel means n is
      // the last entry.
      while (n.parent != sentinal) {
        if (n == n.parent.right) {
          n = n.parent;
        } else {
          break;
        }
      }
      return n.parent;
    }
  }

  /** Red-black tree insert. */
  private void add(Entry<K, V> node, Mode mode) {

    // Equal keys in Multiple mode descend right, so the new entry lands after every entry with the
    // same key; with 5 already present, a second 5 becomes its successor.
    if (root != sentinal) {

      Entry<K, V> n = root;
      while (n != sentinal) {
        int d = comparator.compare(node.key, n.key);
        if (d < 0) {
          if (n.left != sentinal) {
            n = n.left;
          } else {
            n.left = node;
            node.parent = n;
            break;
          }
        } else if (d > 0) {
          if (n.right != sentinal) {
            n = n.right;
          } else {
            n.right = node;
            node.parent = n;
            break;
          }
        } else {
          // The new entry takes n's links and colour, so the shape and balance stay as they were
          // and size is unchanged.
          if (mode == Mode.Single) {
            node.left = n.left;
            node.right = n.right;
            node.parent = n.parent;
            node.red = n.red;

            if (n.left != sentinal) {
              n.left.parent = node;
            }
            if (n.right != sentinal) {
              n.right.parent = node;
            }
            if (n.parent != sentinal) {
              if (n.parent.left == n) {
                n.parent.left = node;
              } else {
                n.parent.right = node;
              }
            } else {
              root = node;
            }

            // The replaced entry is detached, so an Entry obtained earlier for this key is no
            // longer part of the map.
            n.left = sentinal;
            n.right = sentinal;
            n.parent = sentinal;
            return;
          } else {
            if (n.right != sentinal) {
              n = n.right;
            } else {
              n.right = node;
              node.parent = n;
              break;
            }
          }
        }
      }

      ++size;
      n = node;
      // A new node starts red. Since the root is black, a red parent is never the root, so
      // parent.parent is always a real node.
      n.red = true;
      while (n != root && n.parent.red) {
        Entry<K, V> parent = n.parent;
        if (parent == parent.parent.left) {
          // Red uncle: recolour and continue two levels up. The uncle may be the sentinel, which
          // this test needs to read as black.
          if (parent.parent.right.red) {
            parent.red = false;
            parent.parent.right.red = false;
            parent.parent.red = true;
            n = parent.parent;
          } else {
            // Inner child: rotate it to the outer side first; leftRotate returns the lifted node,
            // which is now n's parent.
            if (n == parent.right) {
              n = parent;
              parent = leftRotate(n);
            }
            parent.red = false;
            parent.parent.red = true;
            rightRotate(parent.parent);
          }
        } else {
          if (parent.parent.left.red) {
            parent.red = false;
            parent.parent.left.red = false;
            parent.parent.red = true;
            n = parent.parent;
          } else {
            if (n == parent.left) {
              n = parent;
              parent = rightRotate(n);
            }
            parent.red = false;
            parent.parent.red = true;
            leftRotate(parent.parent);
          }
        }
      }
      // The red-uncle case can leave the root red.
      root.red = false;
    } else {
      node.red = false;
      root = node;
      size = 1;
    }
  }

  /** Red-black tree remove. Returns the node that was unlinked from the tree. */
  private Entry<K, V> remove(Entry<K, V> n) {

    // Each call unlinks exactly one node.
    --size;

    // A node with two children is not unlinked; its successor, which has no left child, is, and
    // its key and value move into n. So at most one child is spliced in.
    Entry<K, V> dead = n.left != sentinal && n.right != sentinal ? successor(n) : n;
    Entry<K, V> child = dead.left != sentinal ? dead.left : dead.right;

    // Set even when child is the sentinel, so the fix-up loop can reach the removed node's parent
    // through child.parent.
    child.parent = dead.parent;
    if (dead.parent == sentinal) {
      root = child;
    } else if (dead == dead.parent.left) {
      dead.parent.left = child;
    } else {
      dead.parent.right = child;
    }
    if (dead != n) {
      n.key = dead.key;
      n.value = dead.value;
    }

    // Removing a red node keeps black heights; removing a black one leaves child with an extra
    // black that the loop pushes up or ends by rotation.
    if (!dead.red) {
      while (child != root && !child.red) {
        if (child == child.parent.left) {
          Entry<K, V> p = child.parent.right;
          if (p.red) {
            p.red = false;
            child.parent.red = true;
            leftRotate(child.parent);
            p = child.parent.right;
          }
          // Both nephews black: colour the sibling red and move the extra black up to the parent.
          if (!p.left.red && !p.right.red) {
            p.red = true;
            child = child.parent;
          } else {
            if (!p.right.red) {
              p.left.red = false;
              p.red = true;
              rightRotate(p);
              p = child.parent.right;
            }
            // Sibling takes the parent's colour, parent and far nephew turn black, and rotating
            // the parent absorbs the extra black; setting child to root ends the loop.
            p.red = child.parent.red;
            child.parent.red = false;
            p.right.red = false;
            leftRotate(child.parent);
            child = root;
          }
        } else {
          // Mirror of the branch above with left and right swapped.
          Entry<K, V> p = child.parent.left;
          if (p.red) {
            p.red = false;
            child.parent.red = true;
            rightRotate(child.parent);
            p = child.parent.left;
          }
          if (!p.right.red && !p.left.red) {
            p.red = true;
            child = child.parent;
          } else {
            if (!p.left.red) {
              p.right.red = false;
              p.red = true;
              leftRotate(p);
              p = child.parent.left;
            }
            p.red = child.parent.red;
            child.parent.red = false;
            p.left.red = false;
            rightRotate(child.parent);
            child = root;
          }
        }
      }
      child.red = false;
    }
    return dead;
  }

  /**
   * Lifts n's right child into n's place and returns it; the in-order order of entries is
   * unchanged.
   */
  private Entry<K, V> leftRotate(Entry<K, V> n) {

    Entry<K, V> m = n.right;

    n.right = m.left;
    if (m.left != sentinal) {
      m.left.parent = n;
    }
    m.parent = n.parent;
    if (n.parent == sentinal) {
      root = m;
    } else if (n == n.parent.left) {
      n.parent.left = m;
    } else {
      n.parent.right = m;
    }
    m.left = n;
    n.parent = m;

    return m;
  }

  private Entry<K, V> rightRotate(Entry<K, V> n) {

    Entry<K, V> m = n.left;

    n.left = m.right;
    if (m.right != sentinal) {
      m.right.parent = n;
    }
    m.parent = n.parent;
    if (n.parent == sentinal) {
      root = m;
    } else if (n == n.parent.right) {
      n.parent.right = m;
    } else {
      n.parent.left = m;
    }
    m.right = n;
    n.parent = m;

    return m;
  }

  /**
   * Mode.
   */
  public static enum Mode {
    /** Allow at most one entry per key. */
    Single,
    /** Allow multiple entries per key. */
    Multiple
  }

  /** Special map iterator with removal capability. */
  public static class Iterator<K, V> implements java.util.Iterator<Entry<K, V>> {

    private final TreeMap<K, V> map;

    private Entry<K, V> next;

    /**
     * Entry last returned, or the sentinel before the first next() or after remove(), so remove()
     * acts at most once per next().
     */
    private Entry<K, V> previous;

    private Iterator(TreeMap<K, V> map, Entry<K, V> next, Entry<K, V> previous) {

      this.map = map;
      this.next = next;
      this.previous = previous;
    }

    @Override
    public boolean hasNext() {
      return next != map.sentinal;
    }

    @Override
    public Entry<K, V> next() {

      // At the end this returns the sentinel rather than throwing NoSuchElementException.
      previous = next;
      if (next != map.sentinal) {
        next = map.successor(next);
      }
      return previous;
    }

    @Override
    public void remove() {

      if (previous != map.sentinal) {
        // the next entry's contents were moved into previous, so previous is the next entry
        if (next == map.remove(previous)) {
          next = previous;
        }
        previous = map.sentinal;
      }
    }
  }
}
