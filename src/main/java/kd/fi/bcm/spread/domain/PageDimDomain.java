/*
 * Domain for the sheet's page dimensions; it adds no members.
 */
package kd.fi.bcm.spread.domain;

public class PageDimDomain extends Domain {
}
