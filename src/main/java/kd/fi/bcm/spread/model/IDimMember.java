package kd.fi.bcm.spread.model;

public interface IDimMember {

	IDimension getDimension();

	long getId();

	String getNumber();

	/**
	 * The member's relation form "parent_child", or null.
	 */
	String getPar_SonNum();

	boolean isTemp();
}
