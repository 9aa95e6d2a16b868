package kd.fi.bcm.spread.util;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class SpreadMemberUtil {

	/**
	 * The sheet's member of the dimension in its page or viewpoint, or null.
	 */
	public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dim) {
		return sm.getFilter().getCommonFilterNum(dim.getNumber());
	}
}
