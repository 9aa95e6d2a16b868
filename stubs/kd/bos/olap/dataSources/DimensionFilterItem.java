// Stand-in for the host platform's OLAP filter item (kd.bos.olap): the allowed members of one dimension.
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {

	private final String name;
	private final List<String> values;

	DimensionFilterItem(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}
}
