// Stand-in for the host platform's decryption helper (kd.epm.epbs): it decodes nothing and returns its
// argument, so no hidden text is ever revealed.
package kd.epm.epbs.common.util;

public class EncryptUtils {

	public static String aesDecrypt(String text) {
		return text;
	}
}
