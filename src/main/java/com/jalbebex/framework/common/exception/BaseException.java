package com.jalbebex.framework.common.exception;

/**
 * 
 * The base class all exceptions for Hubble framework must extend this. We
 * currently are using the message and code returned from the server, hence the
 * default constructor with error code and message.
 * 
 */
@SuppressWarnings("serial")
public class BaseException extends Exception {

	/**
	 * Every constructor shown overwrites this default with the caller's code.
	 */
	private int mResponseCode = 0;

	/**
	 * Instantiates a new base exception.
	 * 
	 * @param errResponseCode
	 *            the code from server
	 * @param responseMessage
	 *            the message from server.
	 */
	public BaseException(int errResponseCode, String responseMessage) {
		super(responseMessage);
		mResponseCode = errResponseCode;
	}

	/**
	 * Same as the two-argument form, but keeps the cause for getCause and stack traces.
	 */
	public BaseException(int errResponseCode, String responseMessage,
			Throwable throwable) {
		super(responseMessage, throwable);
		mResponseCode = errResponseCode;
	}

	/**
	 * Gets the response code.
	 * 
	 * @return the response code returned from server.
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

}
