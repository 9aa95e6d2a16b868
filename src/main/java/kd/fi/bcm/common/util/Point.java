package kd.fi.bcm.common.util;

/**
 * A cell position: x is the column and y the row, both 0-based.
 */
public class Point {

	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
