// Stand-in for the host platform's parameter settings (kd.epm.epbs): a parameter's JSON from the table
// epbs_paramsetting (model, number, json).
package kd.epm.epbs.business.paramsetting;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamSettingServiceHelper {

	public static Map<String, Object> getJSON(long modelId, String number) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("number", "=", number);
		DynamicObject row = QueryServiceHelper.queryOne("epbs_paramsetting", "json", filter.toArray());
		return row == null ? null : JSON.parseObject(row.getString("json"));
	}
}
