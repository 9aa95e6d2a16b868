package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A member range: a root member and a range id. 10 the member, 20 its children, 30 the member and its
 * children, 40 its descendants, 50 the member and its descendants, 60 its leaf descendants (itself when it
 * is a leaf).
 */
public class MembRangeItem {

	private final String uqCode;
	private final long memberId;
	private final int rangeId;
	private final long modelId;

	public MembRangeItem(String uqCode, long memberId, String longNumber, String number, int rangeId, boolean isCustom, long modelId) {
		this.uqCode = uqCode;
		this.memberId = memberId;
		this.rangeId = rangeId;
		this.modelId = modelId;
	}

	public void matchItems(Consumer<IDNumberTreeNode> consumer) {
		IDNumberTreeNode root = MemberReader.findMemberById(modelId, uqCode, memberId);
		if (root == null) {
			return;
		}
		// the root, then its descendants depth first
		List<IDNumberTreeNode> tree = new ArrayList<>();
		collect(root, tree);
		switch (rangeId) {
			case 10:
				consumer.accept(root);
				break;
			case 20:
			case 30:
				if (rangeId == 30) {
					consumer.accept(root);
				}
				root.getChildren().forEach(consumer);
				break;
			case 50:
				tree.forEach(consumer);
				break;
			case 40:
				tree.subList(1, tree.size()).forEach(consumer);
				break;
			case 60:
				tree.stream().filter(IDNumberTreeNode::isLeaf).forEach(consumer);
				break;
			default:
				throw new IllegalArgumentException("range " + rangeId);
		}
	}

	/**
	 * Intercompany members have one version in this model, so every version matches the range.
	 */
	public void matchItem4Ic(VersionParam versionParam, Consumer<IDNumberTreeNode> consumer) {
		matchItems(consumer);
	}

	private static void collect(IDNumberTreeNode node, List<IDNumberTreeNode> nodes) {
		nodes.add(node);
		node.getChildren().forEach(c -> collect(c, nodes));
	}
}
