package com.ui;

/**
 * Stand-in for an ad SDK's ad view (ad service, not rebuilt): only its app key.
 */
public class localAdView {
	public static String sappKey;
}
