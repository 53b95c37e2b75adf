/*
 * Holds one playback link as plain mutable state: a source-name string, two ints and the URL, each
 * set and read through its own accessor pair without checks.
 */
package com.allavel.common;

public class PlayUrl {
 
	private String resourcecode;//片源名
	private int hd;
	private int ipad;
	private String url;
	
	public String getResourcecode() {
		return resourcecode;
	}
	public void setResourcecode(String resourcecode) {
		this.resourcecode = resourcecode;
	}
	
	public int getHd() {
		return hd;
	}
	public void setHd(int hd) {
		this.hd = hd;
	}
	public int getIpad() {
		return ipad;
	}
	public void setIpad(int ipad) {
		this.ipad = ipad;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
