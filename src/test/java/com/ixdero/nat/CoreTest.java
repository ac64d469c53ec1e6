/*
 * Checks the project's own collections and geometry. The custom TreeMap is run against
 * java.util.TreeMap on a seeded random mix of sets and removes. TreeSet is checked in its Multiple
 * and default modes. Composite's visible area is summed per space through the area helper.
 * Rectangle's intersection, union, centering, translation, hashing and edge-keeping scaling are
 * checked.
 */
package com.ixdero.nat;

import com.ixdero.nat.gui.sharecanvas.Composite;
import com.ixdero.nat.gui.sharecanvas.Rectangle;
import com.ixdero.nat.util.Entry;
import com.ixdero.nat.util.TreeMap;
import com.ixdero.nat.util.TreeSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoreTest {

  @Test
  public void treeMapMatchesJavaTreeMap() {
    // A fixed seed repeats the same 2000 operations, and keys below 200 make sets and removes hit
    // existing keys often.
    Random random = new Random(7);
    TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
    java.util.TreeMap<Integer, Integer> expected = new java.util.TreeMap<Integer, Integer>();
    for (int i = 0; i < 2000; i++) {
      int key = random.nextInt(200);
      if (random.nextBoolean()) {
        map.set(key, i);
        expected.put(key, i);
      } else {
        // remove must return what java.util returns: the old value, or null for an absent key.
        assertEquals(expected.remove(key), map.remove(key));
      }
    }
    assertEquals(expected.size(), map.size());
    List<Integer> keys = new ArrayList<Integer>();
    // Iteration must yield ascending keys, compared as a list at the end.
    for (Entry<Integer, Integer> e : map) {
      keys.add(e.key());
      assertEquals(expected.get(e.key()), e.value());
    }
    assertEquals(new ArrayList<Integer>(expected.keySet()), keys);
  }

  @Test
  public void treeSetModes() {
    // Multiple mode keeps duplicates, so both 5s count and iterate next to each other.
    TreeSet<Integer> multiple = new TreeSet<Integer>(TreeMap.Mode.Multiple);
    for (int i : new int[] {5, 1, 5, 3}) {
      multiple.add(i);
    }
    List<Integer> order = new ArrayList<Integer>();
    for (int i : multiple) {
      order.add(i);
    }
    assertEquals(4, multiple.size());
    assertEquals("[1, 3, 5, 5]", order.toString());

    // A default set acts as Single: set on an existing value keeps one copy, and add throws
    // IllegalStateException.
    TreeSet<Integer> single = new TreeSet<Integer>();
    single.set(2);
    single.set(2);
    assertEquals(1, single.size());
    assertTrue(single.contains(2));
    assertFalse(single.contains(3));
    try {
      single.add(4);
      throw new AssertionError("add on a Single set");
    } catch (IllegalStateException expectedError) {
    }
  }

  private static int area(Composite composite, Composite.Space space) {
    int area = 0;
    for (Rectangle r : composite.getRectangles(space)) {
      // Width times height for each returned rectangle, summed.
      area += r.width * r.height;
    }
    return area;
  }

  @Test
  public void compositeVisibleArea() {
    Composite atBase = new Composite(new Rectangle(0, 0, 100, 100));
    atBase.subtract(new Rectangle(10, 10, 30, 30), 0);
    // At z 0 the 30 by 30 hole leaves 10000 - 900 = 9100 in Positive.
    assertEquals(9100, area(atBase, Composite.Space.Positive));

    Composite sameZ = new Composite(new Rectangle(0, 0, 100, 100));
    sameZ.subtract(new Rectangle(10, 10, 30, 30), 1);
    sameZ.subtract(new Rectangle(50, 50, 20, 20), 1);
    assertEquals(10000 - 900 - 400, area(sameZ, Composite.Space.Positive));
    // At z 1 both holes, 900 + 400 = 1300, go to Negative.
    assertEquals(1300, area(sameZ, Composite.Space.Negative));
  }

  @Test
  public void rectangleArithmetic() {
    Rectangle a = new Rectangle(0, 0, 10, 10);
    Rectangle b = new Rectangle(5, 5, 10, 10);
    // Spans 0..10 and 5..15 overlap on 5..10 in each axis.
    assertEquals(new Rectangle(5, 5, 5, 5), a.intersection(b));
    assertTrue(a.intersection(new Rectangle(20, 20, 5, 5)).isEmpty());
    assertEquals(new Rectangle(0, 0, 15, 15), a.union(b));
    // A 10 by 60 box centered in 100 by 100 starts at (100-10)/2 = 45 and (100-60)/2 = 20.
    assertEquals(new Rectangle(45, 20, 10, 60), Rectangle.center(10, 60, 100, 100));
    assertEquals(new Rectangle(7, 5, 10, 10), a.translate(7, 5));
    assertEquals(a.hashCode(), new Rectangle(0, 0, 10, 10).hashCode());
    // neighbours scaled by 2/3 still share their edge: 0..1 and 1..2 become 0..0 and 0..1
    Rectangle left = new Rectangle(0, 0, 1, 1).scaleNoOverlap(3, 3, 2, 2);
    Rectangle right = new Rectangle(1, 0, 1, 1).scaleNoOverlap(3, 3, 2, 2);
    assertEquals(left.x + left.width, right.x);
    // Scaling the whole 3 by 3 area to 2 by 2 fills it exactly.
    assertEquals(new Rectangle(0, 0, 2, 2), new Rectangle(0, 0, 3, 3).scaleNoOverlap(3, 3, 2, 2));
  }
}
