package kd.fi.bcm.common.enums.report;

/**
 * Merge option of an extension load; KEEPENTITY keeps the source entity of each row.
 */
public enum ExtMergeEnum {
	KEEPENTITY
}
