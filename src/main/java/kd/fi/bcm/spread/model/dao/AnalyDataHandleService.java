/*
 * Sends a map of positions to formulas to the FormulaMsService getBatchResultMap business service
 * and returns its result map for each position. In simple mode the ret, code and dto entries are
 * removed from each result map, leaving the other entries such as result.
 */
package kd.fi.bcm.spread.model.dao;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class AnalyDataHandleService {
    public static final String RET="ret";
    public static final String RESULT="result";
    public static final String CODE="code";
    public static final String DTO="dto";
    public static Map<String, Map<String, Object>>  batchGetResult(Map<String, String> pos2formulas, boolean isSimpleResult) {
        Map<String, Map<String, Object>> res = (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm",
                "far", "FormulaMsService","getBatchResultMap",
                new Object[]{pos2formulas});
        // The removal edits the maps returned by the service directly, and no copies are made.
        if (isSimpleResult){
            for (Map.Entry<String, Map<String, Object>> entry:res.entrySet()){
                entry.getValue().remove(RET);
                entry.getValue().remove(CODE);
                entry.getValue().remove(DTO);
            }
        }
        return res;
    }
    /**
     *FLOAT类型分析存在问题，这里暂时不管
     */
    public static Map<String, Map<String, Object>>  transFloatResult(List<String> floatMeasures,
                                                                     Map<String, Map<String, Object>> res) {
       return res;
    }
    public static void transResult(Map<String, Map<String, Object>> result){
    }
}
