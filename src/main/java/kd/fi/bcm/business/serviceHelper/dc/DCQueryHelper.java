package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.CubeStore;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Reads a sheet's query from the cube under the members its data is saved under: a relation process as
 * the real process with the entity's relation member, EC and PC as the entity's real currencies, and with
 * CM043 on, members with a storage member as that member. The values are keyed by the sheet's members.
 */
public class DCQueryHelper {

	private static final String PROCESS = "Process";
	private static final String ENTITY = "Entity";
	private static final String CURRENCY = "Currency";

	public static Map<String, Object> queryData(SelectCommandInfo info, String cube, long mainOrgId,
			IRelaMembSupplier<String, String> periodSupplier) {
		long modelId = MemberReader.findModelIdByNum(cube);
		List<String> dims = info.getDimensions();
		DCResultsMap results = new DCResultsMap(dims);
		boolean redirect = ConfigServiceHelper.getBoolParam(modelId, "CM043")
				&& !MemberPermHelper.getExceptOrgs(modelId, "CM043").contains(ThreadCache.get("orgnum"));
		Table<String, String, String> asso = redirect ? AssoStorageMemUtil.getAllAssoMembers(cube) : HashBasedTable.create();
		OrgRelaMembSupplier rela = new OrgRelaMembSupplier(modelId, mainOrgId);
		// Process, entity and currency decide each other's stored members, so each combination is read alone.
		for (String p : valuesOf(info, PROCESS)) {
			for (String e : valuesOf(info, ENTITY)) {
				IDNumberTreeNode org = e == null ? MemberReader.findEntityMemberById(cube, mainOrgId) : MemberReader.findEntityMemberByNum(cube, e);
				for (String c : valuesOf(info, CURRENCY)) {
					Map<String, String> sheetMembers = new HashMap<>();
					Map<String, String> stored = new HashMap<>();
					if (p != null) {
						sheetMembers.put(PROCESS, p);
						stored.put(PROCESS, ProcessUtils.getRealProcess(p));
					}
					if (e != null && org != null) {
						sheetMembers.put(ENTITY, e);
						stored.put(ENTITY, OrgRelaProcessMembPool.isRelaProcess(p) ? rela.access(org.getNumber()) : org.getNumber());
					}
					if (c != null) {
						sheetMembers.put(CURRENCY, c);
						stored.put(CURRENCY, org == null ? c : TransMemberUtil.transOrgAndCurbyOrgId(modelId, org.getId(), p, c, 0, 0).p2);
					}
					read(info, cube, sheetMembers, stored, asso, results);
				}
			}
		}
		return results;
	}

	private static void read(SelectCommandInfo info, String cube, Map<String, String> sheetMembers, Map<String, String> stored,
			Table<String, String, String> asso, DCResultsMap results) {
		SelectCommandInfo select = new SelectCommandInfo();
		select.addDims(info.getDimensions().toArray(new String[0]));
		select.addMeasures(info.getMeasures().toArray(new String[0]));
		// dimension -> stored member -> sheet member, for the members read under their storage member
		Map<String, Map<String, String>> back = new HashMap<>();
		for (DimensionFilterItem f : info.getFilter()) {
			if (stored.containsKey(f.getName())) {
				select.addFilter(f.getName(), new String[] { stored.get(f.getName()) });
				continue;
			}
			List<String> members = new ArrayList<>();
			for (String m : f.getValues()) {
				String s = !"MyCompany".equals(f.getName()) && asso.contains(f.getName(), m) ? asso.get(f.getName(), m) : m;
				back.computeIfAbsent(f.getName(), k -> new HashMap<>()).put(s, m);
				members.add(s);
			}
			select.addFilter(f.getName(), members.toArray(new String[0]));
		}
		for (Map<String, Object> row : CubeStore.select(cube, select)) {
			String key = info.getDimensions().stream().map(d -> {
				String member = String.valueOf(row.get(d));
				return sheetMembers.getOrDefault(d, back.getOrDefault(d, new HashMap<>()).getOrDefault(member, member));
			}).collect(Collectors.joining("|"));
			results.put(key, row.get(info.getMeasures().get(0)));
		}
	}

	/**
	 * The members the query allows for the dimension, or one null when it does not filter it.
	 */
	private static List<String> valuesOf(SelectCommandInfo info, String dim) {
		return info.getFilter().stream().filter(f -> dim.equals(f.getName())).findFirst()
				.map(f -> new ArrayList<>(f.getValues())).orElse(new ArrayList<>(Arrays.asList((String) null)));
	}
}
