/*
 * Wraps a possibly null string as a key whose equality and hash follow that string. A null string
 * gives an undefined key, which prints as "null".
 */
package com.zalralix.util;

import java.util.Objects;

public final class McKey implements MiKey {
	private final String key;

	private McKey(final String key) {
		this.key = key;
	}

	/**
	 * A null string gives an undefined key.
	 */
	public static MiKey key(final String key) {
		return new McKey(key);
	}

	@Override
	public boolean isDefined() {
		return this.key != null;
	}

	@Override
	public String asString() {
		return this.key;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.key);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof McKey && Objects.equals(this.key, ((McKey) obj).key);
	}

	@Override
	public String toString() {
		return String.valueOf(this.key);
	}
}
