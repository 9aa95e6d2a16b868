/*
 * Domain for a data area's row dimensions; it adds no members.
 */
package kd.fi.bcm.spread.domain;

public class RowDimDomain extends Domain {
}
