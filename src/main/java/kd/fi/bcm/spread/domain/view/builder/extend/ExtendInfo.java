package kd.fi.bcm.spread.domain.view.builder.extend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The extension-data setting of an area: the group and model it shows, its columns (float dimensions and
 * extension columns) and how rows are filtered, sorted and saved.
 */
public class ExtendInfo {

	private final String extGroup;
	private final String extModelNumber;
	private final List<String> cols;
	private final List<FloatDimInfo> floatdims = new ArrayList<>();
	private final Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>();
	private final List<String> sortInfos = new ArrayList<>();
	private final List<String> zeroNotShowCols = new ArrayList<>();
	private String topField;
	private int topCount;
	private boolean numShowSum;
	private boolean repAutoAgg;
	private boolean showDataSourceOrg;
	private boolean showWholeRowZero;

	public ExtendInfo(String extGroup, String extModelNumber, List<String> cols) {
		this.extGroup = extGroup;
		this.extModelNumber = extModelNumber;
		this.cols = cols;
	}

	public String getExtGroup() {
		return extGroup;
	}

	public String getExtModelNumber() {
		return extModelNumber;
	}

	public List<String> getCols() {
		return cols;
	}

	public List<FloatDimInfo> getFloatdims() {
		return floatdims;
	}

	public List<String> getFloatDimNums() {
		return floatdims.stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
	}

	/**
	 * Allowed values per enum column.
	 */
	public Map<String, List<Pair<Long, String>>> getEnumValueRangeMap() {
		return enumValueRangeMap;
	}

	public PositionInfo.FloatMemDisplayPattern getOrgDisplayPattern() {
		return PositionInfo.FloatMemDisplayPattern.NUMBERNAME;
	}

	/**
	 * Columns the rows are sorted by, in turn; a column followed by " desc" sorts downwards.
	 */
	public List<String> getSortInfos() {
		return sortInfos;
	}

	public String getTopField() {
		return topField;
	}

	public int getTopCount() {
		return topCount;
	}

	/**
	 * Keeps only the rows with the largest values of the field, at most count of them.
	 */
	public void setTop(String field, int count) {
		this.topField = field;
		this.topCount = count;
	}

	public List<String> getZeroNotShowCols() {
		return zeroNotShowCols;
	}

	public boolean isNumShowSum() {
		return numShowSum;
	}

	public boolean isRepAutoAgg() {
		return repAutoAgg;
	}

	public void setRepAutoAgg(boolean repAutoAgg) {
		this.repAutoAgg = repAutoAgg;
	}

	public boolean isShowDataSourceOrg() {
		return showDataSourceOrg;
	}

	public void setShowDataSourceOrg(boolean showDataSourceOrg) {
		this.showDataSourceOrg = showDataSourceOrg;
	}

	public boolean isShowWholeRowZero() {
		return showWholeRowZero;
	}

	public void setShowWholeRowZero(boolean showWholeRowZero) {
		this.showWholeRowZero = showWholeRowZero;
	}
}
