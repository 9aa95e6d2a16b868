package kd.fi.bcm.common.enums.config;

/**
 * Model parameters: CM043 redirects members to their storage members, CM047 is the extension page size.
 */
public enum ConfigEnum {
	CM043, CM047;

	public String getNumber() {
		return name();
	}
}
