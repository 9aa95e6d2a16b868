/*
 * Reads a classpath resource whole as UTF-8 text.
 */
package kd.fi.bcm.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class ResourcesLoaderUtil {

	public static String getStringFromResources(String path) {
		try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				// A missing resource fails here rather than returning null. Read errors are
				// rethrown as UncheckedIOException.
				throw new IllegalArgumentException("no resource " + path);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
