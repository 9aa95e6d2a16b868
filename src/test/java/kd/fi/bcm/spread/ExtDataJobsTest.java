/*
 * Runs the extension-data service end to end against an example model. Sheets are filled with
 * typed lines, saved through ExtDataHandleService.saveExtData, and then read back through a
 * freshly built sheet for the same organisation. Each test gets a new model id and an emptied
 * ThreadCache, so stored rows and flags do not carry over between tests. The paging tests pass the
 * cache ids and cursors returned by one paged load either into ThreadCache or into save, so that
 * the next call continues from where the page stopped.
 */
package kd.fi.bcm.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo;

class ExtDataJobsTest {

	/**
	 * Shared across instances, so each setUp takes the next value and no two tests of this class
	 * share a model.
	 */
	static final AtomicLong MODELS = new AtomicLong(500);
	ExampleModel model;
	OrgRelaMembSupplier e1;

	/**
	 * ThreadCache is cleared first so that flags an earlier test set, such as isWithCwp or
	 * snapshotModel, cannot reach this one.
	 */
	@BeforeEach
	void setUp() {
		ThreadCache.clear();
		model = new ExampleModel(MODELS.incrementAndGet());
		e1 = model.org("E1");
	}

	/**
	 * Each array holds account, bank and amount, and array i goes to sheet row index 2 + i, so
	 * three arrays fill rows 2, 3 and 4. Null entries leave that line blank.
	 */
	SpreadManager typed(Object[]... rows) {
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		for (int i = 0; i < rows.length; i++) {
			model.extRow(sm, 2 + i, (String) rows[i][0], (String) rows[i][1], rows[i][2]);
		}
		return sm;
	}

	/**
	 * A new service is used for each save. Tests pass null for cacheIds when nothing was loaded by
	 * page, and otherwise pass the map built from the page that was loaded.
	 */
	ExtDataHandleService save(SpreadManager sm, Map<String, String> cacheIds) {
		ExtDataHandleService service = new ExtDataHandleService();
		service.saveExtData(sm, model.cube, e1, cacheIds);
		return service;
	}

	/**
	 * Account A001 appears twice but with different banks, so the rows do not clash on the unique
	 * field. The amounts total 100 + 200 + 50 = 350, which the EXTSUM test expects.
	 */
	void saveThree() {
		save(typed(new Object[] { "A001", "ICBC", new BigDecimal("100") }, new Object[] { "A002", "BOC", new BigDecimal("200") },
				new Object[] { "A001", "CCB", new BigDecimal("50") }), null);
	}

	/**
	 * Reads the area through a new sheet for the given entity, keyed by the area position, and
	 * formats each stored row as "account bank amount". Assertions therefore compare the rows in
	 * the order they are returned.
	 */
	List<String> loaded(String entity) {
		SpreadManager sm = model.extSheet(entity, "Rpt", "EntityInput");
		EDResultSet rs = ExtDataHandleService.queryExtData(sm, model.cube, model.org(entity)).get(ExampleModel.pos(sm));
		return rs.getRows().stream().map(r -> r.getString("Account") + " " + r.getString("Bank") + " " + r.getString("Amount")).collect(Collectors.toList());
	}

	@Test
	void newRowsAreStoredAndTheirPkIdsWrittenBackToTheSheet() {
		SpreadManager sm = typed(new Object[] { "A001", "ICBC", new BigDecimal("100") }, new Object[] { "A002", "BOC", new BigDecimal("200") });
		save(sm, null);
		EDResultSet rs = ExtDataHandleService.queryExtData(model.extSheet("E1", "Rpt", "EntityInput"), model.cube, e1).values().iterator().next();
		assertEquals(rs.getRows().get(1).getPkId(), sm.getBook().getSheet(0).getCell(3, 3).getEXTROWPKID());
		assertEquals("E1 Subsidiary 1", sm.getBook().getSheet(0).getCell(2, 4).getValue());
		assertEquals(List.of("A001 ICBC 100", "A002 BOC 200"), loaded("E1"));
	}

	@Test
	void pagedLoadReadsThePageAndTheNextPageFromTheCursor() {
		assertEquals(1000, ExtDataHandleService.getPageSizeSetting(model.modelId + 1));
		ExampleModel.row("epbs_paramsetting", "model", model.modelId, "number", "CM047", "json", "{\"config_num\":2}");
		assertEquals(2, ExtDataHandleService.getPageSizeSetting(model.modelId));
		saveThree();
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		List<DataModelDataSetInfo> first = ExtDataHandleService.queryExtDataByDataSet(false, sm, model.cube, e1, true, 2);
		assertEquals(2, first.get(0).edResultSet.getRows().size());
		assertEquals(2, first.get(0).cursor);
		ThreadCache.put(ExtDataHandleService.DATAMODEL2DATASETCACHEID, ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(first));
		ThreadCache.put(ExtDataHandleService.ORIGINRANGE2CURSORS, ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(first));
		List<DataModelDataSetInfo> next = ExtDataHandleService.queryExtDataByDataSet(false, sm, model.cube, e1, true, 2);
		assertEquals("CCB", next.get(0).edResultSet.getRows().get(0).getString("Bank"));
		assertEquals(3, next.get(0).cursor);
	}

