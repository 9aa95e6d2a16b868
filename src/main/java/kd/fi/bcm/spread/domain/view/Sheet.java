package kd.fi.bcm.spread.domain.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.fi.bcm.spread.domain.Cell;

public class Sheet {

	private final TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();
	private final Map<String, Object> userObject = new HashMap<>();
	private int maxCol = -1;

	/**
	 * The cell at (row, col), made when it does not exist yet.
	 */
	public Cell getCell(int row, int col) {
		maxCol = Math.max(maxCol, col);
		return rows.computeIfAbsent(row, r -> new TreeMap<>()).computeIfAbsent(col, c -> new Cell(row, col));
	}

	public List<Cell> getRow(int row) {
		return getRow(row, false);
	}

	/**
	 * The row's cells by column. With fill, every column of the sheet's used width is given, so that no
	 * column of the row is skipped.
	 */
	public List<Cell> getRow(int row, boolean fill) {
		if (fill) {
			for (int c = 0; c <= maxCol; c++) {
				getCell(row, c);
			}
		}
		return new ArrayList<>(rows.getOrDefault(row, new TreeMap<>()).values());
	}

	/**
	 * The rows holding a cell the user changed.
	 */
	public Set<Integer> getChangedRows() {
		Set<Integer> changed = new TreeSet<>();
		rows.forEach((r, cells) -> {
			if (cells.values().stream().anyMatch(Cell::isChangeVal)) {
				changed.add(r);
			}
		});
		return changed;
	}

	/**
	 * Runs the action on each existing cell of the inclusive range.
	 */
	public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<Cell> action) {
		rows.subMap(rowStart, true, rowEnd, true).values()
				.forEach(cells -> cells.subMap(colStart, true, colEnd, true).values().forEach(action));
	}

	public Map<String, Object> getUserObject() {
		return userObject;
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}
}
