/*
 * Builds a triangle mesh approximating a sphere: twelve icosahedron vertices from the golden ratio
 * and twenty faces, then detail passes that split each triangle into four through edge midpoints.
 * Results land in the public lists, vertices as x, y, z Double arrays and faces as index triples,
 * with 20 × 4^detail faces; detail 1 gives 42 vertices and 80 faces. midpointCache makes triangles
 * sharing an edge reuse one midpoint vertex. With random set, base vertices get per-coordinate
 * scale factors and a shared rotation about y, and midpoints are jittered.
 */
package com.garnetor.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public final class IcosphereGenerator
{
	public List<Double[]> vertices = new ArrayList<>();
	public List<int[]> faces = new ArrayList<>();
	/**
	 * Maps "a,b" vertex-index keys to midpoint indices; it spans all passes and is never cleared.
	 */
	public HashMap midpointCache = new HashMap();

	public IcosphereGenerator(int detail, double size, boolean random)
	{
		double t = (1.0D + Math.sqrt(5.0D)) * 0.5D;
		// t is 1/φ ≈ 0.618, the short side of the rectangles (±t, ±1) whose corners form the
		// icosahedron.
		t = 1.0D / t;

		if (random) {
			// One angle in [0, 2π) rotates every base vertex alike; midpoints are added unrotated
			// because their endpoints are already rotated.
			double b = new Random().nextDouble() * 2.0D * 3.141592653589793D;
			addVertex(-t * randomScale(), 1.0D * randomScale(), 0.0D, b);
			addVertex(t * randomScale(), 1.0D * randomScale(), 0.0D, b);
			addVertex(-t * randomScale(), -1.0D * randomScale(), 0.0D, b);
			addVertex(t * randomScale(), -1.0D * randomScale(), 0.0D, b);

			addVertex(0.0D, -t * randomScale(), 1.0D * randomScale(), b);
			addVertex(0.0D, t * randomScale(), 1.0D * randomScale(), b);
			addVertex(0.0D, -t * randomScale(), -1.0D * randomScale(), b);
			addVertex(0.0D, t * randomScale(), -1.0D * randomScale(), b);

			addVertex(1.0D * randomScale(), 0.0D, -t * randomScale(), b);
			addVertex(1.0D * randomScale(), 0.0D, t * randomScale(), b);
			addVertex(-1.0D * randomScale(), 0.0D, -t * randomScale(), b);
			addVertex(-1.0D * randomScale(), 0.0D, t * randomScale(), b);
		}
		else {
			addVertex(-t, 1.0D, 0.0D, 0.0D);
			addVertex(t, 1.0D, 0.0D, 0.0D);
			addVertex(-t, -1.0D, 0.0D, 0.0D);
			addVertex(t, -1.0D, 0.0D, 0.0D);

			addVertex(0.0D, -t, 1.0D, 0.0D);
			addVertex(0.0D, t, 1.0D, 0.0D);
			addVertex(0.0D, -t, -1.0D, 0.0D);
			addVertex(0.0D, t, -1.0D, 0.0D);

			addVertex(1.0D, 0.0D, -t, 0.0D);
			addVertex(1.0D, 0.0D, t, 0.0D);
			addVertex(-1.0D, 0.0D, -t, 0.0D);
			addVertex(-1.0D, 0.0D, t, 0.0D);
		}

		addFace(0, 11, 5);
		addFace(0, 5, 1);
		addFace(0, 1, 7);
		addFace(0, 7, 10);
		addFace(0, 10, 11);

		addFace(1, 5, 9);
		addFace(5, 11, 4);
		addFace(11, 10, 2);
		addFace(10, 7, 6);
		addFace(7, 1, 8);

		addFace(3, 9, 4);
		addFace(3, 4, 2);
		addFace(3, 2, 6);
		addFace(3, 6, 8);
		addFace(3, 8, 9);

		addFace(4, 9, 5);
		addFace(2, 4, 11);
		addFace(6, 2, 10);
		addFace(8, 6, 7);
		addFace(9, 8, 1);

		// each pass splits every triangle into four
		for (int i = 0; i < detail; i++) {
			// The old faces are copied before clearing so new faces can be appended while the copy
			// is iterated.
			List faces2 = new ArrayList(this.faces);
			this.faces.clear();

			for (int[] tri : (List<int[]>) faces2) {
				// Each non-random midpoint is projected to radius size; the callers' 1.2 is slightly
				// outside the base vertices at about 1.176.
				int a = midpoint(tri[0], tri[1], size, random, detail);
				int b = midpoint(tri[1], tri[2], size, random, detail);
				int c = midpoint(tri[2], tri[0], size, random, detail);

				addFace(tri[0], a, c);
				addFace(tri[1], b, a);
				addFace(tri[2], c, b);
				addFace(a, b, c);
			}
		}
	}

	/**
	 * Returns a fresh factor in [0.75, 1.25); each coordinate draws its own, so random base
	 * vertices no longer share one radius.
	 */
	private static double randomScale() {
		return new Random().nextDouble() / 2.0D + 0.75D;
	}

	private int midpoint(int a, int b, double size, boolean random, int detail) {
		Double[] v1 = (Double[])this.vertices.get(a);
		Double[] v2 = (Double[])this.vertices.get(b);
		Double[] midVert = new Double[3];

		midVert[0] = Double.valueOf((v1[0].doubleValue() + v2[0].doubleValue()) * 0.5D);
		midVert[1] = Double.valueOf((v1[1].doubleValue() + v2[1].doubleValue()) * 0.5D);
		midVert[2] = Double.valueOf((v1[2].doubleValue() + v2[2].doubleValue()) * 0.5D);

		if (random) {
			double scale = 0.0D;
			// randFactor uses the total detail, not the current pass, so the jitter width is the
			// same in every pass.
			int randFactor = detail * detail;
			scale += Math.sqrt(v1[0].doubleValue() * v1[0].doubleValue() + v1[1].doubleValue() * v1[1].doubleValue() + v1[2].doubleValue() * v1[2].doubleValue());
			scale += Math.sqrt(v2[0].doubleValue() * v2[0].doubleValue() + v2[1].doubleValue() * v2[1].doubleValue() + v2[2].doubleValue() * v2[2].doubleValue());
			// Scale moves the midpoint out to the mean radius of its endpoints; size is not
			// applied in random mode.
			scale /= 2.0D;
			scale /= Math.sqrt(midVert[0].doubleValue() * midVert[0].doubleValue() + midVert[1].doubleValue() * midVert[1].doubleValue() + midVert[2].doubleValue() * midVert[2].doubleValue());
			Random r = new Random();
			// random jitter centred on 1, narrowing with higher detail
			double jitterX = r.nextDouble() / (2 + randFactor) + (1.0D - 1.0D / (2.0D + randFactor) / 2.0D);
			midVert[0] = Double.valueOf(midVert[0].doubleValue() * (jitterX * scale));
			double jitterY = r.nextDouble() / (2 + randFactor) + (1.0D - 1.0D / (2.0D + randFactor) / 2.0D);
			midVert[1] = Double.valueOf(midVert[1].doubleValue() * (jitterY * scale));
			double jitterZ = r.nextDouble() / (2 + randFactor) + (1.0D - 1.0D / (2.0D + randFactor) / 2.0D);
			midVert[2] = Double.valueOf(midVert[2].doubleValue() * (jitterZ * scale));
		}
		else {
			double scale = 1.0D / Math.sqrt(midVert[0].doubleValue() * midVert[0].doubleValue() + midVert[1].doubleValue() * midVert[1].doubleValue() + midVert[2].doubleValue() * midVert[2].doubleValue());
			midVert[0] = Double.valueOf(midVert[0].doubleValue() * (scale * size));
			midVert[1] = Double.valueOf(midVert[1].doubleValue() * (scale * size));
			midVert[2] = Double.valueOf(midVert[2].doubleValue() * (scale * size));
		}

		if (this.vertices.contains(midVert)) {
			for (int i = 0; i < this.vertices.size(); i++) {
				if (this.vertices.get(i) == midVert) {
					return i;
				}
			}
		}
		// Both key orders are checked because a shared edge may be visited as (a, b) by one
		// triangle and (b, a) by another.
		String key = a + "," + b;

		if (this.midpointCache.containsKey(key)) {
			return ((Integer)this.midpointCache.get(key)).intValue();
		}
		key = b + "," + a;

		if (this.midpointCache.containsKey(key)) {
			return ((Integer)this.midpointCache.get(key)).intValue();
		}

		// Stored under "b,a", the last key built, with vertices.size(), which is exactly the index
		// addVertex returns next.
		this.midpointCache.put(key, Integer.valueOf(this.vertices.size()));
		return addVertex(midVert[0].doubleValue(), midVert[1].doubleValue(), midVert[2].doubleValue(), 0.0D);
	}

	private int addVertex(double x, double y, double z, double b)
	{
		Double[] vertex = new Double[3];

		// A b of 0 means no rotation; midpoints always pass 0.
		if (b == 0.0D) {
			vertex[0] = Double.valueOf(x);
			vertex[1] = Double.valueOf(y);
			vertex[2] = Double.valueOf(z);
		}
		else {
			// rotate around the y axis by angle b
			vertex[0] = Double.valueOf(x * Math.cos(b) - z * Math.sin(b));
			vertex[1] = Double.valueOf(y);
			vertex[2] = Double.valueOf(z * Math.cos(b) + x * Math.sin(b));
		}

		this.vertices.add(vertex);
		return this.vertices.size() - 1;
	}

	private void addFace(int v1, int v2, int v3) {
		int[] ints = {
			v1, v2, v3 };
		this.faces.add(ints);
	}
}
