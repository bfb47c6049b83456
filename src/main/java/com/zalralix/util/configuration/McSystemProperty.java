package com.zalralix.util.configuration;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;

/**
 * Java system properties read by the library, each under its own name, e.g.
 * -DMPM_MAX_ENTRIES=1000.
 */
public enum McSystemProperty {
	MPM_MAX_ENTRIES,
	MPM_MAX_STRING_LENGTH,
	MPM_STRING_CACHE_LIMIT;

	/**
	 * Returns none when the property is unset or no integer.
	 */
	public static MiOpt<Integer> getInteger(final McSystemProperty property) {
		return McOpt.opt(Integer.getInteger(property.name()));
	}
}
