/*
 * Stand-in for the social network SDK's FacebookError, because the SDK is not served here: a
 * failed sign-in or Graph request.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}

	public FacebookError(String message, String type, int code) {
		// The type and code are dropped here, unlike the SDK's FacebookError, which returns them
		// from getErrorType and getErrorCode.
		super(message);
	}
}
