/*
 * Collects query filters, starting with one built from property, operator and value, and returns
 * them as an array.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder(String property, String cp, Object value) {
		filters.add(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
