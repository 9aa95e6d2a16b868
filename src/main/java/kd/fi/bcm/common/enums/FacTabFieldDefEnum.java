package kd.fi.bcm.common.enums;

/**
 * Measures of the fact table: the amount and the source the amount came from.
 */
public enum FacTabFieldDefEnum {
	FIELD_MONEY("fmoney"), FIELD_SOURCE("fsource");

	private final String field;

	FacTabFieldDefEnum(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
