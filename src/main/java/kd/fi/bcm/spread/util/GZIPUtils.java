/*
 * Inflates a whole gzip byte array in memory. Any read or format failure is rethrown as
 * UncheckedIOException, so callers need no checked handler.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

public class GZIPUtils {

	public static byte[] uncompress(byte[] bytes) {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
