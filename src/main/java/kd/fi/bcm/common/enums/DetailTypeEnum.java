/*
 * Detail type taken by QueryMemberDetailsHelper's range methods. Its one constant is OTHERS.
 */
package kd.fi.bcm.common.enums;

public enum DetailTypeEnum {
	OTHERS
}
