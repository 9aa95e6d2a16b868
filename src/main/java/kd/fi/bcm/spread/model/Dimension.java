/*
 * Holds a dimension's name, number and unique code, all fixed at construction. getMembers returns
 * the live list, so callers fill it in place.
 */
package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.List;

public class Dimension implements IDimension {

	private final String name;
	private final String number;
	private final String uqCode;
	private final List<IDimMember> members = new ArrayList<>();

	public Dimension(String name, String number, String uqCode) {
		this.name = name;
		this.number = number;
		this.uqCode = uqCode;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getUqCode() {
		return uqCode;
	}

	@Override
	public List<IDimMember> getMembers() {
		return members;
	}
}
