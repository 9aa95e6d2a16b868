package kd.fi.bcm.business.extdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;

public class ExtDataUtil {

	/**
	 * The dimensions every extension row is stored under, taken from the sheet's page and viewpoint.
	 */
	public static final List<String> fixDims = List.of("Scenario", "Year", "Period", "Currency", "Process", "AuditTrail", "Entity");

	/**
	 * Extension models of the model switched off (bcm_extendsmodel field disable), number to name.
	 */
	public static Map<String, String> getAllDisableEXTModel(long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("disable", "=", true);
		Map<String, String> disabled = new HashMap<>();
		QueryServiceHelper.query("bcm_extendsmodel", "number,name", filter.toArray()).forEach(r -> disabled.put(r.getString("number"), r.getString("name")));
		return disabled;
	}

	/**
	 * The columns among the given ones that hold multi-select base data (field prefix mulbdext).
	 */
	public static Map<String, MultiF7Results> getMultiF7ValueByExtMems(List<String> cols, long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("number", "in", cols);
		Map<String, MultiF7Results> multi = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_extendsfield", "number,fieldmapped", filter.toArray())) {
			if (row.getString("fieldmapped") != null && row.getString("fieldmapped").startsWith("mulbdext")) {
				multi.put(row.getString("number"), new MultiF7Results());
			}
		}
		return multi;
	}
}
