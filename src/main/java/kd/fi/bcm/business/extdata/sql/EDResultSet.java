package kd.fi.bcm.business.extdata.sql;

import java.util.List;

/**
 * Extension rows read at once (getRows) or by a cursor (next, getRow).
 */
public class EDResultSet {

	private final List<EDRow> rows;
	private final int fetchSize;
	private int cursor = -1;

	public EDResultSet(List<EDRow> rows, int fetchSize) {
		this.rows = rows;
		this.fetchSize = fetchSize;
	}

	public List<EDRow> getRows() {
		return rows;
	}

	/**
	 * The number of stored rows read to make this result.
	 */
	public int getFetchSize() {
		return fetchSize;
	}

	public boolean next() {
		return ++cursor < rows.size();
	}

	public EDRow getRow() {
		return rows.get(cursor);
	}

	@Override
	public String toString() {
		return rows.toString();
	}
}
