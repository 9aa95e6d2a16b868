/*
 * Lists a model's dimension numbers from bcm_dimension, sorted ascending by dseq. With the dseq
 * values 0 to 7 that ExampleModel seeds, Entity comes first and AuditTrail last.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimensionServiceHelper {

	/**
	 * The model's dimension numbers in the model's order (bcm_dimension field dseq).
	 */
	public static List<String> getAllDim(long modelId) {
		return QueryServiceHelper.query("bcm_dimension", "number,dseq", new QFilter("model", "=", modelId).toArray()).stream()
				.sorted((a, b) -> Long.compare(a.getLong("dseq"), b.getLong("dseq"))).map(r -> r.getString("number"))
				.collect(Collectors.toList());
	}
}
