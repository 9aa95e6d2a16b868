package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A stored extension row: its pk id and its values keyed by column (float dimension or extension column).
 */
public class EDRow {

	private final long pkId;
	private final Map<String, Object> values;
	private final boolean transDate;

	public EDRow(long pkId, Map<String, Object> values, boolean transDate) {
		this.pkId = pkId;
		this.values = values;
		this.transDate = transDate;
	}

	public long getPkId() {
		return pkId;
	}

	public Object getOriginalValue(String col) {
		return values.get(col);
	}

	/**
	 * The value as text; with transDate a date reads as yyyy-MM-dd.
	 */
	public String getString(String col) {
		Object v = values.get(col);
		if (v instanceof Date && transDate) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
		}
		return v == null ? null : v.toString();
	}

	/**
	 * The value as a number; no value reads as zero.
	 */
	public BigDecimal getBigDecimal(String col) {
		Object v = values.get(col);
		return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	@Override
	public String toString() {
		return pkId + values.toString();
	}
}
