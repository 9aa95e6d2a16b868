/*
 * Reads models, dimensions and member trees straight from the tables on every call, with nothing
 * kept between calls. loadTree rebuilds a table's whole tree for one model, and each member finder
 * scans that fresh list. Each lookup therefore costs a full query of the member table. A lookup
 * that finds nothing gives 0 for a model id and null for a model number or member. The entity
 * finders also accept the relation form parent_child.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Reads models (bcm_model: id, number, name), dimensions (bcm_dimension: model, number, name, dseq,
 * issysdimension) and member trees (one table per dimension: id, number, name, model, parent, and in the
 * user-defined table dimension) from the tables.
 */
public class MemberReader {

	private static final String ENTITY = "bcm_entitymembertree";

	public static long findModelIdByNum(String number) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", number).toArray());
		// An unknown model number gives 0L rather than an exception.
		return model == null ? 0L : model.getLong("id");
	}

	public static String findModelNumberById(long id) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", id).toArray());
		return model == null ? null : model.getString("number");
	}

	/**
	 * Every member of the table in the model, linked to its parent and children, in row order.
	 */
	public static List<IDNumberTreeNode> loadTree(long modelId, String entityNum) {
		List<DynamicObject> rows = QueryServiceHelper.query(entityNum, "id,number,parent,dimension",
				new QFilter("model", "=", modelId).toArray());
		// For a system table this is its dimension number. For the user-defined table it is null,
		// and each node takes its own row's dimension field instead.
		String dimNumber = DimEntityNumEnum.getNumberByEntityNum(entityNum);
		// The LinkedHashMap keeps row order in the returned list. A repeated id keeps its first
		// position but holds the node from the later row.
		Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			nodes.put(row.getLong("id"), new IDNumberTreeNode(row.getLong("id"), row.getString("number"), dimNumber != null ? dimNumber : row.getString("dimension")));
		}
		// Linking runs as a second pass because a child row may come before its parent's row.
		for (DynamicObject row : rows) {
			// A parent id that matches no row of this model leaves the node a root with a null
			// parent.
			IDNumberTreeNode parent = nodes.get(row.getLong("parent"));
			if (parent != null) {
				IDNumberTreeNode node = nodes.get(row.getLong("id"));
				node.parent = parent;
				parent.children.add(node);
			}
		}
		return new ArrayList<>(nodes.values());
	}

	public static IDNumberTreeNode findMemberById(long modelId, String entityNum, long id) {
		// The first node in row order with the id wins. Each call reloads the whole table.
		return loadTree(modelId, entityNum).stream().filter(n -> n.getId() == id).findFirst().orElse(null);
	}

	public static IDNumberTreeNode findMemberById(String modelNum, String entityNum, long id) {
		return findMemberById(findModelIdByNum(modelNum), entityNum, id);
	}

	public static IDNumberTreeNode findMemberByNum(String modelNum, String entityNum, String number) {
		// The match is exact and case-sensitive. The first node in row order wins.
		return loadTree(findModelIdByNum(modelNum), entityNum).stream().filter(n -> n.getNumber().equals(number)).findFirst().orElse(null);
	}

	public static IDNumberTreeNode findEntityMemberById(String cube, long id) {
		return findMemberById(cube, ENTITY, id);
	}

	/**
	 * An entity by its number, or by its relation form "parent_child".
	 */
	public static IDNumberTreeNode findEntityMemberByNum(String cube, String number) {
		return findEntityMemberByNum(findModelIdByNum(cube), number);
	}

	public static IDNumberTreeNode findEntityMemberByNum(long modelId, String number) {
		// Each node is tested against both forms in turn, so with one scan in row order the first
		// node matching either form is returned. For example, "A_B" matches member B whose parent
		// is A.
		for (IDNumberTreeNode node : loadTree(modelId, ENTITY)) {
			if (node.getNumber().equals(number)
					|| node.getParent() != null && number.equals(node.getParent().getNumber() + "_" + node.getNumber())) {
				return node;
			}
		}
		return null;
	}

	public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
		// These three finders differ only in the dimension whose table DimEntityNumEnum picks.
		return findMemberByNum(modelNum, DimEntityNumEnum.getEntieyNumByNumber("Scenario"), number);
	}

	public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
		return findMemberByNum(modelNum, DimEntityNumEnum.getEntieyNumByNumber("Year"), number);
	}

	public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
		return findMemberByNum(modelNum, DimEntityNumEnum.getEntieyNumByNumber("Period"), number);
	}

	/**
	 * Data types of the dimension's members (field datatype), keyed "dimension_member"; an enum member also
	 * gives its enum item's type (bcm_enumitem: model, number, datatype) under "dimension_member_item".
	 */
	public static Map<String, DataTypeEnum> getMemberDataType(long modelId, String entityNum, String dimNumber) {
		Map<String, DataTypeEnum> types = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(entityNum, "number,dimension,datatype,enumitem", new QFilter("model", "=", modelId).toArray())) {
			// A null datatype becomes the string "null". That string matches no index, so the row
			// is skipped below along with any unknown index.
			DataTypeEnum type = DataTypeEnum.getByIndex(String.valueOf(row.getString("datatype")));
			// In the shared user-defined table, rows of other dimensions are skipped.
			if (type == null || DimEntityNumEnum.USERDEFINED.equals(entityNum) && !dimNumber.equals(row.getString("dimension"))) {
				continue;
			}
			// For example, dimension Account and member 1001 give the key "Account_1001".
			String key = dimNumber + "_" + row.getString("number");
			types.put(key, type);
			// Each enum member costs one more query. Its item type goes under the key plus "_item"
			// and is left out when the model has no bcm_enumitem row with that number.
			if (type == DataTypeEnum.ENUMTP) {
				QFilter filter = new QFilter("model", "=", modelId);
				filter.and("number", "=", row.getString("enumitem"));
				DynamicObject item = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", filter.toArray());
				if (item != null) {
					types.put(key + "_item", DataTypeEnum.getByIndex(item.getString("datatype")));
				}
			}
		}
		return types;
	}

	public static Map<String, String> getUsetDefineDimNumberMapNameById(long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("issysdimension", "=", false);
		// Only non-system dimensions are read, sorted by dseq. The LinkedHashMap keeps that order.
		// For a repeated number, the name from the lowest dseq is kept.
		return QueryServiceHelper.query("bcm_dimension", "number,name,dseq", filter.toArray()).stream()
				.sorted((a, b) -> Long.compare(a.getLong("dseq"), b.getLong("dseq")))
				.collect(Collectors.toMap(r -> r.getString("number"), r -> r.getString("name"), (a, b) -> a, LinkedHashMap::new));
	}
}
