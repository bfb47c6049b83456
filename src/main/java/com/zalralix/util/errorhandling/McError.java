package com.zalralix.util.errorhandling;

/**
 * Unchecked error of the library.
 */
public class McError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private McError(final String message, final Throwable cause) {
		super(message, cause);
	}

	public static McError create(final String message) {
		return new McError(message, null);
	}

	/**
	 * An unchecked exception is returned as it is; a checked one is wrapped.
	 */
	public static RuntimeException create(final Exception cause) {
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		return new McError(cause.toString(), cause);
	}
}
