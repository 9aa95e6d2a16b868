// Stand-in for the host platform's ORM (kd.bos.orm): in-memory tables of data entity rows, one per entity.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

	private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	/**
	 * The live rows of the entity's table.
	 */
	public static List<DynamicObject> table(String entityName) {
		return TABLES.computeIfAbsent(entityName, k -> new ArrayList<>());
	}
}
