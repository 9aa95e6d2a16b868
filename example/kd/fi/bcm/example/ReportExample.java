/*
 * Runs the example end to end. main builds model 1 through ExampleModel, then runs three groups of
 * jobs: report data against the cube, extension data against the extension tables, and a few
 * standalone services. Each result is printed under the number of the job it shows. The steps
 * share the model's stored rows and cube, so each step reads what earlier ones wrote. Values are
 * read back on newly built sheets, so a shown value comes from storage rather than from cells an
 * earlier step typed. The org suppliers go into every refresh and save.
 */
package kd.fi.bcm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.CubeStore;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.dao.AnalyDataHandleService;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.util.FillDataUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

/**
 * The start: seeds a small model, builds report sheets and runs each job, printing what it returns or
 * writes.
 */
public class ReportExample {

	/**
	 * Answers M03 for any key. The refreshes, the snapshot, the style query and the six-argument
	 * saves take it as their period supplier.
	 */
	public static final IRelaMembSupplier<String, String> PERIOD = key -> "M03";

	public static void main(String[] args) {
		// Model id 1 makes the cube RPT1 and each member id 1000 plus its local id, so E1 is 1011.
		ExampleModel model = new ExampleModel(1);
		// Report data runs first, so cwpAndCoverRecords has already stored isSaveConInput for the
		// model when the extension saves run.
		reportData(model);
		extensionData(model);
		otherServices(model);
	}

	static void otherServices(ExampleModel model) {
		System.out.println("== Other services ==");
		// A LinkedHashMap keeps B3, B4 and B5 in insertion order in each copy passed on.
		Map<String, String> formulas = new LinkedHashMap<>();
		formulas.put("B3", "100");
		formulas.put("B4", "25.5");
		formulas.put("B5", "SUM(A1:A3)");
		// Each call gets its own copy, so the simple call starts from the same three formulas even
		// if the full call changes the map it was given.
		System.out.println("14. batchGetResult, full: " + AnalyDataHandleService.batchGetResult(new LinkedHashMap<>(formulas), false));
		System.out.println("14. batchGetResult, simple: " + AnalyDataHandleService.batchGetResult(new LinkedHashMap<>(formulas), true));

		// Entity and currency are null, so sheet() leaves them off the page, which holds only
		// Actual, FY2024, Rpt and EntityInput. The area's row and columns supply the entity and
		// currency instead.
		SpreadManager sm = model.sheet(null, null, "Rpt", "EntityInput");
		// B3 carries E1 and EC; C3 carries E1 and PC.
		model.area(sm, "B3:C3", List.of(model.m("Entity", "E1")), List.of(model.m("Currency", "EC"), model.m("Currency", "PC")));
		List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(model.entityId("E1"));
		// Maps an organisation number to its id and returns the p2 part of what
		// transOrgAndCurbyOrgId gives for EC.
		IRelaMembSupplier<String, String> orgEc = org -> TransMemberUtil.transOrgAndCurbyOrgId(model.cube, model.entityId(org), null, "EC", 0, 0).p2;
		// B3 holds the same entity and currency as this row, while C3 differs in currency, so
		// matched is tried on a like cell and an unlike one.
		Row row = new Row(Map.of("fentity", "E1", "fcurrency", "EC"));
		// Cells are addressed from zero: row 2 is sheet row 3, and columns 1 and 2 are B and C,
		// the two cells of B3:C3.
		for (int col = 1; col <= 2; col++) {
			Cell cell = sm.getBook().getSheet(0).getCell(2, col);
			System.out.println("15. cell " + FillDataUtils.combineMemberKey(cell) + ": combineMemberKey with E1's currencies "
					+ FillDataUtils.combineMemberKey(cell, virtualCurr) + ", combineKeyForDC " + FillDataUtils.combineKeyForDC(cell)
					+ ", combineOrgEcKey " + FillDataUtils.combineOrgEcKey(cell, orgEc) + ", matched E1|EC " + FillDataUtils.matched(cell, row));
		}

		// Any Throwable is caught so the example still reaches its end. The printed message is
		// that of the innermost cause, found by following getCause until it is null.
		try {
			SpreadUtils.transJson2Excel("{\"sheets\":{}}");
		} catch (Throwable t) {
			Throwable cause = t;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			System.out.println("16. SpreadUtils.transJson2Excel: " + t.getClass().getSimpleName() + ", " + cause.getMessage());
		}
	}