	@Test
	void rowsWithDataCountToTheLastLineHoldingAValue() {
		SpreadManager sm = typed(new Object[] { "A001", "ICBC", BigDecimal.ONE }, new Object[] { null, null, null },
				new Object[] { "A002", "BOC", BigDecimal.ONE });
		assertEquals(3, ExtDataHandleService.getHasDataRowMaxCount(sm, ExampleModel.pos(sm)));
		assertEquals(0, ExtDataHandleService.getHasDataRowMaxCount(typed(), ExampleModel.pos(typed())));
	}

	@Test
	void theNextSaveUpdatesChangedRowsAndDeletesEmptiedRows() {
		saveThree();
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		model.showExtRows(sm, ExampleModel.pos(sm), ExtDataHandleService.queryExtData(sm, model.cube, e1).get(ExampleModel.pos(sm)));
		model.extRow(sm, 2, "A002", "ICBC", new BigDecimal("120"));
		model.extRow(sm, 3, null, null, null);
		save(sm, null);
		assertEquals(List.of("A002 ICBC 120", "A001 CCB 50"), loaded("E1"));
	}

	@Test
	void aUniqueValueRepeatedOnTheSheetIsRefused() {
		SpreadManager sm = typed(new Object[] { "A001", "ICBC", BigDecimal.ONE }, new Object[] { "A002", "ICBC", BigDecimal.TEN });
		assertEquals("拓展数据区域唯一性校验，请检查数据后再保存：Line:3与Line:4重复。", assertThrows(KDBizException.class, () -> save(sm, null)).getMessage());
		assertTrue(loaded("E1").isEmpty());
	}

	@Test
	void aUniqueValueRepeatingAStoredRowBeyondTheLoadedPageIsRefused() {
		saveThree();
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		List<DataModelDataSetInfo> page = ExtDataHandleService.queryExtDataByDataSet(false, sm, model.cube, e1, true, 2);
		model.showExtRows(sm, ExampleModel.pos(sm), page.get(0).edResultSet);
		model.extRow(sm, 4, "A002", "CCB", BigDecimal.ONE);
		Map<String, String> cacheIds = ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(page);
		KDBizException e = assertThrows(KDBizException.class, () -> save(sm, cacheIds));
		assertTrue(e.getMessage().startsWith("拓展数据区域唯一性校验失败"), e.getMessage());
		model.extRow(sm, 4, "A002", "HSBC", BigDecimal.ONE);
		save(sm, cacheIds);
		assertEquals(4, loaded("E1").size());
	}

	@Test
	void aStoredRowBeyondThePageIsCheckedWhenAnotherAreaOfTheModelComesFirst() {
		save(typed(new Object[] { "A001", "ICBC", BigDecimal.ONE }, new Object[] { "A002", "BOC", BigDecimal.ONE },
				new Object[] { "A002", "CCB", BigDecimal.ONE }, new Object[] { "A002", "HSBC", BigDecimal.ONE }), null);
		SpreadManager sm = model.sheet("E1", "EC", "Rpt", "EntityInput");
		sm.getFilter().getPageDomain().addMember(model.m("Period", "M01"));
		PositionInfo first = model.extArea(sm, "B3:E4", "A001", 10);
		PositionInfo second = model.extArea(sm, "B8:E10", "A002", 10);
		List<DataModelDataSetInfo> page = ExtDataHandleService.queryExtDataByDataSet(false, sm, model.cube, e1, true, 2);
		model.showExtRows(sm, first, page.get(0).edResultSet);
		model.showExtRows(sm, second, page.get(1).edResultSet);
		model.extRow(sm, 9, "A002", "HSBC", BigDecimal.ONE);
		KDBizException e = assertThrows(KDBizException.class, () -> save(sm, ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(page)));
		assertTrue(e.getMessage().startsWith("拓展数据区域唯一性校验失败"), e.getMessage());
	}

