package com.jalbebex.framework.voice.alexa.callbacks;

/**
 * Generic callback for long running background tasks and UI updates.
 *
 * @param <D>  The data type to be provided in {@link #success(Object)}
 * @param <E>  The data type to be provided in {@link #failure(Object)}
 */
public interface AsyncCallback<D, E> {

	/**
	 * Called when an asynchronous call start execution
	 */
	void start();
	/**
	 * Called when an asynchronous call completed, irrespective of success or failure.
	 */
	void complete();

	/**
	 * Called when an asynchronous call completed successfully
	 *
	 * @param result The data provided as result of asynchronous call.
	 *
	 */
	void success(D result);

	/**
	 * Called when an asynchronous call failed.
	 *
	 * @param result The data provided as result of asynchronous call.
	 */
	void failure(E result);

}
