// Stand-in for the host platform's query filter (kd.bos.orm): "=" and "in" conditions joined by and.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public void and(QFilter filter) {
		ands.add(filter);
	}

	public void and(String property, String cp, Object value) {
		and(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public boolean test(DynamicObject row) {
		Object field = row.get(property);
		boolean hit;
		if ("in".equalsIgnoreCase(cp)) {
			Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			hit = values.stream().anyMatch(v -> same(field, v));
		} else if ("=".equals(cp)) {
			hit = same(field, value);
		} else {
			// Only "=" and "in" are matched in this stub and other operators throw, while the
			// platform's QFilter also takes comparisons such as ">" and "like".
			throw new UnsupportedOperationException("operator " + cp);
		}
		return hit && ands.stream().allMatch(f -> f.test(row));
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return a.toString().equals(b.toString());
	}
}
