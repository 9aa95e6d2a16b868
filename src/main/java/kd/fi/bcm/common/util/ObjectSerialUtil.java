/*
 * Turns Base64 text back into an object with Java deserialization.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * Objects stored as text: Java serialization, Base64 encoded.
 */
public class ObjectSerialUtil {

	public static Object deSerializedBytes(String text) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Invalid Base64 throws IllegalArgumentException from the decoder before this point.
			// Read and class-loading failures are wrapped in IllegalArgumentException here.
			throw new IllegalArgumentException("not a serialized object", e);
		}
	}
}
