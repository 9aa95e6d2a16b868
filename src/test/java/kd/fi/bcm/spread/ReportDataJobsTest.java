/*
 * Covers reading and saving report cells. ReportDataRefleshService fills sheet cells from the
 * example cube, and MDDataHandleService.save writes edited cells back. Results are read straight
 * from the cube with CubeStore.select. Each test starts with an empty ThreadCache and a new model.
 * The rules covered include currency and process resolution, partial and positional refresh,
 * snapshots, CWP adjustments, data cover records, storage members, period limits and column member
 * lists.
 */
package kd.fi.bcm.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.CubeStore;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.example.ReportExample;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

class ReportDataJobsTest {

	/**
	 * Each setUp takes the next value, so the tests of this class never share a model.
	 */
	static final AtomicLong MODELS = new AtomicLong(100);
	/**
	 * One refresh service is shared by all calls within a test.
	 */
	final ReportDataRefleshService service = new ReportDataRefleshService();
	ExampleModel model;
	OrgRelaMembSupplier e1;

	@BeforeEach
	void setUp() {
		ThreadCache.clear();
		model = new ExampleModel(MODELS.incrementAndGet());
		e1 = model.org("E1");
	}

	/**
	 * E1's own Rpt/EntityInput data, in its currency USD.
	 */
	void seed(String account, String period, String value) {
		model.cube(new BigDecimal(value), "Entity", "E1", "Scenario", "Actual", "Year", "FY2024", "Currency", "USD", "Process", "Rpt",
				"AuditTrail", "EntityInput", "Account", account, "Period", period);
	}

	/**
	 * An account sheet for the given entity and process, always under audit trail EntityInput.
	 */
	SpreadManager sheet(String entity, String process) {
		return ReportExample.accountSheet(model, entity, process, "EntityInput");
	}

	/**
	 * Row and column are zero-based, so (2, 1) is cell B3, matching the badge range r 2, c 1 in
	 * the style test.
	 */
	static Object value(SpreadManager sm, int row, int col) {
		return sm.getBook().getSheet(0).getCell(row, col).getValue();
	}

	/**
	 * Returns every stored fact for one entity along these six dimensions with its fmoney, so
	 * tests can check which currency, process or account a save used.
	 */
	List<Map<String, Object>> stored(String entity) {
		SelectCommandInfo select = new SelectCommandInfo();
		select.addDims(new String[] { "Entity", "Process", "Currency", "AuditTrail", "Account", "Period" });
		select.addMeasures(new String[] { "fmoney" });
		select.addFilter("Entity", new String[] { entity });
		return CubeStore.select(model.cube, select);
	}

	@Test
	void refleshFillsEachCellFromTheCubeAndEmptiesCellsWithoutValue() {
		seed("A001", "M01", "100");
		SpreadManager sm = sheet("E1", "Rpt");
		ExampleModel.edit(sm, 3, 2, "stale");
		service.reflesh(sm, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("100"), value(sm, 2, 1));
		assertNull(value(sm, 3, 2));
	}

	@Test
	void savedCellsAreStoredInTheRealCurrencyAndReadBack() {
		SpreadManager sm = sheet("E1", "Rpt");
		ExampleModel.edit(sm, 2, 1, new BigDecimal("5"));
		ExampleModel.edit(sm, 3, 2, new BigDecimal("6"));
		assertEquals(2, MDDataHandleService.save(sm, model.cube, e1, e1).getSaveCount());
		assertEquals("USD", stored("E1").get(0).get("Currency"));
		SpreadManager again = sheet("E1", "Rpt");
		service.reflesh(again, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("5"), value(again, 2, 1));
		assertEquals(new BigDecimal("6"), value(again, 3, 2));
	}

	@Test
	void relationProcessDataIsStoredUnderTheRealProcessAndTheRelationMember() {
		SpreadManager sm = sheet("E1", "ERpt");
		ExampleModel.edit(sm, 2, 1, new BigDecimal("42"));
		MDDataHandleService.save(sm, model.cube, e1, e1, ReportExample.PERIOD, false);
		assertEquals("Rpt", stored("P_E1").get(0).get("Process"));
		assertTrue(stored("E1").isEmpty());
		SpreadManager erpt = sheet("E1", "ERpt");
		service.reflesh(erpt, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("42"), value(erpt, 2, 1));
		SpreadManager own = sheet("E1", "Rpt");
		service.reflesh(own, model.cube, e1, ReportExample.PERIOD);
		assertNull(value(own, 2, 1));
	}

