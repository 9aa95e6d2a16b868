/*
 * System dimensions by number. Unlike DimEntityNumEnum, it has no Account constant and no member
 * tables.
 */
package kd.fi.bcm.common.enums;

public enum DimTypesEnum {
	ENTITY("Entity"), SCENARIO("Scenario"), YEAR("Year"), PERIOD("Period"), CURRENCY("Currency"),
	PROCESS("Process"), AUDITTRIAL("AuditTrail"), INTERCOMPANY("InternalCompany"), MYCOMPANY("MyCompany");

	private final String number;

	DimTypesEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
