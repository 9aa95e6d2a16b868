// Stand-in for the host platform's OLAP server (kd.bos.olap): one in-memory store holding a value per
// cube, full set of dimension members and measure.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;

import kotlin.Pair;

public class CubeStore {

	private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES = new ConcurrentHashMap<>();

	/**
	 * Writes every cell of the set under the fixed members plus its own members. A null value clears the
	 * cell.
	 */
	public static int save(String cube, SaveCommandInfo info, CellSet cellSet) {
		Map<Map<String, String>, Map<String, Object>> data = CUBES.computeIfAbsent(cube, k -> new ConcurrentHashMap<>());
		int count = 0;
		for (String measure : info.getMeasures()) {
			Iterator<Pair<MembersKey, Object>> it = cellSet.getMutableMetricEntries(measure);
			while (it.hasNext()) {
				Pair<MembersKey, Object> cell = it.next();
				Map<String, String> members = new TreeMap<>();
				for (FixedDimension fixed : info.getFixedDimensions()) {
					members.put(fixed.getName(), fixed.getValue());
				}
				for (int i = 0; i < cell.getFirst().getCount(); i++) {
					members.put(cellSet.getDimensions()[i], cell.getFirst().getKey(i));
				}
				if (cell.getSecond() == null) {
					data.remove(members);
				} else {
					Map<String, Object> values = data.computeIfAbsent(members, k -> new ConcurrentHashMap<>());
					values.put(measure, cell.getSecond());
					values.putAll(info.getMeasureValues());
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Rows of the selected dimensions' members and the measures, for the stored cells that every filter
	 * admits. Cells that meet in one row are summed when numeric, else the last value stays.
	 */
	public static List<Map<String, Object>> select(String cube, SelectCommandInfo info) {
		Map<List<String>, Map<String, Object>> rows = new LinkedHashMap<>();
		for (Map.Entry<Map<String, String>, Map<String, Object>> cell : CUBES.getOrDefault(cube, new ConcurrentHashMap<>()).entrySet()) {
			Map<String, String> members = cell.getKey();
			if (!info.getFilter().stream().allMatch(f -> f.getValues().contains(members.get(f.getName())))) {
				continue;
			}
			List<String> key = new ArrayList<>();
			info.getDimensions().forEach(d -> key.add(members.get(d)));
			Map<String, Object> row = rows.computeIfAbsent(key, k -> new LinkedHashMap<>());
			for (int i = 0; i < key.size(); i++) {
				row.put(info.getDimensions().get(i), key.get(i));
			}
			for (String measure : info.getMeasures()) {
				Object value = cell.getValue().get(measure);
				Object old = row.get(measure);
				row.put(measure, value instanceof BigDecimal && old instanceof BigDecimal ? ((BigDecimal) old).add((BigDecimal) value) : value == null ? old : value);
			}
		}
		return new ArrayList<>(rows.values());
	}
}
