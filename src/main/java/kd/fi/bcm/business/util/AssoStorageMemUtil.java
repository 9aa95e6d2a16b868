/*
 * Builds a table from dimension and member number to the member's storage member. It does this by
 * querying each model dimension's member table. DCQueryHelper reads this table to redirect filter
 * members when CM043 is on.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public class AssoStorageMemUtil {

	/**
	 * Dimension x member to the member its data is stored under (member field storagemember), for the
	 * cube's dimensions.
	 */
	public static Table<String, String, String> getAllAssoMembers(String cube) {
		Table<String, String, String> asso = HashBasedTable.create();
		long modelId = MemberReader.findModelIdByNum(cube);
		for (String dim : DimensionServiceHelper.getAllDim(modelId)) {
			String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dim);
			// The user-defined table is shared, so it is queried once for each user-defined
			// dimension in the model.
			for (DynamicObject row : QueryServiceHelper.query(entityNum, "number,dimension,storagemember", new QFilter("model", "=", modelId).toArray())) {
				// Rows from other dimensions of the shared table are dropped. Rows from a system
				// table all belong to its dimension.
				boolean ofDim = !DimEntityNumEnum.USERDEFINED.equals(entityNum) || dim.equals(row.getString("dimension"));
				// Members with a null storage member get no cell, so a lookup for them finds
				// nothing.
				if (ofDim && row.getString("storagemember") != null) {
					asso.put(dim, row.getString("number"), row.getString("storagemember"));
				}
			}
		}
		return asso;
	}
}