	/**
	 * The sheet has no page entity, so each row supplies its own. The area spans B3 down to B(2 +
	 * n), for example B3:B4 for two entities, with account A001 and page period M01.
	 */
	SpreadManager entityRows(String... entities) {
		SpreadManager sm = model.sheet(null, "EC", "Rpt", "EntityInput");
		sm.getFilter().getPageDomain().addMember(model.m("Period", "M01"));
		model.area(sm, "B3:B" + (2 + entities.length), java.util.Arrays.stream(entities).map(e -> model.m("Entity", e)).toList(),
				List.of(model.m("Account", "A001")));
		return sm;
	}

	@Test
	void entitiesInRowsGetTheirOwnCurrencyAndTheRealProcessPerCell() {
		SpreadManager sm = entityRows("E1", "E2");
		ExampleModel.edit(sm, 2, 1, new BigDecimal("1"));
		ExampleModel.edit(sm, 3, 1, new BigDecimal("2"));
		MDDataHandleService.save(sm, model.cube, e1, e1);
		assertEquals("USD", stored("E1").get(0).get("Currency"));
		assertEquals("CNY", stored("E2").get(0).get("Currency"));
		SpreadManager again = entityRows("E1", "E2");
		service.reflesh(again, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("2"), value(again, 3, 1));
	}

	@Test
	void aCurrencyThatCannotBeResolvedStopsTheSave() {
		SpreadManager rows = entityRows("E3");
		ExampleModel.edit(rows, 2, 1, BigDecimal.ONE);
		KDBizException e = assertThrows(KDBizException.class, () -> MDDataHandleService.save(rows, model.cube, e1, e1));
		assertEquals("无法解析币种，请选择具体币种。", e.getMessage());
		SpreadManager page = sheet("E3", "Rpt");
		ExampleModel.edit(page, 2, 1, BigDecimal.ONE);
		OrgRelaMembSupplier e3 = model.org("E3");
		assertEquals("real Currency dimension is null", assertThrows(RuntimeException.class, () -> MDDataHandleService.save(page, model.cube, e3, e3)).getMessage());
	}

	@Test
	void refleshPartLeavesFloatCellsAloneUnlessTheAreaShowsAllFloatMembers() {
		seed("A001", "M01", "1");
		seed("A003", "M01", "3");
		PositionInfo[] pos = new PositionInfo[2];
		SpreadManager sm = ReportExample.twoAreaSheet(model, pos);
		service.refleshPart(sm, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("1"), value(sm, 2, 1));
		assertNull(value(sm, 6, 1));
		assertEquals(new BigDecimal("3"), value(sm, 8, 1));
		pos[1].setShowFloatMember(true);
		service.refleshPart(sm, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("1"), value(sm, 6, 1));
	}

	@Test
	void refleshByPositionWritesOnlyThatAreaInsideTheRange() {
		seed("A001", "M01", "1");
		seed("A003", "M01", "3");
		PositionInfo[] pos = new PositionInfo[2];
		SpreadManager sm = ReportExample.twoAreaSheet(model, pos);
		service.refleshByPosition(sm, pos[1], new RangeModel("B9:C9"), model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("3"), value(sm, 8, 1));
		assertNull(value(sm, 6, 1));
		assertNull(value(sm, 2, 1));
	}

	@Test
	void snapshotIsReturnedAndThenReadInsteadOfTheCube() {
		seed("A001", "M01", "1");
		Map<String, Map<String, Object>> snapshot = service.refleshGetDataSnapshot(sheet("E1", "Rpt"), model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("1"), snapshot.get("B3:C4").get("A001|M01"));
		seed("A001", "M01", "9");
		ThreadCache.put(ReportDataRefleshService.SNAPSHOTMODEL, new RptVerDataSnapshotModel(snapshot, Map.of()));
		SpreadManager sm = sheet("E1", "Rpt");
		service.reflesh(sm, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("1"), value(sm, 2, 1));
	}

