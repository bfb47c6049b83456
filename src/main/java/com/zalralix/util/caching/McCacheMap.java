/*
 * Caches one reference per key in a concurrent map. putIfAbsent keeps the first reference stored
 * for a key, and get evaluates that stored reference rather than the caller's.
 */
package com.zalralix.util.caching;

import com.zalralix.util.MiReference;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class McCacheMap<K, V> implements MiCacheMap<K, V> {
	private final ConcurrentMap<K, MiReference<V>> references = new ConcurrentHashMap<>();

	@Override
	public V get(final K key, final MiReference<V> reference) {
		final MiReference<V> cached = this.references.putIfAbsent(key, reference);
		return (cached != null ? cached : reference).get();
	}
}
