/*
 * Loads, saves and clears the extension-data areas of a spreadsheet model. On load,
 * queryExtDataByDataSet walks the sheet's areas and builds an EdQueryComInfo for each one from the
 * page and viewpoint dimensions, the float-dimension ranges and the organisation's real currency.
 * queryData then caches a DataSet and fills an EDResultSet, either one page or all rows.
 * ThreadCache maps keyed by original area range carry cache ids and cursors between page requests.
 * On save, buildSaveInfo reads each area's header row and data rows, and checkExtDataByExtModel
 * enforces required and unique fields. Old rows are then deleted, new ones inserted and the new
 * pkids written back into the cells; instance fields carry state across the areas of one call.
 */
package kd.fi.bcm.spread.model.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 拓展数据处理服务
 *					 1、对sheet的拓展数据初始化加载；
 *					 2、保存sheet上界面所填写的拓展数据；
 *					 3、删除对应的拓展数据
 */
public class ExtDataHandleService {

	/**
	 * Area range to extension model number for areas skipped because their model is disabled;
	 * filled by saveExtData and clearExtData and read through getMessage.
	 */
	private Map<String, String> message = new HashMap<>(16);
	private List<String> mergeMessage = new ArrayList<>(16);
	/**
	 * Original area range to pkids of rows cleared elsewhere; buildSaveInfo adds them to that
	 * area's delete set, so they must be set before saveExtData runs.
	 */
	private Map<String, List<Long>> oriPos2DelRows = new HashMap<>(16);
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtDataHandleService.class);
	/**
	 * Original area ranges that saveExtData skips without any message; putLockAreas adds to this
	 * set and never replaces it.
	 */
	private Set<String> lockAreas = new HashSet<>(16);
	/**
	 * Rows are extension model numbers, columns original area ranges, and values map a uniqueness
	 * key to a sheet row index (-1 for a row found only in loaded data); cleared at the start of
	 * each saveExtData and filled per area.
	 */
	private Table<String, String, Map<String, Integer>> dataModel2OriPosUniques = HashBasedTable.create();
	/**
	 * Prefix of a mapped field name that marks a numeric column in cwpExt and genKey; columns with
	 * no mapped field count as non-numeric.
	 */
	private static final String NUMBER_TYPE = "numext";
	/**
	 * ThreadCache key of the map from original area range to the cached DataSet id, which tells a
	 * paged load whether an area is on its first page or a later one.
	 */
	public static final String DATAMODEL2DATASETCACHEID = "datamodel2datasetcacheid";
	/**
	 * ThreadCache key of the map from original area range to the start index of the next page.
	 */
	public static final String ORIGINRANGE2CURSORS = "originRange2Cursors";
	/**
	 * ThreadCache key naming the one original area range to load; the NONESELPOS default means
	 * every area is loaded.
	 */
	public static final String SELECTORIGINRANGE = "selectoriginRange";
	public static final String FIRSTOPEN = "firstopen";
	public static final String NONESELPOS = "noneselpos";
	/**
	 * Page size used when the CM047 model parameter is absent or lacks CONFIG_NUM.
	 */
	public static final int pageSize = 1000;
	/**
	 * Key of the page size inside the CM047 parameter JSON.
	 */
	private static final String CONFIG_NUM = "config_num";
	public static final String ONCEUSE = "onceuse";


	/**
	 * description 初始化加载拓展数据
	 *
	 * @param sm sheet模型
	 * @param orgSupplier 组织提供者
	 * @return Map<PositionInfo, EDResultSet> dataSetInfo2PResult
	 */
	public static Map<PositionInfo, EDResultSet> queryExtData(SpreadManager sm,
													   String cube, IRelaMembSupplier<String, String> orgSupplier) {
		// Because isSplitPage is false, every area goes through the unpaged branch and its whole
		// DataSet is read; the orgSupplier must be an OrgRelaMembSupplier for the cast.
		List<DataModelDataSetInfo> dataSetInfos = queryExtDataByDataSet(false, sm, cube, (OrgRelaMembSupplier) orgSupplier, false, getPageSizeSetting(MemberReader.findModelIdByNum(cube)));
		// Keys come from the area manager, so each area with an extend info yields one entry.
		Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
		for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
			pos2EDResult.put(dataSetInfo.positionInfo, dataSetInfo.edResultSet);
		}
		return pos2EDResult;
	}


	/**
	 * description 根据数据流，转为数据体
	 *
	 * @param dataSetInfos
	 * @return Map<PositionInfo, EDResultSet>
	 */
	public static Map<PositionInfo, EDResultSet> transDataSetInfo2PResult(List<DataModelDataSetInfo> dataSetInfos) {
		Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
		for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
			pos2EDResult.put(dataSetInfo.positionInfo, dataSetInfo.edResultSet);
		}
		return pos2EDResult;
	}


	/**
	 * description 根据数据体，转为数据流
	 *
	 * @param dataSetInfos
	 * @return Map<String, String>
	 */
	public static Map<String, String> transDataSetInfo2DataModelNumCacheId(List<DataModelDataSetInfo> dataSetInfos) {
		// Keyed by original area range, the same key queryExtDataByDataSet uses to look up a cache
		// id under DATAMODEL2DATASETCACHEID when it decides whether to fetch a next page.
		Map<String, String> originRange2CacheId = new HashMap<>(16);
		for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
			originRange2CacheId.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.cacheId);
		}
		return originRange2CacheId;
	}

	public static Map<String, String> transDataSetInfo2DataModelNumZeroCacheId(List<DataModelDataSetInfo> dataSetInfos) {
		// The zero-row cache id per original area range; checkAllExtdataByExtModel looks it up by
		// that key in the "datamodel2datasetcacheid4zero" thread cache map and adds those rows to
		// its duplicate check.
		Map<String, String> originRange2CacheId = new HashMap<>(16);
		for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
			originRange2CacheId.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.zeroCacheId);
		}
		return originRange2CacheId;
	}

	/**
	 * description 根据数据流，转为当前游标
	 *
	 * @param dataSetInfos
	 * @return
	 */
	public static Map<String, Integer> transDataSetInfo2OriginRange2Cursors(List<DataModelDataSetInfo> dataSetInfos) {
		// The cursor is the start index of the next page: start plus rows fetched on later pages,
		// bizPageSize after the first page, and -1 for unpaged or snapshot loads.
		Map<String, Integer> originRange2Cursors = new HashMap<>(16);
		for (DataModelDataSetInfo dataSetInfo : dataSetInfos) {
			originRange2Cursors.put(dataSetInfo.positionInfo.getOriginalAreaRange(), dataSetInfo.cursor);
		}
		return originRange2Cursors;
	}


	/**
	 * description 根据页面加载的sheet模型初始化刷新拓展数据areaInfo
	 *
	 * @param isOnlyRead   是否只读，历史版本只读
	 * @param sm           SpreadManager
	 * @param cube         模型编码
	 * @param orgSupplier  orgSupplier 组织提供者
	 * @param isSplitPage
	 * @param bizPageSize
	 * @return List<DataModelDataSetInfo>
	 */
	public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String cube,
				 OrgRelaMembSupplier orgSupplier, boolean isSplitPage, int bizPageSize) {
		// No merge mode is given, so this is not an org-save query, and float-dimension range
		// filtering stays on.
		return queryExtDataByDataSet(isOnlyRead, sm, cube, orgSupplier, isSplitPage, null,bizPageSize, true);
	}

	/**
	 * Reads the CM047 parameter once per thread and model, because the ThreadCache key joins the
	 * parameter number with the model id. A missing parameter caches a map holding only CONFIG_NUM
	 * = 1000. A present parameter without CONFIG_NUM also falls back to 1000 through getOrDefault.
	 * The stored value is cast to Integer.
	 */
	public static Integer getPageSizeSetting(long modelId) {
		Map<String, Object> jsonMap = ThreadCache.get(ConfigEnum.CM047.getNumber()+modelId,()-> {
			Map<String, Object> map = ParamSettingServiceHelper.getJSON(modelId, ConfigEnum.CM047.getNumber());
			if (map == null) {
				Map<String, Object> defaultMap=  new HashMap<>();
				defaultMap.put(CONFIG_NUM,pageSize);
				return defaultMap;
			}
			return map;
		});
			return (Integer) jsonMap.getOrDefault(CONFIG_NUM, ExtDataHandleService.pageSize);
	}

	/**
	 * description 根据页面加载的sheet模型初始化刷新拓展数据areaInfo
	 *
	 * @param isOnlyRead   是否只读，历史版本只读
	 * @param sm           SpreadManager
	 * @param cube         模型编码
	 * @param orgSupplier  orgSupplier 组织提供者
	 * @param isSplitPage
	 * @param extmerge
	 * @param bizPageSize
	 * @return List<DataModelDataSetInfo>
	 */
	public static List<DataModelDataSetInfo> queryExtDataByDataSet(boolean isOnlyRead, SpreadManager sm, String cube, OrgRelaMembSupplier orgSupplier, boolean isSplitPage,ExtMergeEnum extmerge, int bizPageSize,boolean isNeedFilterRange) {
		// A non-null merge mode marks a query made for saving merged-organisation data. Areas the
		// organisation may not save into are then skipped, and the fixed process and audit-trail
		// filters are rewritten in buildQueryFilter.
		boolean forOrgSave = (extmerge!=null);
		// These three values are shared between page requests of the same thread; when nothing is
		// cached, the empty maps and NONESELPOS apply.
		Map<String, String> pos2EDResultCacheId = ThreadCache.get(DATAMODEL2DATASETCACHEID, () -> new HashMap<>(16));
		Map<String, Integer> originRange2Cursors = ThreadCache.get(ORIGINRANGE2CURSORS, () -> new HashMap<>(16));
		String sel_oriRange = ThreadCache.get(SELECTORIGINRANGE, () -> NONESELPOS);
		List<DataModelDataSetInfo> dataSetInfos = new ArrayList<>(16);
		Map<String, String> sumdata = null;
		Map<String, BigDecimal> sumvalues = new HashMap<>();
		// Sum formulas are checked before SUMDATA is read from sheet 0; when it is absent, sumdata
		// stays null and no sum columns are set on any query.
		EDFormulaUtil.checkSumFormula(sm);
		if (sm.getBook().getSheet(0).getUserObject(EDFormulaUtil.SUMDATA) != null) {
			sumdata = (Map) sm.getBook().getSheet(0).getUserObject(EDFormulaUtil.SUMDATA);
		}

		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			// 根据页面显示的模型，筛选该模型的取数条件
			PositionInfo posInfo = entry.getKey();
			// For org saves, checkMergeOrgSave drops areas whose extension group takes part in
			// merging while the main organisation is not a leaf.
			if (forOrgSave) {
				boolean canSave = checkMergeOrgSave(orgSupplier, posInfo);
				if (!canSave) {
					continue;
				}
			}
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			if (extendInfo == null) {
				continue;
			}
			// Either no area is selected, or only the selected original area is queried and the
			// rest are left out of the result.
			if (NONESELPOS.equals(sel_oriRange) || posInfo.getOriginalAreaRange().equals(sel_oriRange)) {
				EdQueryComInfo edQueryComInfo = new EdQueryComInfo(cube, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
				edQueryComInfo.setDataUseInQuery(sm.isSheetOnlyRead());
				edQueryComInfo.setUseForOrgSave(forOrgSave);
				// Only dimensions listed in ExtDataUtil.fixDims become filters, first from the
				// page domain and then from the viewpoint domain.
				buildQueryFilter(sm.getFilter().getPageDomain(), edQueryComInfo);
				buildQueryFilter(sm.getFilter().getViewPointDomain(), edQueryComInfo);
				String oriBpNum = "";
				String oriCurNum = "";
				// The original process and currency numbers are captured before the currency
				// filter is overwritten below, because the real currency is derived from them;
				// only the first member of each filter is used.
				for (Map.Entry<String, String[]> dimFilter : edQueryComInfo.getDimFilter().entrySet()) {
					if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
						oriBpNum = dimFilter.getValue()[0];
					} else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
						oriCurNum = dimFilter.getValue()[0];
					}
				}
				// 解析范围配置
				if(isNeedFilterRange) {
					for (FloatDimInfo floatdim : extendInfo.getFloatdims()) {
						List<String> numbers = new ArrayList<>();
						if (floatdim.isFixMember() && floatdim.getMember() != null) {
							edQueryComInfo.addDimFilter(floatdim.getMember().getDimension().getNumber(), new String[]{floatdim.getMember().getNumber()});
							continue;
						} else if (floatdim.getDynaMembScopes().isEmpty()) {
							continue;
						}
						// Scenario, year and period must already be filtered by the page or
						// viewpoint domain; the first member of each resolves to an id for the
						// VersionParam used by intercompany scopes.
						String sceneNum = edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0];
						String yearNum = edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0];
						String periodNum = edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0];
						long sceneId = MemberReader.findScenaMemberByNum(edQueryComInfo.getModelNum(), sceneNum).getId();
						long yearId = MemberReader.findFyMemberByNum(edQueryComInfo.getModelNum(), yearNum).getId();
						long periodId = MemberReader.findPeriodMemberByNum(edQueryComInfo.getModelNum(), periodNum).getId();
						VersionParam verParam = new VersionParam(edQueryComInfo.getModelId(), sceneId, yearId, periodId);
						// A scope without a member is skipped, so if all scopes lack one, an empty
						// array is added as the dimension's filter.
						for (DynaMembScopeInfo scope : floatdim.getDynaMembScopes()) {
							if (scope.getMember() == null) {
								continue;
							}
							IDNumberTreeNode membNode = MemberReader.findMemberById(edQueryComInfo.getModelId(), scope.getMember().getDimension().getUqCode(), scope.getMember().getId());
							String longnumber = membNode.getLongNumber();
							MembRangeItem item = new MembRangeItem(scope.getMember().getDimension().getUqCode(), scope.getMember().getId(),
									longnumber, scope.getMember().getNumber(), scope.getRangeId(), scope.isCustom(),edQueryComInfo.getModelId());
							// Effectively-final alias so the lambdas below can append to the list.
							List<String> finalNumbers = numbers;
							// Intercompany scopes are matched against the scenario/year/period
							// version, and all other dimensions through plain matchItems.
							if (DimTypesEnum.INTERCOMPANY.getNumber().equals(scope.getMember().getDimension().getNumber())) {
								item.matchItem4Ic(verParam, c -> finalNumbers.add(c.getNumber()));
							} else {
								item.matchItems(c -> finalNumbers.add(c.getNumber()));
							}
						}
						edQueryComInfo.addDimFilter(floatdim.getDimension().getNumber(), numbers.toArray(new String[0]));
					}
				}
				// p2 of the result is the currency the main organisation actually uses for the
				// original process and currency; it replaces the currency filter further down.
				String realCurNum = TransMemberUtil.transOrgAndCurbyOrgId(orgSupplier.get_modelId(), orgSupplier.get_mainOrgId(), oriBpNum, oriCurNum, 0L, 0L).p2;
				// The parent organisation number is the main organisation's parent in the entity
				// tree, or empty for a root node.
				IDNumberTreeNode treeNode = MemberReader.findMemberById(orgSupplier.get_modelId(), "bcm_entitymembertree", orgSupplier.get_mainOrgId());
				String parentOrgNum = "";
				if (treeNode.getParent() != null) {
					parentOrgNum = treeNode.getParent().getNumber();
				}
				edQueryComInfo.setParentOrg(parentOrgNum);
				// The read-only flag of the caller decides whether sums are requested.
				edQueryComInfo.setNeedSum(isOnlyRead);
				// 币种过滤替换为组织的实际币种
				for (Map.Entry<String, String[]> dimFilter : edQueryComInfo.getDimFilter().entrySet()) {
					if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
					} else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
						dimFilter.getValue()[0] = realCurNum;
					}
				}
				// Entity is added once at most. The first condition needs no merge mode, while
				// KEEPENTITY implies a merge mode, so the two additions never both happen.
				List<String> floatDimNums = Lists.newArrayList(extendInfo.getFloatDimNums());
				if (!forOrgSave&&extendInfo.isShowDataSourceOrg()) {
					floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
				}
				if(ExtMergeEnum.KEEPENTITY == extmerge) {
					floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
				}
				edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
				// Extension columns exclude any column already selected as a dimension, so no
				// field is selected twice.
				List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
				edQueryComInfo.setExtselects(extcols.toArray(new String[0]));
				// Sum columns are set only when the sheet carries SUMDATA, filtered to this
				// query's data model.
				if(sumdata !=null) {
					Set<String> scs = EDFormulaUtil.getSumColByModel(sumdata, edQueryComInfo.getDatamodel());
					edQueryComInfo.setSumcols(scs);
				}
				if (isSplitPage) {
					// 分页加载数据集
					try {
						// A stored cache id means this area was opened before. The next
						// bizPageSize rows are read from the stored cursor, and the new cursor is
						// that start plus the rows fetched; for example, 1000 plus 1000 gives
						// 2000.
						String cacheId = pos2EDResultCacheId.get(posInfo.getOriginalAreaRange());
						if (cacheId != null) {
							int startIndex = originRange2Cursors.get(posInfo.getOriginalAreaRange());
							// 刷新页码位置取下一页面
							edQueryComInfo.setTransDate(true);
							EDResultSet edResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getData(cacheId, startIndex, bizPageSize), edQueryComInfo);
							DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), cacheId, posInfo, edResultSet, startIndex + edResultSet.getFetchSize());
							dataSetInfos.add(dataSetInfo);
						} else {
							// First open of a paged area: FIRSTOPEN is flagged in the thread cache
							// and rows 0 to bizPageSize-1 are read. The cursor is set to
							// bizPageSize even when fewer rows came back.
							ThreadCache.put(FIRSTOPEN, "1");
							Pair<String, Pair<String, EDResultSet>> edResultSet = queryData(edQueryComInfo, extendInfo, 0, bizPageSize, orgSupplier);
							DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), edResultSet.p2.p1, posInfo, edResultSet.p2.p2, bizPageSize);
							dataSetInfo.setZeroCacheId(edResultSet.p1);
							dataSetInfos.add(dataSetInfo);
						}
					} catch (Exception e) {
						// The error is logged here and still passed on to the caller unchanged.
						log.error(e);
						throw e;
					}
				} else {
					// A report version snapshot in the thread cache supplies this area's rows
					// directly, with no query, empty cache ids and cursor -1.
					if (ThreadCache.exists("snapshotModel")) {
						RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel) ThreadCache.get("snapshotModel");
						DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), "", posInfo, snapshotModel.getEDResultSet(posInfo), -1);
						dataSetInfo.setZeroCacheId("");
						dataSetInfos.add(dataSetInfo);
					} else {
						// 不用分页加载数据集
						Pair<String, Pair<String, EDResultSet>> edResultSet = queryData(edQueryComInfo, extendInfo, 0, -1,orgSupplier);
						DataModelDataSetInfo dataSetInfo = new DataModelDataSetInfo(extendInfo.getExtModelNumber(), edResultSet.p2.p1, posInfo, edResultSet.p2.p2, -1);
						dataSetInfo.setZeroCacheId(edResultSet.p1);
						dataSetInfos.add(dataSetInfo);
						DataSetUtil.close(edResultSet.p2.p1);
					}
				}
				// Sum keys get "|" plus the current area range appended, so two areas of the same
				// data model do not overwrite each other's totals; for example, "amount" becomes
				// "amount|B5:F20".
				Map<String, BigDecimal> sumValue = EDFormulaUtil.getSumValue(edQueryComInfo);
				if (!sumValue.isEmpty()) {
					Map<String, BigDecimal> result = new HashMap<>(16);
					sumValue.forEach((k,v)->{
						result.put(k+"|"+posInfo.getAreaRange(),v);
					});
					sumValue = result;

				}
				sumvalues.putAll(sumValue);
			}

		}
		// Sums are written to the sheet once, after all areas have contributed.
		EDFormulaUtil.fixSumValueToSm(sm, sumdata, sumvalues);
		return dataSetInfos;
	}

	/**
	 * Returns Pair(zeroCacheKey, Pair(cacheId, rows)). With extend info, it sets sort, top-N, the
	 * main organisation's consolidation scheme, per-dimension display patterns, zero-row handling
	 * and enum range filters before querying. A positive bizPageSize reads one page from
	 * startIndex, and zero or less reads every row.
	 */
	public static Pair<String, Pair<String, EDResultSet>> queryData(EdQueryComInfo comInfo, ExtendInfo extendInfo, int startIndex,
			int bizPageSize,OrgRelaMembSupplier orgSupplier) {
		if (extendInfo != null) {
			EDSortInfo esi = new EDSortInfo();
			esi.setSortInfos(extendInfo.getSortInfos());
			esi.setTopField(extendInfo.getTopField());
			esi.setTopCount(extendInfo.getTopCount());
			if(orgSupplier != null) {
				QFBuilder qfBuilder = new QFBuilder("id", "=",orgSupplier.get_mainOrgId());
				// The main organisation's row must exist in bcm_entitymembertree, since the result
				// is used without a null check.
				DynamicObject entityObj = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", qfBuilder.toArray());
				esi.setCslschemeId(entityObj.getLong("cslscheme"));
			}
			// Each float dimension number maps to its display pattern; a dimension listed twice
			// keeps the later pattern.
			Map<String,PositionInfo.FloatMemDisplayPattern> st = new HashMap<>(extendInfo.getFloatdims().size());
			for (FloatDimInfo fd:extendInfo.getFloatdims()){
				st.put(fd.getDimension().getNumber(),fd.getFloatMemDisplayPattern());
			}
			esi.setShowType(st);
			comInfo.setSortInfo(esi);
			comInfo.setShowWholeRowZero(extendInfo.isShowWholeRowZero());
			// Any value under "extshowzero" forces whole-zero rows to be shown, whatever the area
			// setting says.
			Object notzero = ThreadCache.get("extshowzero");
			if(notzero != null){
				comInfo.setShowWholeRowZero(true);
			}
			comInfo.setFilterZeroFields(extendInfo.getZeroNotShowCols());
			initExtEnumRangeCusFilter(comInfo, extendInfo);
		}
		if(orgSupplier != null) {
			comInfo.setMainOrgId(orgSupplier.get_mainOrgId());
		}
		DataSet ds = ExtDataServiceHelper.queryDataset(comInfo);
		// The DataSet is cached so later pages and the save-time duplicate check can read it again
		// by id.
		String cache = DataSetUtil.cacheDataSet(ds);
		comInfo.setTransDate(true);
		// The zero-data cache key is read after queryDataset has run, so a value placed under it
		// during that query is seen; it is null when there is none.
		String zeroCacheKey = (String) ThreadCache.get("zerodatacache"+ comInfo.getDatamodel());
		if(bizPageSize>0){
			EDResultSet result = ExtDataServiceHelper.fillRows(DataSetUtil.getData(cache, startIndex, bizPageSize),comInfo);
			Pair<String, EDResultSet> pair = Pair.onePair(cache, result);
			return Pair.onePair(zeroCacheKey,pair);
		}
		EDResultSet result = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(cache),comInfo);
		Pair<String, EDResultSet> pair = Pair.onePair(cache, result);
		return Pair.onePair(zeroCacheKey,pair);
	}


	/**
	 * description 增加拓展数据拓展槽范围过滤
	 *
	 * @param comInfo
	 * @param extendInfo
	 */
	public static void initExtEnumRangeCusFilter(EdQueryComInfo comInfo, ExtendInfo extendInfo) {
		// For each enum column with a value range, an "in" filter on the column's mapped field,
		// over the allowed values (p2 of each pair), is ANDed onto the existing custom filter.
		// Errors are logged and not rethrown, so the query still runs.
		try {
			Map<String, List<Pair<Long, String>>> enumValueRangeMap = extendInfo.getEnumValueRangeMap();
			Map<String, String> fieldMappeds = comInfo.getFieldMappedForCols(enumValueRangeMap.keySet().toArray(new String[0]));
			QFilter cusFilter = comInfo.getCustomFilter();
			for (Map.Entry<String, List<Pair<Long, String>>> entry : enumValueRangeMap.entrySet()) {
				QFilter filter = new QFilter(fieldMappeds.get(entry.getKey()), "in", entry.getValue().stream().map(p -> p.p2).collect(Collectors.toSet()));
				if (cusFilter != null) {
					cusFilter.and(filter);
				} else {
					cusFilter = filter;
				}
			}
			comInfo.setCustomFilter(cusFilter);
		} catch (Exception e) {
			log.error(e);
		}
	}


	/**
	 * description 获取拓展数据中model对应的有数据的最大行值
	 *
	 * @param pos
	 * @return Integer
	 */
	public static Integer getHasDataRowMaxCount(SpreadManager sm, PositionInfo pos) {
		// Scans the area's rows from the bottom up and stops at the first row with a non-null cell
		// inside the area's columns. It returns the number of rows from the area top through that
		// row, or 0 when none has a value. For example, with rows 4 to 20 and the last value in
		// row 9, it returns 9 - 4 + 1 = 6.
		RangeModel rangeModel = new RangeModel(pos.getAreaRange());
		int y_start = rangeModel.getY_start();
		int y_end = rangeModel.getY_end();
		int x_start = rangeModel.getX_start();
		int x_end = rangeModel.getX_end();
		Sheet sheet = sm.getBook().getSheet(0);
		int lastHasValueIndex = -1;
		for (int cur_Index = y_end; cur_Index >= y_start; cur_Index--) {
			for (Cell cell : sheet.getRow(cur_Index)) {
				if (cell.getCol() >= x_start && cell.getCol() <= x_end) {
					if (cell.getValue() != null) {
						lastHasValueIndex = cur_Index;
						break;
					}
				}
			}
			if (lastHasValueIndex != -1) {
				break;
			}

		}
		return lastHasValueIndex < 0 ? 0 : lastHasValueIndex - y_start + 1;
	}


	/**
	 * Carries one area's load result: the data model number, the cached DataSet id, the zero-row
	 * cache id, the next-page cursor (-1 when not paged), the area position and the filled rows.
	 */
	public static class DataModelDataSetInfo {
		public String dataModelNumber;
		public String cacheId;
		public String zeroCacheId;
		public Integer cursor;
		public PositionInfo positionInfo;
		public EDResultSet edResultSet;

		public DataModelDataSetInfo(String dataModelNumber, String cacheId, PositionInfo positionInfo,
				EDResultSet edResultSet, Integer cursor) {
			this.dataModelNumber = dataModelNumber;
			this.cacheId = cacheId;
			this.positionInfo = positionInfo;
			this.edResultSet = edResultSet;
			this.cursor = cursor;
		}

		public String getZeroCacheId() {
			return zeroCacheId;
		}

		public void setZeroCacheId(String zeroCacheId) {
			this.zeroCacheId = zeroCacheId;
		}
	}


	/**
	 * description 根据页面维度构建拓展数据查询维度字段
	 *
	 * @param domain
	 * @param edQueryComInfo
	 */
	private static void buildQueryFilter(Domain domain, EdQueryComInfo edQueryComInfo) {
		// For each dimension in ExtDataUtil.fixDims, collects its non-null member numbers into a
		// set, so duplicates collapse and order is not kept. For org saves the values pass through
		// addFilterForOrgSave, which replaces process and audit-trail members. The set is reused
		// and cleared for every dimension.
		Set<String> memberSets = new HashSet<>(16);
		for (IDimension d : domain.getDimensions()) {
			memberSets.clear();
			if (!ExtDataUtil.fixDims.contains(d.getNumber())) {
				continue;
			}
			for (IDimMember m : d.getMembers()) {
				if (m != null) {
					memberSets.add(m.getNumber());
				}
			}
			if (!memberSets.isEmpty()) {
				if (edQueryComInfo.isUseForOrgSave()) {
					addFilterForOrgSave(edQueryComInfo, d.getNumber(), memberSets.toArray(new String[0]));
				} else {
					edQueryComInfo.addDimFilter(d.getNumber(), memberSets.toArray(new String[0]));
				}
			}
		}
	}


	/**
	 * description 构建保存范围过滤字段信息
	 *
	 * @param domain
	 * @param edSaveComInfo
	 */
	private static Map<String, String> buildSaveFilter(Domain domain, EDSaveComInfo edSaveComInfo) {
		// Members of fixed dimensions go into the save info's fixed dimensions. All others are
		// returned, one per dimension number, where a later member replaces an earlier one. The
		// member's own dimension decides which group a member falls in.
		Map<String, String> mddDim = new LinkedHashMap<>(16);
		for (IDimension d : domain.getDimensions()) {
			for (IDimMember m : d.getMembers()) {
				if (ExtDataUtil.fixDims.contains(m.getDimension().getNumber())) {
					edSaveComInfo.addfixedDimension(d.getNumber(), m.getNumber());
				} else {
					mddDim.put(d.getNumber(), m.getNumber());
				}
			}
		}
		return mddDim;
	}

	/**
	 * description 保存拓展数据
	 *
	 * @param sm           sheet模型
	 * @param showNumber   模型
	 * @param orgSupplier  组织提供者
	 * @param dataModelNum2CacheId 数据模型和CacheId的关系
	 * @return Map<PositionInfo, EDResultSet>
	 */
	public Map<PositionInfo, EDResultSet> saveExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier, Map<String, String> dataModelNum2CacheId) {
		Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
		// Extension models disabled for this model, keyed by model number.
		Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
		// Uniqueness keys from a previous call are dropped, while within this call they build up
		// across areas so cross-area duplicates are caught.
		this.dataModel2OriPosUniques.clear();
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			PositionInfo posInfo = entry.getKey();
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			// Locked areas are skipped silently, while disabled models are recorded in message for
			// the caller to report.
			if (getLockAreas().contains(posInfo.getOriginalAreaRange())) {
				continue;
			}
			if (extendInfo == null) {
				continue;
			}
			if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
				message.put(posInfo.getAreaRange(), extendInfo.getExtModelNumber());
				continue;
			}
			EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
			// A null result means the target data is locked, so the area is neither deleted nor
			// saved; validation failures come out of buildSaveInfo as exceptions.
			Pair<Set<Long>, List<Integer>> del_newRows = buildSaveInfo(sm, (OrgRelaMembSupplier) orgSupplier, edSaveComInfo, posInfo, dataModelNum2CacheId);
			if (del_newRows == null) {
				continue;
			}
			// The delete uses the same fixed dimensions, parent organisation, dimensions and
			// columns as the save, so it targets the same data slice.
			EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
			edclearComInfo.setFixDim(edSaveComInfo.getfixedDimension());
			edclearComInfo.setParentOrg(edSaveComInfo.getParentOrg());
			edclearComInfo.setDims(edSaveComInfo.getDims());
			edclearComInfo.setCols(edSaveComInfo.getCols());
			long[] ids;
			try {
				// 先删除动态旧行数据
				ExtDataServiceHelper.deleteDataBySaveInfo(del_newRows.p1, edclearComInfo);
				// In CWP mode, cwpExt computes and saves adjustment rows instead of the plain
				// save, and the write-back of pkids below is skipped for this area.
				Object isWithCwp = ThreadCache.get("isWithCwp");
				if (isWithCwp instanceof Boolean && (Boolean) isWithCwp) {
					cwpExt(showNumber, extendInfo, edSaveComInfo);
					continue;
				}
				// 批量添加数据
				ids = ExtDataServiceHelper.saveData(edSaveComInfo);
			} catch (Exception e) {
				// Any failure is wrapped as an EDSaveException that carries the kernel message
				// taken to depth 2.
				throw new EDSaveException(e,
						EDSaveException.transErrorCodeMsg(
								new ErrorCode("", String.join("\n", ThrowableHelper.generatekernelMessage(e, 2)))));
			}

			// 清除已删除行的组织值及pkid
			Sheet sheet = sm.getBook().getSheet(0);
			RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
			int startColIndex = rangeModel.getX_start();
			int endColIndex = rangeModel.getX_end();
			// -1 means the area has no source-organisation column, and then deleted rows are not
			// cleared on the sheet.
			Integer entityIndex = sm.getExtEntityHeadCol(posInfo);
			if (entityIndex != -1 && !del_newRows.p1.isEmpty()) {
				for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
					Cell cell = sheet.getCell(i, entityIndex);
					// A row whose pkid was deleted loses its organisation value and every cell's
					// extrowpkid, so a later save treats it as new.
					if (del_newRows.p1.contains(cell.getEXTROWPKID())) {
						cell.setValue(null);
						for (int j = rangeModel.getX_start(); j <= rangeModel.getX_end(); j++) {
							cell = sheet.getCell(i, j);
							cell.removeUserObject("extrowpkid");
						}
					}
				}
			}
			// When repeated rows were summed into one, fewer ids come back than new lines were sent and
			// the lines cannot be matched to them, so nothing is written back.
			if (ids != null && ids.length > 0 && ids.length == del_newRows.p2.size()) {
				// Here ids[i] belongs to the sheet row newRows.get(i), because the ids come back
				// in the order the new rows were added.
				PositionInfo.FloatMemDisplayPattern orgDisplayEnum = extendInfo.getOrgDisplayPattern();
				Map<Long, String> id2Name = new HashMap<>(16);
				// Fills the main organisation's name if it survives the merge-structure filter;
				// otherwise the lookup below gives a null name.
				filterOrgOfColls(sm, id2Name, orgSupplier);
				for (int i = 0; i < del_newRows.p2.size(); i++) {
					for (Cell cell : sheet.getRow(del_newRows.p2.get(i))) {
						// The source-organisation cell of each new row is set to the main
						// organisation, formatted with the area's organisation display pattern.
						if (entityIndex == cell.getCol()) {
							IDNumberTreeNode org = MemberReader.findMemberById(edSaveComInfo.getModelNum(), "bcm_entitymembertree",
									((OrgRelaMembSupplier) orgSupplier).get_mainOrgId());
							IDimMember member = new DimMember(id2Name.get(org.getId()), org.getNumber(), null,
									new Dimension("", org.getDimNumber(), null));
							if (cell.getMemberFromUserObject() != null) {
								cell.getMemberFromUserObject().clear();
							}
							cell.addDim2UserObject(member);
							cell.setValue(cell.displayDimMsg(orgDisplayEnum.getIndex()));
						}
						// 回写新增行的pkid
						if (startColIndex <= cell.getCol() && endColIndex >= cell.getCol()) {
							cell.getUserObject().put("extrowpkid", ids[i]);
							cell.getUserObject().put("extrowSpkid", "1");
						}
					}
				}
			}
		}
		return pos2EDResult;
	}


	/**
	 * description 计算拓展数据
	 *
	 * @param showNumber
	 * @param extendInfo
	 * @param saveComInfo
	 */
	private void cwpExt(String showNumber, ExtendInfo extendInfo, EDSaveComInfo saveComInfo) {
		// Used only in CWP mode. For each saved row, the adjustment of each numeric non-unique
		// column is the entered value minus the current total for that key under the original
		// process and audit trail. When the row's source organisation equals the fixed
		// organisation, the stored CWP value is added as well. For example, 150 entered, 100 total
		// and 20 stored give 70. Results go to process RAdj and audit trail CWP, and the data
		// arrays are overwritten in place.
		List<Object[]> allValues = saveComInfo.getAllValues();
		if (allValues.isEmpty()) {
			return;
		}
		EdQueryComInfo edQueryComInfoCwp = createQueryInfo(showNumber, extendInfo, saveComInfo);
		EdQueryComInfo edQueryComInfoTotal = createQueryInfo(showNumber, extendInfo, saveComInfo);
		edQueryComInfoTotal.setNeedSum(true);
		// The CWP query filters on RAdj and CWP, the total query keeps the original members, and
		// fixDim2num is rewritten to the RAdj and CWP members for saving.
		boolean isATTotal = false;
		boolean isRpt = false;
		Map<String, String> fixDim2num = new HashMap<>(16);
		fixDim2num.putAll(saveComInfo.getfixedDimension());
		for (String fixDim : ExtDataUtil.fixDims) {
			String mem = fixDim2num.get(fixDim);
			if (DimTypesEnum.PROCESS.getNumber().equals(fixDim)) {
				// 流程为Rpt或ERpt时，按RAdj流程计算
				isRpt = "Rpt".equals(mem) || "ERpt".equals(mem);
				edQueryComInfoCwp.addDimFilter(fixDim, new String[]{"RAdj"});
				fixDim2num.put(fixDim, "RAdj");
			} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(fixDim)) {
				// 审计线索为ATTotal时，按CWP计算
				isATTotal = "ATTotal".equals(mem);
				edQueryComInfoCwp.addDimFilter(fixDim, new String[]{"CWP"});
				fixDim2num.put(fixDim, "CWP");
			} else {
				edQueryComInfoCwp.addDimFilter(fixDim, new String[]{mem});
			}
			edQueryComInfoTotal.addDimFilter(fixDim, new String[]{mem});
		}
		// 仅流程为Rpt/ERpt且审计线索为ATTotal时才进行cwp计算
		if (!isATTotal || !isRpt) {
			return;
		}
		String[] dims = saveComInfo.getDims();
		// The CWP query always selects Entity so stored adjustments can be told apart by
		// organisation; the total query selects it only when the area shows the data source
		// organisation.
		List<String> floatDims4cwp = new ArrayList<>(16);
		floatDims4cwp.add(DimTypesEnum.ENTITY.getNumber());
		floatDims4cwp.addAll(Arrays.asList(dims));
		edQueryComInfoCwp.setDimselects(floatDims4cwp.toArray(new String[0]));
		List<String> floatDims = new ArrayList<>(16);
		if (extendInfo.isShowDataSourceOrg()) {
			floatDims.add(DimTypesEnum.ENTITY.getNumber());
		}
		floatDims.addAll(Arrays.asList(dims));
		edQueryComInfoTotal.setDimselects(floatDims.toArray(new String[0]));
		EDResultSet cwpRs = ExtDataServiceHelper.queryData(edQueryComInfoCwp);// 查询旧的CWP自动调整数
		HashMap<String, Map<String, BigDecimal>> adjKey2Value = new HashMap<>(16);
		HashMap<String, Long> adjKey2Id = new HashMap<>(16);
		ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(edQueryComInfoCwp.getModelId(), extendInfo.getExtGroup());
		List<String> allCols = extendInfo.getCols();
		Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(extendInfo.getCols().toArray(new String[0]));
		// Key columns are the model's unique fields that appear in the area. Without those, all
		// non-numeric columns are used instead. Entity is appended either way, so keys differ per
		// organisation.
		List<String> uniq = ExtDataQueryService.getExtModelUniqueFields(edQueryComInfoCwp);
		if (CollectionUtil.isEmpty(uniq)) {
			uniq = allCols.stream().filter(col -> colsFieldMapped.get(col) == null||!colsFieldMapped.get(col).startsWith(NUMBER_TYPE)).collect(Collectors.toList());
			uniq.add("Entity");
		} else {
			uniq = uniq.stream().filter(col -> allCols.contains(col)).collect(Collectors.toList());
			if (uniq.isEmpty()) {
				uniq = allCols.stream().filter(col -> colsFieldMapped.get(col) == null||!colsFieldMapped.get(col).startsWith(NUMBER_TYPE)).collect(Collectors.toList());
			}
			uniq.add("Entity");
		}
		Set<String> numberCols = allCols.stream().filter(col ->  colsFieldMapped.get(col) != null && colsFieldMapped.get(col).startsWith(NUMBER_TYPE)).collect(Collectors.toSet());
		// Rows with no Entity value are keyed under this fixed organisation.
		String fixOrg = saveComInfo.getfixedDimension().get("Entity");
		// Maps each key to the stored CWP row's pkid and numeric values; a later row with the same
		// key replaces an earlier one.
		for (EDRow row : cwpRs.getRows()) {
			String uniqKey = genKey(colsFieldMapped, uniq, row, fixOrg);
			adjKey2Id.put(uniqKey, row.getPkId());
			Map<String, BigDecimal> value = new HashMap<>(16);
			for (String adjColNum : numberCols) {
				value.put(adjColNum, row.getBigDecimal(adjColNum));
			}
			adjKey2Value.put(uniqKey, value);
		}
		HashMap<String, Map<String, BigDecimal>> adjKey2AttotalValue = new HashMap<>(16);
		EDResultSet attotalRows = ExtDataServiceHelper.queryData(edQueryComInfoTotal);// 查询当前实时最新总账数据
		for (EDRow row : attotalRows.getRows()) {
			String uniqKey = genKey(colsFieldMapped, uniq, row, fixOrg);
			Map<String, BigDecimal> value = new HashMap<>(16);
			for (String adjColNum : numberCols) {
				value.put(adjColNum, row.getBigDecimal(adjColNum));
			}
			adjKey2AttotalValue.put(uniqKey, value);
		}
		EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
		edSaveComInfo.getfixedDimension().putAll(fixDim2num);
		edSaveComInfo.setParentOrg(saveComInfo.getParentOrg());
		edSaveComInfo.setDims(dims);
		String[] extCols = saveComInfo.getCols();
		edSaveComInfo.setCols(extCols);
		// Each data array holds the extension columns first and then the dimensions, which is how
		// the two loops below read it.
		int dimLength = dims.length;
		int extLength = extCols.length;
		Map<String, Object> allCol2value = new HashMap<>(16);
		allCol2value.putAll(fixDim2num);
		int index = 0;
		List<String> sourceOrgs = saveComInfo.getSorceOrgs();
		int size = sourceOrgs.size();
		HashSet<Object> addValues = new HashSet<>(16);
		HashSet<Object> updateValues = new HashSet<>(16);
		for (Object[] data : allValues) {
			for (int i = 0; i < extLength; i++) {
				String extCol = extCols[i];
				Object value = data[i];
				allCol2value.put(extCol, value);
			}
			for (int i = 0; i < dimLength; i++) {
				String dim = dims[i];
				Object value = data[i + extLength];
				allCol2value.put(dim, value);
			}
			String cwpKey = genKey(colsFieldMapped, uniq, allCol2value, saveComInfo.getfixedDimension().get("Entity"));
			// The total lookup uses the row's source organisation taken by position. A missing or
			// null entry falls back to the fixed organisation, the same one cwpKey uses.
			String key = size > index ? genKey(colsFieldMapped, uniq, allCol2value, sourceOrgs.get(index) == null? saveComInfo.getfixedDimension().get("Entity"):sourceOrgs.get(index)) : genKey(colsFieldMapped, uniq, allCol2value, saveComInfo.getfixedDimension().get("Entity"));
			index++;
			long id = adjKey2Id.getOrDefault(cwpKey, 0L);
			int notZeroAdj = 0;
			for (int i = 0; i < extCols.length; i++) {
				String extCol = extCols[i];
				// Only numeric columns outside the key are adjusted, and a non-BigDecimal entry
				// counts as zero.
				if (numberCols.contains(extCol) && !uniq.contains(extCol)) {
					Object adjTotalValue = data[i];
					Map<String, BigDecimal> col2value = adjKey2AttotalValue.get(key);
					BigDecimal oldTotalValue = BigDecimal.ZERO;
					if (col2value != null) {
						oldTotalValue = col2value.getOrDefault(extCol, BigDecimal.ZERO);
					}
					if (!(adjTotalValue instanceof BigDecimal)) {
						adjTotalValue = BigDecimal.ZERO;
					}
					BigDecimal adjValue = ((BigDecimal) adjTotalValue).subtract(oldTotalValue);
					Map<String, BigDecimal> cwpValues = adjKey2Value.get(cwpKey);
					BigDecimal cwpValue = BigDecimal.ZERO;
					if (cwpValues != null) {
						cwpValue = cwpValues.getOrDefault(extCol, BigDecimal.ZERO);
					}
					if (key.equals(cwpKey)) {
						adjValue = cwpValue.add(adjValue);
					}
					if (adjValue.compareTo(BigDecimal.ZERO) != 0) {
						notZeroAdj++;
					}
					data[i] = adjValue;
				}
			}
			// Rows whose adjustments are all zero are not saved.
			if (notZeroAdj == 0) {
				continue;
			}
			// A key with a stored CWP row becomes an update of that pkid, and a key without one
			// becomes an insert; the sets keep one update per pkid and one insert per key.
			if (id != 0) {
				boolean success = updateValues.add(id);
				if (success) {
					edSaveComInfo.getAllValues().add(data);
					edSaveComInfo.getUpdateValues().put(id, data);
				}
			} else {
				boolean success = addValues.add(cwpKey);
				if (success) {
					edSaveComInfo.getAllValues().add(data);
					edSaveComInfo.getValue().add(data);
				}
			}
		}
		ExtDataServiceHelper.saveData(edSaveComInfo);
	}

	/**
	 * Joins the key columns' values in list order with no separator, reading them from a loaded
	 * row. Numeric fields are normalised with stripTrailingZeros, so 1.50 and 1.5 both give "1.5".
	 * A null Entity becomes sourceOrg and any other null becomes "".
	 */
	private String genKey(Map<String, String> colsFieldMapped, List<String> uniq, EDRow row, String sourceOrg) {
		StringBuilder key = new StringBuilder();
		String v;
		for (String uniqCol : uniq) {
			if (colsFieldMapped.get(uniqCol) != null) {
				if (colsFieldMapped.get(uniqCol).startsWith(NUMBER_TYPE)) {
					v = row.getBigDecimal(uniqCol).stripTrailingZeros().toPlainString();
				} else {
					v = row.getString(uniqCol);
				}
			} else {
				v = row.getString(uniqCol);
			}
			if (uniqCol.equals("Entity") && v == null) {
				v = sourceOrg;
			}
			if (v == null) {
				v = "";
			}
			key.append(v);
		}
		return key.toString();
	}

	/**
	 * Builds the key the same way from a column-to-value map, so it can be compared with keys of
	 * loaded rows. BigDecimal values are normalised, Dates become Timestamp strings, and Entity is
	 * always replaced by sourceOrg whatever the map holds.
	 */
	private String genKey(Map<String, String> colsFieldMapped, List<String> uniq, Map<String, Object> allCol2value, String sourceOrg) {
		StringBuilder sb = new StringBuilder();
		Object v;
		for (String uniqCol : uniq) {
			if (colsFieldMapped.get(uniqCol) != null) {
				Object value = allCol2value.get(uniqCol);
				if (value instanceof BigDecimal) {
					v = ((BigDecimal) value).stripTrailingZeros().toPlainString();
				} else if (value instanceof Date) {
					v = new Timestamp(((Date) value).getTime()).toString();
				} else {
					v = allCol2value.get(uniqCol);
				}
			} else {
				v = allCol2value.get(uniqCol);
			}
			if (uniqCol.equals("Entity")) {
				v = sourceOrg;
			}
			if (v == null) {
				v = "";
			}
			sb.append(v);
		}
		return sb.toString();
	}

	/**
	 * The query selects the save columns with the save's parent organisation and no sum; the
	 * caller adds dimension filters and selected dimensions.
	 */
	private static EdQueryComInfo createQueryInfo(String showNumber, ExtendInfo extendInfo, EDSaveComInfo saveComInfo) {
		EdQueryComInfo edQueryComInfoCwp = new EdQueryComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
		edQueryComInfoCwp.setExtselects(saveComInfo.getCols());
		edQueryComInfoCwp.setParentOrg(saveComInfo.getParentOrg());
		edQueryComInfoCwp.setNeedSum(false);
		return edQueryComInfoCwp;
	}


	/**
	 * description  保存excel端的拓展数据信息
	 *
	 * @param showNumber
	 * @param orgSupplier
	 * @param posInfo
	 * @param edSaveComInfo
	 * @param sourceOrgs
	 * @param headSeqExtCols
	 * @param delIds
	 */
	public static void saveExtDatasForExcelClient(String showNumber, IRelaMembSupplier<String, String> orgSupplier, PositionInfo posInfo,
			EDSaveComInfo edSaveComInfo, List<String> sourceOrgs, List<String> headSeqExtCols, List<Long> delIds) {
		// The caller has already filled edSaveComInfo and the ids to delete; a disabled model or
		// missing extend info returns silently, because a static method has no message map to
		// record it in.
		Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
		ExtendInfo extendInfo = posInfo.getExtendInfo();
		if (extendInfo == null) {
			return;
		}
		if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
			return;
		}
		correctFilter((OrgRelaMembSupplier) orgSupplier, edSaveComInfo);
		ExtDataHandleService service = new ExtDataHandleService();
		// With no sheet rows and no cache ids, only the in-memory required and uniqueness checks
		// over all values run, and the check against loaded data returns early.
		service.checkExtDataByExtModel(null, edSaveComInfo, posInfo, sourceOrgs, null, Pair.onePair(new HashSet<>(4), new ArrayList<>(4)));
		autoDataAgg(edSaveComInfo, posInfo, headSeqExtCols);
		// 如果整行没输入则删除行数据
		// delIds is the caller's list and is changed here.
		delIds.add(0L);
		// Update rows whose values are all null are treated as cleared and added to the delete
		// list.
		Map<Long, Object[]> updateRows = edSaveComInfo.getUpdateValues();
		for (Map.Entry<Long, Object[]> valueRow : updateRows.entrySet()) {
			boolean isEffectiveRow = false;
			for (Object o : valueRow.getValue()) {
				if (o != null) {
					isEffectiveRow = true;
				}
			}
			if (!isEffectiveRow) {
				delIds.add(valueRow.getKey());
			}
		}
		EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
		edclearComInfo.setFixDim(edSaveComInfo.getfixedDimension());
		edclearComInfo.setParentOrg(edSaveComInfo.getParentOrg());
		edclearComInfo.setDims(edSaveComInfo.getDims());
		edclearComInfo.setCols(edSaveComInfo.getCols());
		// The merge check comes after delIds has already been extended; when saving is not
		// allowed, nothing is deleted or saved.
		boolean canSave = checkMergeOrgSave((OrgRelaMembSupplier) orgSupplier, posInfo);
		if (!canSave) {
			return;
		}
		try {
			// 先删除动态旧行数据
			ExtDataServiceHelper.deleteDataBySaveInfo(delIds, edclearComInfo);

			// 批量添加数据
			ExtDataServiceHelper.saveData(edSaveComInfo);
		} catch (Exception e) {
			// Failures here are reported with a fixed message, not the kernel message used in
			// saveExtData.
			throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."));
		}
	}


	/**
	 * description 清除拓展数据对应的行
	 *
	 * @param sm
	 * @param showNumber
	 * @param orgSupplier
	 */
	public void clearExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier) {
		// For every area with an enabled extension model, deletes all stored data of that area's
		// fixed-dimension slice, with the currency and parent organisation corrected first; no row
		// ids are involved.
		Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			PositionInfo posInfo = entry.getKey();
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			if (extendInfo == null) {
				continue;
			}
			if (disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
				message.put(posInfo.getAreaRange(), extendInfo.getExtModelNumber());
				continue;
			}
			EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
			Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edclearComInfo);
			mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edclearComInfo));
			correctFilter((OrgRelaMembSupplier) orgSupplier, edclearComInfo);
			try {
				// 清除组织下的旧数据
				ExtDataServiceHelper.deleteDataBySaveInfo(edclearComInfo);
			} catch (Exception e) {
				throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."));
			}
		}
	}


	/**
	 * description 非末级组织不能录入参与合并的拓展数据
	 *
	 * @param orgSupplier
	 * @param posInfo
	 * @return boolean
	 */
	public static boolean checkMergeOrgSave(OrgRelaMembSupplier orgSupplier, PositionInfo posInfo) {
		// Returns false without extend info. It also returns false when the main organisation is
		// not a leaf of the entity tree and the area's extension structure takes part in merging.
		// Otherwise it returns true. The structure row must exist for the model and group, since
		// it is read without a null check.
		if (posInfo.getExtendInfo() == null) {
			return false;
		} else {
			boolean isLeaf = false;
			IDNumberTreeNode treeNode = MemberReader.findMemberById(orgSupplier.get_modelId(), "bcm_entitymembertree",
					orgSupplier.get_mainOrgId());
			isLeaf = treeNode.isLeaf();
			String extGroup = posInfo.getExtendInfo().getExtGroup();
			QFilter modelQF = new QFilter("model.id", "=", orgSupplier.get_modelId());
			QFilter numQF = new QFilter("number", "=", extGroup);
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",
					new QFilter[]{modelQF, numQF});
			if (!isLeaf && dy.getBoolean("isparticipmerge")) {
				return false;
			}
		}
		return true;
	}

	private Pair<Set<Long>, List<Integer>> buildSaveInfo(SpreadManager sm, OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo, PositionInfo posInfo, Map<String, String> dataModelNum2CacheId) {
		Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edSaveComInfo);
		mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edSaveComInfo));
		correctFilter(orgSupplier, edSaveComInfo);
		// Locked data makes the caller skip the area.
		if (ExtDataServiceHelper.checkDataLocked(edSaveComInfo)) {
			return null;
		}
		List<String> pvMddDims = new ArrayList<>(16);
		List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
		List<String> extCols = posInfo.getExtendInfo().getCols().stream().filter(c -> !mddColDims.contains(c)).collect(Collectors.toList());
		// The area range is split as "start:end". The header row is the row just above the area
		// start, or the start row itself when the start index is 0; for example, start index 5
		// gives header row 4.
		int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
		int startColIndex = ExcelUtils.pos2X(posInfo.getAreaRange().split(":")[0]);
		int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
		int endColIndex = ExcelUtils.pos2X(posInfo.getAreaRange().split(":")[1]);
		int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
		List<String> headSeqMddCols = new ArrayList<>(16);
		List<String> headSeqExtCols = new ArrayList<>(16);
		List<Integer> headMddColIndexs = new ArrayList<>(16);
		List<Integer> headExtColIndexs = new ArrayList<>(16);
		Map<Integer, String> headExtColIndexs2col = new HashMap<>(16);
		Map<String, String> mddDim2FixMembers = new HashMap<>(16);
		// For columns that hold multi-select basedata, a filled cell must carry a member, and the
		// member number is saved rather than the shown text.
		Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(extCols , edSaveComInfo.getModelId());
		for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
			if (floatdim.isFixMember()) {
				mddDim2FixMembers.put(floatdim.getDimension().getNumber(), floatdim.getMember().getNumber());
			}
		}
		int sourceOrgIndex = -1;
		RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
		Sheet sheet = sm.getBook().getSheet(0);
		// Header cells inside the area that carry an extension column number are sorted into
		// float-dimension columns, extension columns or the Entity source-organisation column.
		// Their left-to-right order fixes the order of cols and dims in the save info.
		for (Cell cell : sheet.getRow(headerRow)) {
			if (cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()
					&& !cell.getEXTColNumber().isEmpty()) {
				if (mddColDims.contains(cell.getEXTColNumber())) {
					headSeqMddCols.add(cell.getEXTColNumber());
					headMddColIndexs.add(cell.getCol());
				} else if (extCols.contains(cell.getEXTColNumber())) {
					headSeqExtCols.add(cell.getEXTColNumber());
					headExtColIndexs.add(cell.getCol());
					headExtColIndexs2col.put(cell.getCol(), cell.getEXTColNumber());
				} else if ("Entity".equals(cell.getEXTColNumber())) {
					sourceOrgIndex = cell.getCol();
				}
			}
		}
		edSaveComInfo.setCols(headSeqExtCols.toArray(new String[0]));
		headSeqMddCols.addAll(pvMddDims);
		edSaveComInfo.setDims(headSeqMddCols.toArray(new String[0]));
		int mddDimSize = headMddColIndexs.size() + pvMddDims.size();
		List<String> sourceOrgs = new ArrayList<>(16);
		Map<Integer, String> index2sourceOrg = new HashMap<>(16);
		Set<Long> del_pkIds = new HashSet<>(16);
		List<Integer> newRows = new ArrayList<>(16);
		List<Object[]> sheetExtRows = new ArrayList<>(16);
		// For each area row, valueRow gets the extension values in header order and dimValueRow
		// the float-dimension member numbers, with fixed-member dimensions forced to their member.
		// The row's pkid comes from the first cell in the area that carries extrowpkid.
		for (int i = startRowIndex; i <= endRowIndex; i++) {
			Object[] valueRow = new Object[headExtColIndexs.size()];
			String[] dimValueRow = new String[mddDimSize];
			int extV = 0, mddV = 0;
			long pkId = 0;
			List<Cell> row = sheet.getRow(i, true);
			for (Cell cell : row) {
				int col = cell.getCol();
				if (col < startColIndex || col > endColIndex) {
					continue;
				}
				if (headExtColIndexs.contains(col)) {
					// 校验f7值
					Object v;
					if(multiF7ValueByExtMems.containsKey(headExtColIndexs2col.get(col))){
						if(!ObjectUtils.isEmpty(cell.getValue())&&(cell.getMemberFromUserObject()==null||cell.getMemberFromUserObject().isEmpty()||StringUtil.isEmptyString(cell.getMemberFromUserObject().get(0).getNumber()))){
							//校验数据
							throw new KDBizException(String.format(ResManager.loadKDString("Line：%1$s数据,录入的成员%2$s不存在，请检查数据后再保存。", "ExtDataHandleService_07", "fi-bcm-report", new Object[0]), (i+1), cell.getValue()));
						}
						if(ObjectUtils.isEmpty(cell.getValue())){
							v = cell.getValue();
						}else{
							v = cell.getMemberFromUserObject().get(0).getNumber();
						}
					}else{
						v = cell.getValue();
					}
					valueRow[extV] = v;
					extV++;
				} else if (headMddColIndexs.contains(col)) {
					dimValueRow[mddV] = cell.getMemberFromUserObject() != null
                            && !cell.getMemberFromUserObject().isEmpty() ? cell.getMemberFromUserObject().get(0)
                            .getNumber() : "";
					if (mddDim2FixMembers
                            .containsKey(headSeqMddCols.get(headMddColIndexs.indexOf(col)))) {
						String fixMemNum = mddDim2FixMembers.get(headSeqMddCols.get(headMddColIndexs.indexOf(col)));
						dimValueRow[mddV] = fixMemNum;
					}
					mddV++;
				} else if (sourceOrgIndex == col) {
					// A source-organisation cell without a member falls back to the fixed Entity
					// member.
					String sourceOrg = cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty() ? edSaveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber()) :  cell.getMemberFromUserObject().get(0).getNumber();
					index2sourceOrg.put(i, sourceOrg);
				}
				if (pkId == 0) {
					Object object = cell.getUserObject("extrowpkid");
					// The pkid may be stored as either Long or Integer.
					pkId = object != null ? object instanceof Long ? (Long) object : (Integer) object : 0;
				}
			}
			// A row counts as filled when any extension value is non-null. Failing that, it counts
			// when a non-fixed float dimension holds a non-empty member; errors in that check are
			// logged and the row stays unfilled.
			boolean isEffectiveRow = false;
			for (Object o : valueRow) {
				if (o != null) {
					isEffectiveRow = true;
					break;
				}
			}
            //判断是否有维度值，只要有一个不为空则认为存在有效数据
			try {
			    if(!isEffectiveRow) {
					int index=0;
					for (String o : dimValueRow) {
						String headDim = headSeqMddCols.get(index);
						index ++;
						if (!mddDim2FixMembers.containsKey(headDim) && StringUtils.isNotEmpty(o) && !mddDim2FixMembers.containsKey(o)) {
							isEffectiveRow = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
			// All filled rows, changed or not, enter the uniqueness check, and their source
			// organisations are kept at the same index.
			if (isEffectiveRow) {
				Object[] extRow = edSaveComInfo.getRowValue(valueRow, dimValueRow);
				sheetExtRows.add(extRow);
				// Source orgs are kept for effective rows only, so the uniqueness check takes them
				// by the same index as sheetExtRows.
				if (index2sourceOrg.containsKey(i)) {
					sourceOrgs.add(index2sourceOrg.get(i));
				}
			}
			// 是否涉及到改动
			if (sheet.getChangedRows().contains(i)) {
				if (isEffectiveRow) {
					if (!index2sourceOrg.isEmpty()) {
						edSaveComInfo.addSorceOrg(index2sourceOrg.get(i));
					}
					if (pkId == 0) {
						newRows.add(i);
						edSaveComInfo.addValue(valueRow, dimValueRow);
					} else{
						edSaveComInfo.putUpdateValues(pkId, valueRow,dimValueRow);
					}
				} else if (pkId != 0) {
					del_pkIds.add(pkId);
				}
			}
		}
		// 增加清除的行
		if (oriPos2DelRows.get(posInfo.getOriginalAreaRange()) != null) {
			del_pkIds.addAll(oriPos2DelRows.get(posInfo.getOriginalAreaRange()));
		}
		Pair<Set<Long>, List<Integer>> del_AddRows = Pair.onePair(del_pkIds, newRows);
		// Validation runs before aggregation, so duplicate new rows meant to be summed must still
		// pass the uniqueness check.
		checkExtDataByExtModel(sheetExtRows, edSaveComInfo, posInfo, sourceOrgs, dataModelNum2CacheId, del_AddRows);
		autoDataAgg(edSaveComInfo, posInfo, headSeqExtCols);
		return del_AddRows;
	}

	/**
	 * Checks this area's keys against rows already loaded from the database that are not on the
	 * sheet. It returns early when there is no cache id for the area, as in the Excel path. The
	 * query info is rebuilt like the load query so that the cached rows fill in the same shape.
	 */
	private void checkAllExtdataByExtModel(EDSaveComInfo edSaveComInfo, PositionInfo posInfo, List<String> notNumUniques, Map<String, String> dataModelNum2CacheId, Pair<Set<Long>, List<Integer>> del_AddRows, boolean needOrg) {
		// 校验数据库重复
		if (dataModelNum2CacheId == null){
			return;
		}
		String cacheId = dataModelNum2CacheId.get(posInfo.getOriginalAreaRange());
		if(cacheId == null){
			return;
		}
		ExtendInfo extendInfo = posInfo.getExtendInfo();
		if (extendInfo == null) {
			return;
		}
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(edSaveComInfo.getShowNumber(), extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
		for (Map.Entry<String, String> entry : edSaveComInfo.getfixedDimension().entrySet()) {
			edQueryComInfo.addDimFilter(entry.getKey(), new String[]{entry.getValue()});
		}
		for (FloatDimInfo floatdim : extendInfo.getFloatdims()) {
			List<String> numbers = new ArrayList<>();
			if (floatdim.isFixMember() && floatdim.getMember() != null) {
				edQueryComInfo.addDimFilter(floatdim.getMember().getDimension().getNumber(), new String[]{floatdim.getMember().getNumber()});
				continue;
			}
			for (DynaMembScopeInfo scope : floatdim.getDynaMembScopes()) {
				if (scope.isCustom()) {
					// Custom scopes are expanded through the defined-range helper and other scopes
					// by plain range; a scope without a member adds nothing unless it is custom.
					numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scope.getMember().getDimension().getUqCode(), scope.getMember().getId(),
							scope.getMember().getNumber(), scope.getRangeId(), String.valueOf(edQueryComInfo.getModelId()), DetailTypeEnum.OTHERS));
				} else if (scope.getMember() != null) {
					numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scope.getMember().getDimension().getUqCode(), scope.getMember().getId(), scope.getMember().getNumber(), scope.getRangeId(), String.valueOf(edQueryComInfo.getModelId()), DetailTypeEnum.OTHERS));
				}
			}
			edQueryComInfo.addDimFilter(floatdim.getDimension().getNumber(), numbers.toArray(new String[0]));
		}
		edQueryComInfo.setParentOrg(edSaveComInfo.getParentOrg());
		List<String> floatDimNums = Lists.newArrayList(extendInfo.getFloatDimNums());
		if (extendInfo.isShowDataSourceOrg()) {
			floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
		}
		edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
		List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
		edQueryComInfo.setExtselects(extcols.toArray(new String[0]));
		if (cacheId != null) {
			// 校验数据库中已保存的数据
			edQueryComInfo.setTransDate(true);
			EDResultSet edResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(cacheId),edQueryComInfo);
			// getRows drains the result set, so the list is the only copy of the rows from here
			// on.
			List<EDRow> rows = getRows(edResultSet);
			// 加上零值数据行
			Map<String, String> pos2zeroEDResultCacheId = ThreadCache.get("datamodel2datasetcacheid4zero", ()-> new HashMap<>(16));
			if (pos2zeroEDResultCacheId != null && !pos2zeroEDResultCacheId.isEmpty()) {
				String zeroSerial = pos2zeroEDResultCacheId.get(posInfo.getOriginalAreaRange());
				if(StringUtils.isNotEmpty(zeroSerial)){
					EDResultSet zeroEdResultSet = ExtDataServiceHelper.fillRows(DataSetUtil.getAllData(zeroSerial), edQueryComInfo);
					List<EDRow> zeroRows = getRows(zeroEdResultSet);
					rows.addAll(zeroRows);
				}
			}
			// 排除修改的及前面删除的
			Set<Long> updatePkIDs = edSaveComInfo.getUpdateValues().keySet();
			// 加载出来的存量 + 新行 - 修改行数 - 删除行数
			Map<String, Integer> key2Rows = getExtModelPosKey2Rows(extendInfo.getExtModelNumber(), posInfo.getOriginalAreaRange());
			// Loaded rows assumed to be on the sheet are the keys minus new rows, or all keys in
			// CWP mode. For example, 12 keys, 2 new rows and 1 deleted row mean the first 11
			// loaded rows are skipped.
			int sheetLoadRowSize = key2Rows.size() - del_AddRows.p2.size();
			Object isWithCwp = ThreadCache.get("isWithCwp");
			boolean isCwp = isWithCwp instanceof Boolean && (Boolean) isWithCwp;
			if (isCwp) {
				sheetLoadRowSize = key2Rows.size();
			}
			int cursor = 0;
			for (EDRow row : rows) {
				cursor++;
				if (cursor <= sheetLoadRowSize + del_AddRows.p1.size() || updatePkIDs.contains(row.getPkId())) {
					continue;
				}
				// Keys join the unique values with "|", writing date-error markers and numeric
				// zeros as "null", and add the Entity value when needOrg is set, matching the keys
				// built from sheet rows.
				StringBuilder sb = new StringBuilder();
				if (notNumUniques.size() > 0) {
					for (String unique : notNumUniques) {
						Object value = row.getOriginalValue(unique);
						if ((value instanceof Integer && EDSaveComInfo.dateError == (Integer)value)||
								(value instanceof Number && ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0)) {
							sb.append("null").append("|");
						} else {
							sb.append(value).append("|");
						}
					}
					if (needOrg) {
						sb.append(row.getString("Entity"));
					}
					String key = sb.toString();
					if (key2Rows.containsKey(key)) {
						int rowIndex = key2Rows.get(key);
						// -1 means the clash is between two rows that are both not on the sheet,
						// so the user is asked to show all data.
						if(rowIndex == -1){
							throw new KDBizException(
									ResManager.loadKDString("拓展数据区域唯一性校验，数据存在重复记录，请展开全部数据检查后再保存。", "ExtDataHandleService_05", "fi-bcm-report", new Object[0]));
						}
						// Hidden zero rows can cause the clash when the area does not show
						// whole-zero rows, so the message asks to show all data; otherwise the
						// sheet line is named.
						if(!extendInfo.isShowWholeRowZero()) {
							throw new KDBizException(String.format(
									ResManager.loadKDString(
											"拓展数据区域唯一性校验失败，请检查数据后再保存：表单上未查询到重复数据，请点击 \"显示全部数据\" 查看更多数据。", "ExtDataHandleService_06", "fi-bcm-report", new Object[0])
								, rowIndex));
						}
						throw new KDBizException(String.format(ResManager.loadKDString(
                                "拓展数据区域唯一性校验，Line:%s 数据存在重复记录，请检查数据后再保存。",
                                "ExtDataHandleService_04", "fi-bcm-report", new Object[0]), rowIndex));
					}
					// Marks the key as taken by a row that is not on the sheet.
					key2Rows.put(key, -1);
				}
			}
		}
	}

	private void checkExtDataByExtModel(List<Object[]> sheetExtRows, EDSaveComInfo edSaveComInfo, PositionInfo posInfo,
										List<String> sourceOrgs, Map<String, String> dataModelNum2CacheId, Pair<Set<Long>, List<Integer>> del_AddRows) {
        // The extension model is looked up by number within the save's model, and it must exist.
        String extModelNum = posInfo.getExtendInfo().getExtModelNumber();
        QFilter extModelFilter = new QFilter("number", "=", extModelNum);
        extModelFilter.and(new QFilter("model", "=", edSaveComInfo.getModelId()));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,name", new QFilter[]{extModelFilter});
        String extModelName = dy.getString("name");
        ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
        List<FieldEntry> fieldList = extModel.getFieldEntry();
        List<String> cols = Lists.newArrayList();
        List<String> dims = Lists.newArrayList();
        cols.addAll(Lists.newArrayList(edSaveComInfo.getCols()));
        dims.addAll(Lists.newArrayList(edSaveComInfo.getDims()));
        // Only fields present among the save's columns or dimensions are checked.
        fieldList.removeIf(f -> !cols.contains(f.getNumber()) && !dims.contains(f.getNumber()));
        // cols becomes the extension columns followed by the dimensions, so an index into it
        // matches the row layout that getRowValue and cwpExt use.
        cols.addAll(Lists.newArrayList(edSaveComInfo.getDims()));
        Map<String, String> num2Names = fieldList.stream()
                .collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName()));
        List<String> inputList = fieldList.stream()
                .filter(f -> f.getIsNecessary()).map(f -> f.getNumber()).collect(Collectors.toList());
        List<String> uniqueList = fieldList.stream()
                .filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
        List<String> notNumUniques = new ArrayList<>(16);
        // 数据库重复校验不在这校验
        notNumUniques.addAll(uniqueList);
        // 必录项校验,唯一性校验
        Map<String, Integer> key2Rows = getExtModelKey2Rows(posInfo.getExtendInfo().getExtModelNumber());
        Map<String, Integer> areaKey2Rows = new HashMap<>(16);
        int rowIndex = 0;
        Object isWithCwp = ThreadCache.get("isWithCwp");
        boolean isCwp = isWithCwp instanceof Boolean && (Boolean) isWithCwp;
        int sourceOrgSize = sourceOrgs.size();
        // The source organisation is appended to keys only in CWP mode and when every row has one,
        // so the same values under different organisations do not clash.
        boolean needOrg = sourceOrgSize > 0 && sourceOrgSize >= edSaveComInfo.getAllValues().size() && isCwp;
        String org = "";
        // The Excel path passes no sheet rows and checks all values in the save info instead.
        for (Object[] row : sheetExtRows != null ? sheetExtRows : edSaveComInfo.getAllValues()) {
            if(needOrg) {
                org = sourceOrgs.get(rowIndex);
            }
            rowIndex++;
            StringBuilder sb = new StringBuilder();
            if (notNumUniques.size() > 0) {
                for (String unique : notNumUniques) {
                    if (cols.indexOf(unique) < 0) {
                        continue;
                    }
                    Object value = row[cols.indexOf(unique)];
                    if ((value instanceof Integer && EDSaveComInfo.dateError == (Integer) value) ||
                            (value instanceof Number && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0)) {
                        sb.append("null").append("|");
                    } else {
                        sb.append(value).append("|");
                    }
                }
                sb.append(org);
                String key = sb.toString();
                RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
                // Row position in the sheet: area start plus the 1-based row counter; for example,
                // start index 4 and the second row give 6.
                int y_index = rangeModel.getY_start() + rowIndex;
                if (key2Rows.containsKey(key)) {
                    // -1 marks a key first seen on a row loaded from the database but not shown.
                    if(key2Rows.get(key) == -1){
                        throw new KDBizException(ResManager.loadKDString("拓展数据区域唯一性校验，数据存在重复记录，请展开全部数据检查后再保存。", "ExtDataHandleService_05", "fi-bcm-report", new Object[0]));
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "拓展数据区域唯一性校验，请检查数据后再保存：Line:%1$s与Line:%2$s重复。",
                            "ExtDataHandleService_03", "fi-bcm-report", new Object[0]), key2Rows.get(key), y_index));
                }
                key2Rows.put(key, y_index);
                areaKey2Rows.put(key, y_index);
            }
            List<String> mustInput = new ArrayList<>(16);
            // The first missing required field of a row stops the save; the message lists missing
            // fields as "number|name".
            for (String input : inputList) {
                if (cols.indexOf(input) < 0) {
                    continue;
                }
                if (row[cols.indexOf(input)] == null || StringUtils.isEmpty(row[cols.indexOf(input)].toString())) {
                    mustInput.add(input + "|" + num2Names.get(input));
                }
                if (!mustInput.isEmpty()) {
                    throw new KDBizException(String
                            .format(ResManager.loadKDString(
                                    "拓展数据区域所属的拓展数据模型%1$s设置了%2$s为必录项，请补充完整信息后再保存。",
                                    "ExtDataHandleService_02", "fi-bcm-report", new Object[0]),
									posInfo.getExtendInfo().getExtModelNumber() + "|" + extModelName, String.join("、", mustInput)));
                }
            }
        }
        // Only this area's keys are stored, per extension model and original area.
        // getExtModelKey2Rows merges every area of the same model, so a later area of that model
        // also sees these keys as duplicates.
        dataModel2OriPosUniques.put(posInfo.getExtendInfo().getExtModelNumber(), posInfo.getOriginalAreaRange(),
                areaKey2Rows);
        // Keys from this area are then checked against loaded rows that are not on the sheet.
        checkAllExtdataByExtModel(edSaveComInfo, posInfo, notNumUniques, dataModelNum2CacheId, del_AddRows, needOrg);
	}




	/**
	 * Merges the key maps of every area of the model into a new map; when two areas share a key,
	 * the later area's row index is kept.
	 */
	private Map<String, Integer> getExtModelKey2Rows(String dataModelNum) {
		Map<String, Map<String, Integer>> rows = this.dataModel2OriPosUniques.row(dataModelNum);
		Map<String, Integer> key2Rows = new HashMap<>(16);
		if (rows != null) {
			for (Map.Entry<String, Map<String, Integer>> entry : rows.entrySet()) {
				key2Rows.putAll(entry.getValue());
			}
		}
		return key2Rows;
	}


    /**
     * Returns the stored map of that area when present, so writes reach the table; otherwise a new
     * empty map that is not stored.
     */
    private Map<String, Integer> getExtModelPosKey2Rows(String dataModelNum, String oriPosRange) {
        Map<String, Map<String, Integer>> rows = this.dataModel2OriPosUniques.row(dataModelNum);

        Map<String, Integer> key2Rows = new HashMap<>(16);
        if (rows != null && rows.get(oriPosRange) != null) {
            key2Rows = rows.get(oriPosRange);
        }
        return key2Rows;
    }

    /**
     * Runs only when the area sums repeated rows, and only over new rows. Numeric columns are
     * those whose mapped field starts with "num", located by their position in headSeqExtCols.
     * Rows whose non-numeric values join to the same text form a group, and the group's numeric
     * columns are summed into its first row, skipping nulls. For example, two rows "A" with 10 and
     * 5 become one row "A" with 15.
     */
    private static void autoDataAgg(EDSaveComInfo edSaveComInfo, PositionInfo posInfo,
									List<String> headSeqExtCols) {
		if (!posInfo.getExtendInfo().isRepAutoAgg()) {
			return;
		}
		Map<String, String> fieldMaps = edSaveComInfo
                .getFieldMappedForCols(posInfo.getExtendInfo().getCols().toArray(new String[0]));
		List<Integer> numCols = new ArrayList<>(16);
		// Groups keep the order the rows were added in, which the pk write-back relies on.
		LinkedListMultimap<String, Object[]> key2Rows = LinkedListMultimap.create();
		// 找出数值列
		for (Map.Entry<String, String> fieldMap : fieldMaps.entrySet()) {
			if (fieldMap.getValue() != null && fieldMap.getValue().startsWith("num")) {
				numCols.add(headSeqExtCols.indexOf(fieldMap.getKey()));
			}
		}
		for (Object[] row : edSaveComInfo.getValue()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < row.length; i++) {
				if (numCols.contains(i)) {
					continue;
				}
				sb.append(row[i] == null ? "" : row[i].toString());
			}
			key2Rows.put(sb.toString(), row);
		}
		edSaveComInfo.getValue().clear();
		for (String key : key2Rows.keySet()) {
			List<Object[]> group = key2Rows.get(key);
			if (group.size() > 1) {
				for (Integer numCol : numCols) {
					BigDecimal aggNum = BigDecimal.ZERO;
					for (Object[] row : group) {
						if (row[numCol] != null) {
							aggNum = aggNum.add((BigDecimal) row[numCol]);
						}
					}
					group.get(0)[numCol] = aggNum;
				}
			}
			// The group's first row, holding the sums, is saved in place of the whole group.
			edSaveComInfo.getValue().add(group.get(0));
		}
	}

	/**
	 * When the area shows numeric sums, appends to the new rows one row whose numeric columns hold
	 * the column totals and whose other cells are null. At least one new row must exist, because
	 * the row width is taken from the first.
	 */
	private static void showNumSum(EDSaveComInfo edSaveComInfo, PositionInfo posInfo,
			List<String> headSeqExtCols) {
		if (!posInfo.getExtendInfo().isNumShowSum()) {
			return;
		}
		Map<String, String> fieldMaps = edSaveComInfo
				.getFieldMappedForCols(posInfo.getExtendInfo().getCols().toArray(new String[0]));
		List<Integer> numCols = new ArrayList<>(16);
		ArrayListMultimap<String, Object[]> key2Rows = ArrayListMultimap.create();
		// 找出数值列
		for (Map.Entry<String, String> fieldMap : fieldMaps.entrySet()) {
			if (fieldMap.getValue() != null && fieldMap.getValue().startsWith("num")) {
				numCols.add(headSeqExtCols.indexOf(fieldMap.getKey()));
			}
		}
		Object[] sumRow = new Object[edSaveComInfo.getValue().get(0).length];
		for (Integer numCol : numCols) {
			BigDecimal aggNum = BigDecimal.ZERO;
			for (Object[] row : edSaveComInfo.getValue()) {
				if (row[numCol] != null) {
					aggNum = aggNum.add((BigDecimal) row[numCol]);
				}
			}
			sumRow[numCol] = aggNum;
		}
		edSaveComInfo.getValue().add(sumRow);
	}

	/**
	 * Rewrites the save info's currency to the currency the main organisation actually uses for
	 * the given process, and sets the parent organisation number, or empty at the root. This
	 * matches what the load path does for queries.
	 */
	public static void correctFilter(OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo) {
		String oriBpNum = "";
		String oriCurNum = "";
		for (Map.Entry<String, String> dimFilter : edSaveComInfo.getfixedDimension().entrySet()) {
			if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
				oriBpNum = dimFilter.getValue();
			} else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
				oriCurNum = dimFilter.getValue();
			}
		}
		String realCurNum = TransMemberUtil.transOrgAndCurbyOrgId(orgSupplier.get_modelId(),
				orgSupplier.get_mainOrgId(), oriBpNum, oriCurNum, 0, 0).p2;
		ProcessUtils.getRealProcess(oriBpNum);

		IDNumberTreeNode treeNode = MemberReader.findMemberById(orgSupplier.get_modelId(), "bcm_entitymembertree", orgSupplier.get_mainOrgId());
		String parentOrgNum = "";
		if (treeNode.getParent() != null) {
			parentOrgNum = treeNode.getParent().getNumber();
		}
		edSaveComInfo.setParentOrg(parentOrgNum);
		// 币种替换为组织的实际币种
		for (Map.Entry<String, String> dimFilter : edSaveComInfo.getfixedDimension().entrySet()) {
			if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
			} else if (dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
				// Only the currency entry is replaced, through the map entry itself.
				dimFilter.setValue(realCurNum);
			}
		}
	}

	/**
	 * Consumes the result set through next(); it cannot be read again afterwards.
	 */
	private static List<EDRow> getRows(EDResultSet resultSet) {
		List<EDRow> rows = new ArrayList<>(16);
		while (resultSet.next()) {
			rows.add(resultSet.getRow());
		}
		return rows;
	}

	public Map<String, String> getMessage() {
		return message;
	}

	public List<String> getMergeMessage() {
		return mergeMessage;
	}

	public Map<String, List<Long>> getOriPos2DelRows() {
		return oriPos2DelRows;
	}

	/**
	 * Replaces the whole map, unlike putLockAreas, which adds to its set.
	 */
	public void setOriPos2DelRows(Map<String, List<Long>> oriPos2DelRows) {
		this.oriPos2DelRows = oriPos2DelRows;
	}

	/**
	 * 针对合并组织保存拓展数据，过滤conditions下的维度参数
	 *
	 * @param edQueryComInfo
	 * @param col
	 * @param value
	 */
	private static void addFilterForOrgSave(EdQueryComInfo edQueryComInfo, String col, String... value) {
		// Org saves read process EIRpt and audit trail EntityInput, whatever the page shows; other
		// dimensions keep their members.
		if (DimTypesEnum.PROCESS.getNumber().equals(col)) {
			value = new String[]{"EIRpt"};
		}
		if (DimTypesEnum.AUDITTRIAL.getNumber().equals(col)) {
		    value = new String[] {"EntityInput"};
        }
        edQueryComInfo.addDimFilter(col, value);
	}

	public Set<String> getLockAreas() {
		return lockAreas;
	}

	public void putLockAreas(Set<String> lockAreas) {
		this.lockAreas.addAll(lockAreas);
	}

	/**
	 * Fills id2Names with the main organisation's name when it passes the merge-structure filter
	 * for the sheet's scenario, year and period; with main organisation id 0, the map stays empty.
	 */
	private void filterOrgOfColls(SpreadManager sm, Map<Long, String> id2Names,
                                  IRelaMembSupplier<String, String> orgSupplier) {
		OrgRelaMembSupplier orgRelaMembSupplier = (OrgRelaMembSupplier) orgSupplier;
		Long id = orgRelaMembSupplier.get_mainOrgId();
		Long modelId = orgRelaMembSupplier.get_modelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		if (id != 0) {
			QFilter qf = new QFilter("id", "=", id);
			String selectedFields = "id, number, name";
			DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectedFields, qf.toArray());
			String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
			String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
			String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
			long sceneId = MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId();
			long yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
			long periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
			FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearId, periodId);
			EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
			if (orgs.size() > 0) {
				// If ids repeat, the first name is kept.
				id2Names.putAll(orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name"), (k, v) -> k)));
			}
		}
	}

}
