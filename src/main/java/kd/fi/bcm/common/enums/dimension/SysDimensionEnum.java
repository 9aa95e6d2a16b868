/*
 * Currency and Entity dimensions. Each number is the constant's name.
 */
package kd.fi.bcm.common.enums.dimension;

public enum SysDimensionEnum {
	Currency, Entity;

	public String getNumber() {
		return name();
	}
}
