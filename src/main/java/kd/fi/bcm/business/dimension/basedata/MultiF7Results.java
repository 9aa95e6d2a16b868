package kd.fi.bcm.business.dimension.basedata;

/**
 * Marks a multi-select base-data extension column.
 */
public class MultiF7Results {
}
