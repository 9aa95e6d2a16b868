package kd.fi.bcm.common.enums;

/**
 * Source of a saved cube value, stored with it under the source measure as the code.
 */
public enum OlapSourceEnum {
	M1(1, "M1");

	private final int code;
	private final String number;

	OlapSourceEnum(int code, String number) {
		this.code = code;
		this.number = number;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The number of the source whose code the value holds; an unknown code is named by itself.
	 */
	public static String getNumber(Object value) {
		for (OlapSourceEnum e : values()) {
			if (String.valueOf(e.code).equals(String.valueOf(value))) {
				return e.number;
			}
		}
		return String.valueOf(value);
	}
}
