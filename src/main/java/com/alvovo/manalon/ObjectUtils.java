package com.alvovo.manalon;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equals: true when both are null or a.equals(b).
	 */
	public static boolean equal(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	} // equal
} // class ObjectUtils
