package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x error type (sign-in service, not rebuilt): an error with a
 * message.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
