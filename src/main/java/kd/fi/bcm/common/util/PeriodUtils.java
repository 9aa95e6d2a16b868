/*
 * Returns the leaf periods after a given period. It finds the period's node, climbs to the tree
 * root, gathers every leaf number in tree order, and returns those after the current period. An
 * unknown period gives an empty list.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PeriodUtils {

	/**
	 * The leaf periods that follow the current period in the period tree's order.
	 */
	public static List<String> getAfterPeriod(String cube, String currentPeriod) {
		List<String> after = new ArrayList<>();
		IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(cube, currentPeriod);
		if (node == null) {
			return after;
		}
		IDNumberTreeNode root = node;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		List<String> leaves = new ArrayList<>();
		collectLeaves(root, leaves);
		// The sublist is copied, so changing the result leaves the collected leaves untouched.
		return new ArrayList<>(leaves.subList(leaves.indexOf(currentPeriod) + 1, leaves.size()));
	}

	/**
	 * Depth-first walk: a node's number is added before its children are visited, and children
	 * follow getChildren order, so leaves come out in tree order.
	 */
	private static void collectLeaves(IDNumberTreeNode node, List<String> leaves) {
		if (node.isLeaf()) {
			leaves.add(node.getNumber());
		}
		node.getChildren().forEach(c -> collectLeaves(c, leaves));
	}
}
