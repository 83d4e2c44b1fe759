package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x logging switches (sign-in service, not rebuilt).
 */
public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
