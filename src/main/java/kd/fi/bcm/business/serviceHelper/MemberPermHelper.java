package kd.fi.bcm.business.serviceHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MemberPermHelper {

	/**
	 * The organisations a parameter does not apply to (its field exceptorgs, comma separated).
	 */
	public static Set<String> getExceptOrgs(long modelId, String number) {
		DynamicObject param = ConfigServiceHelper.getParam(modelId, number);
		Set<String> orgs = new HashSet<>();
		if (param != null && param.getString("exceptorgs") != null) {
			Arrays.stream(param.getString("exceptorgs").split(",")).map(String::trim).forEach(orgs::add);
		}
		return orgs;
	}
}
