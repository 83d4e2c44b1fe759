/*
 * One eagerly made instance, returned by instance(); it holds no state.
 */
package com.download;

public class progressbase {
	private static final progressbase instance = new progressbase();

	public static progressbase instance() {
		return instance;
	}
}
