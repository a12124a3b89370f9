package com.mimelor.exception;

/**
 * Thrown by the service layer when a request cannot be sent because the device is offline.
 */
public class NoInternetConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoInternetConnectionException() {
		super();
	}
}
