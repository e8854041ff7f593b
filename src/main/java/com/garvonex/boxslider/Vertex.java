package com.garvonex.boxslider;

/**
 * One cell of a path from pathFinderClassic. The name is a letter, then the x digit, then the y
 * digit: "v25" is x 2, y 5.
 */
public class Vertex {
	public final String name;

	public Vertex(int x, int y) {
		name = "v" + x + y;
	}
}
