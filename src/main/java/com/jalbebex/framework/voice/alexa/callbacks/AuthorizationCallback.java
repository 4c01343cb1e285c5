package com.jalbebex.framework.voice.alexa.callbacks;

/**
 * Generic interface to provide callback APIs for Authorization APIs
 */
public interface AuthorizationCallback {

	/**
	 * Called when Authorization flow completed successfully.
	 *
	 * @param result True if user is already authorized else false.
	 */
	void onSuccess(boolean result);

	/**
	 * Called when Authorization flow completed with error.
	 *
	 * @param exception The exception occured while Authorizing a user account.
	 */
	void onError(Exception exception);

	/**
	 * Called when user cancels the authorization process.
	 */
	void onCancel();

}
