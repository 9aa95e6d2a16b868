/*
 * Holds a query's settings for ExtDataServiceHelper. dimFilter and parentOrg narrow the rows,
 * dimselects and extselects choose the columns, and showWholeRowZero, filterZeroFields, sortInfo
 * and transDate shape what queryDataset and fillRows return. The model id is resolved from the
 * model number once, at construction, and field mappings are looked up on each
 * getFieldMappedForCols call.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * An extension-data query of one extension model: the members per dimension, the columns to read and how
 * the rows are shown.
 */
public class EdQueryComInfo {

	private final String modelNum;
	private final long modelId;
	private final String extGroup;
	/**
	 * The extension model number, matched against each row's extmodel field.
	 */
	private final String datamodel;
	/**
	 * Kept in insertion order; adding the same dimension again replaces its members rather than
	 * merging them, and each entry becomes an "in" condition.
	 */
	private final Map<String, String[]> dimFilter = new LinkedHashMap<>();
	/**
	 * When not null, this extra condition is and-ed onto the query.
	 */
	private QFilter customFilter;
	private boolean dataUseInQuery;
	private boolean useForOrgSave;
	/**
	 * Dimension fields are read as they are and copied into each row under the same name.
	 */
	private String[] dimselects = new String[0];
	/**
	 * Extension column numbers; each column is read from its mapped field, or under its own number
	 * when it is unmapped.
	 */
	private String[] extselects = new String[0];
	/**
	 * Columns whose zero or missing value fillRows turns into null.
	 */
	private List<String> filterZeroFields = new ArrayList<>();
	private long mainOrgId;
	private boolean needSum;
	private String parentOrg;
	/**
	 * When false, queryDataset drops rows whose numext fields are all zero or null.
	 */
	private boolean showWholeRowZero;
	private EDSortInfo sortInfo;
	private Set<String> sumcols = new HashSet<>();
	/**
	 * Passed into each EDRow, so that getString formats date values as yyyy-MM-dd.
	 */
	private boolean transDate;

	public EdQueryComInfo(String modelNum, String extGroup, String extModelNumber) {
		this.modelNum = modelNum;
		this.modelId = MemberReader.findModelIdByNum(modelNum);
		this.extGroup = extGroup;
		this.datamodel = extModelNumber;
	}

	public String getModelNum() {
		return modelNum;
	}

	public long getModelId() {
		return modelId;
	}

	public String getDatamodel() {
		return datamodel;
	}

	public void addDimFilter(String dim, String[] members) {
		dimFilter.put(dim, members);
	}

	public Map<String, String[]> getDimFilter() {
		return dimFilter;
	}

	public Map<String, String> getFieldMappedForCols(String[] cols) {
		return new ExtFieldMappedService(modelId, extGroup).getColsFieldMapped(cols);
	}

	public QFilter getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(QFilter customFilter) {
		this.customFilter = customFilter;
	}

	/**
	 * Marks a query made for a read-only sheet.
	 */
	public void setDataUseInQuery(boolean dataUseInQuery) {
		this.dataUseInQuery = dataUseInQuery;
	}

	public boolean isUseForOrgSave() {
		return useForOrgSave;
	}

	public void setUseForOrgSave(boolean useForOrgSave) {
		this.useForOrgSave = useForOrgSave;
	}

	public String[] getDimselects() {
		return dimselects;
	}

	public void setDimselects(String[] dimselects) {
		this.dimselects = dimselects;
	}

	public String[] getExtselects() {
		return extselects;
	}

	public void setExtselects(String[] extselects) {
		this.extselects = extselects;
	}

	public List<String> getFilterZeroFields() {
		return filterZeroFields;
	}

	public void setFilterZeroFields(List<String> filterZeroFields) {
		this.filterZeroFields = filterZeroFields;
	}

	public void setMainOrgId(long mainOrgId) {
		this.mainOrgId = mainOrgId;
	}

	public boolean isNeedSum() {
		return needSum;
	}

	public void setNeedSum(boolean needSum) {
		this.needSum = needSum;
	}

	public String getParentOrg() {
		return parentOrg;
	}

	public void setParentOrg(String parentOrg) {
		this.parentOrg = parentOrg;
	}

	public boolean isShowWholeRowZero() {
		return showWholeRowZero;
	}

	public void setShowWholeRowZero(boolean showWholeRowZero) {
		this.showWholeRowZero = showWholeRowZero;
	}

	public EDSortInfo getSortInfo() {
		return sortInfo;
	}

	public void setSortInfo(EDSortInfo sortInfo) {
		this.sortInfo = sortInfo;
	}

	public Set<String> getSumcols() {
		return sumcols;
	}

	public void setSumcols(Set<String> sumcols) {
		this.sumcols = sumcols;
	}

	public boolean isTransDate() {
		return transDate;
	}

	public void setTransDate(boolean transDate) {
		this.transDate = transDate;
	}
}