	@Test
	void withCwpEachEffectiveRowsSourceOrganisationJoinsItsUniqueKey() {
		ThreadCache.put("isWithCwp", true);
		SpreadManager sm = model.extSheet("E1", "Rpt", "ATTotal");
		model.extRow(sm, 2, "A001", "ICBC", new BigDecimal("100"));
		model.extRow(sm, 4, "A002", "ICBC", new BigDecimal("200"));
		// Line 3's cleared source org falls back to E1, line 5 is E2's, and the blank line 4 lies between them.
		Cell cleared = sm.getBook().getSheet(0).getCell(2, 4);
		cleared.addDim2UserObject(model.m("Entity", "E2"));
		// Adding and then clearing leaves the cell with a member list that is present but empty,
		// which is the fallback case.
		cleared.getMemberFromUserObject().clear();
		sm.getBook().getSheet(0).getCell(4, 4).addDim2UserObject(model.m("Entity", "E2"));
		save(sm, null);
		QFilter cwp = new QFilter("model", "=", model.modelId);
		cwp.and("AuditTrail", "=", "CWP");
		assertEquals(List.of("ICBC 100"), QueryServiceHelper.query("bcm_extdata", "txtext1,numext1", cwp.toArray()).stream()
				.map(r -> r.getString("txtext1") + " " + r.get("numext1")).toList());
	}

	@Test
	void aRowMissingARequiredColumnIsRefused() {
		SpreadManager sm = typed(new Object[] { "A001", null, BigDecimal.ONE });
		assertEquals("拓展数据区域所属的拓展数据模型EM1|Bank loans设置了Bank|Bank为必录项，请补充完整信息后再保存。",
				assertThrows(KDBizException.class, () -> save(sm, null)).getMessage());
	}

	@Test
	void repeatedRowsAreSummedWhenTheAreaAggregates() {
		QFilter bank = new QFilter("model", "=", model.modelId);
		bank.and("number", "=", "Bank");
		DeleteServiceHelper.delete("bcm_extendsfield", bank.toArray());
		ExampleModel.row("bcm_extendsfield", "model", model.modelId, "extgroup", "G1", "extmodel", "EM1", "number", "Bank", "name", "Bank",
				"fieldmapped", "txtext1");
		SpreadManager sm = typed(new Object[] { "A001", "ICBC", new BigDecimal("10") }, new Object[] { "A002", "BOC", new BigDecimal("1") },
				new Object[] { "A001", "ICBC", new BigDecimal("5") });
		ExampleModel.pos(sm).getExtendInfo().setRepAutoAgg(true);
		save(sm, null);
		assertEquals(List.of("A001 ICBC 15", "A002 BOC 1"), loaded("E1"));
	}

	@Test
	void disabledModelsLockedAreasAndLockedDataAreSkipped() {
		SpreadManager sm = typed(new Object[] { "A001", "ICBC", BigDecimal.ONE });
		ExtDataHandleService locked = new ExtDataHandleService();
		locked.putLockAreas(Set.of("B3:E6"));
		locked.saveExtData(sm, model.cube, e1, null);
		ExampleModel.row("bcm_datalock", "model", model.modelId, "org", "E1", "scene", "Actual", "year", "FY2024", "period", "M01");
		save(sm, null);
		assertTrue(loaded("E1").isEmpty());
		ExampleModel.row("bcm_extendsmodel", "id", model.id(501), "number", "EM1", "name", "Bank loans", "model", model.modelId, "disable", true);
		assertEquals(Map.of("B3:E6", "EM1"), save(sm, null).getMessage());
	}

	@Test
	void rowsSentByTheExcelClientAreSaved() {
		EDSaveComInfo info = new EDSaveComInfo(model.cube, "G1", "EM1");
		for (String[] dm : new String[][] { { "Scenario", "Actual" }, { "Year", "FY2024" }, { "Period", "M01" }, { "Currency", "EC" },
				{ "Process", "Rpt" }, { "AuditTrail", "EntityInput" }, { "Entity", "E1" } }) {
			info.addfixedDimension(dm[0], dm[1]);
		}
		info.setCols(new String[] { "Bank", "Amount" });
		info.setDims(new String[] { "Account" });
		info.addValue(new Object[] { "HSBC", new BigDecimal("70") }, new String[] { "A002" });
		ExtDataHandleService.saveExtDatasForExcelClient(model.cube, e1, ExampleModel.pos(typed()), info, new ArrayList<>(), List.of("Bank", "Amount"),
				new ArrayList<>());
		assertEquals("USD", info.getfixedDimension().get("Currency"));
		assertEquals(List.of("A002 HSBC 70"), loaded("E1"));
	}

