package kd.fi.bcm.spread.model.dao;

import java.util.Map;

/**
 * A fact row: member numbers keyed by fact-table column.
 */
public class Row {

	private final Map<String, Object> cols;

	public Row(Map<String, Object> cols) {
		this.cols = cols;
	}

	public boolean constainColName(String col) {
		return cols.containsKey(col);
	}

	public Object getColValue(String col) {
		return cols.get(col);
	}
}
