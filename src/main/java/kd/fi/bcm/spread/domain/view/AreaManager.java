package kd.fi.bcm.spread.domain.view;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * The data areas of a sheet, each with its row and column domains, and the dynamic rows deleted from them
 * that are still to be cleared in the cube.
 */
public class AreaManager {

	private final Map<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> areas = new LinkedHashMap<>();
	private final Map<PositionInfo, Set<Tuple<String[], Object>>> delDynaVals = new HashMap<>();

	public void addArea(PositionInfo pos, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
		areas.put(pos, Tuple.newOne(rowDomain, colDomain));
	}

	public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
		return areas.entrySet().iterator();
	}

	public int getPositionSize() {
		return areas.size();
	}

	public Set<PositionInfo> getPostionInfoSet() {
		return areas.keySet();
	}

	public RowDimDomain getRowDimDoman(PositionInfo pos) {
		return areas.get(pos).k;
	}

	public ColumnDimDomain getColDimDomain(PositionInfo pos) {
		return areas.get(pos).v;
	}

	/**
	 * Records a deleted dynamic row's cell (its member array) to be cleared by the next save.
	 */
	public void addDelDynaVal(PositionInfo pos, String[] members) {
		delDynaVals.computeIfAbsent(pos, p -> new HashSet<>()).add(Tuple.newOne(members, null));
	}

	public Set<Tuple<String[], Object>> getDelDynaValsByPos(PositionInfo pos) {
		return delDynaVals.get(pos);
	}

	public void clearDynaDelVals() {
		delDynaVals.clear();
	}
}
