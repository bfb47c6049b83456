package com.zalralix.util;

/**
 * A reference to a value that is computed when needed.
 */
public interface MiReference<T> {

	T get();

	/**
	 * Computes the value of a reference.
	 */
	interface MiInitializer<T> {
		T initialize() throws Error;
	}
}
