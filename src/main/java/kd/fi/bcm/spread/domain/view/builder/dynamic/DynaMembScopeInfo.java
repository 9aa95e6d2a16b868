package kd.fi.bcm.spread.domain.view.builder.dynamic;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * A member range of a float dimension: a root member and the range id (see MembRangeItem).
 */
public class DynaMembScopeInfo {

	private final IDimMember member;
	private final int rangeId;
	private final boolean custom;

	public DynaMembScopeInfo(IDimMember member, int rangeId, boolean custom) {
		this.member = member;
		this.rangeId = rangeId;
		this.custom = custom;
	}

	public IDimMember getMember() {
		return member;
	}

	public int getRangeId() {
		return rangeId;
	}

	public boolean isCustom() {
		return custom;
	}
}
