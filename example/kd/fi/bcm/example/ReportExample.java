package kd.fi.bcm.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.CubeStore;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * The start: seeds a small model, builds report sheets and runs each job, printing what it returns or
 * writes.
 */
public class ReportExample {

	static final IRelaMembSupplier<String, String> PERIOD = key -> "M03";

	public static void main(String[] args) {
		ExampleModel model = new ExampleModel(1);
		reportData(model);
	}

	/**
	 * A sheet of accounts A001, A002 by periods M01, M02 in B3:C4, for the page's entity and process.
	 */
	static SpreadManager accountSheet(ExampleModel model, String entity, String process, String auditTrail) {
		SpreadManager sm = model.sheet(entity, "EC", process, auditTrail);
		model.area(sm, "B3:C4", List.of(model.m("Account", "A001"), model.m("Account", "A002")),
				List.of(model.m("Period", "M01"), model.m("Period", "M02")));
		return sm;
	}

	static void print(String title, SpreadManager sm, String range) {
		RangeModel rm = new RangeModel(range);
		StringBuilder sb = new StringBuilder(title);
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

		SpreadManager sm = accountSheet(model, "E1", "Rpt", "EntityInput");
		service.reflesh(sm, cube, e1, PERIOD);
		print("1. reflesh E1/Rpt (rows A001, A002; columns M01, M02):", sm, "B3:C4");

		ExampleModel.edit(sm, 2, 2, new BigDecimal("175"));
		ExampleModel.edit(sm, 3, 2, new BigDecimal("300"));
		System.out.println("6. save two edited cells: " + MDDataHandleService.save(sm, cube, e1, e1).getSaveCount() + " cells written");
		SpreadManager again = accountSheet(model, "E1", "Rpt", "EntityInput");
		service.reflesh(again, cube, e1, PERIOD);
		print("   reflesh of a new sheet reads them back:", again, "B3:C4");

		SpreadManager erpt = accountSheet(model, "E1", "ERpt", "EntityInput");
		ExampleModel.edit(erpt, 2, 1, new BigDecimal("42"));
		MDDataHandleService.save(erpt, cube, e1, e1, PERIOD, false);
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
		badges.forEach(b -> System.out.println("5. getStyleCells: source " + b.get("text") + " on cells " + Arrays.deepToString((Object[]) b.get("range"))));

		twoAreas(model, service, e1);
		cwpAndCoverRecords(model);
		try {
			SpreadManager byEntity = model.sheet(null, "EC", "Rpt", "EntityInput");
			model.area(byEntity, "B3:B3", List.of(model.m("Entity", "E3")), List.of(model.m("Account", "A001")));
			byEntity.getFilter().getPageDomain().addMember(model.m("Period", "M01"));
			ExampleModel.edit(byEntity, 2, 1, BigDecimal.ONE);
			MDDataHandleService.save(byEntity, cube, e1, e1);
		} catch (RuntimeException e) {
			System.out.println("6. save for E3, which has no currency: " + e.getMessage());
		}
	}

	/**
	 * A fixed area B3:C4 and a float area B7:C9 whose rows 7 and 8 are a dynamic range of accounts.
	 */
	static SpreadManager twoAreaSheet(ExampleModel model, PositionInfo[] positions) {
		SpreadManager sm = accountSheet(model, "E1", "Rpt", "EntityInput");
		positions[0] = sm.getAreaManager().getPostionInfoSet().iterator().next();
		DimMember[] accounts = { model.m("Account", "A001"), model.m("Account", "A002"), model.m("Account", "A003") };
		positions[1] = model.area(sm, "B7:C9", Arrays.asList(accounts), List.of(model.m("Period", "M01"), model.m("Period", "M02")));
		BasePointInfo basePoint = new BasePointInfo("B7:C8", false);
		basePoint.getBasePointInnerLineInfo().add(new BasePointInnerLineInfo(accounts[0].getDimension(), true, false, null));
		positions[1].getBasePoints().add(basePoint);
		return sm;
	}

