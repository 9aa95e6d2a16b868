// Stand-in for the host SDK's deprecation marker (kd.sdk).
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
