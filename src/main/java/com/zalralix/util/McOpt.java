/*
 * Holds one possibly null value, where null means undefined. Then get throws
 * NoSuchElementException and getElse returns the default.
 */
package com.zalralix.util;

import java.util.NoSuchElementException;

public final class McOpt<T> implements MiOpt<T> {
	/**
	 * The shared undefined instance returned by none(); opt(null) builds a separate instance that
	 * is just as undefined.
	 */
	private static final McOpt<Object> NONE = new McOpt<>(null);

	private final T value;

	private McOpt(final T value) {
		this.value = value;
	}

	/**
	 * A null value gives none.
	 */
	public static <T> MiOpt<T> opt(final T value) {
		return new McOpt<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> MiOpt<T> none() {
		return (MiOpt<T>) NONE;
	}

	@Override
	public boolean isDefined() {
		return this.value != null;
	}

	@Override
	public T get() {
		if (!isDefined()) {
			throw new NoSuchElementException("No value defined");
		}
		return this.value;
	}

	@Override
	public T getElse(final T defaultValue) {
		return isDefined() ? this.value : defaultValue;
	}

	@Override
	public String toString() {
		return isDefined() ? String.format("Opt [%s]", this.value) : "Opt [NONE]";
	}
}
