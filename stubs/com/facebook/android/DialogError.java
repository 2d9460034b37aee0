/*
 * Stand-in for the social network SDK's DialogError, because the SDK is not served here: a failed
 * sign-in dialog. The stand-in signs in at once, so none is ever raised.
 */
package com.facebook.android;

/**
 * Has no message, error code or failing URL, unlike the SDK's DialogError.
 */
public class DialogError extends Exception {
}
