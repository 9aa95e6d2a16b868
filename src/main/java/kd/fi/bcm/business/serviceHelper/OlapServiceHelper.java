/*
 * Connects to cube storage in three ways: it saves cell sets, reads money values into keyed maps,
 * and checks member numbers against a model's dimension tree. Only saving rewrites its input, and
 * it does so by remapping the fixed process and entity members when the process is a relation
 * process.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.CubeStore;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class OlapServiceHelper {

	/**
	 * Saves the cells. Relation-process data is stored under the real process and the entity's relation
	 * member, so a fixed relation process turns the fixed process and entity into those.
	 */
	public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean checkPerm,
			boolean checkStatus, List<Integer> statusCodes) {
		SaveCommandInfo command = info;
		// The value of the first fixed dimension named Process, or null when there is none.
		String process = info.getFixedDimensions().stream().filter(f -> "Process".equals(f.getName())).map(FixedDimension::getValue).findFirst().orElse(null);
		if (OrgRelaProcessMembPool.isRelaProcess(process)) {
			// A new command is built instead of editing info, so the caller's fixed dimensions
			// stay as passed; dimensions, measures and measure values are carried across.
			command = new SaveCommandInfo();
			command.setDimensions(info.getDimensions());
			command.setMeasures(info.getMeasures());
			command.getMeasureValues().putAll(info.getMeasureValues());
			OrgRelaMembSupplier rela = new OrgRelaMembSupplier(MemberReader.findModelIdByNum(cube), 0L);
			for (FixedDimension f : info.getFixedDimensions()) {
				// Example: fixed Entity E2 under parent E1 becomes E1_E2, while a root entity or
				// one that is not found stays as given.
				String member = "Process".equals(f.getName()) ? ProcessUtils.getRealProcess(f.getValue())
						: "Entity".equals(f.getName()) ? rela.access(f.getValue()) : f.getValue();
				command.addfixedDimension(new String[] { f.getName(), member });
			}
		}
		// The count returned by CubeStore.save becomes the result's save count.
		return new VerifyResult(CubeStore.save(cube, command, cellSet));
	}

	/**
	 * Money values keyed by the select fields' members joined with "|".
	 */
	public static OlapQueryResult queryData(SQLBuilder sql) {
		Map<String, Object> values = new HashMap<>();
		List<String> fields = sql.getCommand().getDimensions();
		for (Map<String, Object> row : CubeStore.select(sql.getCube(), sql.getCommand())) {
			// Example: dimensions [Entity, Account] and a row holding E1 and A1 give the key
			// "E1|A1". A missing field reads as "null", and a repeated key keeps the last row's
			// money.
			values.put(fields.stream().map(f -> String.valueOf(row.get(f))).collect(Collectors.joining("|")), row.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
		}
		return new OlapQueryResult(values);
	}

	/**
	 * The members that are not members of the dimension in the cube's model.
	 */
	public static Set<String> batCheckMemberIsExistOlap(String dimension, String[] members, String cube) {
		Set<String> known = MemberReader.loadTree(MemberReader.findModelIdByNum(cube), DimEntityNumEnum.getEntieyNumByNumber(dimension)).stream()
				.filter(n -> dimension.equals(n.getDimNumber())).map(n -> n.getNumber()).collect(Collectors.toSet());
		Set<String> missing = new LinkedHashSet<>();
		for (String member : members) {
			// Entity members are looked up by number in the cube itself, not in the loaded tree.
			boolean exists = "Entity".equals(dimension) ? MemberReader.findEntityMemberByNum(cube, member) != null : known.contains(member);
			if (!exists) {
				missing.add(member);
			}
		}
		return missing;
	}
}
