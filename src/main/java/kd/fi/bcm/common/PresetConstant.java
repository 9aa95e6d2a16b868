/*
 * Numbers of the fiscal year and period dimensions.
 */
package kd.fi.bcm.common;

public class PresetConstant {

	public static final String FY_DIM = "Year";
	public static final String PERIOD_DIM = "Period";
}
