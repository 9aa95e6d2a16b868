package kd.fi.bcm.business.extdata.sql;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * How a query's rows are ordered and cut: sort columns (a column followed by " desc" sorts downwards) and
 * the top rows by a field.
 */
public class EDSortInfo {

	private List<String> sortInfos;
	private String topField;
	private int topCount;
	private long cslschemeId;
	private Map<String, PositionInfo.FloatMemDisplayPattern> showType;

	public List<String> getSortInfos() {
		return sortInfos;
	}

	public void setSortInfos(List<String> sortInfos) {
		this.sortInfos = sortInfos;
	}

	public String getTopField() {
		return topField;
	}

	public void setTopField(String topField) {
		this.topField = topField;
	}

	public int getTopCount() {
		return topCount;
	}

	public void setTopCount(int topCount) {
		this.topCount = topCount;
	}

	public void setCslschemeId(long cslschemeId) {
		this.cslschemeId = cslschemeId;
	}

	public void setShowType(Map<String, PositionInfo.FloatMemDisplayPattern> showType) {
		this.showType = showType;
	}
}
