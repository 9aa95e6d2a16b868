/*
 * Annotation with a required description and the default CLASS retention.
 */
package kd.fi.bcm.common.annotation;

public @interface SDKMark {

	String description();
}
