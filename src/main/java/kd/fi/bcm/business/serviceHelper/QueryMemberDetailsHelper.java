/*
 * Lists the member numbers a member range yields. Both public methods build a MembRangeItem from
 * their arguments and collect the number of each item it matches. They differ only in the boolean
 * they pass.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class QueryMemberDetailsHelper {

	/**
	 * The member numbers of a user-defined range; its range id follows the rules of MembRangeItem.
	 */
	public static List<String> getMemberIdsByDefinedRange4Number(String uqCode, long memberId, String number, int rangeId,
			String modelId, DetailTypeEnum type) {
		// Passes true as the MembRangeItem flag, where queryMemberNumbersByRange passes false.
		return numbers(uqCode, memberId, number, rangeId, true, modelId);
	}

	public static List<String> queryMemberNumbersByRange(String uqCode, long memberId, String number, int rangeId,
			String modelId, DetailTypeEnum type) {
		return numbers(uqCode, memberId, number, rangeId, false, modelId);
	}

	private static List<String> numbers(String uqCode, long memberId, String number, int rangeId, boolean custom, String modelId) {
		List<String> numbers = new ArrayList<>();
		// modelId must parse as a long, or Long.parseLong throws NumberFormatException. The third
		// constructor argument is always null, and numbers keep the order matchItems reports them
		// in.
		new MembRangeItem(uqCode, memberId, null, number, rangeId, custom, Long.parseLong(modelId)).matchItems(n -> numbers.add(n.getNumber()));
		return numbers;
	}
}
