/*
 * Collects one save's inputs. Callers set the fixed members, columns and float dimensions, then
 * add rows with addValue for inserts or putUpdateValues for rows already stored under a pk id.
 * getRowValue flattens each row into extension values followed by dimension members, so cols and
 * dims must match the arrays passed. Every added row also goes into allValues, in call order. The
 * model id is resolved from the show number once, while field mappings are looked up afresh on
 * each getFieldMappedForCols call.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * An extension-data save of one extension model: the fixed members, and the rows to insert and to update.
 * A row array holds the extension column values, then the float dimension members.
 */
public class EDSaveComInfo {

	/**
	 * Stored in a date column whose input was not a date.
	 */
	public static int dateError = -999;

	private final String showNumber;
	private final long modelId;
	private final String extGroup;
	private final String extModelNumber;
	private Map<String, String> fixedDimension = new LinkedHashMap<>();
	private String parentOrg;
	private String[] cols = new String[0];
	private String[] dims = new String[0];
	private final List<Object[]> value = new ArrayList<>();
	private final Map<Long, Object[]> updateValues = new LinkedHashMap<>();
	private final List<Object[]> allValues = new ArrayList<>();
	private final List<String> sorceOrgs = new ArrayList<>();

	public EDSaveComInfo(String showNumber, String extGroup, String extModelNumber) {
		this.showNumber = showNumber;
		this.modelId = MemberReader.findModelIdByNum(showNumber);
		this.extGroup = extGroup;
		this.extModelNumber = extModelNumber;
	}

	public String getShowNumber() {
		return showNumber;
	}

	/**
	 * Returns the same value as getShowNumber, because the show number serves as the model number.
	 */
	public String getModelNum() {
		return showNumber;
	}

	public long getModelId() {
		return modelId;
	}

	public String getExtModelNumber() {
		return extModelNumber;
	}

	public void addfixedDimension(String dim, String member) {
		fixedDimension.put(dim, member);
	}

	public Map<String, String> getfixedDimension() {
		return fixedDimension;
	}

	/**
	 * The given map is copied into a new LinkedHashMap, so later changes to the caller's map do
	 * not reach this info; the copy keeps the given map's iteration order.
	 */
	public void setFixDim(Map<String, String> fixDim) {
		this.fixedDimension = new LinkedHashMap<>(fixDim);
	}

	public String getParentOrg() {
		return parentOrg;
	}

	public void setParentOrg(String parentOrg) {
		this.parentOrg = parentOrg;
	}

	public String[] getCols() {
		return cols;
	}

	public void setCols(String[] cols) {
		this.cols = cols;
	}

	public String[] getDims() {
		return dims;
	}

	public void setDims(String[] dims) {
		this.dims = dims;
	}

	public Map<String, String> getFieldMappedForCols(String[] cols) {
		return new ExtFieldMappedService(modelId, extGroup).getColsFieldMapped(cols);
	}

	/**
	 * Example: ext values {5, "a"} and dims {"D1"} give {5, "a", "D1"}. toRow in
	 * ExtDataServiceHelper reads the first cols.length entries as columns and the rest as
	 * dimensions.
	 */
	public Object[] getRowValue(Object[] extValues, String[] dimValues) {
		Object[] row = new Object[extValues.length + dimValues.length];
		System.arraycopy(extValues, 0, row, 0, extValues.length);
		System.arraycopy(dimValues, 0, row, extValues.length, dimValues.length);
		return row;
	}

	public void addValue(Object[] extValues, String[] dimValues) {
		Object[] row = getRowValue(extValues, dimValues);
		value.add(row);
		allValues.add(row);
	}

	/**
	 * A second call with the same pkId replaces the update row but still appends another row to
	 * allValues.
	 */
	public void putUpdateValues(long pkId, Object[] extValues, String[] dimValues) {
		Object[] row = getRowValue(extValues, dimValues);
		updateValues.put(pkId, row);
		allValues.add(row);
	}

	public List<Object[]> getValue() {
		return value;
	}

	public Map<Long, Object[]> getUpdateValues() {
		return updateValues;
	}

	public List<Object[]> getAllValues() {
		return allValues;
	}

	public void addSorceOrg(String org) {
		sorceOrgs.add(org);
	}

	public List<String> getSorceOrgs() {
		return sorceOrgs;
	}
}
