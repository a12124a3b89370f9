package com.mimelor.utils;

/**
 * A dotted numeric version such as "1.2.10", compared part by part as numbers. Missing parts
 * count as 0, so "1.2" equals "1.2.0".
 */
public class Version implements Comparable<Version> {

	private final String version;

	/**
	 * Throws IllegalArgumentException for null or for text that is not dotted digits.
	 */
	public Version(String version) {
		if (version == null) {
			throw new IllegalArgumentException("Version can not be null");
		}
		if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
			throw new IllegalArgumentException("Invalid version format: " + version);
		}
		this.version = version;
	}

	/**
	 * Returns exactly -1, 0 or 1.
	 */
	@Override
	public int compareTo(Version that) {
		String[] thisParts = this.version.split("\\.");
		String[] thatParts = that.version.split("\\.");
		int length = Math.max(thisParts.length, thatParts.length);
		for (int i = 0; i < length; i++) {
			long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
			long thatPart = i < thatParts.length ? Long.parseLong(thatParts[i]) : 0;
			if (thisPart < thatPart) {
				return -1;
			}
			if (thisPart > thatPart) {
				return 1;
			}
		}
		return 0;
	}
}