	@Test
	void styleCellsNameTheSourceOfSavedCellsOnly() {
		seed("A002", "M02", "1");
		assertNull(service.getStyleCells(sheet("E1", "Rpt"), model.cube, e1, ReportExample.PERIOD));
		SpreadManager sm = sheet("E1", "Rpt");
		ExampleModel.edit(sm, 2, 1, new BigDecimal("5"));
		MDDataHandleService.save(sm, model.cube, e1, e1);
		List<Map<String, Object>> badges = service.getStyleCells(sheet("E1", "Rpt"), model.cube, e1, ReportExample.PERIOD);
		assertEquals(1, badges.size());
		assertEquals("M1", badges.get(0).get("text"));
		assertEquals(Map.of("r", 2, "c", 1, "rc", 1, "cc", 1), ((Object[]) badges.get(0).get("range"))[0]);
	}

	@Test
	void blankRangesOfAFloatAreaFollowItsDynamicRanges() {
		PositionInfo[] pos = new PositionInfo[2];
		ReportExample.twoAreaSheet(model, pos);
		assertEquals("[((1,8), (2,8))]", MDDataHandleService.parserFixPositionOfDynaArea(pos[1]).toString());
		assertTrue(MDDataHandleService.parserFixPositionOfDynaArea(pos[0]).isEmpty());
		PositionInfo threeRanges = new PositionInfo("B2:E12");
		for (String range : new String[] { "B3:E4", "B6:E7", "B9:E10" }) {
			threeRanges.getBasePoints().add(new BasePointInfo(range, false));
		}
		assertEquals("[((1,4), (4,4)), ((1,7), (4,7)), ((1,10), (4,11))]",
				MDDataHandleService.parserFixPositionOfDynaArea(threeRanges).toString());
	}

	@Test
	void cellsFlaggedNotupdataOrCsvKeepTheirValue() {
		seed("A001", "M01", "1");
		seed("A001", "M02", "2");
		SpreadManager sm = sheet("E1", "Rpt");
		ExampleModel.edit(sm, 2, 1, "kept");
		ExampleModel.edit(sm, 2, 2, "kept too");
		sm.getBook().getSheet(0).getCell(2, 1).getUserObject().put("notupdata", true);
		sm.getBook().getSheet(0).getCell(2, 2).getUserObject().put("csv", true);
		service.reflesh(sm, model.cube, e1, ReportExample.PERIOD);
		assertEquals("kept", value(sm, 2, 1));
		assertEquals("kept too", value(sm, 2, 2));
	}

	@Test
	void pendingDeletionsOfDynamicRowsAreClearedInTheCube() {
		seed("A002", "M01", "1");
		PositionInfo[] pos = new PositionInfo[2];
		SpreadManager sm = ReportExample.twoAreaSheet(model, pos);
		sm.getAreaManager().addDelDynaVal(pos[1], new String[] { "A002", "M01" });
		sm.getAreaManager().addDelDynaVal(pos[1], new String[] { "A999", "M01" });
		MDDataHandleService.save(sm, model.cube, e1, e1);
		assertTrue(stored("E1").isEmpty());
		assertNull(sm.getAreaManager().getDelDynaValsByPos(pos[1]));
	}

	/**
	 * Stores a value for group P in CNY at account A001, period M01, under the given process and
	 * audit trail.
	 */
	void seedGroup(String process, String auditTrail, String value) {
		model.cube(new BigDecimal(value), "Entity", "P", "Scenario", "Actual", "Year", "FY2024", "Process", process, "AuditTrail", auditTrail,
				"Currency", "CNY", "Account", "A001", "Period", "M01");
	}

	/**
	 * The fmoney of P's first CWP row, or null when there is none.
	 */
	Object cwp() {
		return stored("P").stream().filter(r -> "CWP".equals(r.get("AuditTrail"))).findFirst().map(r -> r.get("fmoney")).orElse(null);
	}

