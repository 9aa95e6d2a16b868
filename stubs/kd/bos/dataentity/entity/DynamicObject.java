// Stand-in for the host platform's data entity row (kd.bos.dataentity): a map of field values.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * Any property name is stored here; the platform's DynamicObject is built from a
	 * DynamicObjectType that defines its properties.
	 */
	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public Object get(String property) {
		return values.get(property);
	}

	public void set(String property, Object value) {
		values.put(property, value);
	}

	public String getString(String property) {
		Object v = values.get(property);
		return v == null ? null : v.toString();
	}

	public long getLong(String property) {
		Object v = values.get(property);
		return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public boolean getBoolean(String property) {
		Object v = values.get(property);
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return entityName + values;
	}
}
