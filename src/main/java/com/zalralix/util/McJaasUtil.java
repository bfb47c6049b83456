package com.zalralix.util;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class McJaasUtil {

	private McJaasUtil() {
	}

	/**
	 * Returns the subject that Subject.doAs bound to the calling thread, or an empty subject when
	 * there is none.
	 */
	@SuppressWarnings("removal")
	public static Subject getSubject() {
		final Subject subject = Subject.getSubject(AccessController.getContext());
		return subject != null ? subject : new Subject();
	}
}