	/**
	 * A sheet of accounts A001, A002 by periods M01, M02 in B3:C4, for the page's entity and process.
	 */
	public static SpreadManager accountSheet(ExampleModel model, String entity, String process, String auditTrail) {
		SpreadManager sm = model.sheet(entity, "EC", process, auditTrail);
		// Rows A001, A002 by columns M01, M02, so B3 is A001 in M01 and C4 is A002 in M02.
		model.area(sm, "B3:C4", List.of(model.m("Account", "A001"), model.m("Account", "A002")),
				List.of(model.m("Period", "M01"), model.m("Period", "M02")));
		return sm;
	}

	static void print(String title, SpreadManager sm, String range) {
		RangeModel rm = new RangeModel(range);
		StringBuilder sb = new StringBuilder(title);
		// Each sheet row of the range goes on its own indented line, with each cell left-aligned
		// in 12 characters; an empty cell prints as null.
		for (int r = rm.getY_start(); r <= rm.getY_end(); r++) {
			sb.append("\n   ");
			for (int c = rm.getX_start(); c <= rm.getX_end(); c++) {
				sb.append(String.format("%-12s", sm.getBook().getSheet(0).getCell(r, c).getValue()));
			}
		}
		System.out.println(sb);
	}

	static void reportData(ExampleModel model) {
		System.out.println("== Report data (cube) ==");
		String cube = model.cube;
		OrgRelaMembSupplier e1 = model.org("E1");
		// E1 reports in USD: its EC data sits in the cube under USD.
		model.cube(new BigDecimal("100"), "Entity", "E1", "Scenario", "Actual", "Year", "FY2024", "Currency", "USD", "Process", "Rpt",
				"AuditTrail", "EntityInput", "Account", "A001", "Period", "M01");
		model.cube(new BigDecimal("200"), "Entity", "E1", "Scenario", "Actual", "Year", "FY2024", "Currency", "USD", "Process", "Rpt",
				"AuditTrail", "EntityInput", "Account", "A002", "Period", "M01");
		model.cube(new BigDecimal("150"), "Entity", "E1", "Scenario", "Actual", "Year", "FY2024", "Currency", "USD", "Process", "Rpt",
				"AuditTrail", "EntityInput", "Account", "A001", "Period", "M02");
		ReportDataRefleshService service = new ReportDataRefleshService();

		// Seeded before this read: A001 M01 100, A002 M01 200 and A001 M02 150. A002 M02 has no
		// value.
		SpreadManager sm = accountSheet(model, "E1", "Rpt", "EntityInput");
		service.reflesh(sm, cube, e1, PERIOD);
		print("1. reflesh E1/Rpt (rows A001, A002; columns M01, M02):", sm, "B3:C4");

		// Row 2, column 2 is C3, A001 in M02, seeded 150; row 3, column 2 is C4, A002 in M02, with
		// no seeded value. edit also flags both cells as changed.
		ExampleModel.edit(sm, 2, 2, new BigDecimal("175"));
		ExampleModel.edit(sm, 3, 2, new BigDecimal("300"));
		System.out.println("6. save two edited cells: " + MDDataHandleService.save(sm, cube, e1, e1).getSaveCount() + " cells written");
		// A new sheet, so the values shown come back from the cube and not from the edited cells.
		SpreadManager again = accountSheet(model, "E1", "Rpt", "EntityInput");
		service.reflesh(again, cube, e1, PERIOD);
		print("   reflesh of a new sheet reads them back:", again, "B3:C4");

		// Same rows and columns under process ERpt. Row 2, column 1 is B3, A001 in M01, which
		// holds 100 under Rpt.
		SpreadManager erpt = accountSheet(model, "E1", "ERpt", "EntityInput");
		ExampleModel.edit(erpt, 2, 1, new BigDecimal("42"));
		// The six-argument save with false. cwpAndCoverRecords makes the same call with true, and
		// its printout calls that save withCwp.
		MDDataHandleService.save(erpt, cube, e1, e1, PERIOD, false);
		// Selects Entity, Process, Currency, Account and Period with fmoney for both processes, so
		// the Rpt cells and the ERpt cell print side by side.
		SelectCommandInfo stored = new SelectCommandInfo();
		stored.addDims(new String[] { "Entity", "Process", "Currency", "Account", "Period" });
		stored.addMeasures(new String[] { "fmoney" });
		stored.addFilter("Process", new String[] { "Rpt", "ERpt" });
		stored.addFilter("Entity", new String[] { "P_E1" });
		System.out.println("6. save under ERpt for E1; the cube holds " + CubeStore.select(cube, stored));
		SpreadManager erptAgain = accountSheet(model, "E1", "ERpt", "EntityInput");
		service.reflesh(erptAgain, cube, e1, PERIOD);
		print("1. reflesh E1/ERpt:", erptAgain, "B3:C4");

		List<Map<String, Object>> badges = service.getStyleCells(accountSheet(model, "E1", "Rpt", "EntityInput"), cube, e1, PERIOD);
		// Each map carries a text and a range. The range is cast to Object[] so deepToString
		// prints the nested arrays.
		badges.forEach(b -> System.out.println("5. getStyleCells: source " + b.get("text") + " on cells " + Arrays.deepToString((Object[]) b.get("range"))));

		twoAreas(model, service, e1);
		cwpAndCoverRecords(model);
		try {
			// No entity on the page: E3 comes from the area's row, with A001 as its column, so B3
			// is E3 in A001.
			SpreadManager byEntity = model.sheet(null, "EC", "Rpt", "EntityInput");
			model.area(byEntity, "B3:B3", List.of(model.m("Entity", "E3")), List.of(model.m("Account", "A001")));
			// sheet() puts no period on the page, so M01 is added here.
			byEntity.getFilter().getPageDomain().addMember(model.m("Period", "M01"));
			ExampleModel.edit(byEntity, 2, 1, BigDecimal.ONE);
			// Any RuntimeException from this save is caught and its message printed under the
			// label for E3's missing currency.
			MDDataHandleService.save(byEntity, cube, e1, e1);
		} catch (RuntimeException e) {
			System.out.println("6. save for E3, which has no currency: " + e.getMessage());
		}
	}

