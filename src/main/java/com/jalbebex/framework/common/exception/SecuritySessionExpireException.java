package com.jalbebex.framework.common.exception;

/**
 * Thrown when the security session has expired.
 */
public class SecuritySessionExpireException extends BaseException {

	/**
	 * Client-side code that callers can pass as errResponseCode.
	 */
	public final static int ENCRYPT_DECRYPT_FAILED = 0x100;

    public SecuritySessionExpireException(int errResponseCode,
			String responseMessage) {
		super(errResponseCode, responseMessage);
	}
}
