// Stand-in for the host platform's string helper (kd.bos.fs.util).
package kd.bos.fs.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
