package com.zalralix.util;

/**
 * Something that may be undefined.
 */
public interface MiOptional {

	boolean isDefined();
}
