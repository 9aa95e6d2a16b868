package kd.fi.bcm.common.enums;

/**
 * Member table of each dimension; user-defined dimensions share one table whose rows name their dimension.
 */
public enum DimEntityNumEnum {
	ENTITY("Entity", "bcm_entitymembertree"), ACCOUNT("Account", "bcm_accountmembertree"),
	SCENARIO("Scenario", "bcm_scenemembertree"), YEAR("Year", "bcm_fymembertree"),
	PERIOD("Period", "bcm_periodmembertree"), CURRENCY("Currency", "bcm_currencymembertree"),
	PROCESS("Process", "bcm_processmembertree"), AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
	INTERCOMPANY("InternalCompany", "bcm_icmembertree"), MYCOMPANY("MyCompany", "bcm_mycompanymembertree");

	public static final String USERDEFINED = "bcm_userdefinedmembertree";

	private final String number;
	private final String entityNum;

	DimEntityNumEnum(String number, String entityNum) {
		this.number = number;
		this.entityNum = entityNum;
	}

	public static String getEntieyNumByNumber(String number) {
		for (DimEntityNumEnum e : values()) {
			if (e.number.equals(number)) {
				return e.entityNum;
			}
		}
		return USERDEFINED;
	}

	/**
	 * Dimension number of a system member table, or null for the user-defined table.
	 */
	public static String getNumberByEntityNum(String entityNum) {
		for (DimEntityNumEnum e : values()) {
			if (e.entityNum.equals(entityNum)) {
				return e.number;
			}
		}
		return null;
	}
}
