package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Sum formulas over extension data: a cell holding "=EXTSUM(model,column)" shows the sum of the column in
 * the sheet's area of that extension model. The formulas are kept on sheet 0 under SUMDATA, as
 * "row,col" to "model,column".
 */
public class EDFormulaUtil {

	public static final String SUMDATA = "extsumdata";
	private static final Pattern EXTSUM = Pattern.compile("=EXTSUM\\(\\s*([^,\\s]+)\\s*,\\s*([^)\\s]+)\\s*\\)");

	/**
	 * Registers the sum formulas typed into cells of sheet 0.
	 */
	@SuppressWarnings("unchecked")
	public static void checkSumFormula(SpreadManager sm) {
		Sheet sheet = sm.getBook().getSheet(0);
		Map<String, String> sumdata = new HashMap<>();
		if (sheet.getUserObject(SUMDATA) != null) {
			sumdata.putAll((Map<String, String>) sheet.getUserObject(SUMDATA));
		}
		sheet.iteratorRangeCells(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, cell -> {
			Matcher m = cell.getValue() instanceof String ? EXTSUM.matcher((String) cell.getValue()) : null;
			if (m != null && m.matches()) {
				sumdata.put(cell.getRow() + "," + cell.getCol(), m.group(1) + "," + m.group(2));
			}
		});
		if (!sumdata.isEmpty()) {
			sheet.getUserObject().put(SUMDATA, sumdata);
		}
	}

	public static Set<String> getSumColByModel(Map<String, String> sumdata, String model) {
		return sumdata.values().stream().map(f -> f.split(",")).filter(f -> f[0].equals(model)).map(f -> f[1]).collect(Collectors.toSet());
	}

	/**
	 * The sum of each sum column over the query's rows, when the query asks for sums.
	 */
	public static Map<String, BigDecimal> getSumValue(EdQueryComInfo info) {
		Map<String, BigDecimal> sums = new HashMap<>();
		if (!info.isNeedSum() || info.getSumcols().isEmpty()) {
			return sums;
		}
		for (EDRow row : ExtDataServiceHelper.queryData(info).getRows()) {
			info.getSumcols().forEach(col -> sums.merge(col, row.getBigDecimal(col), BigDecimal::add));
		}
		return sums;
	}

	/**
	 * Writes each formula cell's sum, found under "column|area range" of its model's area.
	 */
	public static void fixSumValueToSm(SpreadManager sm, Map<String, String> sumdata, Map<String, BigDecimal> sumvalues) {
		if (sumdata == null) {
			return;
		}
		sumdata.forEach((cell, formula) -> {
			String[] rc = cell.split(",");
			String[] f = formula.split(",");
			for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
				BigDecimal sum = sumvalues.get(f[1] + "|" + pos.getAreaRange());
				if (pos.getExtendInfo() != null && pos.getExtendInfo().getExtModelNumber().equals(f[0]) && sum != null) {
					sm.getBook().getSheet(0).getCell(Integer.parseInt(rc[0]), Integer.parseInt(rc[1])).setValue(sum);
				}
			}
		});
	}
}
