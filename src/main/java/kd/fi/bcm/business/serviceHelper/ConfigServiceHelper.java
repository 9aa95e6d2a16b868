/*
 * Reads on/off parameters of a model by number; the cube overload first resolves the model id from
 * the cube number.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Model parameters (bcm_configparam: model, number, value, exceptorgs); an absent parameter is off.
 */
public class ConfigServiceHelper {

	/**
	 * Package-private; MemberPermHelper reads exceptorgs from the same row.
	 */
	static DynamicObject getParam(long modelId, String number) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("number", "=", number);
		return QueryServiceHelper.queryOne("bcm_configparam", "value,exceptorgs", filter.toArray());
	}

	public static boolean getBoolParam(long modelId, String number) {
		DynamicObject param = getParam(modelId, number);
		// A missing row or a false value both read as off.
		return param != null && param.getBoolean("value");
	}

	public static boolean getBoolParam(String cube, String number) {
		return getBoolParam(MemberReader.findModelIdByNum(cube), number);
	}
}
