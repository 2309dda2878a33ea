/*
 * A rectangular GradientDrawable styled from "#RRGGBB" strings and alpha fractions. setBackground
 * sets the fill, setBorder the stroke and setCorners the radius, and each skips non-positive
 * input.
 */
package com.alrefen.imcreader.renderer.objects;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class BackgroundDrawable extends GradientDrawable {
	public BackgroundDrawable() {
		super();
		setShape(GradientDrawable.RECTANGLE);	
	}
	
	/**
	 * Expects one leading character followed by six hex digits, after removing double quotes. For
	 * example, "\"#1a2b3c\"" becomes "#1A2B3C", which gives 26, 43 and 60. A null string gives
	 * {0,0,0}. A shorter string throws StringIndexOutOfBoundsException, and non-hex digits throw
	 * NumberFormatException.
	 */
	public int[] returnRGBFromHex(String hex) {
		int r = 0;
		int g = 0;
		int b = 0;
		
		if(hex != null) {
			// strip hex			
			String tmpHex = hex.replace("\"","").toUpperCase();
			
			// r = #(2nd to 3rd value)
			r = Integer.valueOf(tmpHex.substring(1,3), 16);
			// g = #(4th to 5th value)
			g= Integer.valueOf(tmpHex.substring(3, 5), 16);
			// b = #(6th to 7th value)
			b= Integer.valueOf(tmpHex.substring(5, 7), 16);
		}
		int[] rgb = new int[3];
		rgb[0] = r;
		rgb[1] = g;
		rgb[2] = b;
		
		return rgb;
	}

	public void setBackground(Float alpha, String bgstring) {
		
		// if background color exists
		if(bgstring != null) {			
			// Alpha is a fraction scaled to 0–255, so 0.5 becomes 127.5 and rounds to 128. Zero or
			// negative alpha leaves the fill unchanged, and a null alpha fails when unboxed.
			if(alpha > 0) {
				Float red, green, blue;
				red = green = blue = 0F;
				
				alpha *= 255;
				
				//change to integer values
				int[] rgb = returnRGBFromHex(bgstring);
				red = (float)rgb[0];
				green = (float)rgb[1];
				blue = (float)rgb[2];
				// set background color
				setColor(Color.argb(Math.round(alpha), Math.round(red), Math.round(green), Math.round(blue)));
			}
		}
	}
	
	public void setBorder(int thickness, Float alpha, String border) {

		// add border color
		if(border != null) {
			// A stroke is set only when both the thickness and the alpha are positive.
			if(thickness > 0 && alpha > 0) {
				Float red, green, blue;
				red = green = blue = 0F;
				
				alpha *= 255;
				
				//change to integer values
				int[] rgb = returnRGBFromHex(border);
				red = (float)rgb[0];
				green = (float)rgb[1];
				blue = (float)rgb[2];
				
				// set border
				setStroke(thickness, Color.argb(Math.round(alpha), Math.round(red), Math.round(green), Math.round(blue)));
			}
		}
	}

	/**
	 * A radius of zero or less keeps the corners square.
	 */
	public void setCorners(Float radius) {
		//rounded corners
		if(radius > 0) {
			// set corner radius
			setCornerRadius(radius);
		}		
	}
}
