package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * Query values keyed by members joined with "|" in the order of the query's dimensions. A lookup may give
 * a dimension to member map, or a key in the dimension order of the info given to setQueryInfo.
 */
public class DCResultsMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final List<String> keyDims;
	private List<String> lookupDims;

	public DCResultsMap(List<String> keyDims) {
		this.keyDims = new ArrayList<>(keyDims);
	}

	public void setQueryInfo(SelectCommandInfo info) {
		lookupDims = info.getDimensions();
	}

	@Override
	public Object get(Object key) {
		if (key instanceof Map) {
			Map<?, ?> members = (Map<?, ?>) key;
			return super.get(keyDims.stream().map(d -> String.valueOf(members.get(d))).collect(Collectors.joining("|")));
		}
		if (key instanceof String && lookupDims != null && !lookupDims.equals(keyDims)) {
			String[] members = ((String) key).split("\\|", -1);
			Map<String, String> byDim = new HashMap<>();
			for (int i = 0; i < members.length && i < lookupDims.size(); i++) {
				byDim.put(lookupDims.get(i), members[i]);
			}
			return get(byDim);
		}
		return super.get(key);
	}
}
