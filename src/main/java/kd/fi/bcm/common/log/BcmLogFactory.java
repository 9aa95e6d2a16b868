package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

public class BcmLogFactory {

	public static WatchLogger getWatchLogInstance(Class<?> cls) {
		return getWatchLogInstance(false, cls);
	}

	/**
	 * The flag asks for a logger that also watches timings; this logger only reports errors.
	 */
	public static WatchLogger getWatchLogInstance(boolean watch, Class<?> cls) {
		return new WatchLogger(LogFactory.getLog(cls));
	}
}
