/*
 * Null-tolerant string equality, and a blank test that treats null and whitespace-only strings as
 * empty.
 */
package kd.fi.bcm.spread.common.util;

import java.util.Objects;

public class StringUtil {

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().isEmpty();
	}
}
