package kd.fi.bcm.common.enums;

/**
 * Currency members that stand for an organisation's own (EC) or parent (PC) currency.
 */
public enum CurrencyEnum {
	EC("EC"), PC("PC");

	private final String number;

	CurrencyEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
