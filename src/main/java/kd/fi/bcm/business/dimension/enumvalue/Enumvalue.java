/*
 * Wraps one enum value's name, trimmed by EnumItemServiceHelper when parsed.
 */
package kd.fi.bcm.business.dimension.enumvalue;

public class Enumvalue {

	private final String name;

	public Enumvalue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
