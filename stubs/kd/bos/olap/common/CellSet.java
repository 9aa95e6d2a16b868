// Stand-in for the host platform's OLAP cell set (kd.bos.olap): values per member array and measure.
package kd.bos.olap.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class CellSet {

	private final String[] dimensions;
	private final Map<String, Map<List<String>, Object>> values = new HashMap<>();
	private boolean fromQuery = true;

	/**
	 * A set whose member arrays follow the dimension order; the measures are those the save command names.
	 */
	public CellSet(String[] dimensions, String[] measures) {
		this.dimensions = dimensions;
	}

	public String[] getDimensions() {
		return dimensions;
	}

	public void setFromQuery(boolean fromQuery) {
		this.fromQuery = fromQuery;
	}

	public void set(String[] members, String measure, Object value) {
		// Setting an existing key replaces its value in place, so a running iteration goes on.
		values.computeIfAbsent(measure, k -> new LinkedHashMap<>()).put(Arrays.asList(members.clone()), value);
	}

	public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
		Iterator<Map.Entry<List<String>, Object>> it = values.getOrDefault(measure, new LinkedHashMap<>()).entrySet().iterator();
		return new Iterator<Pair<MembersKey, Object>>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Pair<MembersKey, Object> next() {
				Map.Entry<List<String>, Object> e = it.next();
				return new Pair<>(new MembersKey(e.getKey().toArray(new String[0])), e.getValue());
			}
		};
	}
}
