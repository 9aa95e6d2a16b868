package kd.fi.bcm.business.sql;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * A cube query: filters, measures and the fields results are grouped and keyed by.
 */
public class SQLBuilder {

	private final String cube;
	private final SelectCommandInfo command = new SelectCommandInfo();

	public SQLBuilder(String cube) {
		this.cube = cube;
	}

	public void addFilter(String dimension, String[] members) {
		command.addFilter(dimension, members);
	}

	public void addMeasures(String[] measures) {
		command.addMeasures(measures);
	}

	public void addSelectField(String[] fields) {
		command.addDims(fields);
	}

	public String getCube() {
		return cube;
	}

	public SelectCommandInfo getCommand() {
		return command;
	}
}
