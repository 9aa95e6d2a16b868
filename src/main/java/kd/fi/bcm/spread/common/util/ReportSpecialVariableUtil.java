package kd.fi.bcm.spread.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * Special variables of a report: the period member "CurrentPeriod" stands for the period the period
 * supplier gives for it, and a member resolved from "LastYear" reads another year's data.
 */
public class ReportSpecialVariableUtil {

	public static final String CURRENT_PERIOD = "CurrentPeriod";

	/**
	 * Resolves CurrentPeriod members of the page, the viewpoint and the areas (only pos's area when it is
	 * given), in their domains and their cells.
	 */
	public static void dealSpecialPeriodOrFyForSm(SpreadManager sm, IRelaMembSupplier<String, String> periodSupplier, PositionInfo pos) {
		if (periodSupplier == null) {
			return;
		}
		List<IDimMember> members = new ArrayList<>(sm.getFilter().getPageDomain().getAllMembers());
		members.addAll(sm.getFilter().getViewPointDomain().getAllMembers());
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> area = it.next();
			if (pos != null && pos != area.getKey()) {
				continue;
			}
			members.addAll(area.getValue().k.getAllMembers());
			members.addAll(area.getValue().v.getAllMembers());
			RangeModel range = new RangeModel(area.getKey().getAreaRange());
			sm.getBook().getSheet(0).iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(),
					cell -> members.addAll(cell.getNotNullMemberUserObject()));
		}
		for (IDimMember m : members) {
			if (m instanceof DimMember && PresetConstant.PERIOD_DIM.equals(m.getDimension().getNumber()) && CURRENT_PERIOD.equals(m.getNumber())) {
				((DimMember) m).resolve(periodSupplier.access(CURRENT_PERIOD));
			}
		}
	}

	/**
	 * A CurrentPeriod left in the query's period filter becomes the current period.
	 */
	public static void addSpecialQueryFilter(SpreadManager sm, SelectCommandInfo queryInfo, String cube,
			IRelaMembSupplier<String, String> periodSupplier) {
		if (periodSupplier == null) {
			return;
		}
		queryInfo.getFilter().stream().filter(f -> PresetConstant.PERIOD_DIM.equals(f.getName()))
				.forEach(f -> f.getValues().replaceAll(v -> CURRENT_PERIOD.equals(v) ? periodSupplier.access(CURRENT_PERIOD) : v));
	}

	/**
	 * A cell that shows another year's data (a member resolved from "LastYear") is never saved or cleared.
	 */
	public static boolean isAllowClearCellVaue(Cell cell) {
		return cell.getNotNullMemberUserObject().stream().noneMatch(m -> m instanceof DimMember && "LastYear".equals(((DimMember) m).getOriNumber()));
	}
}
