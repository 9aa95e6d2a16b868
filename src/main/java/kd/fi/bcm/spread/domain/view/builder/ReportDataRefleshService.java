/*
 * Refreshes a spread report's cell values from the multidimensional data store, and for one entry
 * point builds highlight markers that show each cell's source. Each public method first passes the
 * spread and the period supplier to ReportSpecialVariableUtil. It then gets cell sets keyed by
 * string and writes them into the spread through MDDataHandleService. The whole-sheet methods
 * reuse a RptVerDataSnapshotModel held in the thread cache under SNAPSHOTMODEL when one exists, so
 * no query runs. The position-based and style methods always query.
 */
package kd.fi.bcm.spread.domain.view.builder;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.sdk.annotation.SdkDeprecated;

public class ReportDataRefleshService implements IReportDataRefleshService {

    /**
     * Thread cache key for a RptVerDataSnapshotModel. A caller that stores one under this key on
     * the same thread makes the whole-sheet refresh methods write that snapshot's cell sets
     * instead of querying.
     */
    public static final String SNAPSHOTMODEL = "snapshotModel";
    @SdkDeprecated
    public ReportDataRefleshService() {
    }

    /**
     * Always returns true, so a failed query or update can only reach the caller as an exception.
     */
    @Override
    @SdkDeprecated
    public boolean reflesh(SpreadManager sm, String cubecatalog,
                IRelaMembSupplier<String, String> orgSupplier,
                IRelaMembSupplier<String,String> periodSupplier){
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier,null);
        Map<String, Map<String,Object>> cellSets;
        // A snapshot in the thread cache takes priority over a fresh query, and the cube catalog
        // is then not used at all.
        if(ThreadCache.exists(SNAPSHOTMODEL)){
            RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel)ThreadCache.get(SNAPSHOTMODEL);
            cellSets = snapshotModel.getCellSets();
        }else{
            cellSets = MDDataHandleService.query(sm, null, cubecatalog, orgSupplier, periodSupplier, false);
        }
        MDDataHandleService.updateCellValues(sm, null, cellSets, orgSupplier);
        return true;
    }


    /**
     * Same flow as reflesh, except that a query passes true as its last flag and the values are
     * written through updateCellValues_Fix with false. It also always returns true.
     */
    @SdkDeprecated
    public boolean refleshPart(SpreadManager sm, String cubecatalog,
                               IRelaMembSupplier<String, String> orgSupplier,
                               IRelaMembSupplier<String,String> periodSupplier){
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier,null);
        Map<String, Map<String,Object>> cellSets;
        if(ThreadCache.exists(SNAPSHOTMODEL)){
            RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel)ThreadCache.get(SNAPSHOTMODEL);
            cellSets = snapshotModel.getCellSets();
        }else{
            cellSets = MDDataHandleService.query(sm, null, cubecatalog, orgSupplier, periodSupplier, true);
        }
        MDDataHandleService.updateCellValues_Fix(sm, null, cellSets, orgSupplier, false);
        return true;
    }

    /**
     * Same flow as reflesh, but it returns the cell sets that were written, whether they came from
     * the cached snapshot or from the query.
     */
    public Map<String, Map<String, Object>> refleshGetDataSnapshot(SpreadManager sm, String cubecatalog,
                                  IRelaMembSupplier<String, String> orgSupplier,
                                  IRelaMembSupplier<String,String> periodSupplier) {
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier,null);
        Map<String, Map<String,Object>> cellSets;
        if(ThreadCache.exists(SNAPSHOTMODEL)){
            RptVerDataSnapshotModel snapshotModel = (RptVerDataSnapshotModel)ThreadCache.get(SNAPSHOTMODEL);
            cellSets = snapshotModel.getCellSets();
        }else{
            cellSets = MDDataHandleService.query(sm, null, cubecatalog, orgSupplier, periodSupplier, false);
        }
        MDDataHandleService.updateCellValues(sm, null, cellSets, orgSupplier);
        return cellSets;
    }

    /**
     * The position goes to both the special-variable step and the query, and the range model goes
     * to the update where the other methods pass null. The thread-cache snapshot is never
     * consulted here.
     */
    public boolean refleshByPosition(SpreadManager sm, PositionInfo pos, RangeModel rangeModel, String cubecatalog,
                                     IRelaMembSupplier<String, String> orgSupplier,
                                     IRelaMembSupplier<String,String> periodSupplier) {
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier,pos);
        Map<String, Map<String,Object>> cellSets = MDDataHandleService.query(sm, pos, cubecatalog, orgSupplier, periodSupplier, false);
        MDDataHandleService.updateCellValues(sm, rangeModel, cellSets, orgSupplier);
        return true;
    }

    public List<Map<String, Object>> getStyleCells(SpreadManager sm,String cubecatalog,
                                                   IRelaMembSupplier<String, String> orgSupplier,
                                                   IRelaMembSupplier<String,String> periodSupplier) {
        // The issource flag on the first sheet's user object exists only while the query and the
        // update with the trailing true run. It is removed before the result is inspected.
        sm.getBook().getSheet(0).getUserObject().put("issource", true);
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier,null);
        Map<String, Map<String,Object>> cellSets = MDDataHandleService.query(sm, null, cubecatalog, orgSupplier, periodSupplier, false);
        // This overload returns a table keyed by row and column that holds each cell's value, and
        // that table is grouped below.
        Table<Integer,Integer,Object> cells = MDDataHandleService.updateCellValues(sm, null,cellSets,orgSupplier,true);
        sm.getBook().getSheet(0).getUserObject().remove("issource");
        if(!cells.isEmpty()){
            // Cells are grouped by source text. For example, cells at (2,3) and (5,1) whose values
            // map to the same text yield one parameter whose range lists both positions.
            Map<String,List<Pair<Integer,Integer>>> valuemaps = analyCells(cells);
            List<Map<String,Object>> parameters = new ArrayList<>(valuemaps.size());
            for(Map.Entry<String,List<Pair<Integer,Integer>>> valuemap : valuemaps.entrySet()){
                Map<String,Object> parameter = new HashMap<>(6);
                List<Map<String,Integer>> rangedetails = new ArrayList<>(valuemap.getValue().size());
                valuemap.getValue().forEach(rc->{
                    Map<String,Integer> rangedetail = new HashMap<>(4);
                    rangedetail.put("r",rc.p1);
                    rangedetail.put("c",rc.p2);
                    rangedetail.put("rc", 1);
                    rangedetail.put("cc",1);
                    rangedetails.add(rangedetail);
                });
                parameter.put("range",rangedetails.toArray());
                parameter.put("vi",true);
                parameter.put("text",valuemap.getKey());
                parameter.put("bc","#5582f3");
                parameter.put("fc","white");
                parameter.put("pos",new int[]{3});
                parameters.add(parameter);
            }
            return parameters;
        }
        // An empty table gives null rather than an empty list, so callers must check for null.
        return null;
    }


    /**
     * Keys are the texts from OlapSourceEnum.getNumber. Because the map is a HashMap, the order of
     * the groups, and so of the returned parameters, is unspecified.
     */
    private static Map<String,List<Pair<Integer,Integer>>> analyCells(Table<Integer,Integer,Object> cells){
        Map<String,List<Pair<Integer,Integer>>> maps = new HashMap<>();
        cells.cellSet().forEach(c->{
            Object value = c.getValue();
            String text = OlapSourceEnum.getNumber(value);
            maps.computeIfAbsent(text,k->new ArrayList<>()).add(Pair.onePair(c.getRowKey(),c.getColumnKey()));
        });
        return maps;
    }

}
