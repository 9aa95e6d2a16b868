/*
 * Covers smaller helpers against an example model: batch formula results from
 * AnalyDataHandleService, member-key building and row matching in FillDataUtils, and the
 * spreadsheet conversion in SpreadUtils. Test cells are cell (0,0) of a blank SpreadManager, with
 * members added to its user object in the order given.
 */
package kd.fi.bcm.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.example.ExampleModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.dao.AnalyDataHandleService;
import kd.fi.bcm.spread.model.dao.Row;
import kd.fi.bcm.spread.util.FillDataUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

class OtherServicesTest {

	/**
	 * JUnit creates a new instance for each test method, so each test's field initialiser takes
	 * the next id and gets its own model.
	 */
	static final AtomicLong MODELS = new AtomicLong(900);
	final ExampleModel model = new ExampleModel(MODELS.incrementAndGet());

	@Test
	void batchFormulaResultsComeFromTheFormulaServiceAndSimpleModeKeepsOnlyTheResult() {
		Map<String, String> formulas = new LinkedHashMap<>(Map.of("B3", "100", "B5", "SUM(A1:A3)"));
		Map<String, Map<String, Object>> full = AnalyDataHandleService.batchGetResult(new LinkedHashMap<>(formulas), false);
		assertEquals(new BigDecimal("100"), full.get("B3").get("result"));
		assertEquals(false, full.get("B5").get("ret"));
		assertEquals("UNSUPPORTED_FORMULA", full.get("B5").get("code"));
		Map<String, Map<String, Object>> simple = AnalyDataHandleService.batchGetResult(formulas, true);
		assertEquals(Map.of("result", new BigDecimal("100")), simple.get("B3"));
	}

	/**
	 * Members, including any null passed in, go to the user object of cell (0,0) in argument
	 * order.
	 */
	Cell cell(DimMember... members) {
		SpreadManager sm = new SpreadManager();
		Cell cell = sm.getBook().getSheet(0).getCell(0, 0);
		for (DimMember m : members) {
			cell.addDim2UserObject(m);
		}
		return cell;
	}

	@Test
	void memberKeysTakeTheOrganisationsCurrenciesForEcAndPc() {
		List<DimMember> virtual = FillDataUtils.getVirtualCurr(model.entityId("E1"));
		Cell ec = cell(model.m("Entity", "E1"), null, model.m("Currency", "EC"));
		Cell pc = cell(model.m("Entity", "E1"), model.m("Currency", "PC"));
		assertEquals("E1|USD", FillDataUtils.combineMemberKey(ec, virtual));
		assertEquals("E1|CNY", FillDataUtils.combineMemberKey(pc, new FillDataUtils().getVirtualCurr_EXP(model.entityId("E1"))));
		assertEquals("E1|EC", FillDataUtils.combineMemberKey(ec));
		ec.addAssistDim2UserObject(model.m("Account", "A001"));
		assertEquals("E1|EC|A001", FillDataUtils.combineKey(ec));
		assertEquals("E1ECUSD", FillDataUtils.combineOrgEcKey(ec,
				org -> TransMemberUtil.transOrgAndCurbyOrgId(model.cube, model.entityId(org), "Rpt", "EC", 0, 0).p2));
		assertTrue(FillDataUtils.matched(pc, new Row(Map.of("fentity", "E1", "fcurrency", "PC"))));
		assertFalse(FillDataUtils.matched(pc, new Row(Map.of("fentity", "E1", "fcurrency", "EC"))));
	}

	@Test
	void dcKeysUseOriginalCurrencyParentSonEntityAndLastYearOnlyWithoutAPeriod() {
		DimMember currency = model.m("Currency", "EC");
		currency.resolve("USD");
		DimMember entity = model.m("Entity", "E1");
		entity.setPar_SonNum("P_E1");
		DimMember lastYear = model.m("Year", "LastYear");
		lastYear.resolve("FY2023");
		assertEquals("EC|P_E1|LastYear", FillDataUtils.combineKeyForDC(cell(currency, entity, lastYear)));
		Cell withPeriod = cell(lastYear, null, model.m("Period", "M01"));
		assertEquals("FY2023|M01", FillDataUtils.combineKeyForDC(withPeriod));
		assertEquals(Map.of("Year", "FY2023", "Period", "M01"), FillDataUtils.combineKeyForDC_DimMembs(withPeriod));
		assertEquals("FY2024", FillDataUtils.getNumberForDCTrain(model.m("Year", "FY2024"), false));
	}

	@Test
	void spreadsheetConversionsStayBehindTheLibrarysLicenceCheck() {
		Throwable t = assertThrows(Throwable.class, () -> SpreadUtils.transJson2Excel("{\"sheets\":{}}"));
		while (t.getCause() != null) {
			t = t.getCause();
		}
		assertTrue(String.valueOf(t.getMessage()).contains("Invalid license key"), String.valueOf(t));
	}
}
