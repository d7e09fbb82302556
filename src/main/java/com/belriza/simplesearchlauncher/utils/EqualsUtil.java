/*
 * Equality helpers that treat two nulls as equal and a single null as unequal to any object.
 */
package com.belriza.simplesearchlauncher.utils;

public final class EqualsUtil {

	public static boolean areEqual (long l1, long l2) {
		return l1 == l2;
	}
	
	public static boolean areEqual (Object obj1, Object obj2) {
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}
}
