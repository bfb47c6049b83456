package com.zalralix.util;

/**
 * A key named by a string. Keys of equal strings are equal.
 */
public interface MiKey extends MiOptional {

	String asString();
}
