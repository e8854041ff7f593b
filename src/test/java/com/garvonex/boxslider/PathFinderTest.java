/*
 * Tests pathFinderClassic on a 7-by-7 board with a wall down column 3 that is open only at y 6. It
 * checks step distances, the vertex path round the wall, a target that is fully cut off and the
 * furthest reachable cell.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PathFinderTest {

	/** A wall down column 3, open only at y 6; the start (0, 0) is closed, as a crate's cell is. */
	static pathFinderClassic walled() {
		pathFinderClassic finder = new pathFinderClassic();
		for (int y = 0; y < 6; y++)
			finder.closeSpace(3, y);
		finder.closeSpace(0, 0);
		finder.setStart(0, 0);
		return finder;
	}

	@Test
	public void pathsGoRoundClosedCellsOneStepAtATime() {
		pathFinderClassic finder = walled();
		assertEquals(1, finder.getDistance(1, 0));
		// The wall forces 6 steps down to the gap row, 4 across and 6 back up: 16 steps, where
		// open ground would need 4. The path below therefore holds 17 vertices, counting the
		// start.
		assertEquals(3 + 6 + 1 + 6, finder.getDistance(4, 0));
		List<Vertex> path = finder.setEnd(4, 0);
		assertEquals(17, path.size());
		assertEquals("v00", path.get(0).name);
		assertEquals("v40", path.get(16).name);
		for (int i = 1; i < path.size(); i++) {
			// Vertex names are read as "v" plus one x digit and one y digit, which fits a board no
			// wider than 10.
			int dx = Integer.parseInt(path.get(i).name.substring(1, 2)) - Integer.parseInt(path.get(i - 1).name.substring(1, 2));
			int dy = Integer.parseInt(path.get(i).name.substring(2, 3)) - Integer.parseInt(path.get(i - 1).name.substring(2, 3));
			assertEquals(1, Math.abs(dx) + Math.abs(dy));
			assertTrue(!path.get(i).name.startsWith("v3") || path.get(i).name.equals("v36"));
		}
	}

	@Test
	public void aCutOffCellIsFurtherThanAHundredAndHasNoPath() {
		pathFinderClassic finder = walled();
		finder.closeSpace(3, 6);
		finder.setStart(0, 0);
		assertTrue(finder.getDistance(4, 0) > 100);
		assertEquals(new ArrayList<Vertex>(), finder.setEnd(4, 0));
		// These tests call setStart again after every closeSpace or openSpace before they read
		// distances. With (3, 2) open, the route is 2 down, 4 across and 1 up: 7 steps.
		finder.openSpace(3, 2);
		finder.setStart(0, 0);
		assertEquals(7, finder.getDistance(4, 1));
	}

	@Test
	public void theFurthestReachableCellIsFound() {
		pathFinderClassic finder = walled();
		// The far corner (6, 0) is furthest: 6 down, 6 across through the gap and 6 up, 18 steps.
		assertEquals(3 + 6 + 3 + 6, finder.findMax());
		Point far = finder.getMaxPoint();
		assertEquals(new Point(6, 0), far);

		finder.setSize(5);
		finder.setStart(0, 0);
		assertEquals(8, finder.findMax());
	}
}
