/*
 * Domain for the sheet's viewpoint dimensions; it adds no members.
 */
package kd.fi.bcm.spread.domain;

public class ViewPointDimDomain extends Domain {
}