	/**
	 * One printed line per area in the map, each listing that area's rows.
	 */
	static void printExt(String title, Map<PositionInfo, EDResultSet> loaded) {
		loaded.values().forEach(rs -> System.out.println(title + rs.getRows()));
	}

	static void extensionData(ExampleModel model) {
		System.out.println("== Extension data ==");
		String cube = model.cube;
		OrgRelaMembSupplier e1 = model.org("E1");
		// Extension area B3:E6 of EM1, with the header in row 2 naming Account, Bank, Amount and
		// Entity in columns B to E.
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		PositionInfo pos = ExampleModel.pos(sm);
		// Rows 2 to 4 are sheet rows 3 to 5, the first three rows of the area; the Entity column E
		// is not typed.
		model.extRow(sm, 2, "A001", "ICBC", new BigDecimal("100"));
		model.extRow(sm, 3, "A002", "BOC", new BigDecimal("200"));
		model.extRow(sm, 4, "A001", "CCB", new BigDecimal("50"));
		new ExtDataHandleService().saveExtData(sm, cube, e1, null);
		for (int r = 2; r <= 4; r++) {
			Cell entity = sm.getBook().getSheet(0).getCell(r, 4);
			// r + 1 turns the zero-based row into the sheet's row number; column 4 is E, the
			// Entity column, read after the save.
			System.out.println("9. saved line " + (r + 1) + ": pk id " + entity.getEXTROWPKID() + ", entity cell " + entity.getValue());
		}

		SpreadManager loaded = model.extSheet("E1", "Rpt", "EntityInput");
		PositionInfo loadedPos = ExampleModel.pos(loaded);
		// The result maps each area to its rows; the new sheet has one area, reached as loadedPos.
		Map<PositionInfo, EDResultSet> rows = ExtDataHandleService.queryExtData(loaded, cube, e1);
		printExt("8. queryExtData into a new sheet: ", rows);
		// Writes the rows back into loaded with each row's pk id and the change flag cleared, so
		// the later edits of this sheet are made on rows that carry stored pk ids.
		model.showExtRows(loaded, loadedPos, rows.get(loadedPos));
		System.out.println("13. getHasDataRowMaxCount: " + ExtDataHandleService.getHasDataRowMaxCount(loaded, loadedPos));

		SpreadManager paged = model.extSheet("E1", "Rpt", "EntityInput");
		// Page size 2. With no cursor caches in ThreadCache yet, this call returns the first page.
		List<ExtDataHandleService.DataModelDataSetInfo> page = ExtDataHandleService.queryExtDataByDataSet(false, paged, cube, e1, true, 2);
		printExt("8. paged load, page size 2, first page: ", ExtDataHandleService.transDataSetInfo2PResult(page));
		// Both caches are built from the first page's result, so the next call continues after it.
		ThreadCache.put(ExtDataHandleService.DATAMODEL2DATASETCACHEID, ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(page));
		ThreadCache.put(ExtDataHandleService.ORIGINRANGE2CURSORS, ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(page));
		page = ExtDataHandleService.queryExtDataByDataSet(false, paged, cube, e1, true, 2);
		printExt("   next page from cursor " + ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(page) + ": ",
				ExtDataHandleService.transDataSetInfo2PResult(page));
		// Both keys are removed so later queries in this thread start without this page's cursors.
		ThreadCache.remove(ExtDataHandleService.DATAMODEL2DATASETCACHEID);
		ThreadCache.remove(ExtDataHandleService.ORIGINRANGE2CURSORS);

		// Row 3 keeps A001 and ICBC and changes its amount from 100 to 120. Row 4 loses its
		// account, bank and amount, and its account member is cleared as well.
		model.extRow(loaded, 2, "A001", "ICBC", new BigDecimal("120"));
		model.extRow(loaded, 3, null, null, null);
		new ExtDataHandleService().saveExtData(loaded, cube, e1, null);
		SpreadManager reloaded = model.extSheet("E1", "Rpt", "EntityInput");
		printExt("9. after changing line 3 and emptying line 4: ", ExtDataHandleService.queryExtData(reloaded, cube, e1));

		// EM1's Bank column is required and unique. The first bad row repeats ICBC, already typed
		// in row 3 of the same sheet; the second has no bank.
		for (Object[] bad : new Object[][] { { "A002", "ICBC", BigDecimal.ONE }, { "A002", null, BigDecimal.ONE } }) {
			// A fresh sheet per case, so the second case does not also hold the first case's row.
			SpreadManager wrong = model.extSheet("E1", "Rpt", "EntityInput");
			model.extRow(wrong, 2, "A001", "ICBC", BigDecimal.TEN);
			model.extRow(wrong, 3, (String) bad[0], (String) bad[1], bad[2]);
			// A refused save is caught and its message printed, and the loop goes on to the next
			// case.
			try {
				new ExtDataHandleService().saveExtData(wrong, cube, e1, null);
			} catch (RuntimeException e) {
				System.out.println("9. refused: " + e.getMessage());
			}
		}

		// Saves rows given as plain values rather than a sheet, for group G1 and model EM1; the
		// page members go in as fixed dimensions.
		EDSaveComInfo excel = new EDSaveComInfo(cube, "G1", "EM1");
		for (String[] dm : new String[][] { { "Scenario", "Actual" }, { "Year", "FY2024" }, { "Period", "M01" }, { "Currency", "EC" },
				{ "Process", "Rpt" }, { "AuditTrail", "EntityInput" }, { "Entity", "E1" } }) {
			excel.addfixedDimension(dm[0], dm[1]);
		}
		excel.setCols(new String[] { "Bank", "Amount" });
		// Each addValue pairs its values with setCols and its members with setDims: Bank HSBC,
		// Amount 70, Account A002.
		excel.setDims(new String[] { "Account" });
		excel.addValue(new Object[] { "HSBC", new BigDecimal("70") }, new String[] { "A002" });
		// pos is the first sheet's area, passed with the column list Bank and Amount; the empty
		// lists stay empty.
		ExtDataHandleService.saveExtDatasForExcelClient(cube, e1, pos, excel, new ArrayList<>(), List.of("Bank", "Amount"), new ArrayList<>());
		SpreadManager fromExcel = model.extSheet("E1", "Rpt", "EntityInput");
		printExt("10. after saveExtDatasForExcelClient: ", ExtDataHandleService.queryExtData(fromExcel, cube, e1));

		// Asks the same question for group P and leaf E1 over the same area, so the two answers
		// print side by side.
		System.out.println("12. checkMergeOrgSave: group P " + ExtDataHandleService.checkMergeOrgSave(model.org("P"), pos)
				+ ", leaf E1 " + ExtDataHandleService.checkMergeOrgSave(e1, pos));

		// Clears through the first sheet sm, which has the same page and area as the sheet queried
		// after it.
		new ExtDataHandleService().clearExtData(sm, cube, e1);
		SpreadManager cleared = model.extSheet("E1", "Rpt", "EntityInput");
		printExt("11. after clearExtData: ", ExtDataHandleService.queryExtData(cleared, cube, e1));

		// A separate pair of saves under audit trail ATTotal: first 100 for A001 and ICBC, then
		// 150 for the same row on a fresh sheet.
		SpreadManager total = model.extSheet("E1", "Rpt", "ATTotal");
		model.extRow(total, 2, "A001", "ICBC", new BigDecimal("100"));
		new ExtDataHandleService().saveExtData(total, cube, e1, null);
		SpreadManager adjusted = model.extSheet("E1", "Rpt", "ATTotal");
		model.extRow(adjusted, 2, "A001", "ICBC", new BigDecimal("150"));
		// isWithCwp is set in ThreadCache only for the second save and removed straight after, so
		// no later call in this thread finds it.
		ThreadCache.put("isWithCwp", true);
		new ExtDataHandleService().saveExtData(adjusted, cube, e1, null);
		ThreadCache.remove("isWithCwp");
		// Reads back every bcm_extdata row of the model under audit trail CWP, with process,
		// account, bank (txtext1) and amount (numext1).
		QFilter cwp = new QFilter("model", "=", model.modelId);
		cwp.and("AuditTrail", "=", "CWP");
		System.out.println("9. isWithCwp save of 150 over a total of 100 writes: "
				+ QueryServiceHelper.query("bcm_extdata", "Process,AuditTrail,Account,txtext1,numext1", cwp.toArray()));
	}

