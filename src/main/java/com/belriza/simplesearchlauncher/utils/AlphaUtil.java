/*
 * Clamps a float alpha to the range 0 to 1 and scales it to an integer from 0 to 255, so 0.5
 * rounds to 128.
 */
package com.belriza.simplesearchlauncher.utils;

public class AlphaUtil {

	public static float limitAlpha (float alpha) {
        return Math.min(1f, Math.max(0f, alpha));
    }
	
	public static int floatToIntAlpha (float alpha) {
		return Math.round(255 * alpha);
	}
}
