package kd.fi.bcm.spread.model.schema;

import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Fact-table column of a dimension: "f" and the dimension number in lower case.
 */
public class DimTableDef {

	private final String tblColName;

	private DimTableDef(String tblColName) {
		this.tblColName = tblColName;
	}

	/**
	 * By the dimension's unique code (its member table); a code that names no system table is taken as the
	 * dimension number.
	 */
	public static DimTableDef searchByCode(String uqCode) {
		String dim = DimEntityNumEnum.getNumberByEntityNum(uqCode);
		return new DimTableDef("f" + (dim == null ? uqCode : dim).toLowerCase());
	}

	public String getTblColName() {
		return tblColName;
	}
}