	/**
	 * A fixed area B3:C4 and a float area B7:C9 whose rows 7 and 8 are a dynamic range of accounts.
	 */
	public static SpreadManager twoAreaSheet(ExampleModel model, PositionInfo[] positions) {
		// positions is an out-parameter: slot 0 gets the first area, the fixed B3:C4 that
		// accountSheet adds, and slot 1 gets the float area.
		SpreadManager sm = accountSheet(model, "E1", "Rpt", "EntityInput");
		positions[0] = sm.getAreaManager().getPostionInfoSet().iterator().next();
		// Rows 7, 8 and 9 hold A001, A002 and A003, each against M01 and M02.
		DimMember[] accounts = { model.m("Account", "A001"), model.m("Account", "A002"), model.m("Account", "A003") };
		positions[1] = model.area(sm, "B7:C9", Arrays.asList(accounts), List.of(model.m("Period", "M01"), model.m("Period", "M02")));
		// The base point B7:C8 spans the A001 and A002 rows; A003 in row 9 stays a fixed row of
		// the area.
		BasePointInfo basePoint = new BasePointInfo("B7:C8", false);
		basePoint.getBasePointInnerLineInfo().add(new BasePointInnerLineInfo(accounts[0].getDimension(), true, false, null));
		positions[1].getBasePoints().add(basePoint);
		return sm;
	}

