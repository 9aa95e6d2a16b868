/*
 * Loads enum items and the members that use them. getAllEnumDimensionMember queries each typed or
 * user-defined dimension's member table for enum-typed members. For each member it calls
 * getEnumItem, which reads the item's stored value list and splits it.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Enum items (bcm_enumitem: model, number, datatype, enumvalues as a comma separated list) and the
 * members typed by them (member field enumitem).
 */
public class EnumItemServiceHelper {

	/**
	 * Every enum-typed member of the typed dimensions, keyed "dimension|member".
	 */
	public static Map<String, MemberEnum> getAllEnumDimensionMember(long modelId) {
		Map<String, MemberEnum> members = new HashMap<>();
		List<String> dims = new ArrayList<>(DataTypeEnum.getDataTypePerSetDims(modelId));
		dims.addAll(MemberReader.getUsetDefineDimNumberMapNameById(modelId).keySet());
		for (String dim : dims) {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and("datatype", "=", DataTypeEnum.ENUMTP.index);
			for (DynamicObject row : QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dim), "number,dimension,enumitem", filter.toArray())) {
				// Rows with a null dimension field are kept, and rows naming another dimension are
				// skipped. If a dimension appears twice in the list, its later entries overwrite
				// the same keys.
				if (row.getString("dimension") == null || dim.equals(row.getString("dimension"))) {
					members.put(dim + "|" + row.getString("number"), new MemberEnum(getEnumItem(modelId, row.getString("enumitem"))));
				}
			}
		}
		return members;
	}

	private static EnumItem getEnumItem(long modelId, String number) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("number", "=", number);
		DynamicObject item = QueryServiceHelper.queryOne("bcm_enumitem", "datatype,enumvalues", filter.toArray());
		// No matching item leaves the member's MemberEnum holding null, whose getDataType then
		// returns null.
		if (item == null) {
			return null;
		}
		// A null list gives an empty value list; otherwise "Yes, No" splits into the trimmed
		// values Yes and No.
		List<Enumvalue> values = item.getString("enumvalues") == null ? new ArrayList<>()
				: Arrays.stream(item.getString("enumvalues").split(",")).map(String::trim).map(Enumvalue::new).collect(Collectors.toList());
		return new EnumItem(DataTypeEnum.getByIndex(item.getString("datatype")), values);
	}
}
