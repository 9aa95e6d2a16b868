package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * A base point of a float area: the dynamic range it fills and the lines (one per dimension) it expands.
 */
public class BasePointInfo {

	private final String dynaRange;
	private final boolean directHoriz;
	private final List<BasePointInnerLineInfo> innerLines = new ArrayList<>();

	public BasePointInfo(String dynaRange, boolean directHoriz) {
		this.dynaRange = dynaRange;
		this.directHoriz = directHoriz;
	}

	public String getDynaRange() {
		return dynaRange;
	}

	public boolean isDirectHoriz() {
		return directHoriz;
	}

	public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
		return innerLines;
	}

	/**
	 * A base point converts MyCompany as its area does.
	 */
	public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(PositionInfo pos) {
		return pos.getMyCompanyAutoConvent();
	}
}
