// Stand-in for the host platform's query service (kd.bos.servicehelper): reads the in-memory tables.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/**
	 * Copies of the matching rows holding the selected fields (comma separated), in insertion order.
	 */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject row : ORM.table(entityName)) {
			if (Arrays.stream(filters).allMatch(f -> f.test(row))) {
				DynamicObject copy = new DynamicObject(entityName);
				for (String field : selectFields.split(",")) {
					copy.set(field.trim(), row.get(field.trim()));
				}
				rows.add(copy);
			}
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
