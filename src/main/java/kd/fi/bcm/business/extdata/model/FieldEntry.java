/*
 * Unchangeable holder of one extension field: its number, its name, and the required and
 * unique-check flags as ExtendsModel reads them.
 */
package kd.fi.bcm.business.extdata.model;

public class FieldEntry {

	private final String number;
	private final String name;
	private final boolean isNecessary;
	private final boolean uniqueCheck;

	public FieldEntry(String number, String name, boolean isNecessary, boolean uniqueCheck) {
		this.number = number;
		this.name = name;
		this.isNecessary = isNecessary;
		this.uniqueCheck = uniqueCheck;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public boolean getIsNecessary() {
		return isNecessary;
	}

	public boolean getUniqueCheck() {
		return uniqueCheck;
	}
}
