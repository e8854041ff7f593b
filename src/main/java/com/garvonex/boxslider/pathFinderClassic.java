package com.garvonex.boxslider;

import android.graphics.Point;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Shortest paths on the square board over open cells, four directions, one step each. setStart
 * computes the distances from the moving crate's cell; a cell that can't be reached is further
 * than 100.
 */
public class pathFinderClassic {
	static final int UNREACHABLE = 1000;
	int size = 7;
	boolean[][] closed = new boolean[size][size];
	int[][] distance = new int[size][size];

	public void setSize(int n) {
		if (n != size) {
			size = n;
			closed = new boolean[n][n];
			distance = new int[n][n];
		}
	}

	public void openSpace(int x, int y) {
		closed[x][y] = false;
	}

	public void closeSpace(int x, int y) {
		closed[x][y] = true;
	}

	/**
	 * Breadth first from (x, y); the start cell itself may be closed, as it holds the crate.
	 */
	public void setStart(int x, int y) {
		for (int[] column : distance)
			java.util.Arrays.fill(column, UNREACHABLE);
		distance[x][y] = 0;
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		queue.add(new int[] {x, y});
		while (!queue.isEmpty()) {
			int[] cell = queue.poll();
			for (int[] next : neighbours(cell[0], cell[1])) {
				if (!closed[next[0]][next[1]] && distance[next[0]][next[1]] == UNREACHABLE) {
					distance[next[0]][next[1]] = distance[cell[0]][cell[1]] + 1;
					queue.add(next);
				}
			}
		}
	}

	public int getDistance(int x, int y) {
		return distance[x][y];
	}

	/**
	 * The path from the start (index 0) to (x, y), empty when (x, y) can't be reached.
	 */
	public List<Vertex> setEnd(int x, int y) {
		ArrayList<Vertex> path = new ArrayList<Vertex>();
		if (distance[x][y] == UNREACHABLE)
			return path;
		int[] cell = {x, y};
		path.add(new Vertex(x, y));
		while (distance[cell[0]][cell[1]] > 0) {
			for (int[] next : neighbours(cell[0], cell[1])) {
				if (distance[next[0]][next[1]] == distance[cell[0]][cell[1]] - 1) {
					cell = next;
					break;
				}
			}
			path.add(0, new Vertex(cell[0], cell[1]));
		}
		return path;
	}

	/**
	 * The greatest distance reachable from the start.
	 */
	public int findMax() {
		Point p = getMaxPoint();
		return distance[p.x][p.y];
	}

	/**
	 * A cell at the greatest reachable distance from the start.
	 */
	public Point getMaxPoint() {
		Point max = new Point(0, 0);
		int best = -1;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				if (distance[i][j] != UNREACHABLE && distance[i][j] > best) {
					best = distance[i][j];
					max = new Point(i, j);
				}
			}
		}
		return max;
	}

	private List<int[]> neighbours(int x, int y) {
		List<int[]> cells = new ArrayList<int[]>();
		if (x > 0) cells.add(new int[] {x - 1, y});
		if (y > 0) cells.add(new int[] {x, y - 1});
		if (x < size - 1) cells.add(new int[] {x + 1, y});
		if (y < size - 1) cells.add(new int[] {x, y + 1});
		return cells;
	}
}
