package kd.fi.bcm.business.extdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The stored field of each column of an extension group (bcm_extendsfield: model, extgroup, extmodel,
 * number, name, fieldmapped, isnecessary, uniquecheck). The field's prefix tells its kind: numext numbers,
 * txtext texts, dateext dates, mulbdext multi-select base data.
 */
public class ExtFieldMappedService {

	private final long modelId;
	private final String extGroup;

	public ExtFieldMappedService(long modelId, String extGroup) {
		this.modelId = modelId;
		this.extGroup = extGroup;
	}

	/**
	 * Each column's field, null for a column the group does not map.
	 */
	public Map<String, String> getColsFieldMapped(String[] cols) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("extgroup", "=", extGroup);
		Map<String, String> all = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_extendsfield", "number,fieldmapped", filter.toArray())) {
			all.putIfAbsent(row.getString("number"), row.getString("fieldmapped"));
		}
		Map<String, String> mapped = new HashMap<>();
		for (String col : cols) {
			mapped.put(col, all.get(col));
		}
		return mapped;
	}
}
