// Stand-in for the host platform's delete service (kd.bos.servicehelper): deletes from the in-memory tables.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static void delete(String entityName, QFilter[] filters) {
		ORM.table(entityName).removeIf(row -> Arrays.stream(filters).allMatch(f -> f.test(row)));
	}
}
