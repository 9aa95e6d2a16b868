/*
 * Holds one member's id, number and dimension number. MemberReader.loadTree fills its parent and
 * children links through the package-private fields once every node of a table exists. The long
 * number and the leaf test read only those links.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a dimension's member tree.
 */
public class IDNumberTreeNode {

	private final long id;
	private final String number;
	private final String dimNumber;
	IDNumberTreeNode parent;
	final List<IDNumberTreeNode> children = new ArrayList<>();

	IDNumberTreeNode(long id, String number, String dimNumber) {
		this.id = id;
		this.number = number;
		this.dimNumber = dimNumber;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public IDNumberTreeNode getParent() {
		return parent;
	}

	public List<IDNumberTreeNode> getChildren() {
		return children;
	}

	/**
	 * The numbers from the root down to this member, joined with "!".
	 */
	public String getLongNumber() {
		// Recursive up to the root. For example, root A with child B gives "A!B" for B and "A" for
		// A.
		return parent == null ? number : parent.getLongNumber() + "!" + number;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}
}