	static void twoAreas(ExampleModel model, ReportDataRefleshService service, OrgRelaMembSupplier e1) {
		// Gives A003 in M01 the value 7, so row 9 of the float area has a value to read.
		model.cube(new BigDecimal("7"), "Entity", "E1", "Scenario", "Actual", "Year", "FY2024", "Currency", "USD", "Process", "Rpt",
				"AuditTrail", "EntityInput", "Account", "A003", "Period", "M01");
		PositionInfo[] pos = new PositionInfo[2];
		// Each step rebuilds the sheet through twoAreaSheet, so cells written by one step never
		// show in the next.
		SpreadManager sm = twoAreaSheet(model, pos);
		service.refleshPart(sm, model.cube, e1, PERIOD);
		print("2. refleshPart: the float rows B7:C8 stay empty, the fixed row 9 is read:", sm, "B7:C9");
		sm = twoAreaSheet(model, pos);
		// Only B9:C9 of the float area is refreshed; both areas are printed to show what else was
		// filled.
		service.refleshByPosition(sm, pos[1], new RangeModel("B9:C9"), model.cube, e1, PERIOD);
		print("4. refleshByPosition of the float area into B9:C9 only (B3:C4, B7:C9):", sm, "B3:C4");
		print("", sm, "B7:C9");
		sm = twoAreaSheet(model, pos);
		Map<String, Map<String, Object>> snapshot = service.refleshGetDataSnapshot(sm, model.cube, e1, PERIOD);
		System.out.println("3. refleshGetDataSnapshot: " + snapshot);
		System.out.println("7. parserFixPositionOfDynaArea of B7:C9: " + MDDataHandleService.parserFixPositionOfDynaArea(pos[1]));
		// Marks the dynamic row A002, M01 as deleted before the four-argument save.
		sm.getAreaManager().addDelDynaVal(pos[1], new String[] { "A002", "M01" });
		MDDataHandleService.save(sm, model.cube, e1, e1);
		// A fresh sheet, so the cleared cell shows as read from the cube.
		sm = twoAreaSheet(model, pos);
		service.reflesh(sm, model.cube, e1, PERIOD);
		print("6. save of the deleted dynamic row A002 clears its cube cell (B7:C9):", sm, "B7:C9");
	}

