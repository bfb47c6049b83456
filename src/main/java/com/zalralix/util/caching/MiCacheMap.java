package com.zalralix.util.caching;

import com.zalralix.util.MiReference;

/**
 * A map that caches one value per key.
 */
public interface MiCacheMap<K, V> {

	/**
	 * Returns the value cached for the key. The given reference is cached when the key has none
	 * yet.
	 */
	V get(K key, MiReference<V> reference);
}
