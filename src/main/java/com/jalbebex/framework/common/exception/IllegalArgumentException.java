package com.jalbebex.framework.common.exception;

/**
 * The Class IllegalArgumentException will be thrown if inputs are not valid.
 * 
 */
@SuppressWarnings("serial")
public class IllegalArgumentException extends BaseException {

	/**
	 * err response message contains the error message of the response code
	 * returned from server.
	 */
	private String mErrResponseMessage;

	/**
	 * Instantiates a new illegal argument exception.
	 * 
	 * @param errResponseCode
	 *            the error response code returned from server
	 * @param responseMessage
	 *            the response message returned from server.
	 */
	public IllegalArgumentException(int errResponseCode, String responseMessage) {
		// Checked, unlike java.lang.IllegalArgumentException, because BaseException extends
		// Exception; mErrResponseMessage stays null here.
		super(errResponseCode, responseMessage);
	}

	/**
	 * Also leaves mErrResponseMessage null; only the four-argument constructor sets it.
	 */
	public IllegalArgumentException(int errResponseCode, String responseMessage, Throwable throwable) {
		super(errResponseCode, responseMessage, throwable);
	}

	/**
	 * Instantiates a new illegal argument exception.
	 * 
	 * @param errResponseCode
	 *            the error response code returned from server
	 * @param errResponseMessage the errResponseMessage
	 * @param responseMessage
	 *            the response message returned from server.
	 */
	public IllegalArgumentException(int errResponseCode, String errResponseMessage, String responseMessage,
			Throwable throwable) {
		// responseMessage becomes getMessage(); errResponseMessage is kept apart and returned only
		// by getErrResponseMessage.
		super(errResponseCode, responseMessage, throwable);
		mErrResponseMessage = errResponseMessage;
	}

	/**
	 * Gets the err response message.
	 * 
	 * @return the err response message.
	 */
	public String getErrResponseMessage() {
		// Null unless built with the four-argument constructor.
		return mErrResponseMessage;
	}

}
