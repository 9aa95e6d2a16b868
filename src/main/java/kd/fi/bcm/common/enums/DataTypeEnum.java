package kd.fi.bcm.common.enums;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

/**
 * Data type of a member; member rows store the index in their field "datatype".
 */
public enum DataTypeEnum {
	CURRENCY("1"), TXT("2"), DATETP("3"), ENUMTP("4"), PROPORTION("5"), UNCURRENCY("6"), DEFAULT("7");

	public final String index;

	DataTypeEnum(String index) {
		this.index = index;
	}

	public static DataTypeEnum getByIndex(String index) {
		for (DataTypeEnum e : values()) {
			if (e.index.equals(index)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The model's dimensions whose members carry a data type of their own: Account.
	 */
	public static List<String> getDataTypePerSetDims(long modelId) {
		return DimensionServiceHelper.getAllDim(modelId).stream().filter("Account"::equals).collect(Collectors.toList());
	}
}