	@Test
	void withCwpTheTypedTotalBecomesAnAdjustmentUnderRAdjAndCwp() {
		seedGroup("Rpt", "ATTotal", "80");
		seedGroup("RAdj", "CWP", "5");
		OrgRelaMembSupplier p = model.org("P");
		SpreadManager sm = ReportExample.accountSheet(model, "P", "Rpt", "ATTotal");
		ExampleModel.edit(sm, 2, 1, new BigDecimal("100"));
		MDDataHandleService.save(sm, model.cube, p, p, ReportExample.PERIOD, true);
		assertEquals(new BigDecimal("25"), cwp());
		// A cleared cell counts as zero: 0 - 80 + 25.
		ExampleModel.edit(sm, 2, 1, null);
		MDDataHandleService.save(sm, model.cube, p, p, ReportExample.PERIOD, true);
		assertEquals(new BigDecimal("-55"), cwp());
	}

	@Test
	void textCellsOfAGroupGetDataCoverRecordsWhenConsolidatedInputIsSaved() {
		ExampleModel.row("bcm_configparam", "model", model.modelId, "number", "isSaveConInput", "value", true);
		OrgRelaMembSupplier p = model.org("P");
		for (String text : new String[] { "first", "second" }) {
			SpreadManager sm = model.sheet("P", "EC", "ERAdj", "EntityInput");
			model.area(sm, "B3:B3", List.of(model.m("Account", "A003")), List.of(model.m("Period", "M01")));
			ExampleModel.edit(sm, 2, 1, text);
			MDDataHandleService.save(sm, model.cube, p, p);
		}
		List<String> data = QueryServiceHelper.query("bcm_datacoverrecord", "data", new QFilter("cube", "=", model.cube).toArray()).stream()
				.map(r -> r.getString("data")).toList();
		assertEquals(List.of("second", "second"), data);
		SpreadManager leaf = model.sheet("E1", "EC", "ERAdj", "EntityInput");
		model.area(leaf, "B3:B3", List.of(model.m("Account", "A003")), List.of(model.m("Period", "M01")));
		ExampleModel.edit(leaf, 2, 1, "leaf");
		MDDataHandleService.save(leaf, model.cube, e1, e1);
		assertEquals(2, QueryServiceHelper.query("bcm_datacoverrecord", "id", new QFilter("cube", "=", model.cube).toArray()).size());
	}

	@Test
	void withCm043MembersAreStoredUnderTheirStorageMemberExceptForExceptedOrgs() {
		ExampleModel.row("bcm_accountmembertree", "id", model.id(29), "number", "V1", "model", model.modelId, "parent", model.id(20),
				"storagemember", "A002");
		ExampleModel.row("bcm_configparam", "model", model.modelId, "number", "CM043", "value", true, "exceptorgs", "E2");
		SpreadManager sm = model.sheet("E1", "EC", "Rpt", "EntityInput");
		model.area(sm, "B3:B3", List.of(model.m("Account", "V1")), List.of(model.m("Period", "M01")));
		ExampleModel.edit(sm, 2, 1, new BigDecimal("9"));
		MDDataHandleService.save(sm, model.cube, e1, e1);
		assertEquals("A002", stored("E1").get(0).get("Account"));
		SpreadManager again = model.sheet("E1", "EC", "Rpt", "EntityInput");
		model.area(again, "B3:B3", List.of(model.m("Account", "V1")), List.of(model.m("Period", "M01")));
		service.reflesh(again, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("9"), value(again, 2, 1));
		ThreadCache.put("orgnum", "E2");
		ThreadCache.remove("assoMembInModel");
		OrgRelaMembSupplier e2 = model.org("E2");
		SpreadManager excepted = model.sheet("E2", "EC", "Rpt", "EntityInput");
		model.area(excepted, "B3:B3", List.of(model.m("Account", "V1")), List.of(model.m("Period", "M01")));
		ExampleModel.edit(excepted, 2, 1, new BigDecimal("4"));
		MDDataHandleService.save(excepted, model.cube, e2, e2);
		assertEquals("V1", stored("E2").get(0).get("Account"));
	}

