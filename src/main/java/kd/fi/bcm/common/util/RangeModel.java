/*
 * Parses an area string into inclusive column and row bounds and tests cells against them;
 * equality and hashing use the same four bounds.
 */
package kd.fi.bcm.common.util;

import java.util.Objects;

import kd.fi.bcm.spread.domain.Cell;

/**
 * An area such as "B5:F20" (or a single cell "B5"), with inclusive 0-based bounds. Equal bounds make equal
 * ranges.
 */
public class RangeModel {

	private final int x_start;
	private final int y_start;
	private final int x_end;
	private final int y_end;

	public RangeModel(String range) {
		String[] parts = range.split(":");
		Point start = ExcelUtils.pos2Point(parts[0]);
		// A single cell such as "B5" has one part, so the start and end points are the same cell.
		Point end = ExcelUtils.pos2Point(parts[parts.length - 1]);
		x_start = start.x;
		y_start = start.y;
		x_end = end.x;
		y_end = end.y;
	}

	public boolean checkIsInArea(Cell cell) {
		// Row is checked against the y bounds and column against the x bounds: for "B5:F20", row 4
		// col 1 is inside, row 20 is not.
		return cell.getRow() >= y_start && cell.getRow() <= y_end && cell.getCol() >= x_start && cell.getCol() <= x_end;
	}

	public Point getStartPoint() {
		return new Point(x_start, y_start);
	}

	public Point getEndPoint() {
		return new Point(x_end, y_end);
	}

	public int getX_start() {
		return x_start;
	}

	public int getY_start() {
		return y_start;
	}

	public int getX_end() {
		return x_end;
	}

	public int getY_end() {
		return y_end;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RangeModel)) {
			return false;
		}
		RangeModel r = (RangeModel) o;
		return x_start == r.x_start && y_start == r.y_start && x_end == r.x_end && y_end == r.y_end;
	}

	@Override
	public int hashCode() {
		// Hashes the fields that equals compares, so equal ranges hash alike as map keys.
		return Objects.hash(x_start, y_start, x_end, y_end);
	}
}
