/*
 * Keeps query rows in a static in-process map under random UUID ids. cacheDataSet drains a data
 * set into a list. getData and getAllData hand the rows back as data sets. Entries stay until
 * close removes them.
 */
package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Query data sets kept between requests under a cache id. A closed or unknown id reads as no rows.
 */
public class DataSetUtil {

	private static final Map<String, List<DynamicObject>> CACHE = new ConcurrentHashMap<>();

	public static String cacheDataSet(DataSet dataSet) {
		List<DynamicObject> rows = new ArrayList<>();
		dataSet.forEach(rows::add);
		String cacheId = UUID.randomUUID().toString();
		CACHE.put(cacheId, rows);
		return cacheId;
	}

	public static DataSet getData(String cacheId, int startIndex, int pageSize) {
		List<DynamicObject> rows = CACHE.getOrDefault(cacheId, new ArrayList<>());
		// startIndex is 0-based and clamped to the rows. For example, with 10 rows, start 8 and
		// page 5 give rows 8 and 9.
		int from = Math.min(Math.max(startIndex, 0), rows.size());
		// The page is a copy, so a later close does not change it. getAllData, by contrast,
		// iterates the cached list itself.
		List<DynamicObject> page = new ArrayList<>(rows.subList(from, Math.min(from + pageSize, rows.size())));
		return page::iterator;
	}

	public static DataSet getAllData(String cacheId) {
		return CACHE.getOrDefault(cacheId, new ArrayList<>())::iterator;
	}

	public static void close(String cacheId) {
		CACHE.remove(cacheId);
	}
}
