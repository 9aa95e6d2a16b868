// Stand-in for the host platform's save service (kd.bos.servicehelper): writes the in-memory tables.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

	private static final AtomicLong IDS = new AtomicLong(100000);

	/**
	 * A row without an id gets a new one (written back to the given object) and is added; a row with an
	 * id replaces the stored row of that id.
	 */
	public static void save(DynamicObject[] objects) {
		for (DynamicObject object : objects) {
			if (object.getLong("id") == 0) {
				object.set("id", IDS.incrementAndGet());
			}
			DynamicObject copy = new DynamicObject(object.getEntityName());
			copy.getValues().putAll(object.getValues());
			List<DynamicObject> table = ORM.table(object.getEntityName());
			synchronized (table) {
				int index = IntStream.range(0, table.size()).filter(i -> table.get(i).getLong("id") == copy.getLong("id")).findFirst().orElse(-1);
				if (index < 0) {
					table.add(copy);
				} else {
					table.set(index, copy);
				}
			}
		}
	}
}
