/*
 * Holds one resolved page. The list starts empty and is filled through getMediaFileList, while
 * valid and isRealfilepath stay false until set.
 */
package com.allavel.common.entity;

import java.util.ArrayList;

/**
 * A site page resolved to its media files: the file URLs in play order, whether the answer is
 * valid, whether the URLs are the files themselves, and the file type (e.g. "mp4").
 */
public class VideoUrl {

	/**
	 * The same list instance is returned every time, so changes made through the getter are seen
	 * by every holder.
	 */
	private ArrayList<String> mediaFileList = new ArrayList<String>();
	private boolean valid;
	private boolean isRealfilepath;
	private String filetype;

	public ArrayList<String> getMediaFileList() {
		return mediaFileList;
	}
	public boolean getValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public boolean getIsRealfilepath() {
		return isRealfilepath;
	}
	public void setIsRealfilepath(boolean isRealfilepath) {
		this.isRealfilepath = isRealfilepath;
	}
	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
}
