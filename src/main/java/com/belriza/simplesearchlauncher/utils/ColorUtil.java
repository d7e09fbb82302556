package com.belriza.simplesearchlauncher.utils;

import android.graphics.Color;

public class ColorUtil {
	
	/**
	 * Euclidean distance in CIELAB. Alpha is ignored. Black against white gives about 100.
	 */
	public static double getColorDifference (int color1, int color2) {
		double[] lab1 = getLab(Color.red(color1), Color.green(color1), Color.blue(color1));
		double[] lab2 = getLab(Color.red(color2), Color.green(color2), Color.blue(color2));
		
		return Math.sqrt(Math.pow((lab2[0] - lab1[0]), 2) + Math.pow((lab2[1] - lab1[1]), 2.0) + Math.pow((lab2[2] - lab1[2]), 2));
	}
	
	 /**
	    * Get LAB values using a color specified in RGB.  First we convert from the specified RGB
	    * values into XYZ, and then we convert XYZ into LAB.  We use the D65 - Normalized RGB to CIE
	    * XYZ Matrix with the D65 reference white point.
	    * 
	    * @param r RGB (Red) - valid values are between [0,255]
	    * @param g RGB (Green) - valid values are between [0,255]
	    * @param b RGB (Blue) - valid values are between [0,255]
	    * 
	    * @return Array of LAB values, LAB[0]=L, LAB[1]=a, LAB[2]=b
	    */
	   private static double[] getLab(int r, int g, int b) {
	       
	       double[] rgb = new double[] { (double)r, (double)g, (double)b };
	       
	       // Order matters: each step rewrites rgb in place, and the matrix needs linear values in
	       // 0..1.
	       getScaledRgb(rgb);
	       getSrgb(rgb);

	       double[] xyz = getD65Xyz(rgb);
	       double[] lab = getLab(xyz);
	       
	       return lab;
	   }
	   
	   
	   /**
	    * Get scaled RGB values for CIE-LAB methods. This is the first step in getting from RGB to CIE-LAB.
	    * Values must be in the range 0 - 255 coming in.  The values are scaled in place to the range 0.0 - 1.0.
	    * 
	    * @param rgb - An array containing the RGB values to convert, RGB is in the range [0..255]
	    */
	   private static void getScaledRgb(double[] rgb) {

	       for (int i=0 ; i < rgb.length ; i++) {
	           rgb[i] = rgb[i] / 255.0d;
	       }
	   }

	   /**
	    * Get sRGB values for CIE-LAB methods.  This is the second step in getting from RGB to CIE-LAB.
	    * Value must be in the range 0.0 - 1.0 coming in.  The values are converted in place and stay in the range 0.0 - 1.0.
	    * 
	    * @param rgb - An array containing the RGB values to convert, RGB is in the range [0..1]
	    */
	   private static void getSrgb(double[] rgb) {

	       for (int i=0 ; i < rgb.length ; i++) {
	           // Below 0.04045 the sRGB curve is linear. Above it the power branch applies.
	           if (rgb[i] < 0.04045) {
	               rgb[i] = rgb[i] / 12.92;
	           } else {
	               rgb[i] = Math.pow(((rgb[i] + 0.055) / 1.055), 2.4d);
	           }
	       }
	   }

	   /**
	    * Convert RGB (D65) to XYZ (D65) using the following - 
	    * 
	    * <PRE>
	    * | Xd65 |   | 0.4124564  0.3575761  0.1804375 |   | Rd65 |
	    * | Yd65 | = | 0.2126729  0.7151522  0.0721750 | * | Gd65 |
	    * | Zd65 |   | 0.0193339  0.1191920  0.9503041 |   | Bd65 |
	    * </PRE>
	    * 
	    * @param rgb Array of RGB values, to RGB(0) to Red, RGB(1) to Green, RGB(2) to Blue values
	    * @return An array of the converted XYZ (D65) values
	    */
	   private static double[] getD65Xyz(double[] rgb) {

	       double x, y, z;

	       x = rgb[0] * 0.4124564 + rgb[1] * 0.3575761 + rgb[2] * 0.1804375;
	       y = rgb[0] * 0.2126729 + rgb[1] * 0.7151522 + rgb[2] * 0.0721750;
	       z = rgb[0] * 0.0193339 + rgb[1] * 0.1191920 + rgb[2] * 0.9503041;
	       
	       double[] xyz = new double[] {x, y, z}; 

	       return xyz;
	   }

	   /**
	    * Convert XYZ (D65) to LAB using the Observer = 2 degrees (CIE 1931) Illuminant = D65 reference
	    * white point.  XYZ values range between [0.0, 1.0] while LAB values range between [0, 100] for
	    * L and between [-128, 127) for a and b.
	    * 
	    * @param xyz - Array of XYZ values, XYZ(0) to X, XYZ(1) to Y, XYZ(2) to Z values
	    * 
	    * @return Array of LAB values
	    */
	   private static double[] getLab(double[] xyz) {

	       int i;
	       double E = 216.0d / 24389.0d;
	       double K = 24389.0d / 27.0d;
	       // Dividing by the D65 white makes white map to f of about 1 on every axis.
	       double[] c = new double[] {
	               0.95047d,  // Xn
	               1.00000d,  // Yn
	               1.08883d   // Zn
	       };
	       
	       double[] f = new double[] { 
	               xyz[0] / c[0],
	               xyz[1] / c[1],
	               xyz[2] / c[2]
	       };
	       
	       for (i=0 ; i < f.length ; i++) {
	           // E is about 0.008856 and K about 903.3. The linear branch replaces the steep cube
	           // root near zero and meets it at E.
	           if (f[i] > E) {
	               f[i] = Math.pow(f[i], 0.3333333333333333d);
	           } else {
	               f[i] = (K * f[i] + 16) / 116.0;
	           }
	       }
	       
	       double[] lab = new double[] { 
	               ((116 * f[1]) - 16), // cieL 
	               (500 * (f[0] - f[1])), // cieA 
	               (200 * (f[1] - f[2])),}; // cieB 
	       
	       return lab;
	   }
	   
	   /**
	    * Transform RGB values to HSL values.
	    * 
	    * @param pR RGB (Red) - valid values are between [0,255]
	    * @param pG RGB (Green) - valid values are between [0,255]
	    * @param pB RGB (Blue) - valid values are between [0,255]
	    * @return An array of floats with HSL values
	    */
	public static float[] rgbToHsl (int pR, int pG, int pB) {
		
		float r = pR / 255f;
		float g = pG / 255f;
		float b = pB / 255f;
		
		// Ties fall through to later channels, which hold the same value, so max and min are still
		// correct.
		float max = r > g && r > b ? r : g > b ? g : b;
		float min = r < g && r < b ? r : g < b ? g : b;
		
		float h;
		float s;
		float l = (max + min) / 2;
		
		if (max == min) {
			h = s = 0; 
		} else {
			float diff = max - min;
			s = l > 0.5f ? (diff / (2 - max - min)) : (diff / (max + min));

			// Pure red gives h 0, s 1, l 0.5. Pure green takes the g branch: 2/6, about 0.333.
			if (r > g && r > b)
				h = (g - b) / diff + (g < b ? 6 : 0);
			else if (g > b)
				h = (b - r) / diff + 2;
			else
				h = (r - g) / diff + 4;
			
			// Hue ends in [0,1), not degrees.
			h /= 6;
		}
		
		float[] hsl = {h,s,l};
		
		return hsl;
	}
}
