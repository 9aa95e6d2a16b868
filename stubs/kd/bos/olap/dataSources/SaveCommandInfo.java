// Stand-in for the host platform's OLAP save command (kd.bos.olap).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo {

	private List<String> dimensions = new ArrayList<>();
	private List<FixedDimension> fixedDimensions = new ArrayList<>();
	private String[] measures = new String[0];
	private final Map<String, Object> measureValues = new HashMap<>();

	public List<String> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = new ArrayList<>(dimensions);
	}

	public void setDimensions(String[] dimensions) {
		setDimensions(Arrays.asList(dimensions));
	}

	public List<FixedDimension> getFixedDimensions() {
		return fixedDimensions;
	}

	public void setFixedDimensions(List<FixedDimension> fixedDimensions) {
		this.fixedDimensions = fixedDimensions;
	}

	public void addfixedDimension(String[] dimensionAndMember) {
		fixedDimensions.add(new FixedDimension(dimensionAndMember[0], dimensionAndMember[1]));
	}

	public String[] getMeasures() {
		return measures;
	}

	public void setMeasures(String[] measures) {
		this.measures = measures;
	}

	/**
	 * Measures written with one value for every saved cell, beside the cell's own measures.
	 */
	public Map<String, Object> getMeasureValues() {
		return measureValues;
	}
}
