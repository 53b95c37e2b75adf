/*
 * Immutable width and height pair with preset ad formats; toString gives a preset's label, or
 * "width*height" for sizes built through the public constructor.
 */
package com.altara.ads;

public class AdSize {
	public static final AdSize BANNER        = new AdSize(320, 50, "320x50");
	public static final AdSize IAB_MRECT     = new AdSize(300, 250, "300x250");
	
	public static final AdSize IAB_BANNER    = new AdSize(468, 60, "468x60");
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90, "728x90");
	
	public static final AdSize TIP300        = new AdSize(300, 300, "300*300");
	public static final AdSize TIP150        = new AdSize(150, 150, "150*150");	
	/**
	 * Width and height both zero, labelled "0*0".
	 */
	public static final AdSize FULL_SCREEN   = new AdSize(0, 0, "0*0");

	private int width;
	private int height;
	private String format;

	public AdSize(int width, int height) {
		this(width, height, null);
	}
	
	private AdSize(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public String toString() {
		// Example: new AdSize(480, 800) prints "480*800", while BANNER prints its label "320x50".
		return ((this.format != null) && (this.format.length() > 0)) ? this.format : (String.valueOf(this.width)+ "*" + String.valueOf(this.height)); 
	}
	
}
