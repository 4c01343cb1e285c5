package com.jalbebex.framework.common.exception;

/**
 * The Class PermissionException will be thrown if user doesn't have access to
 * execute specific operation. <br>
 * For example, if audio station is trying to view all the audio devices along
 * with its servers. This should be an exceptional case and normal users are not
 * supposed to be return this exception while using the app.
 * 
 */
@SuppressWarnings("serial")
public class PermissionException extends BaseException {

	/**
	 * err response message contains the error message of the response code
	 * returned from server.
	 */
	private String mErrResponseMessage;

	/**
	 * Instantiates a new permission exception.
	 * 
	 * @param errResponseCode
	 *            the error response code returned from server
	 * @param responseMessage
	 *            the response message returned from server.
	 */
	public PermissionException(int errResponseCode, String responseMessage) {
		// Leaves mErrResponseMessage null, so getErrResponseMessage returns null for this form.
		super(errResponseCode, responseMessage);
	}

	/**
	 * Keeps the cause for getCause; mErrResponseMessage still stays null.
	 */
	public PermissionException(int errResponseCode, String responseMessage, Throwable throwable) {
		super(errResponseCode, responseMessage, throwable);
	}

	/**
	 * Instantiates a new permission exception.
	 * 
	 * @param errResponseCode
	 *            the error response code returned from server
	 * @param errResponseMessage the errResponseMessage
	 * @param responseMessage
	 *            the response message returned from server.
	 */
	public PermissionException(int errResponseCode, String errResponseMessage, String responseMessage,
			Throwable throwable) {
		// responseMessage becomes getMessage(); errResponseMessage is held separately and never
		// passed to the superclass.
		super(errResponseCode, responseMessage, throwable);
		mErrResponseMessage = errResponseMessage;
	}

	/**
	 * Gets the err response message.
	 * 
	 * @return the err response message.
	 */
	public String getErrResponseMessage() {
		// Null unless the four-argument constructor was used.
		return mErrResponseMessage;
	}

}
