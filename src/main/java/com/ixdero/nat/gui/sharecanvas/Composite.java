/*
 * Builds a rectilinear area from a base rectangle plus layered rectangles that either add to it or
 * cut from it, then splits the result back into rectangles. contribute clips each rectangle to the
 * base and records its y values in hEdges, and an opening and a closing vertical edge tagged with
 * its z layer and sign in vEdges. getRectangles sweeps the bands between consecutive y values,
 * letting the highest covering layer decide each point's sign.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.util.Entry;
import com.ixdero.nat.util.TreeMap;
import com.ixdero.nat.util.TreeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes rectilinear areas, by adding and subtracting rectangles.
 */
public class Composite {
		
	private final Rectangle base;
	/**
	 * Multiset of y values, two per contributed rectangle; consecutive values bound the bands the
	 * sweep walks.
	 */
	private final TreeSet<Integer> hEdges;
	/**
	 * Vertical edges keyed by x; the sweep relies on reading them in ascending x.
	 */
	private final TreeMap<Integer,Edge> vEdges;
	
	public Composite(Rectangle base) {
		this.base = base;
		this.hEdges = new TreeSet<Integer>(TreeMap.Mode.Multiple);
		this.vEdges = new TreeMap<Integer,Edge>(TreeMap.Mode.Multiple);
		// The base is layer 0 and positive, so its edges bracket every band.
		add(base,0);
	}
	
	/**
	 * Add to the areas of the composite.
	 */
	public final void add(Rectangle r,int z) {
		contribute(r,z,Space.Positive);
	}
	
	/**
	 * Subtract from the areas of the composite.
	 */
	public final void subtract(Rectangle r,int z) {
		contribute(r,z,Space.Negative);
	}
	
	public List<Rectangle> getRectangles(Space space) {
		final List<Rectangle> list = new ArrayList<Rectangle>();
		// Two y values means only the base was contributed, since every other kept contribution
		// adds two more.
		if (hEdges.size() == 2) {
			if (space == Space.Positive) {
				// cheap test for single rectangle
				list.add(base);
			}
		} else {
			final TreeMap<Integer,Space> spaceMap = new TreeMap<Integer,Space>();
			int topBoundary = base.y;
			for (final int bottom : hEdges) {
				final int height = bottom -topBoundary;
				if (height > 0) {
					int leftBoundary = base.x;
					for (final Entry<Integer,Edge> e : vEdges) {
						Edge vEdge = e.value();
						// Every contributed y value is a band boundary, so an edge either spans
						// the whole band or misses it.
						if (vEdge.y1 > topBoundary || vEdge.y2 < bottom) continue; 
						Entry<Integer,Space> top = spaceMap.last();
						final Space oldSpace = spaceMap.size() > 0 ? top.value() : Space.Positive;
						if (vEdge.type == Edge.Type.Open) {
							spaceMap.set(vEdge.z,vEdge.space);
						} else {
							spaceMap.remove(vEdge.z);
						}
						top = spaceMap.last();
						// With no layer left the sign is forced to flip, so the base's closing
						// edge ends the last run. Example: base 0..10, subtract 3..5 at z 1; edges
						// at 3, 5 and 10 emit positive 0..3, negative 3..5 and positive 5..10.
						final Space nextSpace = spaceMap.size() > 0 ? top.value() : oldSpace == Space.Positive ? Space.Negative : Space.Positive;
						final int width = vEdge.x -leftBoundary;
						// A run ends only where the visible sign changes, so same-sign layers
						// merge.
						if (width > 0 && oldSpace != nextSpace) {
							if (space == oldSpace) {
								list.add(new Rectangle(leftBoundary,topBoundary,width,height));
							}
							leftBoundary = vEdge.x;
						}
					}
					topBoundary = bottom;				
				}				
			}			
		}
		return list;
	}
	
	private void contribute(Rectangle r,int z,Space space) {
		// Parts outside the base are dropped, and empty results add nothing.
		final Rectangle clipped = r.intersection(base);
		if (clipped.width > 0 && clipped.height > 0) {
			hEdges.add(clipped.y);
			hEdges.add(clipped.y +clipped.height);
			vEdges.add(clipped.x,new Edge(Edge.Type.Open,space,clipped.x,clipped.y,clipped.height +clipped.y,z));
			vEdges.add(clipped.x +clipped.width,new Edge(Edge.Type.Close,space,clipped.width +clipped.x,clipped.y,clipped.height +clipped.y,z));
		}		
	}

	public enum Space {
		Negative,Positive
	}
	
	private static class Edge {

		public enum Type {
			Open,Close
		}
		
		final Type type;
		final Space space;
		final int x;
		final int y1;
		final int y2;
		final int z;

		Edge(Type type,Space space,int x,int y1,int y2,int z) {
			this.type = type;
			this.space = space;
			this.x = x;
			this.y1 = y1;
			this.y2 = y2;
			this.z = z;
		}
		
	}

}
