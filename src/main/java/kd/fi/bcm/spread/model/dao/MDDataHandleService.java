/*
 * Saves edited spreadsheet cells to an OLAP cube and reads cube data back into sheet cells. On
 * save, genCellSetParams groups changed cells by positioned area and redirects their members. save
 * then moves Currency, Entity or Process out of the fixed view/page dimensions where needed and
 * completes each cell key with converted currency and process members. For each area it optionally
 * applies the cwpData adjustment, mirrors text values through collectAndSaveTXTData, and calls
 * OlapServiceHelper.saveData. On load, query builds one select command per area from the view,
 * page, row and column domains and returns results keyed by area range, which updateCellValues or
 * updateCellValues_Fix write into the cells. The steps share thread-cache entries (CM043, the
 * associated-member table, SAVEOLAPENUMKEY, snapshotModel) and a withAssoMembs map that save and
 * genCellSetParams fill and cwpData reads.
 */
package kd.fi.bcm.spread.model.dao;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.dimension.enumvalue.EnumItem;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.Enumvalue;
import kd.fi.bcm.business.dimension.enumvalue.MemberEnum;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCResultsMap;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.FillDataUtils;
import kd.fi.bcm.spread.util.SpreadMemberUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/***
 * 多维取数服务类
 * 
 */
public final class MDDataHandleService {
	
	/**
	 * Thread-cache key; when it is present, save adds the OlapSourceEnum stored under it as the
	 * source measure, otherwise M1 is used.
	 */
	public static final String SAVEOLAPENUMKEY ="mdsave.ose";
	private static final Log log = LogFactory.getLog(MDDataHandleService.class);
	/**
	 * Enum item data types handled as text: cwpData leaves an enum cell unadjusted when its item
	 * type is in this list.
	 */
	protected static final List<DataTypeEnum> ENUM_TXT = Arrays.asList(DataTypeEnum.TXT,DataTypeEnum.DATETP,DataTypeEnum.PROPORTION,DataTypeEnum.UNCURRENCY);
	/**
	 * Status codes passed as the last argument of each OlapServiceHelper.saveData call made by
	 * save; filled once in the static block below.
	 */
	protected static final List<Integer> combineType = new ArrayList<>(16);
	/**
	 * Maps the three E-prefixed process members to their plain counterparts; dealSaveProcess is
	 * the only reader shown here.
	 */
	public static final Map<String, String> processMap;
	public static final List<String> ct_process;
	static {
		combineType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		combineType.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
		combineType.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
		processMap = new HashMap<>(16);
		ct_process = new ArrayList<>(16);
		processMap.put("EIRpt","IRpt");
		processMap.put("ERAdj","RAdj");
		processMap.put("ERpt","Rpt");
		ct_process.add("CT");
		ct_process.add("CSTE");
		ct_process.add("SRPT");
		ct_process.add("ADJT");
		ct_process.add("SADJ");
		ct_process.add("SCADJ");
		ct_process.add("SCCADJ");
		ct_process.add("DADJ");
		ct_process.add("EJET");
		ct_process.add("SEJE");
		ct_process.add("DEJE");

	}
	