	static void twoAreas(ExampleModel model, ReportDataRefleshService service, OrgRelaMembSupplier e1) {
		model.cube(new BigDecimal("7"), "Entity", "E1", "Scenario", "Actual", "Year", "FY2024", "Currency", "USD", "Process", "Rpt",
				"AuditTrail", "EntityInput", "Account", "A003", "Period", "M01");
		PositionInfo[] pos = new PositionInfo[2];
		SpreadManager sm = twoAreaSheet(model, pos);
		service.refleshPart(sm, model.cube, e1, PERIOD);
		print("2. refleshPart: the float rows B7:C8 stay empty, the fixed row 9 is read:", sm, "B7:C9");
		sm = twoAreaSheet(model, pos);
		service.refleshByPosition(sm, pos[1], new RangeModel("B9:C9"), model.cube, e1, PERIOD);
		print("4. refleshByPosition of the float area into B9:C9 only (B3:C4, B7:C9):", sm, "B3:C4");
		print("", sm, "B7:C9");
		sm = twoAreaSheet(model, pos);
		Map<String, Map<String, Object>> snapshot = service.refleshGetDataSnapshot(sm, model.cube, e1, PERIOD);
		System.out.println("3. refleshGetDataSnapshot: " + snapshot);
		System.out.println("7. parserFixPositionOfDynaArea of B7:C9: " + MDDataHandleService.parserFixPositionOfDynaArea(pos[1]));
		sm.getAreaManager().addDelDynaVal(pos[1], new String[] { "A002", "M01" });
		MDDataHandleService.save(sm, model.cube, e1, e1);
		sm = twoAreaSheet(model, pos);
		service.reflesh(sm, model.cube, e1, PERIOD);
		print("6. save of the deleted dynamic row A002 clears its cube cell (B7:C9):", sm, "B7:C9");
	}

	/**
	 * Group P (not a leaf) on Rpt + ATTotal: A001 holds 80 in total and 5 of CWP adjustment; A003 is a text
	 * account, and the model saves consolidated input (isSaveConInput).
	 */
	static void cwpAndCoverRecords(ExampleModel model) {
		ExampleModel.row("bcm_configparam", "model", model.modelId, "number", "isSaveConInput", "value", true);
		model.cube(new BigDecimal("80"), "Entity", "P", "Scenario", "Actual", "Year", "FY2024", "Process", "Rpt", "AuditTrail", "ATTotal",
				"Currency", "CNY", "Account", "A001", "Period", "M01");
		model.cube(new BigDecimal("5"), "Entity", "P", "Scenario", "Actual", "Year", "FY2024", "Process", "RAdj", "AuditTrail", "CWP",
				"Currency", "CNY", "Account", "A001", "Period", "M01");
		SpreadManager sm = model.sheet("P", "EC", "Rpt", "ATTotal");
		model.area(sm, "B3:B4", List.of(model.m("Account", "A001"), model.m("Account", "A003")), List.of(model.m("Period", "M01")));
		ExampleModel.edit(sm, 2, 1, new BigDecimal("100"));
		ExampleModel.edit(sm, 3, 1, "consolidated note");
		OrgRelaMembSupplier p = model.org("P");
		MDDataHandleService.save(sm, model.cube, p, p, PERIOD, true);
		SelectCommandInfo cwp = new SelectCommandInfo();
		cwp.addDims(new String[] { "Process", "AuditTrail", "Account" });
		cwp.addMeasures(new String[] { "fmoney" });
		cwp.addFilter("Entity", new String[] { "P" });
		cwp.addFilter("AuditTrail", new String[] { "CWP", "EntityInput" });
		System.out.println("6. save withCwp of 100 (total 80, CWP 5) and a text cell; the cube's CWP and input cells: " + CubeStore.select(model.cube, cwp));
		QueryServiceHelper.query("bcm_datacoverrecord", "org,currency,json,data", new QFilter("cube", "=", model.cube).toArray())
				.forEach(r -> System.out.println("   data cover record " + r.getValues()));
	}
}
