// Stand-in for the host platform's text resources (kd.bos.dataentity): every text is its default.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}
}