	/**
	 * One A001 row at B3:C3, with the given periods as its two columns.
	 */
	SpreadManager periods(String... periods) {
		SpreadManager sm = model.sheet("E1", "EC", "Rpt", "EntityInput");
		model.area(sm, "B3:C3", List.of(model.m("Account", "A001")), java.util.Arrays.stream(periods).map(p -> model.m("Period", p)).toList());
		return sm;
	}

	@Test
	void currentPeriodResolvesAndPeriodsAfterItCanBeHidden() {
		seed("A001", "M01", "1");
		seed("A001", "M03", "3");
		SpreadManager current = periods("CurrentPeriod", "M01");
		service.reflesh(current, model.cube, e1, ReportExample.PERIOD);
		assertEquals(new BigDecimal("3"), value(current, 2, 1));
		ExampleModel.row("bcm_configparam", "model", model.modelId, "number", "isOnlyShowBefCurPeriod", "value", true);
		SpreadManager before = periods("M01", "M03");
		before.getBook().getSheet(0).getUserObject().put(SheetConstant.ISONLYSHOWBEFCURPERIOD, true);
		service.reflesh(before, model.cube, e1, key -> "M01");
		assertEquals(new BigDecimal("1"), value(before, 2, 1));
		assertNull(value(before, 2, 2));
	}

	@Test
	void columnMemberListsOfTheSheetReplaceTheColumnFilter() throws Exception {
		seed("A001", "M01", "1");
		seed("A001", "M02", "2");
		SpreadManager sm = periods("M01", "M02");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<>(List.of(new HashMap<>(Map.of("Period", new HashSet<>(Set.of("M02")))))));
		}
		sm.getBook().getSheet(0).getUserObject().put("colDimMemListforolap", Base64.getEncoder().encodeToString(bytes.toByteArray()));
		service.reflesh(sm, model.cube, e1, ReportExample.PERIOD);
		assertNull(value(sm, 2, 1));
		assertEquals(new BigDecimal("2"), value(sm, 2, 2));
	}

	@Test
	void myCompanyConvertsByTheAreaModeElseByItsStorageMapping() {
		ExampleModel.row("bcm_dimension", "model", model.modelId, "number", "MyCompany", "name", "MyCompany", "dseq", 9, "issysdimension", true);
		ExampleModel.row("bcm_mycompanymembertree", "id", model.id(60), "number", "MyCompany", "model", model.modelId, "parent", 0L,
				"storagemember", SystemVarsEnum.CURRENT.getNumber());
		assertEquals("MCNone", MDDataHandleService.getMCConvertNum(PositionInfo.MyCompanyAutoConvent.MCNONE, model.cube));
		assertEquals("$ECur", MDDataHandleService.getMCConvertNum(PositionInfo.MyCompanyAutoConvent.ECUR, model.cube));
		assertEquals("", MDDataHandleService.getMCConvertNum(null, model.cube));
	}

	@Test
	void withCwpAnEnumCellOfATextLikeItemKeepsTheTypedValue() {
		ExampleModel.row("bcm_accountmembertree", "id", model.id(24), "number", "A004", "model", model.modelId, "parent", model.id(20),
				"datatype", DataTypeEnum.ENUMTP.index, "enumitem", "EI1");
		ExampleModel.row("bcm_enumitem", "model", model.modelId, "number", "EI1", "datatype", DataTypeEnum.TXT.index, "enumvalues", "1,2");
		model.cube(new BigDecimal("80"), "Entity", "P", "Scenario", "Actual", "Year", "FY2024", "Process", "Rpt", "AuditTrail", "ATTotal",
				"Currency", "CNY", "Account", "A004", "Period", "M01");
		OrgRelaMembSupplier p = model.org("P");
		SpreadManager sm = model.sheet("P", "EC", "Rpt", "ATTotal");
		model.area(sm, "B3:B3", List.of(model.m("Account", "A004")), List.of(model.m("Period", "M01")));
		ExampleModel.edit(sm, 2, 1, new BigDecimal("2"));
		MDDataHandleService.save(sm, model.cube, p, p, ReportExample.PERIOD, true);
		assertEquals(new BigDecimal("2"), cwp());
	}
}
