package kd.fi.bcm.business.dimension.basedata;

/**
 * A multi-select base-data extension column and the field it is stored in.
 */
public class MultiF7Results {

	private final String fieldMapped;

	public MultiF7Results(String fieldMapped) {
		this.fieldMapped = fieldMapped;
	}

	public String getFieldMapped() {
		return fieldMapped;
	}
}
