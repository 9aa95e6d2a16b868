package kd.fi.bcm.business.report;

import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * A saved version of a report: its cell values per area range and its extension rows per original area
 * range.
 */
public class RptVerDataSnapshotModel {

	private final Map<String, Map<String, Object>> cellSets;
	private final Map<String, EDResultSet> edResultSets;

	public RptVerDataSnapshotModel(Map<String, Map<String, Object>> cellSets, Map<String, EDResultSet> edResultSets) {
		this.cellSets = cellSets;
		this.edResultSets = edResultSets;
	}

	public Map<String, Map<String, Object>> getCellSets() {
		return cellSets;
	}

	public EDResultSet getEDResultSet(PositionInfo pos) {
		return edResultSets.get(pos.getOriginalAreaRange());
	}
}
