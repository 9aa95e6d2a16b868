/*
 * Wraps a platform Log and passes error messages and throwables through. BcmLogFactory creates it.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

public class WatchLogger {

	private final Log log;

	WatchLogger(Log log) {
		this.log = log;
	}

	public void error(String message) {
		log.error(message);
	}

	public void error(Throwable t) {
		log.error(t);
	}
}
