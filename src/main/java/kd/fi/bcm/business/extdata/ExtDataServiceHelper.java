package kd.fi.bcm.business.extdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * Extension rows (bcm_extdata: id, model, extmodel, parentorg, one field per fixed and float dimension
 * holding the member number, and the extension columns under their mapped fields). Data locks are rows of
 * bcm_datalock (model, org, scene, year, period).
 */
public class ExtDataServiceHelper {

	private static final String EXTDATA = "bcm_extdata";

	/**
	 * The rows of the query, in save order or sorted by the sort info. Unless whole-row zeros are shown, a
	 * row whose number columns are all zero or empty is left out.
	 */
	public static DataSet queryDataset(EdQueryComInfo info) {
		QFilter filter = new QFilter("model", "=", info.getModelId());
		filter.and("extmodel", "=", info.getDatamodel());
		info.getDimFilter().forEach((dim, members) -> filter.and(dim, "in", members));
		if (info.getParentOrg() != null) {
			filter.and("parentorg", "=", info.getParentOrg());
		}
		if (info.getCustomFilter() != null) {
			filter.and(info.getCustomFilter());
		}
		Map<String, String> mapped = info.getFieldMappedForCols(info.getExtselects());
		List<String> fields = new ArrayList<>(Arrays.asList(info.getDimselects()));
		fields.add("id");
		mapped.keySet().forEach(col -> fields.add(fieldOf(mapped, col)));
		List<DynamicObject> rows = QueryServiceHelper.query(EXTDATA, String.join(",", fields), filter.toArray());
		List<String> numFields = mapped.values().stream().filter(f -> f != null && f.startsWith("numext")).collect(Collectors.toList());
		if (!info.isShowWholeRowZero() && !numFields.isEmpty()) {
			rows.removeIf(r -> numFields.stream().allMatch(f -> isZero(r.get(f))));
		}
		EDSortInfo sort = info.getSortInfo();
		if (sort != null && sort.getSortInfos() != null) {
			Comparator<DynamicObject> order = (a, b) -> 0;
			for (String sortInfo : sort.getSortInfos()) {
				String[] parts = sortInfo.trim().split("\\s+");
				Comparator<DynamicObject> byCol = byField(fieldOf(mapped, parts[0]));
				order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byCol.reversed() : byCol);
			}
			rows.sort(order);
		}
		if (sort != null && sort.getTopField() != null && sort.getTopCount() > 0) {
			List<DynamicObject> top = rows.stream().sorted(byField(fieldOf(mapped, sort.getTopField())).reversed())
					.limit(sort.getTopCount()).collect(Collectors.toList());
			rows.retainAll(top);
		}
		return rows::iterator;
	}

	/**
	 * The field a column is stored in: its mapped field, else the column number.
	 */
	private static String fieldOf(Map<String, String> mapped, String col) {
		String field = mapped.get(col);
		return field == null ? col : field;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Comparator<DynamicObject> byField(String field) {
		return Comparator.comparing(r -> (Comparable) r.get(field), Comparator.nullsFirst(Comparator.naturalOrder()));
	}

	private static boolean isZero(Object v) {
		return v == null || v instanceof Number && new BigDecimal(v.toString()).signum() == 0;
	}

	/**
	 * The data set's rows as extension rows of the query's columns. Zeros of the columns that hide them
	 * read as empty.
	 */
	public static EDResultSet fillRows(DataSet dataSet, EdQueryComInfo info) {
		Map<String, String> mapped = info.getFieldMappedForCols(info.getExtselects());
		List<EDRow> rows = new ArrayList<>();
		int fetched = 0;
		for (DynamicObject r : dataSet) {
			fetched++;
			Map<String, Object> values = new LinkedHashMap<>();
			for (String dim : info.getDimselects()) {
				values.put(dim, r.get(dim));
			}
			for (String col : info.getExtselects()) {
				Object v = r.get(fieldOf(mapped, col));
				values.put(col, info.getFilterZeroFields().contains(col) && isZero(v) ? null : v);
			}
			rows.add(new EDRow(r.getLong("id"), values, info.isTransDate()));
		}
		return new EDResultSet(rows, fetched);
	}

	public static EDResultSet queryData(EdQueryComInfo info) {
		return fillRows(queryDataset(info), info);
	}

	/**
	 * Inserts the new rows and rewrites the updated ones; returns the new rows' pk ids in insertion order.
	 */
	public static long[] saveData(EDSaveComInfo info) {
		Map<String, String> mapped = info.getFieldMappedForCols(info.getCols());
		long[] ids = new long[info.getValue().size()];
		for (int i = 0; i < ids.length; i++) {
			DynamicObject row = toRow(info, mapped, info.getValue().get(i), 0L);
			SaveServiceHelper.save(new DynamicObject[] { row });
			ids[i] = row.getLong("id");
		}
		info.getUpdateValues().forEach((pkId, values) -> SaveServiceHelper.save(new DynamicObject[] { toRow(info, mapped, values, pkId) }));
		return ids;
	}

	private static DynamicObject toRow(EDSaveComInfo info, Map<String, String> mapped, Object[] values, long pkId) {
		DynamicObject row = ORM.create().newDynamicObject(EXTDATA);
		if (pkId != 0) {
			row.set("id", pkId);
		}
		row.set("model", info.getModelId());
		row.set("extmodel", info.getExtModelNumber());
		row.set("parentorg", info.getParentOrg());
		info.getfixedDimension().forEach(row::set);
		String[] cols = info.getCols();
		for (int i = 0; i < cols.length; i++) {
			row.set(fieldOf(mapped, cols[i]), values[i]);
		}
		for (int i = 0; i < info.getDims().length; i++) {
			row.set(info.getDims()[i], values[cols.length + i]);
		}
		return row;
	}

	private static QFilter scope(EDSaveComInfo info) {
		QFilter filter = new QFilter("model", "=", info.getModelId());
		filter.and("extmodel", "=", info.getExtModelNumber());
		info.getfixedDimension().forEach((dim, member) -> filter.and(dim, "=", member));
		if (info.getParentOrg() != null) {
			filter.and("parentorg", "=", info.getParentOrg());
		}
		return filter;
	}

	public static void deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo info) {
		QFilter filter = scope(info);
		filter.and("id", "in", pkIds);
		DeleteServiceHelper.delete(EXTDATA, filter.toArray());
	}

	public static void deleteDataBySaveInfo(EDSaveComInfo info) {
		DeleteServiceHelper.delete(EXTDATA, scope(info).toArray());
	}

	/**
	 * True when the organisation's data of the scenario, year and period is locked.
	 */
	public static boolean checkDataLocked(EDSaveComInfo info) {
		Map<String, String> fixed = info.getfixedDimension();
		QFilter filter = new QFilter("model", "=", info.getModelId());
		filter.and("org", "=", fixed.get("Entity"));
		filter.and("scene", "=", fixed.get("Scenario"));
		filter.and("year", "=", fixed.get("Year"));
		filter.and("period", "=", fixed.get("Period"));
		return QueryServiceHelper.queryOne("bcm_datalock", "id", filter.toArray()) != null;
	}
}
