package com.mimelor.internal;

/**
 * Defines location-related constants
 */
public final class LocationUtils {

	// Define an empty string constant
	public static final String EMPTY_STRING = new String();

	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;

	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 20;

	// Update frequency in milliseconds
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

	// The fastest update frequency, in seconds
	public static final int FAST_CEILING_IN_SECONDS = 6;

	// The fastest update frequency, in milliseconds
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

	// Request code used when resolving a Location Services connection failure
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

}
