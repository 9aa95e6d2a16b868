/*
 * Holds an enum item's data type and its list of values, as EnumItemServiceHelper builds them from
 * a bcm_enumitem row; both are fixed at construction.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.List;

import kd.fi.bcm.common.enums.DataTypeEnum;

public class EnumItem {

	private final DataTypeEnum dataType;
	private final List<Enumvalue> enumvalues;

	public EnumItem(DataTypeEnum dataType, List<Enumvalue> enumvalues) {
		this.dataType = dataType;
		this.enumvalues = enumvalues;
	}

	public DataTypeEnum getDataType() {
		return dataType;
	}

	public List<Enumvalue> getEnumvalues() {
		return enumvalues;
	}
}
