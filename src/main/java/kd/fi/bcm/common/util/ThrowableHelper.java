package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

public class ThrowableHelper {

	/**
	 * The deepest cause and at most the given number of its stack frames.
	 */
	public static String generateFirstThreadCauseMessageInfo(Throwable t, int frames) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		StringBuilder sb = new StringBuilder(cause.toString());
		StackTraceElement[] trace = cause.getStackTrace();
		for (int i = 0; i < Math.min(frames, trace.length); i++) {
			sb.append("\n\tat ").append(trace[i]);
		}
		return sb.toString();
	}

	/**
	 * The messages of the exception and its causes, down to the given depth.
	 */
	public static List<String> generatekernelMessage(Throwable t, int depth) {
		List<String> messages = new ArrayList<>();
		for (Throwable c = t; c != null && messages.size() < depth; c = c.getCause()) {
			messages.add(c.getMessage() == null ? c.toString() : c.getMessage());
		}
		return messages;
	}
}
