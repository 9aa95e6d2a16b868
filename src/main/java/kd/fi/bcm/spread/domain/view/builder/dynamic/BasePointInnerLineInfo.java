package kd.fi.bcm.spread.domain.view.builder.dynamic;

import kd.fi.bcm.spread.model.IDimension;

public class BasePointInnerLineInfo {

	private final IDimension dimension;
	private final boolean floated;
	private final boolean ishide;
	private final String numberfrom;

	/**
	 * @param numberfrom the dimension the line's member numbers are taken from, such as "Entity", or null
	 */
	public BasePointInnerLineInfo(IDimension dimension, boolean floated, boolean ishide, String numberfrom) {
		this.dimension = dimension;
		this.floated = floated;
		this.ishide = ishide;
		this.numberfrom = numberfrom;
	}

	public IDimension getDimension() {
		return dimension;
	}

	public boolean isFloated() {
		return floated;
	}

	public boolean isIshide() {
		return ishide;
	}

	public String getNumberfrom() {
		return numberfrom;
	}
}
