package kd.fi.bcm.spread.model;

import java.util.List;

public interface IDimension {

	String getNumber();

	/**
	 * Unique code of the dimension: the member table that holds its members.
	 */
	String getUqCode();

	List<IDimMember> getMembers();
}