	@Test
	void clearingRemovesOnlyTheOrganisationsRows() {
		saveThree();
		OrgRelaMembSupplier e2 = model.org("E2");
		SpreadManager other = model.extSheet("E2", "Rpt", "EntityInput");
		model.extRow(other, 2, "A001", "ICBC", BigDecimal.ONE);
		new ExtDataHandleService().saveExtData(other, model.cube, e2, null);
		new ExtDataHandleService().clearExtData(model.extSheet("E1", "Rpt", "EntityInput"), model.cube, e1);
		assertTrue(loaded("E1").isEmpty());
		assertEquals(1, loaded("E2").size());
	}

	@Test
	void onlyLeafOrganisationsSaveIntoAGroupThatTakesPartInTheMerge() {
		PositionInfo pos = ExampleModel.pos(typed());
		assertFalse(ExtDataHandleService.checkMergeOrgSave(model.org("P"), pos));
		assertTrue(ExtDataHandleService.checkMergeOrgSave(e1, pos));
		ExampleModel.row("bcm_structofextend", "model.id", model.modelId, "number", "G2", "isparticipmerge", false);
		PositionInfo other = new PositionInfo("B3:E6");
		other.setExtendInfo(new ExtendInfo("G2", "EM2", List.of("Bank")));
		assertTrue(ExtDataHandleService.checkMergeOrgSave(model.org("P"), other));
	}

	@Test
	void withCwpTheTypedTotalsAreSavedAsAdjustmentsUnderRAdjAndCwp() {
		SpreadManager total = model.extSheet("E1", "Rpt", "ATTotal");
		model.extRow(total, 2, "A001", "ICBC", new BigDecimal("100"));
		save(total, null);
		ThreadCache.put("isWithCwp", true);
		for (String typed : new String[] { "150", "160" }) {
			SpreadManager sm = model.extSheet("E1", "Rpt", "ATTotal");
			model.extRow(sm, 2, "A001", "ICBC", new BigDecimal(typed));
			save(sm, null);
		}
		QFilter cwp = new QFilter("model", "=", model.modelId);
		cwp.and("AuditTrail", "=", "CWP");
		cwp.and("Process", "=", "RAdj");
		List<Object> amounts = QueryServiceHelper.query("bcm_extdata", "numext1", cwp.toArray()).stream().map(r -> r.get("numext1")).toList();
		// 150 - 100 is stored, then 160 - 100 + 50 updates it.
		assertEquals(List.of(new BigDecimal("110")), amounts);
	}

	@Test
	void aSnapshotSuppliesTheRowsAndSumFormulasShowColumnTotals() {
		saveThree();
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		sm.getBook().getSheet(0).getCell(7, 3).setValue("=EXTSUM(EM1,Amount)");
		ExtDataHandleService.queryExtDataByDataSet(true, sm, model.cube, e1, false, 1000);
		assertEquals(new BigDecimal("350"), sm.getBook().getSheet(0).getCell(7, 3).getValue());
		EDResultSet rows = ExtDataHandleService.queryExtData(sm, model.cube, e1).get(ExampleModel.pos(sm));
		ThreadCache.put("snapshotModel", new RptVerDataSnapshotModel(Map.of(), Map.of("B3:E6", rows)));
		new ExtDataHandleService().clearExtData(sm, model.cube, e1);
		List<DataModelDataSetInfo> fromSnapshot = ExtDataHandleService.queryExtDataByDataSet(false, sm, model.cube, e1, false, 1000);
		assertNotNull(fromSnapshot.get(0).edResultSet);
		assertEquals(3, fromSnapshot.get(0).edResultSet.getRows().size());
		assertEquals(-1, fromSnapshot.get(0).cursor);
	}

	@Test
	void enumRangesSortingAndTopShapeTheLoadedRows() {
		saveThree();
		SpreadManager sm = model.extSheet("E1", "Rpt", "EntityInput");
		ExtendInfo extendInfo = ExampleModel.pos(sm).getExtendInfo();
		extendInfo.getEnumValueRangeMap().put("Bank", List.of(Pair.onePair(1L, "ICBC"), Pair.onePair(2L, "CCB")));
		extendInfo.getSortInfos().add("Amount");
		assertEquals(List.of("CCB", "ICBC"), banks(ExtDataHandleService.queryExtData(sm, model.cube, e1).get(ExampleModel.pos(sm))));
		extendInfo.setTop("Amount", 1);
		assertEquals(List.of("ICBC"), banks(ExtDataHandleService.queryExtData(sm, model.cube, e1).get(ExampleModel.pos(sm))));
	}

	static List<String> banks(EDResultSet rs) {
		return rs.getRows().stream().map(r -> r.getString("Bank")).collect(Collectors.toList());
	}
}
