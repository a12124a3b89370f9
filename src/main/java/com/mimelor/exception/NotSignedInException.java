package com.mimelor.exception;

/**
 * Thrown when a user-scoped request or action needs a signed-in user and there is none.
 */
public class NotSignedInException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotSignedInException() {
		super();
	}
}
