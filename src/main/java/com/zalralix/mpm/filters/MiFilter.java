package com.zalralix.mpm.filters;

/**
 * Every McParsers parser returns this type, including the AND, OR and NOT combinations.
 */
public interface MiFilter<T> {

	/**
	 * If this filter includes everything, this method returns
	 * <code>true</code>. Otherwise <code>false</code> is returned.
	 */
	boolean include();

	/**
	 * If this filter accepts the given object, this method returns
	 * <code>true</code>. Otherwise <code>false</code> is returned.
	 */
	boolean include(T t);
}
