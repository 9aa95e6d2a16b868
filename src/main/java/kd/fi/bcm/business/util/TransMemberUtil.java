package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;

public class TransMemberUtil {

	public static Pair<String, String> transOrgAndCurbyOrgId(String cube, long orgId, String process, String currency, long a, long b) {
		return transOrgAndCurbyOrgId(MemberReader.findModelIdByNum(cube), orgId, process, currency, a, b);
	}

	/**
	 * (organisation number, real currency): EC is the organisation's own currency, PC its parent's, and any
	 * other currency is itself. The real currency is null when the organisation or its currency is unknown.
	 */
	public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String process, String currency, long a, long b) {
		List<DynamicObject> currencies = VirtualCurrencyUtil.getVirtualCurr(orgId);
		String orgNum = currencies.isEmpty() ? null : currencies.get(0).getString("number");
		if (!CurrencyEnum.EC.getNumber().equals(currency) && !CurrencyEnum.PC.getNumber().equals(currency)) {
			return Pair.onePair(orgNum, currency);
		}
		int index = CurrencyEnum.EC.getNumber().equals(currency) ? 0 : 1;
		return Pair.onePair(orgNum, currencies.isEmpty() ? null : currencies.get(index).getString("currency.number"));
	}
}
