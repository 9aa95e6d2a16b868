// Stand-in for the host platform's OLAP fixed dimension (kd.bos.olap): one member for every cell saved.
package kd.bos.olap.dataSources;

public class FixedDimension {

	private final String name;
	private final String value;

	public FixedDimension(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
