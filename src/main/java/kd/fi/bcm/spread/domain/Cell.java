package kd.fi.bcm.spread.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * A sheet cell: its position, value, user objects and, for a data cell, its dimension members (row members,
 * then column members).
 */
public class Cell {

	private final int row;
	private final int col;
	private Object value;
	private boolean changeVal;
	private boolean mdDataDomain;
	private List<IDimMember> members;
	private final List<IDimMember> assistMembers = new ArrayList<>();
	private final Map<String, Object> userObject = new HashMap<>();

	public Cell(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * True when the user changed the value.
	 */
	public boolean isChangeVal() {
		return changeVal;
	}

	public void setChangeVal(boolean changeVal) {
		this.changeVal = changeVal;
	}

	/**
	 * True for a data cell of a multi-dimensional data area.
	 */
	public boolean isMdDataDomain() {
		return mdDataDomain;
	}

	public void setMdDataDomain(boolean mdDataDomain) {
		this.mdDataDomain = mdDataDomain;
	}

	public List<IDimMember> getMemberFromUserObject() {
		return members;
	}

	public void addDim2UserObject(IDimMember member) {
		if (members == null) {
			members = new ArrayList<>();
		}
		members.add(member);
	}

	public List<IDimMember> getNotNullMemberUserObject() {
		return members == null ? new ArrayList<>() : members.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	public void addAssistDim2UserObject(IDimMember member) {
		assistMembers.add(member);
	}

	public List<IDimMember> getMemberFromUserObjectWithAssistDim() {
		List<IDimMember> all = new ArrayList<>(getNotNullMemberUserObject());
		all.addAll(assistMembers);
		return all;
	}

	public boolean hasReactMember() {
		return getNotNullMemberUserObject().stream().anyMatch(m -> m instanceof DimMember && ((DimMember) m).isReact());
	}

	/**
	 * The member numbers in member order, the cube key of the cell.
	 */
	public String[] toSaveFormat() {
		return getNotNullMemberUserObject().stream().map(IDimMember::getNumber).toArray(String[]::new);
	}

	/**
	 * The first member shown by display pattern index: 0 number, 1 name, 2 number and name.
	 */
	public String displayDimMsg(int index) {
		List<IDimMember> ms = getNotNullMemberUserObject();
		if (ms.isEmpty()) {
			return null;
		}
		IDimMember m = ms.get(0);
		String name = m instanceof DimMember ? ((DimMember) m).getName() : null;
		return index == 0 ? m.getNumber() : index == 1 ? name : m.getNumber() + " " + name;
	}

	public Map<String, Object> getUserObject() {
		return userObject;
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	public void removeUserObject(String key) {
		userObject.remove(key);
	}

	/**
	 * The extension column a header cell names (user object "extcolnumber"), or "".
	 */
	public String getEXTColNumber() {
		Object col = userObject.get("extcolnumber");
		return col == null ? "" : col.toString();
	}

	/**
	 * The pk id of the stored extension row shown on the cell's line (user object "extrowpkid"), or null.
	 */
	public Long getEXTROWPKID() {
		Object id = userObject.get("extrowpkid");
		return id == null ? null : ((Number) id).longValue();
	}
}
