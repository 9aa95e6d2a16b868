/*
 * Renders any object's fields by reflection through the Apache Commons Lang builder.
 */
package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ToStringHelper {

	public static String reflectionToString(Object o) {
		return ReflectionToStringBuilder.toString(o);
	}
}
