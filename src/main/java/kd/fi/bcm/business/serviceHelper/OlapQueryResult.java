/*
 * Wraps the key-to-money map that OlapServiceHelper.queryData builds; asMap returns it as is.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;

public class OlapQueryResult {

	private final Map<String, Object> values;

	OlapQueryResult(Map<String, Object> values) {
		this.values = values;
	}

	public Map<String, Object> asMap() {
		return values;
	}
}