	/**
	 * Returns the position of Currency in dimKey, or the fallback 10000 when it is absent; save
	 * only indexes with it in the branches where Currency is a row or column dimension.
	 */
	private static int getCurrencyIndex(String[] dimKey){
		for(int i=0;i<dimKey.length;i++){
			if(StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimKey[i])){
				return i;
			}
		}
		return 10000;
	}

	/****
	 * 多维保存单元格（已弃用）
	 */
	@SdkDeprecated
	public static VerifyResult save(SpreadManager sm, String cubecatalog,IRelaMembSupplier<String,String> s,IRelaMembSupplier<String,String> c){
		// Delegates with dynamic deletions cleared after saving and with no CWP handling; unlike
		// the periodSupplier overloads, no period or fiscal-year variable handling runs first.
		return save(sm, cubecatalog, s, c, true, false);
	}
	
	/**
	 * <pre>
	 * 多维保存单元格
	 * </pre>
	 * @param sm
	 * @param cubecatalog 体系编码
	 * @param s
	 * @param c
	 * @see kd.fi.bcm.business.olap.OrgRelaMembSupplier
	 */
	public static VerifyResult save(SpreadManager sm,String cubecatalog,
			IRelaMembSupplier<String,String> s,IRelaMembSupplier<String,String> c,IRelaMembSupplier<String,String> periodSupplier,boolean withCwp){
		// Runs ReportSpecialVariableUtil's period/fiscal-year handling on sm with periodSupplier
		// before the shared save, which then clears dynamic deletions.
		ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);
		return save(sm, cubecatalog, s, c, true, withCwp);
	}
	
	/**
	 * <pre>
	 * 多维保存单元格
	 * </pre>
	 * 
	 * @param sm
	 * @param cubecatalog 体系编码
	 * @param s
	 * @param c
	 * @see kd.fi.bcm.business.olap.OrgRelaMembSupplier
	 */
	@Deprecated
	public static VerifyResult save(SpreadManager sm,String cubecatalog,
									IRelaMembSupplier<String,String> s,
									IRelaMembSupplier<String,String> c,
									IRelaMembSupplier<String,String> periodSupplier){
		// Same as the withCwp overload with withCwp false.
		ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, null);
		return save(sm, cubecatalog, s, c, true, false);
	}
	
	/****
	 * 多维保存单元格（已弃用）
	 */
	@SdkDeprecated
	public static VerifyResult save(SpreadManager sm, String cubecatalog,IRelaMembSupplier<String,String> s,IRelaMembSupplier<String,String> c,boolean needClearDynaDelVals,boolean withCwp){
		// With no positioned areas there is nothing to save, and callers get null instead of an
		// empty VerifyResult.
		if(sm.getAreaManager().getPositionSize() <= 0){
			return null;
		}
		ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
		PageDimDomain pageDomain = sm.getFilter().getPageDomain();
		
		// Each of Currency, Entity and Process is pulled out of the fixed dimensions when it sits
		// in view/page but not all three do; e.g. Currency and Entity in page with Process in rows
		// removes Currency and Entity, which are then appended to each area's dimension key so the
		// per-cell conversion below can write concrete members.
		boolean isRemoveCurr = isRemoveCurr(viewPointDomain,pageDomain);
		boolean isRemoveEntity = isRemoveEntity(viewPointDomain,pageDomain);
		boolean isRemoveProcess = isRemoveProcess(viewPointDomain,pageDomain);
		isViewDim(viewPointDomain,pageDomain,"Entity");
		
		// genTuples gives ordered dimension/member number pairs; these two lists are mutated below
		// by MyCompany removal, redirection and rejectDim.
		List<Tuple<String, String>> viewTuples = genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = genTuples(sm.getFilter().getPageDomain());
		// With CM043 on, MyCompany is removed from the view/page pairs; the returned flag later
		// puts MyCompany at the end of each area's dimension key, matching genCellSetParams, which
		// appends the MyCompany member to each cell key when MyCompany is in view/page.
		boolean isMoveMC = moveMC2RCFromPV(cubecatalog,viewTuples,pageTuples);
		long modelId = MemberReader.findModelIdByNum(cubecatalog);
		boolean isExceptionOrg = false;
		// CM043 enables member redirection unless the current org from the thread cache "orgnum"
		// is in the CM043 exception list; that list is not consulted when view/page already form
		// the CWP combination or withCwp is set.
		boolean cm043 = ConfigServiceHelper.getBoolParam(modelId, "CM043");
		Object orgnum = ThreadCache.get("orgnum");
		if(cm043){
			boolean isCWP = isCWP(viewTuples, pageTuples);
	        if(!isCWP&&!withCwp) {
	        	Set<String> exceptOrgs = MemberPermHelper.getExceptOrgs(modelId, "CM043");
	        	isExceptionOrg = exceptOrgs.contains(orgnum);
			}
		}
		boolean canRedirect = cm043 && !isExceptionOrg;
		
        // 台账->机构的映射关系只收集一次
        Map<String,Map<String,String>> withAssoMembs = new HashMap<>(16);
		// Groups changed cells by area; while doing so it records redirected-to-original member
		// pairs in withAssoMembs, which cwpData later uses to look up stored values under the
		// original members.
		HashMultimap<PositionInfo, Tuple<String[],Object>> kvMaps = genCellSetParams(sm,cubecatalog,canRedirect, withAssoMembs);
		SaveCommandInfo info = new SaveCommandInfo();
		// 用户自定义的虚属性成员做特殊处理 选择性替换
		if(sm.getFilter().isHasReactFixMember()){
		    // View and page members are passed through the associated-member table: with
		    // redirection allowed, a member found in the table is replaced by its associated
		    // member, and MyCompany is always handled this way; each replaced member is recorded
		    // against its original in withAssoMembs.
		    List<Tuple<String, String>> redirectViewTuples = new ArrayList<>(16);
	        Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
	        for (Tuple<String, String> t : viewTuples) {
	        	// 机构公司维度总是记录映射关系
                if (canRedirect || t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
					if (assoMembs.contains(t.k, t.v) || t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
						withAssoMembs.computeIfAbsent(t.k, e -> new HashMap<>()).put(assoMembs.get(t.k, t.v), t.v);
					}
                	redirectViewTuples.add(Tuple.newOne(t.k, assoMembs.contains(t.k, t.v) ? assoMembs.get(t.k, t.v) : t.v));
                } else {
                	redirectViewTuples.add(Tuple.newOne(t.k, t.v));
				}
            }
	        viewTuples =  redirectViewTuples ;
	        List<Tuple<String, String>> redirectPageTuples = new ArrayList<>(16);
            for (Tuple<String, String> t : pageTuples) {
            	if (canRedirect || t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
            		if (assoMembs.contains(t.k, t.v) || t.k.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
						withAssoMembs.computeIfAbsent(t.k, e -> new HashMap<>()).put(assoMembs.get(t.k, t.v), t.v);
					}
            		redirectPageTuples.add(Tuple.newOne(t.k, assoMembs.contains(t.k, t.v) ? assoMembs.get(t.k, t.v) : t.v));
                } else {
                	redirectPageTuples.add(Tuple.newOne(t.k, t.v));
				}
            }
            pageTuples = redirectPageTuples;
		}
		
		// These are read before rejectDim removes anything, so the per-cell loop still knows
		// whether Currency, Entity and Process were in view/page after they leave the fixed
		// dimensions.
		Tuple<String, String> pv_currencyTuple = getTupleDim(viewTuples,pageTuples,DimTypesEnum.CURRENCY.getNumber());
		Tuple<String, String> pv_entityTuple = getTupleDim(viewTuples,pageTuples,DimTypesEnum.ENTITY.getNumber());
		Tuple<String, String> pv_processTuple = getTupleDim(viewTuples,pageTuples,DimTypesEnum.PROCESS.getNumber());

		Tuple<String, String> currencyTuple = null;
		Tuple<String, String> entityTuple = null;
		Tuple<String, String> processTuple = null;
		if(isRemoveCurr){
			currencyTuple = rejectDim(viewTuples,pageTuples,"Currency");
		}
		if(isRemoveEntity){
			entityTuple = rejectDim(viewTuples,pageTuples,"Entity");
		}
		if(isRemoveProcess){
			processTuple = rejectDim(viewTuples,pageTuples,"Process");
		}

		//剩余dim 公共条件汇总
		addFixedDimension(info,viewTuples);
		addFixedDimension(info,pageTuples);
		// info is reused for every area; only its dimensions are set per area, so the fixed
		// dimensions built here apply to all areas.
		List<FixedDimension> itFixe = info.getFixedDimensions();
		int index = -1;
		// Currency can still be fixed only when Currency, Entity and Process are all in view/page;
		// its member is then converted with the main org of s and the sheet's process and
		// currency. The converted pair is appended and the original is removed by index, so
		// Currency moves to the end of the fixed list. A blank result aborts the whole save.
		for(int i = 0; i< itFixe.size();i++){
			FixedDimension fixe = itFixe.get(i);
			if("Currency".equals(fixe.getName())){
				String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(cubecatalog,((OrgRelaMembSupplier)s).get_mainOrgId(),
								SpreadMemberUtil.getDimNumberBySm(sm,DimTypesEnum.PROCESS), SpreadMemberUtil.getDimNumberBySm(sm,DimTypesEnum.CURRENCY),0,0).p2;
				if(StringUtils.isBlank(currencyNumber)){
					throw new RuntimeException("real Currency dimension is null");
				}
				info.addfixedDimension(new String[] {fixe.getName(), currencyNumber});
				index = i;
				break;
			}
		}
		if(index != -1){
			info.getFixedDimensions().remove(index);
		}
		//取值方式
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// The source measure comes from the thread cache when a caller has stored one under
		// SAVEOLAPENUMKEY; otherwise M1 is used.
		if(ThreadCache.exists(SAVEOLAPENUMKEY)) {
			OlapCommandUtil.addSourceMeasure(cubecatalog, info,(OlapSourceEnum)ThreadCache.get(SAVEOLAPENUMKEY));
		}else {
			OlapCommandUtil.addSourceMeasure(cubecatalog, info,OlapSourceEnum.M1);
		}
		
	
		// The VerifyResult of each area's save is merged into this one result.
		VerifyResult vr = new VerifyResult();
		Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> tuple = entry.getValue();
			// An area whose row or column domain yields no members is skipped, including any
			// pending dynamic deletions.
			List<Tuple<String, String>> rowTuples = genTuples(tuple.k);
			List<Tuple<String, String>> colTuples = genTuples(tuple.v);
			if(rowTuples.isEmpty() || colTuples.isEmpty()){
				continue;
			}
			// Holds the row dimensions, then column dimensions not already listed. MyCompany and
			// any rejected Currency, Entity and Process are appended in that order. The cell keys
			// below are extended by appendCurrencyMen/appendMemb in the same order, so both orders
			// must stay in step.
			List<String> dimKeySet = genDimKeySet(rowTuples,colTuples);
			
			
			// 如果本体打开为维度且没算法取值加上本体取值
			boolean isOpen = (boolean)ThreadCache.get(cubecatalog+ConfigEnum.CM043.getNumber(), ()->
					ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
			// The CM043 value is cached per cube in ThreadCache under the cube number plus CM043.
			if (isOpen && !dimKeySet.contains(DimTypesEnum.MYCOMPANY.getNumber()) && isMoveMC) {
				dimKeySet.add(DimTypesEnum.MYCOMPANY.getNumber());
			}
			List<String> originalDimKeySet = new ArrayList<>(dimKeySet);
			
			if(currencyTuple != null && !dimKeySet.contains(currencyTuple.k)){
				dimKeySet.add(currencyTuple.k);
			}
			if(entityTuple != null && !dimKeySet.contains(entityTuple.k)){
				dimKeySet.add(entityTuple.k);
			}
			if(processTuple != null && !dimKeySet.contains(processTuple.k)){
				dimKeySet.add(processTuple.k);
			}
			// Looked up before the rejected dimensions are appended, so each is -1 when its
			// dimension is in view/page; each is used only in branches where that dimension lies
			// in rows or columns.
			int process_index = getDimIndexOnRowColDim(originalDimKeySet,DimTypesEnum.PROCESS);
			int entity_index = getDimIndexOnRowColDim(originalDimKeySet,DimTypesEnum.ENTITY);
			
			String[] dimKey = dimKeySet.toArray(new String[]{});
			int currency_index =  getCurrencyIndex(dimKey);
			info.setDimensions(dimKey);
			
			// removeAll detaches this area's cells from kvMaps and returns them, an empty set when
			// there are none; dynamic deletions come from the area manager.
			Set<Tuple<String[], Object>> kvSets = kvMaps.removeAll(entry.getKey());
			Set<Tuple<String[], Object>> dynaDelKvSets = sm.getAreaManager().getDelDynaValsByPos(entry.getKey());
			// Removes from the deletion set the entries whose floated member no longer exists in
			// the cube, before the sets are merged.
			checkMemberExist(entry,dimKeySet, dynaDelKvSets, cubecatalog);
			if((kvSets == null || kvSets.isEmpty()) && (dynaDelKvSets == null || dynaDelKvSets.isEmpty())){
				continue;
			}
			if(kvSets != null && !kvSets.isEmpty()){
				// When both sets have entries they are merged by the "|"-joined member key, and a
				// changed cell wins over a deletion with the same key; e.g. key A|B present in
				// both keeps the changed cell's value, while a deletion-only key C|D is added.
				if(dynaDelKvSets != null && !dynaDelKvSets.isEmpty() && kvSets != null && !kvSets.isEmpty()){
					Map<String,Tuple<String[], Object>> snapshot = new HashMap<>(16);
					Map<String,Tuple<String[], Object>> dynaSnapshot = new HashMap<>(16);
					kvSets.forEach(t -> snapshot.put(Joiner.on("|").join(t.k),t));
					dynaDelKvSets.forEach(t->dynaSnapshot.put(Joiner.on("|").join(t.k),t));
					dynaSnapshot.entrySet().forEach(e->snapshot.putIfAbsent(e.getKey(),e.getValue()));
					kvSets = new HashSet<>(snapshot.values()); 
				}
			}else{
				kvSets = dynaDelKvSets;
			}
			// A new CellSet per area, marked as not coming from a query, receives every completed
			// key of this area.
			CellSet cellSets = new CellSet(dimKey, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			cellSets.setFromQuery(false);
			Iterator<Tuple<String[], Object>> kvSetIt = kvSets.iterator();
			while (kvSetIt.hasNext()) {
				Tuple<String[], Object> t = kvSetIt.next();
				// Each branch completes the key to match dimKey: a rejected Currency is appended
				// or a row/column Currency is replaced by the member TransMemberUtil converts,
				// rejected Entity and Process are appended, and the process member is mapped
				// through ProcessUtils.getRealProcess.
				if(pv_currencyTuple != null){//币种在PV 过滤币种,币种处理
					// All three in view/page: nothing was rejected, and Currency was already
					// converted as a fixed dimension, so the key is used unchanged.
					if(pv_entityTuple != null && pv_processTuple != null){//本体和业务流程 在PV 两个都不处理
						cellSets.set(t.k, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}else if(pv_entityTuple == null && pv_processTuple == null) {//本体和业务流程 都在RC 业务流程要转换成原始流程,币种按 本体 业务流程 PV币种 转换
						// dest aliases t.k, so an entity replaced through s.access for a related
						// process (per OrgRelaProcessMembPool) is also in the copy that
						// appendCurrencyMen later makes from t.k.
						String[] dest = t.k;
						if(OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])){
							dest[entity_index]= s.access(dest[entity_index]);
						}
						// p2 of the returned pair is the converted currency member appended to the
						// key; the entity's id comes from the entity member of this row.
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId, 
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(),
								t.k[process_index],pv_currencyTuple.v,0,0).p2;
						dest =appendCurrencyMen(t.k,currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}else if(pv_entityTuple == null){ //本体在RC 本体写入具体本体, 业务流程和币种 在PV, 需要转换成 原始流程, 币种按 本体 PV业务流程 PV币种 转换
						String[] dest = t.k; 
						if(OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)){
							dest[entity_index] = s.access(dest[entity_index]);
						}
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(),
								pv_processTuple.v,pv_currencyTuple.v,0,0).p2;
						// Only this branch rejects a null converted currency with a business
						// exception; the other branches pass the result on unchecked.
						if (currencyNumber == null) {
							throw new KDBizException(ResManager.loadKDString("无法解析币种，请选择具体币种。", "MDDataHandleService_1", "fi-bcm-report", new Object[0]));
						}
						dest =appendCurrencyMen(t.k, currencyNumber);
						dest =appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}else{//本体在PV, 业务流程在RC, 币种按 当前机构 业务流程 PV币种 转换
						// Entity in view/page and Process in rows/columns: the conversion uses the
						// main org of s, and the appended entity goes through s.access when the
						// row's process is a related one.
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,((OrgRelaMembSupplier)s).get_mainOrgId(),
								t.k[process_index],pv_currencyTuple.v,0,0).p2;
						String[] dest =appendCurrencyMen(t.k,currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest = appendMemb(dest, s.access(pv_entityTuple.v));
						} else {
							dest = appendMemb(dest, pv_entityTuple.v);
						}
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}
				}else{//币种在行列
					// Currency in rows/columns: the row/column currency is replaced in a copy by
					// replaceCurrencyMen instead of appended, then Entity and Process are appended
					// in the order they were added to dimKey.
					if(pv_entityTuple != null && pv_processTuple != null){//本体和业务流程 在PV(币种在RC,业务流程转换) 币种按 当前机构 PV业务流程 行列币种 转换
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,((OrgRelaMembSupplier)s).get_mainOrgId(),
								pv_processTuple.v,t.k[currency_index],0,0).p2;
						String[] dest = replaceCurrencyMen(t.k,currency_index,currencyNumber);
						if(OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)){
							dest = appendMemb(dest, s.access(pv_entityTuple.v));
						}else{
							dest = appendMemb(dest, pv_entityTuple.v);
						}
						dest = appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
						
					}else if(pv_entityTuple == null && pv_processTuple == null) {//本体和业务流程 都在RC 业务流程要转换成原始流程,币种按 本体 业务流程 行列币种 转换
						// Same aliasing as the page-currency case: replacing the entity in dest
						// also changes t.k, which replaceCurrencyMen then copies.
						String[] dest = t.k;
						if(OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])){
							dest[entity_index]= s.access(dest[entity_index]);
						}
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId, 
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(),
								t.k[process_index],t.k[currency_index],0,0).p2;
						dest = replaceCurrencyMen(t.k,currency_index,currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}else if(pv_entityTuple == null){ //本体在RC 本体写入具体本体, 业务流程在PV, 需要转换成 原始流程, 币种按 本体 PV业务流程 行列币种 转换
						String[] dest = t.k; 
						if(OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)){
							dest[entity_index]= s.access(dest[entity_index]);
						}
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId, 
								MemberReader.findEntityMemberByNum(cubecatalog, dest[entity_index]).getId(),
								pv_processTuple.v,t.k[currency_index],0,0).p2;
						dest = replaceCurrencyMen(t.k,currency_index,currencyNumber);
						dest =appendMemb(dest, ProcessUtils.getRealProcess(pv_processTuple.v));
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}else{//本体在PV, 业务流程在RC 转换原始流程, 币种按 当前机构 业务流程 行列币种 转换
						String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId,((OrgRelaMembSupplier)s).get_mainOrgId(),
								t.k[process_index], t.k[currency_index],0,0).p2;
						String[] dest =replaceCurrencyMen(t.k,currency_index,currencyNumber);
						dest[process_index] = ProcessUtils.getRealProcess(dest[process_index]);
						if (OrgRelaProcessMembPool.isRelaProcess(t.k[process_index])) {
							dest = appendMemb(dest, s.access(pv_entityTuple.v));
						} else {
							dest = appendMemb(dest, pv_entityTuple.v);
						}
						cellSets.set(dest, FacTabFieldDefEnum.FIELD_MONEY.getField(), t.v);
					}
				}
				
			}
			
			// withCwp 时拷贝info处理CWP数据后再保存
			if (withCwp) {
				// cwpData clears and replaces the fixed dimensions of the info it receives, and
				// info is shared by later areas, so a copy with its own dimension and
				// fixed-dimension lists and M1 as source is adjusted and saved instead.
				SaveCommandInfo copyInfo = new SaveCommandInfo();
				copyInfo.setMeasures(info.getMeasures());
				List<String> dimensions = new ArrayList<>(info.getDimensions());
				copyInfo.setDimensions(dimensions);
				List<FixedDimension> fixedDimensions = new ArrayList<>(info.getFixedDimensions());
				copyInfo.setFixedDimensions(fixedDimensions);
				OlapCommandUtil.addSourceMeasure(cubecatalog, copyInfo, OlapSourceEnum.M1);
				cwpData(copyInfo, cellSets, cubecatalog, withAssoMembs);
				// 汇总实际的txt数据
				collectAndSaveTXTData(copyInfo, cellSets, cubecatalog);
				vr.mergeVerifyResult(OlapServiceHelper.saveData(copyInfo, cellSets, cubecatalog, true,true,combineType));
			} else {
				collectAndSaveTXTData(info, cellSets, cubecatalog);
				vr.mergeVerifyResult(OlapServiceHelper.saveData(info, cellSets, cubecatalog, true,true,combineType));
			}
			
		}
		
		// Dynamic deletions are cleared only after every area has been saved, and only when
		// requested.
		if(needClearDynaDelVals) {
			sm.getAreaManager().clearDynaDelVals();
		}
		return vr;
	}
	
	/**
	 * <pre>
	 * 审计线索为ATTotal且业务流程为Rpt/ERpt时, 将固定维度替换为RAdj/CWP,
	 * 并把单元格值换算为 保存值 - 原合计值 + CWP值
	 * </pre>
	 * 
	 * @param info
	 * @param cellSets
	 * @param cubeNumber
	 * @param withAssoMembs
	 */
	public static void cwpData(SaveCommandInfo info, CellSet cellSets, String cubeNumber,
			Map<String, Map<String, String>> withAssoMembs) {
		// The try only logs the first cause of any exception and rethrows it unchanged.
		Long modelId = MemberReader.findModelIdByNum(cubeNumber);
		try {
			List<String> dims = info.getDimensions();
			List<FixedDimension> fixedDimensions = info.getFixedDimensions();
			
			// commonMember keeps both the redirected and the original member of each fixed
			// dimension so the lookup query covers both forms.
			HashMultimap<String, String> commonMember = HashMultimap.create();
			Map<String, String> cellDim = new HashMap<>(16);
			List<String> selectDims = new ArrayList<>(16);
			// 固定维度成员拼接的查询结果key前缀
			StringBuilder commonMems = new StringBuilder();
			// commonMems and commonCwpMems are "|"-terminated key prefixes in fixed-dimension
			// order: the first uses original members as given, the second the same members with
			// Process as RAdj and AuditTrail as CWP.
			StringBuilder commonCwpMems = new StringBuilder();
			
			SaveCommandInfo cwpInfo = new SaveCommandInfo();
			cwpInfo.setMeasures(info.getMeasures());
			cwpInfo.setDimensions(info.getDimensions());
			
			boolean isATTotal = false;
			boolean isRpt = false;
			
			Map<String,String> defaultMap = new HashMap<>(16);
			for (FixedDimension fixedDimension : fixedDimensions) {
				String fixMem  =fixedDimension.getValue();
				String dim = fixedDimension.getName();
				// withAssoMembs maps a redirected member back to its original; members never
				// redirected map to themselves.
				String oriMem = withAssoMembs.getOrDefault(dim, defaultMap).getOrDefault(fixMem,fixMem);
				
				commonMember.put(dim, fixMem);
				commonMember.put(dim, oriMem);

				// cellDim starts with the fixed members and later takes each cell's row/column
				// members, so data-type lookups see every member of the cell.
				cellDim.put(dim, fixedDimension.getValue());
				if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
					isRpt = "Rpt".equals(fixedDimension.getValue()) || "ERpt".equals(fixedDimension.getValue());
					cwpInfo.addfixedDimension(new String[] { dim, "RAdj" });
					commonCwpMems.append("RAdj").append("|");
				} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)) {
					isATTotal = "ATTotal".equals(fixedDimension.getValue());
					cwpInfo.addfixedDimension(new String[] { dim, "CWP" });
					commonCwpMems.append("CWP").append("|");
				} else {
					cwpInfo.addfixedDimension(new String[] { dim, fixedDimension.getValue() });
					commonCwpMems.append(fixedDimension.getValue()).append("|");
				}
				commonMems.append(oriMem).append("|");
				selectDims.add(dim);
			}
			
			// Nothing is changed unless the fixed dimensions carry AuditTrail ATTotal and Process
			// Rpt or ERpt; when either dimension is in rows/columns both flags stay false.
			if (!(isATTotal && isRpt)) {
				return;
			}
			
			// 业务流程替换为RAdj, 审计线索替换为CWP, 再查询原合计值和CWP值计算调整数
			info.getFixedDimensions().clear();
			// From here info saves to Process RAdj and AuditTrail CWP instead of the fixed members
			// it arrived with.
			info.setFixedDimensions(cwpInfo.getFixedDimensions());
			// 查询分组字段加上行列维度
			selectDims.addAll(info.getDimensions());
			
			// Data types come from the per-set dimensions plus the user-defined dimensions, in
			// that order, which also sets the search order in getDimCellDataTypeWithEnumKey.
			Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
			List<String> dimlist = new ArrayList<>(16);
			dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
			dimlist.addAll(userDefines.keySet());
			Map<String, DataTypeEnum> dataTypeCache = getDataTypeMap(modelId, dimlist);
			cellSets.setFromQuery(false);
			String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
			// 行列维和维度成员的Map
			HashMultimap<String, String> rowColDim2mems = HashMultimap.create();
			// rowColDim2mems collects, per row/column dimension, every member used by the cells
			// plus its original when it was redirected, to filter the lookup query.
			Map<String, MemberEnum> memberEnum = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);
			// 只有金额度量时才处理
			for (String measure : info.getMeasures()) {
				// Returns without adjusting any cell if a measure other than money is present.
				if(!measure.equals(fMoney)) {
					return;
				}
			}
			
			// 收集行列维成员
			Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMutableMetricEntries(fMoney);
			// size is the last valid position, so the key loops below run over every dimension.
			String[] dimCols = dims.toArray(new String[0]);
			int size = dimCols.length - 1;
			while (it.hasNext()) {
				kotlin.Pair<MembersKey, Object> entry = it.next();
				MembersKey rowColMems = entry.getFirst();
				
				// member的顺序与dims一致
				for (int i = 0; i <= size; i++) {
					// MembersKey positions follow info's dimension list, so position i belongs to
					// dims.get(i).
					String dim = dims.get(i);
					String member = rowColMems.get(i).toString();
					rowColDim2mems.put(dim, member);
					String oriMem = withAssoMembs.getOrDefault(dim, defaultMap).get(member);
					if(oriMem!=null) {
						rowColDim2mems.put(dim, oriMem);
					}
				}
			}
			
			// 查台账
			SQLBuilder olapSql = getOlapSql(commonMember, rowColDim2mems, cubeNumber, selectDims.toArray(new String[0]));
			// getOlapSql adds Rpt, ERpt, RAdj to the Process filter and ATTotal, CWP to the
			// AuditTrail filter, so one grouped query returns both the old total and the current
			// CWP value of each cell. The query groups by fixed dimensions then row/column
			// dimensions, the order the lookup keys are built in below.
			olapSql.addSelectField(new String[0]);
			Map<String, Object> result = OlapServiceHelper.queryData(olapSql).asMap();
			// 调整后数据
			it = cellSets.getMutableMetricEntries(fMoney);
			// A second pass over the same cells now that the query results are known.
			while (it.hasNext()) {
				kotlin.Pair<MembersKey, Object> entry = it.next();
				Object adjTotalValue = entry.getSecond();
				
				MembersKey rowColMems = entry.getFirst();
				// Two keys per cell: the old total under original members with the incoming fixed
				// members, the CWP value under the RAdj/CWP prefix with the members as saved; e.g.
				// prefix "E1|Rpt|ATTotal|" plus row member "A1" gives "E1|Rpt|ATTotal|A1".
				StringBuilder attotalRowColMemKey = new StringBuilder(commonMems);
				StringBuilder cwpRowColMemKey = new StringBuilder(commonCwpMems);
				for (int i = 0; i <= size; i++) {
					String dim = dims.get(i);
					String member = rowColMems.get(i).toString();
					String oriMem = withAssoMembs.getOrDefault(dim, defaultMap).getOrDefault(member, member);
					
					cellDim.put(dim, member);
					if(i == size) {
						attotalRowColMemKey.append(oriMem);
						cwpRowColMemKey.append(member);
					}else {
						attotalRowColMemKey.append(oriMem).append("|");
						cwpRowColMemKey.append(member).append("|");
					}
				}
				
				kd.fi.bcm.common.Pair<DataTypeEnum, String> dimCellDataTypeWithEnumKey = getDimCellDataTypeWithEnumKey(dataTypeCache, cellDim, dimlist);
				DataTypeEnum typeEnum = dimCellDataTypeWithEnumKey.p1;
				String cellEnumKey = dimCellDataTypeWithEnumKey.p2;
				boolean isTxt =  DataTypeEnum.TXT == typeEnum || DataTypeEnum.DATETP == typeEnum;
				boolean isEnum = DataTypeEnum.ENUMTP == typeEnum ;
				Object oldTotalValue = result.get(attotalRowColMemKey.toString());
				Object cwpValue = result.get(cwpRowColMemKey.toString());
				// Text and date cells, and enum cells with no enum definition or a text-like item
				// type, keep their entered value.
				if (isTxt || (isEnum && (memberEnum.get(cellEnumKey) == null || ENUM_TXT.contains(memberEnum.get(cellEnumKey).getDataType())))) {
					continue;
				}
				
				// The saved value becomes entered value minus old total plus CWP, e.g. entered
				// 100, old total 80, CWP 5 gives 100 - 80 + 5 = 25; a missing old total or CWP
				// adds or subtracts nothing.
				Object adjValue = subtract(adjTotalValue, oldTotalValue);// 调整数=金额-录入
				adjValue = add(adjValue, cwpValue);// 调整数= 调整数+CWP
				adjTotalValue = checkEnum(adjValue, typeEnum, cellEnumKey, memberEnum);// 校验是不是枚举数据
				// The key is rebuilt from the members as stored in the CellSet so set overwrites
				// the same entry.
				String[] key = new String[rowColMems.getCount()];
				for (int i = 0; i < rowColMems.getCount(); i++) {
					key[i] = rowColMems.getKey(i);
				}
				cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(), adjTotalValue);
			}
		} catch (Exception e1) {
			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e1,30));
			throw e1;
		}
	}

	private static Object checkEnum(Object value,Object celltype,Object cellEnumKey, Map<String, MemberEnum> memEnum){
		if(value instanceof BigDecimal){
			if(DataTypeEnum.ENUMTP.index.equals(celltype)){
				MemberEnum memberEnum = memEnum.get(cellEnumKey);
				if (memberEnum != null) {
					EnumItem enumItem = memberEnum.getEnumItem();
					if(enumItem != null && !CollectionUtil.isEmpty(enumItem.getEnumvalues())){
						List<Enumvalue> enumvalues = enumItem.getEnumvalues();
						if (DataTypeEnum.CURRENCY == enumItem.getDataType() || DataTypeEnum.DEFAULT == enumItem.getDataType()) {
							for (Enumvalue enumvalue : enumvalues) {
								BigDecimal enumBigDecimal = new BigDecimal(enumvalue.getName());
								if (enumBigDecimal.compareTo((BigDecimal) value) == 0) {
									return value;
								}
							}
						}
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * A null right returns left unchanged; a left that is not a BigDecimal (including null) counts
	 * as zero, so subtract(null, 80) gives -80; a right that does not parse as a number is logged
	 * and gives null.
	 */
	protected static Object subtract(Object left, Object right) {
		try {
			if(right == null) {
				return left;
			}
			if(!(left instanceof BigDecimal)) {
				return new BigDecimal(right.toString()).negate();
			}
			return ((BigDecimal) left).subtract(new BigDecimal(right.toString()));
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}
	
	/**
	 * Same conventions as subtract: null right returns left, a non-BigDecimal left counts as zero
	 * so add(null, 5) gives 5, and an unparsable right gives null after logging.
	 */
	protected static Object add(Object left, Object right) {
		try {
			if(right == null) {
				return left;
			}
			if(!(left instanceof BigDecimal)) {
				return new BigDecimal(right.toString());
			}
			return ((BigDecimal) left).add(new BigDecimal(right.toString()));
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * <pre>
	 * 根据参数得到sql
	 * </pre>
	 * 
	 * @param commonMember 所有维度共同成员
	 * @param dim2MembMap  各自维度成员
	 * @param cube
	 * @param selectDims   分组字段
	 * @return
	 */
	private static SQLBuilder getOlapSql(HashMultimap<String, String> commonMember, HashMultimap<String, String> dim2MembMap,
			String cube, String[] selectDims) {
		// Filters on each row/column dimension's members and each fixed dimension's members, then
		// groups by selectDims with the money measure.
		SQLBuilder sql = new SQLBuilder(cube);
		for (String dim : dim2MembMap.keySet()) {
			sql.addFilter(dim, dim2MembMap.get(dim).toArray(new String[0]));
		}
		for (String dim : commonMember.keySet()) {
			// mems is the live view that HashMultimap.get returns, so the members added for
			// Process and AuditTrail also stay in commonMember after the call; both names are
			// matched ignoring case.
			Set<String> mems = commonMember.get(dim);
			if("Process".equalsIgnoreCase(dim)) {
				mems.add("Rpt");
				mems.add("ERpt");
				mems.add("RAdj");
				sql.addFilter(dim, mems.toArray(new String[0]));
			} else if("AuditTrail".equalsIgnoreCase(dim)) {
				mems.add("ATTotal");
				mems.add("CWP");
				sql.addFilter(dim, mems.toArray(new String[0]));
			}else {
				sql.addFilter(dim, mems.toArray(new String[0]));
			}
		}
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		sql.addSelectField(selectDims);
		return sql;
	}
	public static void collectAndSaveTXTData(SaveCommandInfo info, CellSet cellSets, String cubeNumber){
		Long modelId = MemberReader.findModelIdByNum(cubeNumber);
		// Does nothing unless the model parameter isSaveConInput is on; any later failure is
		// logged and not rethrown.
		boolean correctInput = ConfigServiceHelper.getBoolParam(modelId, "isSaveConInput");
		if(!correctInput){
			return;
		}
		try{
			List<String> dims = info.getDimensions();
			List<FixedDimension> fixedDimensions = info.getFixedDimensions();
			// seq_dims fixes the entry order of each record's JSON, so the same cell always yields
			// the same JSON string, which is how existing records are matched for deletion below;
			// the Extends dimension is left out of that JSON.
			List<String> seq_dims = DimensionServiceHelper.getAllDim(modelId);
			seq_dims.remove("Extends");
			
			Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
			List<String> dimlist = new ArrayList<>();
			dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(modelId));
			dimlist.addAll(userDefines.keySet());
			Map<String, DataTypeEnum> dataTypeCache = getDataTypeMap(modelId, dimlist);
			Map<String, String> cellDim = new HashMap<>(16);
			for (FixedDimension fixedDimension : fixedDimensions) {
				cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
			}
			// inputInfo mirrors info but fixes Process to EIRpt and AuditTrail to EntityInput, so
			// values queued in inputCellSet are written under that combination.
			SaveCommandInfo inputInfo = new SaveCommandInfo();
			inputInfo.setMeasures(info.getMeasures());
			inputInfo.setDimensions(info.getDimensions());
			for (FixedDimension fixedDimension : info.getFixedDimensions()) {
				if(DimTypesEnum.PROCESS.getNumber().equals(fixedDimension.getName())){
					inputInfo.addfixedDimension(new String[] { fixedDimension.getName(), "EIRpt" });
				}else if(DimTypesEnum.AUDITTRIAL.getNumber().equals(fixedDimension.getName())){
					inputInfo.addfixedDimension(new String[] { fixedDimension.getName(), "EntityInput" });
				}else{
					inputInfo.addfixedDimension(new String[] { fixedDimension.getName(), fixedDimension.getValue() });
				}
			}
			CellSet inputCellSet = new CellSet(info.getDimensions().toArray(new String[]{}),
					new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			cellSets.setFromQuery(false);
			List<DynamicObject> records = new ArrayList<>(16);
			String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
			Set<String> scenes = new HashSet<>(16);
			Set<String> orgs = new HashSet<>(16);
			Set<String> years = new HashSet<>(16);
			Set<String> periods = new HashSet<>(16);
			Set<String> cys = new HashSet<>(16);
			// Positions of Process and AuditTrail among the row/column dimensions, -1 when they
			// are fixed; used to rewrite the copied cell keys.
			int bpIndex = dims.indexOf(DimTypesEnum.PROCESS.getNumber());
			int atIndex = dims.indexOf(DimTypesEnum.AUDITTRIAL.getNumber());
			// Any measure other than money ends the method before anything is deleted or saved.
			for (String measure : info.getMeasures()) {
				if (!measure.equals(fMoney)) {
					return;
				}
				// k:成员数组 dims的顺序一致 v:度量
				Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMutableMetricEntries(fMoney);

				List<String> valueKey = new ArrayList<>(16);
				while (it.hasNext()) {
					kotlin.Pair<MembersKey, Object> entry = it.next();
					Object value = entry.getSecond();
					MembersKey key = entry.getFirst();
					for (int i = 0; i < dims.size(); i++) {
						cellDim.put(dims.get(i), key.get(i).toString());
					}
					// Only text, date and enum cells go on; the data type uses the member's own
					// entry rather than its enum item, as isDetail is false.
					DataTypeEnum dimCellDataType = getDimCellDataType(dataTypeCache, cellDim, dimlist, false);
					if (!(DataTypeEnum.TXT == dimCellDataType || DataTypeEnum.DATETP == dimCellDataType ||
							DataTypeEnum.ENUMTP == dimCellDataType)) {
						continue;
					}
					// An empty string is dropped unless the cell is an enum, so clearing an enum
					// cell still produces records.
					if (value instanceof String && ((String) value).isEmpty() && DataTypeEnum.ENUMTP != dimCellDataType) {
						continue;
					}
					// Only non-leaf entities are recorded, and only when Process is ERAdj, or
					// Process is RAdj with AuditTrail CWP.
					IDNumberTreeNode node = MemberReader.findEntityMemberByNum(cubeNumber, cellDim.get(DimTypesEnum.ENTITY.getNumber()));
					boolean isCWP = "ERAdj".equals(cellDim.get(DimTypesEnum.PROCESS.getNumber())) ||
							("RAdj".equals(cellDim.get(DimTypesEnum.PROCESS.getNumber())) && "CWP".equals(cellDim.get(DimTypesEnum.AUDITTRIAL.getNumber())));
					if(node.isLeaf() || !isCWP){
						continue;
					}
					// linkMap holds every dimension in seq_dims order; its Entity, Scenario, Year,
					// Period and Currency values also narrow the later lookup of existing records.
					LinkedHashMap<String, String> linkMap = trans2LinkMap(cellDim, seq_dims);
					String orgNum = linkMap.get(DimTypesEnum.ENTITY.getNumber());
					String sceneNum = linkMap.get(DimTypesEnum.SCENARIO.getNumber());
					String yearNum = linkMap.get(DimTypesEnum.YEAR.getNumber());
					String periodNum = linkMap.get(DimTypesEnum.PERIOD.getNumber());
					String cyNum = linkMap.get(DimTypesEnum.CURRENCY.getNumber());
					scenes.add(sceneNum);
					orgs.add(orgNum);
					years.add(yearNum);
					periods.add(periodNum);
					cys.add(cyNum);
					// CWP的记录
					DynamicObject records_cwp = buildDataRecordDy(cubeNumber, linkMap, value);
					// EIRpt/EntityInput的记录
					linkMap.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
					linkMap.put(DimTypesEnum.AUDITTRIAL.getNumber(),"EntityInput");
					DynamicObject records_input = buildDataRecordDy(cubeNumber, linkMap, value);
					// Two records per cell carry the same value: one under the cell's own members
					// and one with Process EIRpt and AuditTrail EntityInput, since linkMap was
					// changed between the two builds.
					records.add(records_cwp);
					records.add(records_input);
					// Copy of the cell key with Process and AuditTrail switched to
					// EIRpt/EntityInput where they are row/column dimensions; fixed ones are
					// already switched in inputInfo.
					String[] newKey = new String[key.getCount()];
					for (int i = 0; i < key.getCount(); i++) {
						newKey[i] = key.getKey(i);
					}
					if(bpIndex >= 0){
						newKey[bpIndex] = "EIRpt";
					}
					if(atIndex >= 0){
						newKey[atIndex] = "EntityInput";
					}
					inputCellSet.set(newKey, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
				}
			}

			// Existing records whose JSON equals a new record's JSON are collected for deletion.
			DynamicObjectCollection doc = getDataRecoverRecords(cubeNumber, scenes, orgs, years, periods, cys);
			Map<String,DynamicObject> key2Dys = new HashMap<>(16);
			for (DynamicObject dy : doc) {
				key2Dys.put(dy.getString("json"),dy);
			}
			List<Long> delIds = new ArrayList<>(16);
			for (DynamicObject dy : records) {
				if(key2Dys.containsKey(dy.getString("json"))){
					delIds.add(key2Dys.get(dy.getString("json")).getLong("id"));
				}
			}
			// Records with empty data are dropped only after the deletion ids are collected, so an
			// enum cleared to "" deletes its old records and writes none.
			records.removeIf(r-> StringUtils.isEmpty(r.getString("data")));
			// Delete, insert and cube save run in one required transaction; errors inside roll it
			// back and are logged, not rethrown.
			try(TXHandle tx = TX.required()){
				try {
					DeleteServiceHelper.delete("bcm_datacoverrecord",new QFilter[]{new QFilter("id","in",delIds)});
					SaveServiceHelper.save(records.toArray(new DynamicObject[]{}));
					OlapServiceHelper.saveData(inputInfo,inputCellSet,cubeNumber,true,true,new ArrayList<>(16));
				} catch (Exception e) {
					tx.markRollback();
					log.error(e);
				}
			}
		}catch(Exception ex){
			log.error(ex);
		}
	}

	/**
	 * Reads the id and JSON of the record rows for the cube whose org, scene, year, period and
	 * currency each fall in the given sets; each condition is checked on its own, so rows mixing
	 * values from different cells also match and are told apart by their JSON.
	 */
	public static DynamicObjectCollection getDataRecoverRecords(String cube, Set<String> scenes, Set<String> orgs, Set<String> years, Set<String> periods, Set<String> cys) {
		QFilter filter = new QFilter("cube","=",cube);
		filter.and("org","in",orgs);
		filter.and("scene","in",scenes);
		filter.and("year","in",years);
		filter.and("period","in",periods);
		filter.and("currency","in",cys);
		return QueryServiceHelper.query("bcm_datacoverrecord", "id,json", filter.toArray());
	}

	/**
	 * A dimension in seq_dims that is missing from cellDim is kept with a null value instead of
	 * being skipped, so every record carries the same keys.
	 */
	public static LinkedHashMap<String, String> trans2LinkMap(Map<String, String> cellDim, List<String> seq_dims) {
		LinkedHashMap<String, String> linkMap = new LinkedHashMap<>(16);
        for (String seq_dim : seq_dims) {
            linkMap.put(seq_dim, cellDim.get(seq_dim));
        }
		return linkMap;
	}

	/**
	 * The JSON of the ordered map is the identity used later to find and delete earlier records
	 * for the same cell.
	 */
	private static DynamicObject buildDataRecordDy(String cubeNumber, Map<String, String> cellDim, Object value) {
		DynamicObject record = ORM.create().newDynamicObject("bcm_datacoverrecord");
		record.set("cube", cubeNumber);
		record.set("org", cellDim.get(DimTypesEnum.ENTITY.getNumber()));
		record.set("scene", cellDim.get(DimTypesEnum.SCENARIO.getNumber()));
		record.set("year", cellDim.get(DimTypesEnum.YEAR.getNumber()));
		record.set("period", cellDim.get(DimTypesEnum.PERIOD.getNumber()));
		record.set("currency", cellDim.get(DimTypesEnum.CURRENCY.getNumber()));
		record.set("json", JSONObject.toJSONString(cellDim));
		record.set("data", value);
		return record;
	}

	/**
	 * Merges the member data types of each listed dimension into one map; the lookups in this
	 * class use keys of the form dimension_member, with enum items under dimension_member_item.
	 */
	public static Map<String, DataTypeEnum> getDataTypeMap(Long modelId, List<String> dimNumbers) {
		Map<String,DataTypeEnum> dataTypeCache = new HashMap<>();
		for (String dimNum : dimNumbers) {
			Map<String, DataTypeEnum> dataTypeMap = MemberReader.getMemberDataType(
					modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), dimNum);
			dataTypeCache.putAll(dataTypeMap);
		}
		return dataTypeCache;
	}

	/**
	 * The first dimension in dimList whose member has a type decides; an enum member returns the
	 * type of its "_item" entry, null when that is absent; with no match the cell counts as
	 * CURRENCY.
	 */
	private static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim, List<String> dimList){
		for (String dimNum : dimList) {
			DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
			if(dataTypeEnum != null){
				if(DataTypeEnum.ENUMTP == dataTypeEnum){
					return dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum) + "_item");
				}
				return dataTypeEnum;
			}
		}
		return DataTypeEnum.CURRENCY;
	}

	/**
	 * isDetail picks the "_item" entry; otherwise the enum member's own entry is read, which is
	 * the ENUMTP entry just found, so ENUMTP is returned.
	 */
	public static DataTypeEnum getDimCellDataType(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim, List<String> dimList, boolean isDetail) {
		for (String dimNum : dimList) {
			DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
			if (dataTypeEnum != null) {
				if (DataTypeEnum.ENUMTP == dataTypeEnum) {
					String key = isDetail ? dimNum + "_" + cellDim.get(dimNum) + "_item" : dimNum + "_" + cellDim.get(dimNum);
					return dataTypeCache.get(key);
				}
				return dataTypeEnum;
			}
		}
		return DataTypeEnum.CURRENCY;
	}
	/**
	 * Same search, also returning "dimension|member" as the enum key for enum cells and "" for
	 * others; cwpData uses that key to find the MemberEnum.
	 */
	public static kd.fi.bcm.common.Pair<DataTypeEnum, String> getDimCellDataTypeWithEnumKey(Map<String, DataTypeEnum> dataTypeCache, Map<String, String> cellDim, List<String> dimList) {
		for (String dimNum : dimList) {
			DataTypeEnum dataTypeEnum = dataTypeCache.get(dimNum + "_" + cellDim.get(dimNum));
			if (dataTypeEnum != null) {
				if (DataTypeEnum.ENUMTP == dataTypeEnum) {
					String key = dimNum + "_" + cellDim.get(dimNum);
					return kd.fi.bcm.common.Pair.onePair(dataTypeCache.get(key),dimNum+"|"+cellDim.get(dimNum));
				}
				return kd.fi.bcm.common.Pair.onePair(dataTypeEnum, "");
			}
		}
		return kd.fi.bcm.common.Pair.onePair(DataTypeEnum.CURRENCY, "");
	}

	/**
	 * Page values override view values; true only when both Process and AuditTrail are in
	 * view/page and they are ERAdj and CWP.
	 */
	private static boolean isCWP(List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
		String bpNum ="";
		String atNum = "";
		for (Tuple<String, String> viewTuple : viewTuples) {
			if(DimTypesEnum.PROCESS.getNumber().equals(viewTuple.k)){
				bpNum = viewTuple.v;
			}else if(DimTypesEnum.AUDITTRIAL.getNumber().equals(viewTuple.k)){
				atNum = viewTuple.v;
			}
		}
		for (Tuple<String, String> pageTuple : pageTuples) {
			if(DimTypesEnum.PROCESS.getNumber().equals(pageTuple.k)){
				bpNum = pageTuple.v;
			}else if(DimTypesEnum.AUDITTRIAL.getNumber().equals(pageTuple.k)){
				atNum = pageTuple.v;
			}
		}
        boolean isBPAT_IN_RC = StringUtils.isEmpty(bpNum)||StringUtils.isEmpty(atNum);
        boolean isCWP = "CWP".equals(atNum)&&"ERAdj".equals(bpNum);
        if(isBPAT_IN_RC) {
        	isCWP = false;
        }
		return isCWP;
	}

	/**
	 * The CM043 flag is cached per cube; MyCompany pairs are removed from the view list and, if
	 * none were there, from the page list, and the result says whether one was removed.
	 */
	public static boolean moveMC2RCFromPV(String cubecatalog, List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples) {
		boolean isOpen = (boolean)ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), ()->
				ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
		boolean isMoveMC = false;
		if(isOpen) {
			isMoveMC = isMoveMC || viewTuples.removeIf(f->DimTypesEnum.MYCOMPANY.getNumber().equals(f.k));
			isMoveMC =  isMoveMC || pageTuples.removeIf(f->DimTypesEnum.MYCOMPANY.getNumber().equals(f.k));
		}
		return isMoveMC;
	}

	/**
	 * Table of associated members keyed by dimension and member, loaded on first use and then
	 * cached in ThreadCache for the thread.
	 */
	public static Table<String, String, String> getAssoMembs(String cubecatalog) {
		return (Table<String, String, String>) ThreadCache.get("assoMembInModel", () ->
				AssoStorageMemUtil.getAllAssoMembers(cubecatalog));
	}
	/**
	 * Only Process members listed in processMap are renamed, e.g. (Process, ERpt) gives Rpt; any
	 * other pair returns memNumber unchanged.
	 */
	public static String dealSaveProcess(String dimNumber, String memNumber) {
		if (dimNumber.equals(DimTypesEnum.PROCESS.getNumber())&&processMap.containsKey(memNumber)){
			return processMap.get(memNumber);
		}
		return memNumber;
	}
	private static void checkMemberExist(Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry,
			List<String> dimKeySet, Set<Tuple<String[], Object>> dynaDelKvSets, String cubecatalog) {
		// A null deletion set needs no checking; otherwise entries are removed from the caller's
		// set in place.
		if (dynaDelKvSets == null) {
			return;
		}
		// 确定哪些维度,是动态,作为动态del的判断依据
		Map<Integer,String> indexmap = new HashMap<>(16);
		// Floated dimensions of the area's base points decide which key positions are checked.
		for (BasePointInfo bp : entry.getKey().getBasePoints()) {
			for (BasePointInnerLineInfo bin : bp.getBasePointInnerLineInfo()) {
				if(bin.isFloated()){
					int index = dimKeySet.indexOf(bin.getDimension().getNumber());
					indexmap.put(index,bin.getDimension().getNumber());
				}
			}
		}
		// 按照维度汇总删除值
		HashMultimap<Integer,String> multimap = HashMultimap.create();
		// Distinct members per floated position are gathered so each dimension needs one batch
		// existence check.
		for (Tuple<String[], Object> tt : dynaDelKvSets) {
			for (int i : indexmap.keySet()) {
				multimap.put(i, tt.k[i]);
			}
		}
		// 批量检查维度成员是否存在
		Map<Integer, Set<String>> unExist = new HashMap<>(indexmap.size());
		for(Entry<Integer,String> tempEntry : indexmap.entrySet()){
			int index = tempEntry.getKey();
			Set<String> un = OlapServiceHelper.batCheckMemberIsExistOlap(tempEntry.getValue(), multimap.get(index).toArray(new String[0]), cubecatalog);
			unExist.put(index,un);
		}
		// An entry is dropped when any of its floated members is missing from the cube; e.g. with
		// Account floated at position 2 and A9 unknown, every deletion whose key has A9 there is
		// removed.
		Set<Tuple<String[], Object>> dels = new HashSet<>(16);
		for (Tuple<String[], Object> tt : dynaDelKvSets) {
			for (int i : indexmap.keySet()) {
				boolean del = unExist.get(i).contains(tt.k[i]);
				if(del){
					dels.add(tt);
					break;
				}
			}
		}
		dynaDelKvSets.removeAll(dels);
	}

	/**
	 * Returns a copy one element longer with the member at the end; src is left unchanged.
	 */
	private static String[] appendMemb(String[] src, String orgMember) {
		String[] dest = new String[src.length+1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[dest.length-1] = orgMember;
		return dest;
	}

	private static String[] appendCurrencyMen(String[] src, String currency) {
		String[] dest = new String[src.length+1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[dest.length-1] = currency;
		return dest;
	}
	
	/**
	 * Works on a copy, which matters where the caller's array aliases a key still in use.
	 */
	private static String[] replaceCurrencyMen(String[] src,int currency_index,String currency) {
		String[] dest = new String[src.length];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[currency_index] = currency;
		return dest;
	}

	/**
	 * -1 when the dimension is not among the keys.
	 */
	private static int getDimIndexOnRowColDim(List<String> crossKeys,DimTypesEnum dimType) {
		int size = crossKeys.size();
		for (int i = 0; i < size; i++) {
			if(crossKeys.get(i).equals(dimType.getNumber())){
				return i;
			}
		}
		return -1;
	}

	private static void addFixedDimension(SaveCommandInfo info, List<Tuple<String, String>> tuples) {
		for (Tuple<String, String> t : tuples) {
			 info.addfixedDimension(new String[] {t.k, t.v});
		}
	}

	/**
	 * Searches from the end so the last matching pair wins; the page list is searched only when
	 * the view list has none.
	 */
	public static Tuple<String, String> getTupleDim(List<Tuple<String, String>> viewTuples,List<Tuple<String, String>> pageTuples,String type){
		Tuple<String, String> tuple = null;
		for (int i = viewTuples.size() - 1; i >= 0; i--) {
			 if(viewTuples.get(i).k.equals(type)){
				 tuple = viewTuples.get(i);
				 break;
			 }
		}
		if(tuple == null){
			for (int i = pageTuples.size() - 1; i >= 0; i--) {
				 if(pageTuples.get(i).k.equals(type)){
					 tuple = pageTuples.get(i);
					 break;
				 }
			}
		}

		return tuple;
	}

	/**
	 * Same search as getTupleDim, but removes the pair from the list it came from, so it no longer
	 * becomes a fixed dimension.
	 */
	private static Tuple<String, String> rejectDim(List<Tuple<String, String>> viewTuples,List<Tuple<String, String>> pageTuples,String dimType){
		Tuple<String, String> tuple = null;
		for (int i = viewTuples.size() - 1; i >= 0; i--) {
			 if(viewTuples.get(i).k.equals(dimType)){
				 tuple = viewTuples.remove(i);
				 break;
			 }
		}
		if(tuple == null){
			for (int i = pageTuples.size() - 1; i >= 0; i--) {
				 if(pageTuples.get(i).k.equals(dimType)){
					 tuple = pageTuples.remove(i);
					 break;
				 }
			}
		}

		return tuple;
	}

	/**
	 * True when Currency is in view/page but Entity and Process are not both there; isRemoveEntity
	 * and isRemoveProcess apply the same rule to their own dimension.
	 */
	private static boolean  isRemoveCurr(Domain viewPointDomain,Domain pageDomain){
		boolean isView_Curr = isViewDim(viewPointDomain,pageDomain,"Currency");
		boolean isViewEntity = isViewDim(viewPointDomain,pageDomain,"Entity");
		boolean isViewProcess = isViewDim(viewPointDomain,pageDomain,"Process");
		return isView_Curr && (!isViewEntity || !isViewProcess);
	}
	private static boolean  isRemoveEntity(Domain viewPointDomain,Domain pageDomain){
		boolean isView_Curr = isViewDim(viewPointDomain,pageDomain,"Currency");
		boolean isViewEntity = isViewDim(viewPointDomain,pageDomain,"Entity");
		boolean isViewProcess = isViewDim(viewPointDomain,pageDomain,"Process");
		return isViewEntity && (!isView_Curr || !isViewProcess);
	}
	private static boolean  isRemoveProcess(Domain viewPointDomain,Domain pageDomain){
		boolean isView_Curr = isViewDim(viewPointDomain,pageDomain,"Currency");
		boolean isViewEntity = isViewDim(viewPointDomain,pageDomain,"Entity");
		boolean isViewProcess = isViewDim(viewPointDomain,pageDomain,"Process");
		return isViewProcess && (!isViewEntity || !isView_Curr);
	}
	/**
	 * True if any member of either domain belongs to dimType.
	 */
	public static boolean isViewDim(Domain viewPointDomain,Domain pageDomain, String dimType){
		return  viewPointDomain.getAllMembers().stream().anyMatch(e-> e.getDimension().getNumber().equals(dimType)) ||
				 pageDomain.getAllMembers().stream().anyMatch(e-> e.getDimension().getNumber().equals(dimType));
	}
	
	/**
	 * <pre>
	 * 多维查询(成员隐藏动态不显示)
	 * </pre>
	 * 
	 * @param sm
	 * @param cube 体系编码
	 * @param orgSupplier
	 * @param periodSupplier
	 */
	public static Map<String, Map<String, Object>> query(SpreadManager sm, PositionInfo pos, String cube,
			IRelaMembSupplier<String,String> orgSupplier, IRelaMembSupplier<String,String> periodSupplier, boolean isOnlyFixData) {
		// No positioned areas gives an empty map, not null.
		if(sm.getAreaManager().getPositionSize() <= 0){
			return new HashMap<>(0);
		}
		List<Tuple<String, String>> rowTuples = null;
		List<Tuple<String, String>> colTuples = null;
		
		ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
		PageDimDomain pageDomain = sm.getFilter().getPageDomain();
		
		// Gives the page Entity member a parent_son number built from the main org of orgSupplier
		// before filters are built.
		checkPageOrg(cube, (OrgRelaMembSupplier) orgSupplier, pageDomain);
		
		// A sheet marked "issource" reads the source field instead of money.
		String[] measureKeys = new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() };
		if (sm.getBook().getSheet(0).getUserObject().containsKey("issource")) {
			measureKeys = new String[] { FacTabFieldDefEnum.FIELD_SOURCE.getField() };
		}
		// True when the Period dimension is in view or page; buildQueryFilter passes the negation
		// to getNumberForDCTrain.
		boolean periodIsPY = viewPointDomain.getDimensions().stream().anyMatch(v -> PresetConstant.PERIOD_DIM.equals(v.getNumber()))
				|| pageDomain.getDimensions().stream().anyMatch(p -> PresetConstant.PERIOD_DIM.equals(p.getNumber()));
		Map<String, Map<String, Object>> allSets = new HashMap<String, Map<String, Object>>(16);
		
		List<Map<String, Set<String>>> colDimMemList = getColDimMemList(sm);
		Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			// A given pos restricts the query to the area with the same original range.
			if (pos != null) {
				if (!e.getKey().getOriginalAreaRange().equals(pos.getOriginalAreaRange())) {
					continue;
				}
			}
			rowTuples = genTuples(sm.getAreaManager().getRowDimDoman(e.getKey()));
			colTuples = genTuples(sm.getAreaManager().getColDimDomain(e.getKey()));
			if(rowTuples.size() == 0 || colTuples.size() == 0){
				continue;
			}
			List<String> selectDimKey = genDimKeySet(rowTuples,colTuples);
			SelectCommandInfo queryInfo = new SelectCommandInfo();
			queryInfo.addDims(selectDimKey.toArray(new String[] {}));
			queryInfo.addMeasures(measureKeys);
			// Filters come from view, page, then the area's own members, each dimension added at
			// most once per domain.
			buildQueryFilter(viewPointDomain, queryInfo, sm, periodIsPY);
			buildQueryFilter(pageDomain, queryInfo, sm, periodIsPY);
			boolean isFloatAllMember = e.getKey().getShowFloatMember();
			// Fixed-only mode filters on the area's fixed members, unless the area shows float
			// members; an area with no fixed members is skipped.
			if(isOnlyFixData && !isFloatAllMember){
				Map<String, Set<IDimMember>> fixAreaMembNums = e.getKey().getFixAreaMembNums(sm);
				if(fixAreaMembNums.isEmpty()){
					continue;
				}
				buildQueryFilter_FixRC(fixAreaMembNums,queryInfo, sm,periodIsPY);
			}else{
				buildQueryFilter(e.getValue().k, queryInfo, sm,periodIsPY);
				// The column domain is filtered directly only when the sheet has no column member
				// list; otherwise each list entry supplies the column filters.
				if (colDimMemList.isEmpty()) {
					buildQueryFilter(e.getValue().v, queryInfo, sm,periodIsPY);
				}
			}
			if (colDimMemList.isEmpty()) {
				ReportSpecialVariableUtil.addSpecialQueryFilter(sm, queryInfo, cube, periodSupplier);
			}
			// An area whose period filter empties out after future periods are removed is not
			// queried.
			if (periodSupplier != null) {
				boolean isPeriodEmpty = removePeriod(sm, cube, queryInfo, periodSupplier);
				if (isPeriodEmpty) {
					continue;
				}
			}
			if (!colDimMemList.isEmpty()) {
				// 按列维循环取值
				for (Map<String, Set<String>> colDimMem : colDimMemList) {
					// One query per column member map on the same SelectCommandInfo; results for
					// the area are merged into one map, and later results overwrite equal keys.
					replaceColDimMem(colDimMem, queryInfo);
					ReportSpecialVariableUtil.addSpecialQueryFilter(sm, queryInfo, cube, periodSupplier);
					if (periodSupplier != null) {
						boolean isPeriodEmpty = removePeriod(sm, cube, queryInfo, periodSupplier);
						if (isPeriodEmpty) {
							continue;
						}
					}
					Map<String, Object> queryData = DCQueryHelper.queryData(queryInfo, cube, ((OrgRelaMembSupplier) orgSupplier).get_mainOrgId(), periodSupplier);
					if (allSets.get(e.getKey().getAreaRange()) == null) {
						allSets.put(e.getKey().getAreaRange(), queryData);
					} else {
						allSets.get(e.getKey().getAreaRange()).putAll(queryData);
					}
				}
			} else {
				// Results are keyed by the area range, which updateCellValues uses to find them.
				allSets.put(e.getKey().getAreaRange(),
						DCQueryHelper.queryData(queryInfo, cube, ((OrgRelaMembSupplier)orgSupplier).get_mainOrgId(), periodSupplier));
			}
		}
		return allSets;
		
	}
	
	public static void replaceColDimMem(Map<String, Set<String>> map, SelectCommandInfo queryInfo) {
		// If no existing filter covers any dimension of the map, all map entries are added as
		// filters; otherwise only the existing filters whose dimension is in the map get their
		// values replaced, and map dimensions without a filter are not added.
		if (!queryInfo.getFilter().stream().anyMatch(dimensionFilterItem -> map.containsKey(dimensionFilterItem.getName()))) {
			map.forEach((k, v) -> {
				queryInfo.addFilter(k, v.toArray(new String[0]));
			});
		} else {
			queryInfo.getFilter().forEach(dimensionFilterItem -> {
				String dimNum = dimensionFilterItem.getName();
				Set<String> memberSet = map.get(dimNum);
				if (memberSet != null) {
					List<String> values = dimensionFilterItem.getValues();
					values.clear();
					// An empty member set leaves that filter with no values.
					if (!memberSet.isEmpty()) {
						values.addAll(memberSet);
					}
				}
			});
		}
	}
	
	public static List<Map<String, Set<String>>> getColDimMemList(SpreadManager sm) {
		List<Map<String, Set<String>>> colDimMemList = new ArrayList<>(16);
		// Empty unless sheet 0 holds a serialized list under "colDimMemListforolap".
		Object object = sm.getBook().getSheet(0).getUserObject("colDimMemListforolap");
		if (Objects.nonNull(object)) {
			colDimMemList = (List<Map<String, Set<String>>>) ObjectSerialUtil.deSerializedBytes(object.toString());
		}
		return colDimMemList;
	}
	
	
	private static boolean removePeriod(SpreadManager spreadManager, String cube, SelectCommandInfo queryInfo,
			IRelaMembSupplier<String, String> s) {
		AtomicBoolean isEmpty = new AtomicBoolean(false);
		// Both the cube parameter and the sheet flag must be on; otherwise the filter is left as
		// it is and false is returned.
		if(ConfigServiceHelper.getBoolParam(cube, "isOnlyShowBefCurPeriod")){
			boolean isOnlyShowBefCurPeriod = spreadManager.getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD) == null ? false :
					(boolean) spreadManager.getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD);
			if (isOnlyShowBefCurPeriod) {
				queryInfo.getFilter().forEach(f-> {
					if (DimTypesEnum.PERIOD.getNumber().equals(f.getName())) {
						// Periods after the current period, taken from s.access("CurrentPeriod"),
						// are removed from the Period filter; true is returned when none remain.
						f.getValues().removeAll(PeriodUtils.getAfterPeriod(cube, s.access("CurrentPeriod")));
						if (f.getValues().isEmpty()) {
							isEmpty.set(true);
						}
					}
				});
				
			}
		}
		return isEmpty.get();
	}

	

	/**
	 * For the page Entity dimension, the first member gets "parent_org" from the main org, e.g.
	 * parent P1 and org A give "P1_A", or just the org number at the root.
	 */
	private static void checkPageOrg(String cube, OrgRelaMembSupplier orgSupplier, PageDimDomain pageDomain) {
		pageDomain.getDimensions().forEach(p -> {
			if (DimTypesEnum.ENTITY.getNumber().equals(p.getNumber())) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(cube, orgSupplier.get_mainOrgId());
				((DimMember)p.getMembers().get(0)).setPar_SonNum(orgNode.getParent() != null ? orgNode.getParent().getNumber()+"_"+orgNode.getNumber() : orgNode.getNumber());
			}
		});
	}

	/**
	 * <pre>
	 * 更新单元格值
	 * </pre>
	 * 
	 * @param sm
	 * @param rangeModel
	 * @param allCellSets
	 * @param s
	 */
	public static Table<Integer, Integer, Object> updateCellValues(SpreadManager sm, RangeModel rangeModel,
			Map<String, Map<String, Object>> allCellSets, IRelaMembSupplier<String, String> s) {
		// Delegates with packdata false, so values are written into the cells.
		return updateCellValues(sm, rangeModel, allCellSets, s, false);
	}

	/**
	 * <pre>
	 * 更新单元格值
	 * </pre>
	 * 
	 * @param sm
	 * @param rangeModel
	 * @param allCellSets
	 * @param s
	 * @param packdata
	 */
	public static Table<Integer, Integer, Object> updateCellValues(SpreadManager sm, RangeModel rangeModel,
			Map<String, Map<String, Object>> allCellSets, IRelaMembSupplier<String, String> s, boolean packdata) {
		Table<Integer, Integer, Object> table = HashBasedTable.create();
		Sheet sheet = sm.getBook().getSheet(0);
		// With a range given, every result map is applied over that one range, each matching cell
		// receiving that map's value in turn.
		if(rangeModel != null) {
			for (Entry<String, Map<String, Object>> entry : allCellSets.entrySet()) {
				sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(),  rangeModel.getX_end(), cell->{
					Object value ;
					if(cell.isMdDataDomain() && canUpdate(cell)) {
						// DCResultsMap results are looked up with the dimension-member key form,
						// other maps with the plain DC key.
						if(entry.getValue() instanceof DCResultsMap){
							value = entry.getValue().get(FillDataUtils.combineKeyForDC_DimMembs(cell));
						}else{
							value = entry.getValue().get(FillDataUtils.combineKeyForDC(cell));
						}
						// packdata collects only non-null values into the table by row and column
						// and leaves cells untouched; otherwise the value is set, so a missing
						// result clears the cell.
						if (packdata) {
							if (value != null) {
								table.put(cell.getRow(), cell.getCol(), value);
							}
						} else {
							cell.setValue(value);
						}
					}
				});
			}
		}else {
			// Without a range, each area reads only the result map stored under its own area
			// range; areas without results are skipped.
			for(PositionInfo ps: sm.getAreaManager().getPostionInfoSet()) {
				String area = ps.getAreaRange();
				RangeModel rm = new RangeModel(area);
				Map<String, Object> cellSets = allCellSets.get(area);
				if (cellSets == null) {
					continue;
				}
				// In snapshot mode the DCResultsMap is given each cell's dimension list before the
				// lookup.
				boolean isSnapshot = ThreadCache.exists("snapshotModel");
				sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), cell->{
					Object value ;
					if (cell.isMdDataDomain() && canUpdate(cell)) {
						if (isSnapshot) {
							if (cellSets instanceof DCResultsMap) {
								SelectCommandInfo info = new SelectCommandInfo();
								List<String> dims = new ArrayList<>(16);
								for (IDimMember memb : cell.getNotNullMemberUserObject()) {
									dims.add(memb.getDimension().getNumber());
								}
								info.setDimensions(dims);
								((DCResultsMap) cellSets).setQueryInfo(info);
							}
						}
						value = cellSets.get(FillDataUtils.combineKeyForDC(cell));
						if (packdata) {
							if (value != null) {
								table.put(cell.getRow(), cell.getCol(), value);
							}
						} else {
							cell.setValue(value);
						}
					}
				});
			}
		}
		return table;
	}


	public static Table<Integer, Integer, Object> updateCellValues_Fix(SpreadManager sm, RangeModel rangeModel,
			Map<String, Map<String, Object>> allCellSets, IRelaMembSupplier<String, String> s, boolean packdata) {
		Table<Integer, Integer, Object> table = HashBasedTable.create();
		Sheet sheet = sm.getBook().getSheet(0);
		for(PositionInfo ps: sm.getAreaManager().getPostionInfoSet()) {
			String area = ps.getAreaRange();
			RangeModel rm = new RangeModel(area);
			Map<String, Object> cellSets = allCellSets.get(area);
			if (cellSets == null) {
				continue;
			}
			// A given range limits filling to the area whose range equals it.
			if(rangeModel != null && !rangeModel.equals(rm)){
				continue;
			}
			List<RangeModel> floatDataAreas = ps.getFloatDataArea();
			final Predicate<Cell> testInFloatDataArea = cell->{
				for(RangeModel floatDataArea : floatDataAreas){
					if(floatDataArea.checkIsInArea(cell)){
						return true;
					}
				}
				return false;
			};
			boolean isSnapshot = ThreadCache.exists("snapshotModel");
			boolean isFloatAllMember = ps.getShowFloatMember();
			sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), cell->{
				Object value ;
				// Cells in a floating data area are skipped unless the area shows float members,
				// so normally only fixed cells are filled.
				if (cell.isMdDataDomain() && (!testInFloatDataArea.test(cell) || isFloatAllMember) && canUpdate(cell)) {
					if(isSnapshot) {
						if(cellSets instanceof DCResultsMap) {
							SelectCommandInfo info = new SelectCommandInfo();
							List<String> dims = new ArrayList<>(16);
							for(IDimMember memb : cell.getNotNullMemberUserObject()) {
								dims.add(memb.getDimension().getNumber());
							}
							info.setDimensions(dims);
							((DCResultsMap)cellSets).setQueryInfo(info);
						}
					}
					
					value = cellSets.get(FillDataUtils.combineKeyForDC(cell));
					if (packdata) {
						if (value != null) {
							table.put(cell.getRow(), cell.getCol(), value);
						}
					} else {
						cell.setValue(value);
					}
				}				
			});
		}
		return table;
	}

	private static boolean canUpdate (Cell cell) {
		// Cells marked "notupdata" or "csv" with TRUE keep their current value during filling.
		if (cell.getUserObject("notupdata") != null && cell.getUserObject("notupdata").equals(Boolean.TRUE)) {
			return false;
		}

		if (cell.getUserObject("csv") != null && cell.getUserObject("csv").equals(Boolean.TRUE)) {
			return false;
		}
		return true;
	}

	/**
	 * <pre>
	 * PositionInfo实例解析动态区域并转化为空范围区域集合
	 * </pre>
	 * 
	 * @param p PositionInfo实例
	 */
	public static PairList<Point, Point> parserFixPositionOfDynaArea(PositionInfo p) {
		PairList<Point, Point> list = new PairList<Point, Point>();
		// Non-floating areas give an empty list.
		if (p.isFloatPosition()) {
			BasePointInfo bps[] = p.getBasePoints().toArray(new BasePointInfo[] {});
			RangeModel area = SpreadAreaUtil.getRangModel(p.getAreaRange());
			// The direction of the first base point applies to every gap.
			boolean isDirectHoriz = bps[0].isDirectHoriz();
			
			RangeModel first = SpreadAreaUtil.getRangModel(bps[0].getDynaRange());
			RangeModel sec = null;
			// Each gap lies between the end of one dynamic range and the start of the next; with a
			// single base point the loop does not run and only the gap after it is added.
			for (int i = 0; i < bps.length - 1; i++) {
				sec = SpreadAreaUtil.getRangModel(bps[i + 1].getDynaRange());
				calcAreaPosition(first.getEndPoint(), sec.getStartPoint(), isDirectHoriz, area, list,false);
				first = sec;
			}
			if (sec == null) {
				sec = SpreadAreaUtil.getRangModel(bps[bps.length - 1].getDynaRange());
			}
			// The last gap runs from the final dynamic range to the area's end, which is included.
			calcAreaPosition(sec.getEndPoint(), area.getEndPoint(), isDirectHoriz,area,list,true);
		}
		return list;
	}
	
	private static void calcAreaPosition(Point first,Point sec,boolean isDirectHoriz,RangeModel area,PairList<Point, Point> list,boolean isLastArea) {
		int fromCol = isDirectHoriz ? first.x + 1 : area.getX_start();
		int fromRow = isDirectHoriz ? area.getY_start() : first.y + 1;
		// Vertical example: previous range ends at y 5, next starts at y 9, area columns 0 to 3
		// give (0,6) to (3,8); for the last gap with area end y 20 the end row is 20 itself, not
		// 19.
		int endCol = isDirectHoriz ? isLastArea ? sec.x  : sec.x - 1 : area.getX_end();
		int endRow = isDirectHoriz ? area.getY_end() : isLastArea ? sec.y  : sec.y - 1;
		list.addPair(new Point(fromCol, fromRow), new Point(endCol, endRow));
	}

	private static void buildQueryFilter(Domain domain,SelectCommandInfo queryInfo,SpreadManager sm,boolean periodIsPy){
        Set<String> memberSets = new HashSet<String>();
        Map<String,IDimMember> dim2FilterMembs = new HashMap<String,IDimMember>(16);
        // The last member per dimension in the filter domain is the one used to resolve "$Cur".
        if(sm.getFilter().getFilterDomain() != null) {
        	for(IDimension dimension : sm.getFilter().getFilterDomain().getDimensions()) {
        		for(IDimMember member : dimension.getMembers()) {
        			dim2FilterMembs.put(dimension.getNumber(), member);
        		}
        	}
        }
        
        for(IDimension d : domain.getDimensions()){
        	memberSets.clear();
        	// A "$Cur" member is replaced by the filter-domain member of the same dimension and
        	// dropped when that dimension has none; temporary members are never filtered on.
        	if(dim2FilterMembs.get(d.getNumber()) != null) {
            	for(IDimMember m: d.getMembers()){
                	if(m != null && !m.isTemp() && m.getNumber().equals("$Cur")){
                		memberSets.add(FillDataUtils.getNumberForDCTrain(dim2FilterMembs.get(d.getNumber()), !periodIsPy));
                	}
                }
        	}
        	
        	for(IDimMember m: d.getMembers()){
            	if(m != null && !m.isTemp() && !"$Cur".equals(m.getNumber())){
            		memberSets.add(FillDataUtils.getNumberForDCTrain(m, !periodIsPy));
            	}
            }
            // Dimensions that end up with no members add no filter at all.
            if (!memberSets.isEmpty()) {
                queryInfo.addFilter(d.getNumber(), memberSets.toArray(new String[]{}));
            }
        }
    }
	
	private static void buildQueryFilter_FixRC(Map<String,Set<IDimMember>> dim2Membs,SelectCommandInfo queryInfo,SpreadManager sm,boolean periodIsPy){
        // Same rules as buildQueryFilter, applied to the area's fixed members per dimension.
        Set<String> memberSets = new HashSet<String>();
        Map<String,IDimMember> dim2FilterMembs = new HashMap<String,IDimMember>(16);
        if(sm.getFilter().getFilterDomain() != null) {
        	for(IDimension dimension : sm.getFilter().getFilterDomain().getDimensions()) {
        		for(IDimMember member : dimension.getMembers()) {
        			dim2FilterMembs.put(dimension.getNumber(), member);
        		}
        	}
        }
        
        for(Entry<String, Set<IDimMember>> entry : dim2Membs.entrySet()){
        	memberSets.clear();
        	if(dim2FilterMembs.get(entry.getKey()) != null) {
            	for(IDimMember m: entry.getValue()){
                	if(m != null && !m.isTemp() && m.getNumber().equals("$Cur")){
                		memberSets.add(FillDataUtils.getNumberForDCTrain(dim2FilterMembs.get(entry.getKey()), !periodIsPy));
                	}
                }
        	}
        	
        	for(IDimMember m: entry.getValue()){
            	if(m != null && !m.isTemp() && !"$Cur".equals(m.getNumber())){
            		memberSets.add(FillDataUtils.getNumberForDCTrain(m, !periodIsPy));
            	}
            }
            if (!memberSets.isEmpty()) {
                queryInfo.addFilter(entry.getKey(), memberSets.toArray(new String[]{}));
            }
        }
    }
	
	/**
	 * <pre>
	 * 组装olap保存参数。
	 * 收集有修改的单元格的成员数组和值，按区域分组
	 * </pre>
	 * @param sm
	 * @return
	 */
	private static HashMultimap<PositionInfo, Tuple<String[],Object>> genCellSetParams(SpreadManager sm,String cubecatalog,
			boolean canRedirect, Map<String, Map<String, String>> withAssoMembs) {
		
		HashMultimap<PositionInfo, Tuple<String[],Object>> setSets = HashMultimap.create();
		Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
		// Starts from the filter's Entity member and, when Entity is not in view/page, follows the
		// Entity member of each cell being read.
		Recorder<String> orgNum = new Recorder<String>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
		String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isMCInPV= sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isOrgInPV= sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
		// CM043 from the per-cube thread cache decides whether MyCompany members are converted.
		boolean isOpen = (boolean)ThreadCache.get(cubecatalog+ConfigEnum.CM043.getNumber(), ()->
				ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
		sm.getAreaManager().getPostionInfoSet().forEach(p -> {
			
			
			String[] range = p.getAreaRange().split(":");
			Point start = ExcelUtils.pos2Point(range[0]);
			Point end = ExcelUtils.pos2Point(range[1]);
			
			List<RangeModel> rangeModels = p.getFloatDataArea();
			// 模板维度的系统变量
			getMCConvertNum(p.getMyCompanyAutoConvent(), cubecatalog);
			sm.getBook().getSheet(0).iteratorRangeCells(start.y, end.y, start.x, end.x, cell -> {
				// Only changed data cells that may be cleared and carry no "cp" object are
				// collected; any temporary member excludes the cell.
				if(cell.isMdDataDomain() && cell.isChangeVal() && ReportSpecialVariableUtil.isAllowClearCellVaue(cell) && cell.getUserObject("cp") == null) {
					boolean hasTempMember = false;
					if(cell.getMemberFromUserObject() != null){
						hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
					}
					if(!hasTempMember){
						// Cells without reactive members and with CM043 off use their own save
						// format unchanged.
						if (!cell.hasReactMember()&&!isOpen) {
							setSets.put(p, Tuple.newOne(cell.toSaveFormat(), cell.getValue()));
							
						}else {
							// Otherwise the key is rebuilt member by member, in the cell's member
							// order.
							List<String> arrs = new ArrayList<>();
							int mcIndex = -1;
							if(cell.getMemberFromUserObject() != null) {
								for (IDimMember m: cell.getMemberFromUserObject()) {
									if(DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber())) {
										mcIndex = arrs.size();
									}
									// 记录本体
									if(!isOrgInPV && DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
										// Must run before the MyCompany handling below, which
										// reads the recorded entity.
										orgNum.setRecord(m.getNumber());
									}
									// 用户自定义属性成员对应的结果数据替换用户自定义属性成员
									if (canRedirect && !DimTypesEnum.MYCOMPANY.getNumber().equals(m.getDimension().getNumber()) &&
											assoMembs.contains(m.getDimension().getNumber(), m.getNumber()) &&
											StringUtils.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
										// Members other than MyCompany with a non-empty associated
										// member are replaced by it when redirection is allowed;
										// the pair is recorded in withAssoMembs.
										String assoMem = assoMembs.get(m.getDimension().getNumber(), m.getNumber());
										arrs.add(assoMem);
										withAssoMembs.computeIfAbsent(m.getDimension().getNumber(), e ->new HashMap<>()).put(assoMem, m.getNumber());
									}else {
										arrs.add(m.getNumber());
									}
								}
							}
							// 本体打开维度
							if(isOpen) {
								// 在动态区域
								if(PositionInfo.isInArea(rangeModels, cell)) {
									// 机构公司在pv
									if(isMCInPV){
										// mycompany在pv
										if("MyCompany".equals(mcNum)) {
											// Dynamic area with MyCompany in view/page as
											// "MyCompany": the base point's conversion decides;
											// "MCNone" or the related entity is appended and
											// recorded, anything else appends the page member.
											BasePointInfo basePoint = p.getBasePoint(cell);
											String bpConvertNum = getMCConvertNum(basePoint.getMyCompanyAutoConvent(p), cubecatalog);
											// mycompany映射 "MCNone" 时
											if("MCNone".equals(bpConvertNum)) {
												arrs.add(bpConvertNum);
												withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(bpConvertNum, "MyCompany");
											// mycompany映射关联本体
											} else if(SystemVarsEnum.RELATE_ENTITY.getNumber().equals(bpConvertNum)) {
												arrs.add(orgNum.getRecord());
												withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(orgNum.getRecord(), "MyCompany");
											} else{
												arrs.add(mcNum);
											}
											// 其它动态区域机构公司保持默认
										}else {
											arrs.add(mcNum);
										}
									}else {
										// MyCompany in rows/columns: a hidden floated MyCompany
										// line taken from Entity is replaced by the recorded
										// entity.
										BasePointInfo basePoint = p.getBasePoint(cell);
										if(basePoint!=null) {
											BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo().stream().filter(l->"MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
											// mycompany在rc 隐藏且取自entity时映射本体
											if(mcIndex != -1 && mcLine != null && mcLine.isFloated()&& mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
												arrs.set(mcIndex, orgNum.getRecord());
												withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(orgNum.getRecord(), "MyCompany");
											}
										}
										
									}
									// 其它区域本体映射
								}else{
									// 机构公司在pv
									if(isMCInPV){
										// mycompany在pv
										if("MyCompany".equals(mcNum)) {
											// Fixed area with MyCompany in view/page: the table's
											// MyCompany conversion appends the recorded entity,
											// the page member for the current variable or when no
											// conversion exists, or the converted member.
											String dimConvertNum = assoMembs.get("MyCompany", "MyCompany");
											if(SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimConvertNum)) {
												arrs.add(orgNum.getRecord());
												withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(orgNum.getRecord(), "MyCompany");
											} else if(SystemVarsEnum.CURRENT.getNumber().equals(dimConvertNum)){
												arrs.add(mcNum);
											} else {
												arrs.add(dimConvertNum == null? mcNum :dimConvertNum);
												if (dimConvertNum != null) {
													withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(dimConvertNum, "MyCompany");
												}
											}
										// 其它机构公司保持不变
										}else {
											arrs.add(mcNum);
										}
									}else {
										// mycompany在RC映射
										if(mcIndex != -1 && "MyCompany".equals(arrs.get(mcIndex))) {
											// MyCompany in rows/columns as "MyCompany": converted
											// to the recorded entity or to a non-null conversion
											// other than the current variable, otherwise kept.
											String dimConvertNum = assoMembs.get("MyCompany", "MyCompany");
											if(SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimConvertNum)) {
												arrs.set(mcIndex,orgNum.getRecord());
												withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(orgNum.getRecord(), "MyCompany");
											} else if(!SystemVarsEnum.CURRENT.getNumber().equals(dimConvertNum) && dimConvertNum!=null) {
												arrs.set(mcIndex, dimConvertNum);
												withAssoMembs.computeIfAbsent("MyCompany", e -> new HashMap<>()).put(dimConvertNum, "MyCompany");
											}
										}
									}
									
								}
							}
							// The cell value is stored with the rebuilt key under its area.
							setSets.put(p, Tuple.newOne(arrs.toArray(new String[0]), cell.getValue()));
						}
					}
					
				}
			});
		});
		return setSets;
	}

	/**
	 * Order-preserving union of dimension numbers, first occurrence kept; e.g. rows [Account,
	 * Entity] and columns [Period, Account] give [Account, Entity, Period].
	 */
	public static List<String> genDimKeySet(List<Tuple<String, String>>... lists){
		List<String> keySets = new ArrayList<>(10);
		Set<String> repeatCheck = new HashSet<>(16);
		for(List<Tuple<String, String>> l : lists){
			for(Tuple<String, String> t : l){
				if(repeatCheck.add(t.k)){
					keySets.add(t.k);
				}
			}
		}
		return keySets;
	}


	/**
	 * A null domain gives an empty list, and null members are skipped.
	 */
	public static List<Tuple<String, String>> genTuples(Domain domain){
		List<Tuple<String, String>> tuples = new ArrayList<>(10);
		if(domain == null){
			return tuples;
		}
		for(IDimMember m : domain.getAllMembers()){
			if(m != null){
				tuples.add(Tuple.newOne(m.getDimension().getNumber(),m.getNumber()));
			}
		}

		return tuples;
	}
	// 根据mycompany自动转换方式拿到机构公司映射成员
	public static String getMCConvertNum(PositionInfo.MyCompanyAutoConvent autoConvent, String cubecatalog) {
		// MCNONE and ECUR map to fixed members; otherwise the table's MyCompany conversion is
		// returned, "" for the current variable, null when none exists, and "" after a logged
		// failure.
		try {
			if (autoConvent == PositionInfo.MyCompanyAutoConvent.MCNONE) {
				return "MCNone";
			}
			if (autoConvent == PositionInfo.MyCompanyAutoConvent.ECUR) {
				return "$ECur";
			}

			Table<String, String, String> assoMembs = getAssoMembs(cubecatalog);
			String convertNum = assoMembs.get("MyCompany", "MyCompany");
			if (SystemVarsEnum.CURRENT.getNumber().equals(convertNum)) {
				convertNum = "";
			}

			return convertNum;
		}catch (Exception e){
			log.error(e);
			return "";
		}
	}


	/**
	 * Value pair whose equality and hash both use p1 and p2 together, so equal pairs collide in
	 * hash-based collections.
	 */
	static class Pair<W, O> implements Serializable{

		private static final long serialVersionUID = 1L;
		private W p1;
		private O p2;

		private Pair(W p1, O p2) {
			this.p1 = p1;
			this.p2 = p2;
		}

		@Override
		public String toString() {
			return ToStringHelper.reflectionToString(this);
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(p1).append(p2).toHashCode();
		}

		@Override
		public boolean equals(Object o) {
			// Same instance short-circuits; a non-Pair argument is never equal.
			if (this == o) {
				return true;
			}
			if (!(o instanceof Pair)) {
				return false;
			}
			Pair p = (Pair) o;
			return new EqualsBuilder().append(p1, p.p1).append(p2, p.p2).isEquals();
		}
	}


}
