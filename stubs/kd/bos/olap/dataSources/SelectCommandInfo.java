// Stand-in for the host platform's OLAP select command (kd.bos.olap).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo {

	private List<String> dimensions = new ArrayList<>();
	private final List<String> measures = new ArrayList<>();
	private final List<DimensionFilterItem> filter = new ArrayList<>();

	public void addDims(String[] dims) {
		dimensions.addAll(Arrays.asList(dims));
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions;
	}

	public void addMeasures(String[] measures) {
		this.measures.addAll(Arrays.asList(measures));
	}

	public List<String> getMeasures() {
		return measures;
	}

	public void addFilter(String dimension, String[] members) {
		filter.add(new DimensionFilterItem(dimension, new ArrayList<>(Arrays.asList(members))));
	}

	public List<DimensionFilterItem> getFilter() {
		return filter;
	}
}
