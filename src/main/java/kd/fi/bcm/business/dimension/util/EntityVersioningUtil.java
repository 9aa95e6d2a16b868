package kd.fi.bcm.business.dimension.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.MemberReader;

public class EntityVersioningUtil {

	/**
	 * Keeps the organisations that are members of the model's entity tree, the merge structure. The tree
	 * has one version here, so scenario, year and period select the same structure.
	 */
	public static void filterOrgsByMergeStruct(FilterOrgStructParam param, DynamicObjectCollection orgs) {
		orgs.removeIf(org -> MemberReader.findMemberById(param.getModelId(), "bcm_entitymembertree", org.getLong("id")) == null);
	}
}
