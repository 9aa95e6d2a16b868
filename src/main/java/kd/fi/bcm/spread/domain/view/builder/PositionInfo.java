/*
 * Describes one data area by its range string, its float base points and its extension setting,
 * and derives cell tests from them. Range strings become RangeModel objects on each call, so every
 * lookup reparses a base point's dynamic range. getFixAreaMembNums walks sheet 0 over the area and
 * gathers the members of fixed data cells. With no equals defined, AreaManager's map and the
 * identity check in ReportSpecialVariableUtil match an area only by the same instance.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * One data area of a sheet. A float area has base points, whose dynamic ranges are its float data areas.
 */
public class PositionInfo {

	/**
	 * Indexes line up with Cell.displayDimMsg: 0 number, 1 name, 2 number and name.
	 */
	public enum FloatMemDisplayPattern {
		NUMBER(0), NAME(1), NUMBERNAME(2);

		private final int index;

		FloatMemDisplayPattern(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	public enum MyCompanyAutoConvent {
		MCNONE, ECUR
	}

	private final String areaRange;
	/**
	 * Base points are added through getBasePoints; an empty list means a fixed area.
	 */
	private final List<BasePointInfo> basePoints = new ArrayList<>();
	private ExtendInfo extendInfo;
	private MyCompanyAutoConvent myCompanyAutoConvent;
	private boolean showFloatMember;

	public PositionInfo(String areaRange) {
		this.areaRange = areaRange;
	}

	public String getAreaRange() {
		return areaRange;
	}

	public String getOriginalAreaRange() {
		return areaRange;
	}

	/**
	 * True when any range holds the cell; an empty list gives false.
	 */
	public static boolean isInArea(List<RangeModel> ranges, Cell cell) {
		return ranges.stream().anyMatch(r -> r.checkIsInArea(cell));
	}

	public List<BasePointInfo> getBasePoints() {
		return basePoints;
	}

	/**
	 * Returns the first base point in list order whose dynamic range holds the cell, or null when
	 * none does.
	 */
	public BasePointInfo getBasePoint(Cell cell) {
		return basePoints.stream().filter(bp -> new RangeModel(bp.getDynaRange()).checkIsInArea(cell)).findFirst().orElse(null);
	}

	public boolean isFloatPosition() {
		return !basePoints.isEmpty();
	}

	public List<RangeModel> getFloatDataArea() {
		return basePoints.stream().map(bp -> new RangeModel(bp.getDynaRange())).collect(Collectors.toList());
	}

	/**
	 * The members, per dimension, of the area's data cells outside its float data areas.
	 */
	public Map<String, Set<IDimMember>> getFixAreaMembNums(SpreadManager sm) {
		Map<String, Set<IDimMember>> fixMembers = new HashMap<>();
		RangeModel range = new RangeModel(areaRange);
		// The float ranges are parsed once here rather than once per cell.
		List<RangeModel> floatAreas = getFloatDataArea();
		sm.getBook().getSheet(0).iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), cell -> {
			// Only data cells count, and any cell inside a float range is left out.
			if (cell.isMdDataDomain() && !isInArea(floatAreas, cell)) {
				// Groups members by dimension number; the set drops repeats as far as the members'
				// equality allows.
				cell.getNotNullMemberUserObject().forEach(m -> fixMembers.computeIfAbsent(m.getDimension().getNumber(), d -> new HashSet<>()).add(m));
			}
		});
		return fixMembers;
	}

	public ExtendInfo getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(ExtendInfo extendInfo) {
		this.extendInfo = extendInfo;
	}

	public MyCompanyAutoConvent getMyCompanyAutoConvent() {
		return myCompanyAutoConvent;
	}

	public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
		this.myCompanyAutoConvent = myCompanyAutoConvent;
	}

	public boolean getShowFloatMember() {
		return showFloatMember;
	}

	public void setShowFloatMember(boolean showFloatMember) {
		this.showFloatMember = showFloatMember;
	}
}
