package com.zalralix.util;

/**
 * An optional value: defined when it holds a value.
 */
public interface MiOpt<T> extends MiOptional {

	/**
	 * @throws java.util.NoSuchElementException if no value is defined
	 */
	T get();

	/**
	 * Returns the value, or the given default when no value is defined.
	 */
	T getElse(T defaultValue);
}
