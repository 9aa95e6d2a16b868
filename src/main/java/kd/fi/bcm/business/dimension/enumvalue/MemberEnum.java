package kd.fi.bcm.business.dimension.enumvalue;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * An enum-typed member: its enum item and the item's data type.
 */
public class MemberEnum {

	private final EnumItem enumItem;

	public MemberEnum(EnumItem enumItem) {
		this.enumItem = enumItem;
	}

	public DataTypeEnum getDataType() {
		return enumItem == null ? null : enumItem.getDataType();
	}

	public EnumItem getEnumItem() {
		return enumItem;
	}
}
