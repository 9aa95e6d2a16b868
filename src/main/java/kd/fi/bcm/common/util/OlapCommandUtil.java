package kd.fi.bcm.common.util;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

public class OlapCommandUtil {

	/**
	 * Every cell the command saves records the source's code under the source measure.
	 */
	public static void addSourceMeasure(String cube, SaveCommandInfo info, OlapSourceEnum source) {
		info.getMeasureValues().put(FacTabFieldDefEnum.FIELD_SOURCE.getField(), source.getCode());
	}
}
