package com.zalralix.util.caching;

import com.zalralix.util.MiReference;

import java.lang.ref.SoftReference;

public final class McCacheInitializers {

	private McCacheInitializers() {
	}

	/**
	 * The value is computed on the first get() and held by a soft reference; once the garbage
	 * collector drops it, the next get() computes it again.
	 */
	public static <T> MiReference<T> softCache(final MiReference.MiInitializer<T> initializer) {
		return new MiReference<T>() {
			private SoftReference<T> reference = new SoftReference<>(null);

			@Override
			public synchronized T get() {
				T value = this.reference.get();
				if (value == null) {
					value = initializer.initialize();
					this.reference = new SoftReference<>(value);
				}
				return value;
			}
		};
	}
}
