package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VirtualCurrencyUtil {

	/**
	 * The organisation's own currency row, then its parent's (its own again for a root), each with
	 * currency.name and currency.number from the entity members; empty for an unknown organisation.
	 */
	public static List<DynamicObject> getVirtualCurr(Object orgId) {
		List<DynamicObject> currencies = new ArrayList<>();
		DynamicObject org = entity(Long.parseLong(orgId.toString()));
		if (org != null) {
			DynamicObject parent = entity(org.getLong("parent"));
			currencies.add(org);
			currencies.add(parent == null ? org : parent);
		}
		return currencies;
	}

	private static DynamicObject entity(long id) {
		return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,parent,currency.name,currency.number",
				new QFilter("id", "=", id).toArray());
	}
}
