/*
 * Builds a RangeModel from an area string such as "B5:F20".
 */
package kd.fi.bcm.common.util;

public class SpreadAreaUtil {

	public static RangeModel getRangModel(String range) {
		return new RangeModel(range);
	}
}