	/**
	 * Group P (not a leaf) on Rpt + ATTotal: A001 holds 80 in total and 5 of CWP adjustment; A003 is a text
	 * account, and the model saves consolidated input (isSaveConInput).
	 */
	static void cwpAndCoverRecords(ExampleModel model) {
		// Stores isSaveConInput as true for the model; the row stays stored for the rest of the
		// run.
		ExampleModel.row("bcm_configparam", "model", model.modelId, "number", "isSaveConInput", "value", true);
		// 80 under Rpt and ATTotal and 5 under RAdj and CWP, both for P, CNY, A001 and M01.
		model.cube(new BigDecimal("80"), "Entity", "P", "Scenario", "Actual", "Year", "FY2024", "Process", "Rpt", "AuditTrail", "ATTotal",
				"Currency", "CNY", "Account", "A001", "Period", "M01");
		model.cube(new BigDecimal("5"), "Entity", "P", "Scenario", "Actual", "Year", "FY2024", "Process", "RAdj", "AuditTrail", "CWP",
				"Currency", "CNY", "Account", "A001", "Period", "M01");
		// Page currency EC with P, whose currency is CNY. B3 is A001 and B4 is the text account
		// A003, both in M01.
		SpreadManager sm = model.sheet("P", "EC", "Rpt", "ATTotal");
		model.area(sm, "B3:B4", List.of(model.m("Account", "A001"), model.m("Account", "A003")), List.of(model.m("Period", "M01")));
		// 100 goes into the money account and a string into the text account.
		ExampleModel.edit(sm, 2, 1, new BigDecimal("100"));
		ExampleModel.edit(sm, 3, 1, "consolidated note");
		OrgRelaMembSupplier p = model.org("P");
		// P's supplier serves as both org arguments, and true is the withCwp flag named in the
		// printout.
		MDDataHandleService.save(sm, model.cube, p, p, PERIOD, true);
		// Lists P's cells under audit trails CWP and EntityInput, by process and account.
		SelectCommandInfo cwp = new SelectCommandInfo();
		cwp.addDims(new String[] { "Process", "AuditTrail", "Account" });
		cwp.addMeasures(new String[] { "fmoney" });
		cwp.addFilter("Entity", new String[] { "P" });
		cwp.addFilter("AuditTrail", new String[] { "CWP", "EntityInput" });
		System.out.println("6. save withCwp of 100 (total 80, CWP 5) and a text cell; the cube's CWP and input cells: " + CubeStore.select(model.cube, cwp));
		// Then prints every data cover record stored for this cube.
		QueryServiceHelper.query("bcm_datacoverrecord", "org,currency,json,data", new QFilter("cube", "=", model.cube).toArray())
				.forEach(r -> System.out.println("   data cover record " + r.getValues()));
	}
}
