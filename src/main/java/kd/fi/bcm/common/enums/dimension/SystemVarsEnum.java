package kd.fi.bcm.common.enums.dimension;

/**
 * Targets of the MyCompany storage mapping: keep the member, or take the related entity.
 */
public enum SystemVarsEnum {
	CURRENT("$Current"), RELATE_ENTITY("$RelateEntity");

	private final String number;

	SystemVarsEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
