package kd.fi.bcm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.CubeStore;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Does the host's part: seeds a small model into the stand-in tables and cube, and builds report sheets.
 * Entities: P (CNY) with the children E1 (USD), E2 (CNY) and E3 (no currency). Accounts A with A001, A002
 * and the text account A003. Scenario Actual, year FY2024, periods Q1 with M01, M02, M03.
 */
public class ExampleModel {

	public final long modelId;
	public final String cube;

	public ExampleModel(long modelId) {
		this.modelId = modelId;
		this.cube = "RPT" + modelId;
		row("bcm_model", "id", modelId, "number", cube, "name", "Report model " + modelId);
		String[] dims = { "Entity", "Account", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail" };
		for (int i = 0; i < dims.length; i++) {
			row("bcm_dimension", "model", modelId, "number", dims[i], "name", dims[i], "dseq", i, "issysdimension", true);
		}
		member("Entity", 10, "P", 0, "name", "Group", "cslscheme", 1L, "currency.number", "CNY", "currency.name", "Renminbi");
		member("Entity", 11, "E1", 10, "name", "Subsidiary 1", "cslscheme", 1L, "currency.number", "USD", "currency.name", "US Dollar");
		member("Entity", 12, "E2", 10, "name", "Subsidiary 2", "cslscheme", 1L, "currency.number", "CNY", "currency.name", "Renminbi");
		member("Entity", 13, "E3", 10, "name", "Subsidiary 3", "cslscheme", 1L);
		member("Account", 20, "A", 0);
		member("Account", 21, "A001", 20);
		member("Account", 22, "A002", 20);
		member("Account", 23, "A003", 20, "datatype", "2");
		member("Scenario", 30, "Actual", 0);
		member("Year", 40, "FY2024", 0);
		member("Period", 50, "Q1", 0);
		member("Period", 51, "M01", 50);
		member("Period", 52, "M02", 50);
		member("Period", 53, "M03", 50);
		// Extension group G1 (takes part in the merge) with the model EM1: columns Bank (required, unique) and
		// Amount.
		row("bcm_structofextend", "model.id", modelId, "number", "G1", "isparticipmerge", true);
		row("bcm_extendsmodel", "id", id(501), "number", "EM1", "name", "Bank loans", "model", modelId);
		row("bcm_extendsfield", "model", modelId, "extgroup", "G1", "extmodel", "EM1", "number", "Bank", "name", "Bank",
				"fieldmapped", "txtext1", "isnecessary", true, "uniquecheck", true);
		row("bcm_extendsfield", "model", modelId, "extgroup", "G1", "extmodel", "EM1", "number", "Amount", "name", "Amount",
				"fieldmapped", "numext1");
	}

	public static void row(String entity, Object... fieldValues) {
		DynamicObject row = new DynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	private void member(String dim, long localId, String number, long localParent, Object... more) {
		Object[] base = { "id", id(localId), "number", number, "name", number, "model", modelId, "parent", localParent == 0 ? 0L : id(localParent) };
		Object[] all = new Object[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		row(DimEntityNumEnum.getEntieyNumByNumber(dim), all);
	}

	/**
	 * Ids are unique across models: the model id times 1000 plus the local id.
	 */
	public long id(long localId) {
		return modelId * 1000 + localId;
	}

	public long entityId(String number) {
		return MemberReader.findEntityMemberByNum(cube, number).getId();
	}

	public OrgRelaMembSupplier org(String number) {
		return new OrgRelaMembSupplier(modelId, entityId(number));
	}

	/**
	 * A sheet member of the dimension, carrying its member id when the model has the member.
	 */
	public DimMember m(String dim, String number) {
		String table = DimEntityNumEnum.getEntieyNumByNumber(dim);
		DimMember member = new DimMember(number, number, number, new Dimension(dim, dim, table));
		IDNumberTreeNode node = MemberReader.findMemberByNum(cube, table, number);
		if (node != null) {
			member.setId(node.getId());
		}
		return member;
	}

	/**
	 * A sheet whose page holds the entity, Actual, FY2024, the currency, the process and the audit trail.
	 */
	public SpreadManager sheet(String entity, String currency, String process, String auditTrail) {
		SpreadManager sm = new SpreadManager();
		for (String[] dm : new String[][] { { "Entity", entity }, { "Scenario", "Actual" }, { "Year", "FY2024" },
				{ "Currency", currency }, { "Process", process }, { "AuditTrail", auditTrail } }) {
			if (dm[1] != null) {
				sm.getFilter().getPageDomain().addMember(m(dm[0], dm[1]));
			}
		}
		return sm;
	}

	/**
	 * A data area: one row per row member, one column per column member, each data cell holding its row
	 * member then its column member.
	 */
	public PositionInfo area(SpreadManager sm, String range, List<DimMember> rows, List<DimMember> cols) {
		PositionInfo pos = new PositionInfo(range);
		RowDimDomain rowDomain = new RowDimDomain();
		ColumnDimDomain colDomain = new ColumnDimDomain();
		rows.forEach(rowDomain::addMember);
		cols.forEach(colDomain::addMember);
		sm.getAreaManager().addArea(pos, rowDomain, colDomain);
		RangeModel rm = new RangeModel(range);
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < cols.size(); j++) {
				Cell cell = sm.getBook().getSheet(0).getCell(rm.getY_start() + i, rm.getX_start() + j);
				cell.setMdDataDomain(true);
				cell.addDim2UserObject(rows.get(i));
				cell.addDim2UserObject(cols.get(j));
			}
		}
		return pos;
	}

	/**
	 * A sheet for the entity in M01 with an extension area B3:E6 of EM1 over the accounts under A.
	 */
	public SpreadManager extSheet(String entity, String process, String auditTrail) {
		SpreadManager sm = sheet(entity, "EC", process, auditTrail);
		sm.getFilter().getPageDomain().addMember(m("Period", "M01"));
		extArea(sm, "B3:E6", "A", 40);
		return sm;
	}

	/**
	 * An extension area of EM1 in the columns B to E: the header row above it names the columns Account (the
	 * float dimension, ranging over the account's members of the range id), Bank, Amount and Entity (the
	 * source organisation).
	 */
	public PositionInfo extArea(SpreadManager sm, String range, String account, int rangeId) {
		PositionInfo pos = new PositionInfo(range);
		ExtendInfo extendInfo = new ExtendInfo("G1", "EM1", new ArrayList<>(List.of("Account", "Bank", "Amount")));
		FloatDimInfo floatDim = new FloatDimInfo(m("Account", account).getDimension());
		floatDim.getDynaMembScopes().add(new DynaMembScopeInfo(m("Account", account), rangeId, false));
		extendInfo.getFloatdims().add(floatDim);
		pos.setExtendInfo(extendInfo);
		sm.getAreaManager().addArea(pos, new RowDimDomain(), new ColumnDimDomain());
		String[] header = { "Account", "Bank", "Amount", "Entity" };
		for (int c = 0; c < header.length; c++) {
			Cell cell = sm.getBook().getSheet(0).getCell(new RangeModel(range).getY_start() - 1, c + 1);
			cell.setValue(header[c]);
			cell.getUserObject().put("extcolnumber", header[c]);
		}
		return pos;
	}

	/**
	 * The sheet's first area.
	 */
	public static PositionInfo pos(SpreadManager sm) {
		return sm.getAreaManager().getPostionInfoSet().iterator().next();
	}

	/**
	 * Types an extension row into line row of the area: account, bank and amount (null empties a cell).
	 */
	public void extRow(SpreadManager sm, int row, String account, String bank, Object amount) {
		Cell accountCell = sm.getBook().getSheet(0).getCell(row, 1);
		if (accountCell.getMemberFromUserObject() != null) {
			accountCell.getMemberFromUserObject().clear();
		}
		if (account != null) {
			accountCell.addDim2UserObject(m("Account", account));
		}
		edit(sm, row, 1, account);
		edit(sm, row, 2, bank);
		edit(sm, row, 3, amount);
	}

	/**
	 * Shows loaded extension rows in the area, as the client does: the values and each line's pk id.
	 */
	public void showExtRows(SpreadManager sm, PositionInfo pos, EDResultSet rows) {
		int line = new RangeModel(pos.getAreaRange()).getY_start();
		for (EDRow row : rows.getRows()) {
			extRow(sm, line, row.getString("Account"), row.getString("Bank"), row.getOriginalValue("Amount"));
			for (Cell cell : sm.getBook().getSheet(0).getRow(line)) {
				cell.setChangeVal(false);
				cell.getUserObject().put("extrowpkid", row.getPkId());
			}
			line++;
		}
	}

	/**
	 * A typed edit of a cell, as the client reports it.
	 */
	public static void edit(SpreadManager sm, int row, int col, Object value) {
		Cell cell = sm.getBook().getSheet(0).getCell(row, col);
		cell.setValue(value);
		cell.setChangeVal(true);
	}

	/**
	 * Seeds one cube value: the members are pairs of dimension and member.
	 */
	public void cube(BigDecimal value, String... dimMembers) {
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		String[] members = new String[dimMembers.length / 2];
		String[] dims = new String[members.length];
		for (int i = 0; i < members.length; i++) {
			dims[i] = dimMembers[2 * i];
			members[i] = dimMembers[2 * i + 1];
		}
		info.setDimensions(dims);
		CellSet cells = new CellSet(dims, info.getMeasures());
		cells.set(members, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
		CubeStore.save(cube, info, cells);
	}
}
