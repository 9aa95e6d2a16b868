/*
 * Runtime exception for failed extension-data saves that takes its message from an error code;
 * transErrorCodeMsg gives a blank message a fallback.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;

public class EDSaveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EDSaveException(Throwable cause, ErrorCode errorCode) {
		super(errorCode.getMessage(), cause);
	}

	/**
	 * A code without a message gets the general extension-data message.
	 */
	public static ErrorCode transErrorCodeMsg(ErrorCode code) {
		// A message made only of spaces also counts as blank.
		String message = code.getMessage() == null || code.getMessage().trim().isEmpty() ? "Extend Data Error." : code.getMessage();
		return new ErrorCode(code.getCode(), message);
	}
}
