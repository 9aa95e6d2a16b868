/*
 * Holds one float dimension together with either a single fixed member or a list of dynamic member
 * scopes. isFixMember is true exactly when setMember has been given a non-null member.
 * getDynaMembScopes returns the field itself, so callers add scopes to it in place. The display
 * pattern is always NUMBER, whatever the state.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A float dimension of an extension area: either fixed to one member or ranging over member scopes.
 */
public class FloatDimInfo {

	private final IDimension dimension;
	private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();
	private IDimMember member;

	public FloatDimInfo(IDimension dimension) {
		this.dimension = dimension;
	}

	public IDimension getDimension() {
		return dimension;
	}

	public List<DynaMembScopeInfo> getDynaMembScopes() {
		return dynaMembScopes;
	}

	public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
		return PositionInfo.FloatMemDisplayPattern.NUMBER;
	}

	public IDimMember getMember() {
		return member;
	}

	public void setMember(IDimMember member) {
		this.member = member;
	}

	/**
	 * Setting the member back to null returns the dimension to scope mode, and any scopes already
	 * added stay in the list.
	 */
	public boolean isFixMember() {
		return member != null;
	}
}
