/*
 * Domain for a data area's column dimensions; it adds no members.
 */
package kd.fi.bcm.spread.domain;

public class ColumnDimDomain extends Domain {
}
