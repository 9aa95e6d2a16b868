package kd.fi.bcm.spread.common;

public class SheetConstant {

	/**
	 * Sheet user object: true to show only the periods up to the current one.
	 */
	public static final String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";
}
