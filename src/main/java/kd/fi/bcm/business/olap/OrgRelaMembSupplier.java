package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The organisation a sheet is opened for (main org) in its model. access gives an organisation's relation
 * member "parent_org", under which relation-process data is stored; a root organisation is its own.
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String> {

	private final Long modelId;
	private final Long mainOrgId;

	public OrgRelaMembSupplier(Long modelId, Long mainOrgId) {
		this.modelId = modelId;
		this.mainOrgId = mainOrgId;
	}

	@Override
	public String access(String org) {
		IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelId, org);
		if (node == null) {
			return org;
		}
		return node.getParent() == null ? node.getNumber() : node.getParent().getNumber() + "_" + node.getNumber();
	}

	public Long get_mainOrgId() {
		return mainOrgId;
	}

	public Long get_modelId() {
		return modelId;
	}
}
